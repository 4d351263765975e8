package com.selsadex.stclassifieds.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.SubCategory;
import com.selsadex.stclassifieds.business.SubCategoryContainer;

import java.util.ArrayList;

/**
 * Sub-category rows: the name with a "more" arrow.
 */
public class SubCategoryItemAdapter extends BaseAdapter {

	private ArrayList<SubCategoryContainer> data = new ArrayList<SubCategoryContainer>();
	private LayoutInflater mInflater;

	static class ViewHolder {
		TextView mSubCategoryName;
	}

	public SubCategoryItemAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list reference is kept as given; null counts as an empty list. The caller refreshes the
	 * list view.
	 */
	public void setData(ArrayList<SubCategoryContainer> data) {
		this.data = data != null ? data : new ArrayList<SubCategoryContainer>();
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
			convertView = mInflater.inflate(R.layout.home_subcategory_list_body, null);
			holder = new ViewHolder();
			holder.mSubCategoryName = (TextView) convertView.findViewById(R.id.txtSubCategoryItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SubCategory subCat = data.get(position).getSubcat();
		String name = subCat != null ? subCat.getName() : null;
		holder.mSubCategoryName.setText(name == null ? "" : name.replace("&amp;", "&"));
		return convertView;
	}
}
