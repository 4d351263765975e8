package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of one label each, drawn in the given row layout's text view. The subclasses say how an
 * item reads and how a new list is taken.
 */
public abstract class LabelItemAdapter<T> extends BaseAdapter {

	protected ArrayList<T> data = new ArrayList<T>();
	private LayoutInflater mInflater;
	private int mRowLayout;
	private int mLabelId;

	static class ViewHolder {
		TextView mLabel;
	}

	public LabelItemAdapter(Context context, int rowLayout, int labelId) {
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
		mLabelId = labelId;
	}

	/** The text shown for the item. */
	protected abstract String getLabel(T item);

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
			convertView = mInflater.inflate(mRowLayout, null);
			holder = new ViewHolder();
			holder.mLabel = (TextView) convertView.findViewById(mLabelId);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mLabel.setText(getLabel(data.get(position)));
		return convertView;
	}
}
