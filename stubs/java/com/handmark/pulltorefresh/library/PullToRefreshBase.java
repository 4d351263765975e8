// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), written for this
// project: the base of the widget with the nested types the app uses. See PullToRefreshListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase extends LinearLayout {

	/** Which ends of the list can be pulled. */
	public enum Mode {
		PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH
	}

	/** Called when the list is pulled past its top (down) or its bottom (up) and released. */
	public interface OnRefreshListener2 {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
