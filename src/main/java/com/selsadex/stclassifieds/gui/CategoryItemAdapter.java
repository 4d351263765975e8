package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.Category;

import java.util.ArrayList;

/**
 * Main category rows: the name with a "more" arrow. The icon is the one of the row layout.
 */
public class CategoryItemAdapter extends BaseAdapter {

	private ArrayList<Category> data = new ArrayList<Category>();
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView mCategoryName;
	}

	public CategoryItemAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * A copy of the list is kept, because the caller goes on appending to its own list on a worker
	 * thread. The caller refreshes the list view.
	 */
	public void setData(ArrayList<Category> data) {
		this.data = new ArrayList<Category>(data);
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
			convertView = mInflater.inflate(R.layout.home_category_list_body, null);
			holder = new ViewHolder();
			holder.mCategoryName = (TextView) convertView.findViewById(R.id.txtCategoryItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String name = data.get(position).getName();
		holder.mCategoryName.setText(name == null ? "" : name.replace("&amp;", "&"));
		return convertView;
	}
}
