/*
 * Binds a list of DialogOptionItem to rows that show an icon and a label. The public constructor
 * uses the dialog option layout, and the protected one lets a subclass reuse the same binding with
 * its own layout and view ids. setData swaps in the caller's list and refreshes, and getView
 * recycles rows through a ViewHolder tag so the view lookups run once per inflated row.
 */
package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Option rows of a CustomDialog: an icon and a label, in the order given.
 */
public class CustomDialogAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount is 0 before setData; after setData it is the caller's own list, so
	 * changes made to it show on the next refresh.
	 */
	private List<? extends DialogOptionItem> data = new ArrayList<DialogOptionItem>();
	private LayoutInflater mInflater;
	/**
	 * Row layout and the icon and label ids looked up in each newly inflated row, fixed at
	 * construction.
	 */
	private final int layout, iconId, labelId;

	static class ViewHolder {
		ImageView mOptionIcon;
		TextView mOptionLabel;
	}

	public CustomDialogAdapter(Context context) {
		this(context, R.layout.custom_dialog_option, R.id.imgDialogOptionIcon, R.id.txtDialogOptionLabel);
	}

	/**
	 * The same icon-and-label rows drawn with another row layout.
	 */
	protected CustomDialogAdapter(Context context, int layout, int iconId, int labelId) {
		mInflater = LayoutInflater.from(context);
		this.layout = layout;
		this.iconId = iconId;
		this.labelId = labelId;
	}

	/**
	 * Replaces the options and refreshes the list, which may already show this adapter.
	 */
	public void setData(List<? extends DialogOptionItem> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int item) {
		return data.get(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(layout, null);
			holder = new ViewHolder();
			holder.mOptionIcon = (ImageView) convertView.findViewById(iconId);
			holder.mOptionLabel = (TextView) convertView.findViewById(labelId);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DialogOptionItem item = data.get(position);
		// -1 means the option has no icon.
		if (item.getImgSourceId() != -1) {
			holder.mOptionIcon.setImageResource(item.getImgSourceId());
			holder.mOptionIcon.setVisibility(View.VISIBLE);
		} else {
			// A recycled row may still show the icon of another item, so both branches set the
			// visibility explicitly.
			holder.mOptionIcon.setVisibility(View.GONE);
		}
		holder.mOptionLabel.setText(item.getTxtLabel());
		return convertView;
	}
}
