package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

/**
 * Search history rows, one keyword each, in the order of the list given.
 */
public class MoreSearchHistoryAdapter extends BaseAdapter {

	private ArrayList<String> data = new ArrayList<String>();
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView mKeyword;
	}

	public MoreSearchHistoryAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list reference is kept as given, and the list view is refreshed.
	 */
	public void setData(ArrayList<String> data) {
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
			convertView = mInflater.inflate(R.layout.more_search_history_item, null);
			holder = new ViewHolder();
			holder.mKeyword = (TextView) convertView.findViewById(R.id.txtSearchHistoryItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mKeyword.setText(data.get(position));
		return convertView;
	}
}
