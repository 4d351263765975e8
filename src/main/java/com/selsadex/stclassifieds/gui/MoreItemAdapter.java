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

/**
 * Rows of the More menu: an icon and a label, in the order of the list given.
 */
public class MoreItemAdapter extends BaseAdapter {

	private ArrayList<MoreItem> data = new ArrayList<MoreItem>();
	private LayoutInflater mInflater;

	static class ViewHolder {
		ImageView mMoreIcon;
		TextView mMoreLabel;
	}

	public MoreItemAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list reference is kept as given, and the list view is refreshed.
	 */
	public void setData(ArrayList<MoreItem> data) {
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
			convertView = mInflater.inflate(R.layout.more_item_list_body, null);
			holder = new ViewHolder();
			holder.mMoreIcon = (ImageView) convertView.findViewById(R.id.imgMoreItem);
			holder.mMoreLabel = (TextView) convertView.findViewById(R.id.txtMoreItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MoreItem item = data.get(position);
		if (item.getImgSourceId() != -1) {
			holder.mMoreIcon.setImageResource(item.getImgSourceId());
		}
		holder.mMoreLabel.setText(item.getTxtLabel());
		return convertView;
	}
}
