package com.selsadex.stclassifieds.gui;

import android.content.Context;

import com.selsadex.stclassifieds.R;

/**
 * Rows of the More menu: an icon and a label, in the order of the list given (the list reference is
 * kept and the list view refreshed on setData).
 */
public class MoreItemAdapter extends CustomDialogAdapter {

	public MoreItemAdapter(Context context) {
		super(context, R.layout.more_item_list_body, R.id.imgMoreItem, R.id.txtMoreItem);
	}
}
