// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), written for this
// project. A vertical LinearLayout holding a ListView and a footer. The ListView's first (header) row
// is the app's layout pull_to_refresh_header; the footer below the list is pull_to_refresh_footer.
// Dragging down while the list is at its top, or up while it is at its bottom, by more than
// PULL_THRESHOLD_DP and releasing shows the refreshing label and calls the listener. The widget stays
// refreshing until onRefreshComplete(). Header and footer are hidden while idle.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;

public class PullToRefreshListView extends PullToRefreshBase {

	private static final int PULL_THRESHOLD_DP = 60;

	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	/** The views and labels of one end (the header or the footer). */
	private static class End {
		final View view;
		final TextView text;
		final TextView subText;
		final TextView updatedAt;
		final View image;
		final View progress;
		String pullLabel = "Pull to refresh...";
		String releaseLabel = "Release to refresh...";
		String refreshingLabel = "Loading...";
		int state = IDLE;

		End(View view) {
			this.view = view;
			text = (TextView) view.findViewById(R.id.pull_to_refresh_text);
			subText = (TextView) view.findViewById(R.id.pull_to_refresh_sub_text);
			updatedAt = (TextView) view.findViewById(R.id.pull_to_refresh_updated_at);
			image = view.findViewById(R.id.pull_to_refresh_image);
			progress = view.findViewById(R.id.pull_to_refresh_progress);
			setState(IDLE);
		}

		void setState(int newState) {
			state = newState;
			view.setVisibility(state == IDLE ? View.GONE : View.VISIBLE);
			if (text != null)
				text.setText(state == RELEASE ? releaseLabel : state == REFRESHING ? refreshingLabel : pullLabel);
			if (image != null) {
				image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
				image.setRotation(state == RELEASE ? 180 : 0);
			}
			if (progress != null)
				progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		}

		void setTextColor(int color) {
			for (TextView t : new TextView[] { text, subText, updatedAt }) {
				if (t != null)
					t.setTextColor(color);
			}
		}
	}

	private final ListView listView;
	private final End header;
	private final End footer;
	private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener2 listener;
	private boolean refreshing = false;

	// the drag in progress
	private float startY;
	private boolean canPullDown;
	private boolean canPullUp;
	private End pulled;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);

		listView = new ListView(context);
		FrameLayout headerRow = new FrameLayout(context);
		View headerView = inflater.inflate(R.layout.pull_to_refresh_header, headerRow, false);
		headerRow.addView(headerView);
		listView.addHeaderView(headerRow, null, false);
		header = new End(headerView);
		addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		View footerView = inflater.inflate(R.layout.pull_to_refresh_footer, this, false);
		addView(footerView);
		footer = new End(footerView);
	}

	public ListView getRefreshableView() {
		return listView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2 listener) {
		this.listener = listener;
	}

	public void setTextColor(int color) {
		header.setTextColor(color);
		footer.setTextColor(color);
	}

	public void setPullLabel(String label, Mode which) {
		for (End end : ends(which)) {
			end.pullLabel = label;
			end.setState(end.state);
		}
	}

	public void setReleaseLabel(String label, Mode which) {
		for (End end : ends(which)) {
			end.releaseLabel = label;
			end.setState(end.state);
		}
	}

	public void setRefreshingLabel(String label, Mode which) {
		for (End end : ends(which)) {
			end.refreshingLabel = label;
			end.setState(end.state);
		}
	}

	/** Shows the text under the header's label, e.g. the time of the last update. */
	public void setSubRefreshText(String text) {
		if (header.subText != null) {
			header.subText.setText(text);
			header.subText.setVisibility(View.VISIBLE);
		}
	}

	/** Puts header and footer back to their idle state. */
	public void resetHeader() {
		onRefreshComplete();
	}

	/** Shows the header's refreshing state without calling the listener; false ends it. */
	public void setRefreshing(boolean on) {
		if (!on) {
			onRefreshComplete();
			return;
		}
		refreshing = true;
		footer.setState(IDLE);
		header.setState(REFRESHING);
	}

	public void onRefreshComplete() {
		refreshing = false;
		pulled = null;
		header.setState(IDLE);
		footer.setState(IDLE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulled = null;
			canPullDown = !refreshing && mode != Mode.PULL_UP_TO_REFRESH && isAtTop();
			canPullUp = !refreshing && mode != Mode.PULL_DOWN_TO_REFRESH && isAtBottom();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - startY;
			End end = dy > 0 && canPullDown ? header : dy < 0 && canPullUp ? footer : null;
			if (pulled != null && pulled != end)
				pulled.setState(IDLE);
			pulled = end;
			if (end != null) {
				float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
				end.setState(Math.abs(dy) > threshold ? RELEASE : PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulled != null && pulled.state == RELEASE) {
				refreshing = true;
				pulled.setState(REFRESHING);
				if (listener != null) {
					if (pulled == header)
						listener.onPullDownToRefresh();
					else
						listener.onPullUpToRefresh();
				}
			} else if (pulled != null) {
				pulled.setState(IDLE);
			}
			pulled = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pulled != null)
				pulled.setState(IDLE);
			pulled = null;
			break;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		// keep receiving the gesture even if the list did not take the down event
		return handled || canPullDown || canPullUp;
	}

	private End[] ends(Mode which) {
		if (which == Mode.PULL_DOWN_TO_REFRESH)
			return new End[] { header };
		if (which == Mode.PULL_UP_TO_REFRESH)
			return new End[] { footer };
		return new End[] { header, footer };
	}

	private boolean isAtTop() {
		if (listView.getChildCount() == 0)
			return true;
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	private boolean isAtBottom() {
		int n = listView.getChildCount();
		if (n == 0)
			return true;
		return listView.getLastVisiblePosition() == listView.getCount() - 1
				&& listView.getChildAt(n - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
