package com.selsadex.stclassifieds.gui;

import android.content.Context;

import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

/**
 * Search history rows, one keyword each, in the order of the list given.
 */
public class MoreSearchHistoryAdapter extends LabelItemAdapter<String> {

	public MoreSearchHistoryAdapter(Context context) {
		super(context, R.layout.more_search_history_item, R.id.txtSearchHistoryItem);
	}

	/**
	 * The list reference is kept as given, and the list view is refreshed.
	 */
	public void setData(ArrayList<String> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	protected String getLabel(String item) {
		return item;
	}
}
