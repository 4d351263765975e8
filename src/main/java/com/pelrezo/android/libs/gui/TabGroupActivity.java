package com.pelrezo.android.libs.gui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An ActivityGroup that stacks its child screens by string id inside one tab. The last entry of
 * mIdList is the child on top.
 */
public class TabGroupActivity extends ActivityGroup {
	/**
	 * Ids of the started children, oldest first. Every startChildActivity call appends one.
	 */
	protected ArrayList<String> mIdList = new ArrayList<String>();
	/**
	 * The last Intent started under each id, used to show that id again.
	 */
	private HashMap<String, Intent> mIntents = new HashMap<String, Intent>();

	/**
	 * Starts (or, for an id already in use, restarts) the child and shows it as the content.
	 */
	public void startChildActivity(String id, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = getLocalActivityManager().startActivity(id, intent);
		mIntents.put(id, intent);
		mIdList.add(id);
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}

	/**
	 * A finishing child on top is destroyed and the entry below it is shown again. The last
	 * remaining child is kept, so the tab never goes empty.
	 */
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int top = mIdList.size() - 1;
		if (top < 1 || manager.getActivity(mIdList.get(top)) != child) {
			return;
		}
		String topId = mIdList.get(top);
		// Entries under the same id, or whose activity is gone, cannot be shown again.
		int previous = top - 1;
		while (previous >= 0 && (mIdList.get(previous).equals(topId)
				|| manager.getActivity(mIdList.get(previous)) == null)) {
			previous--;
		}
		if (previous < 0) {
			return;
		}
		manager.destroyActivity(topId, true);
		mIntents.remove(topId);
		while (mIdList.size() > previous + 1) {
			mIdList.remove(mIdList.size() - 1);
		}
		String id = mIdList.get(previous);
		Window window = manager.startActivity(id, mIntents.get(id));
		if (window != null) {
			setContentView(window.getDecorView());
		}
	}

	/**
	 * Finishes the child on top when there is more than one.
	 */
	@Override
	public void onBackPressed() {
		if (mIdList.size() > 1) {
			Activity current = getLocalActivityManager().getActivity(mIdList.get(mIdList.size() - 1));
			if (current != null) {
				current.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
