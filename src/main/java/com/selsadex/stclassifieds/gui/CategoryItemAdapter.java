package com.selsadex.stclassifieds.gui;

import android.content.Context;

import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.Category;

import java.util.ArrayList;

/**
 * Main category rows: the name with a "more" arrow. The icon is the one of the row layout.
 */
public class CategoryItemAdapter extends LabelItemAdapter<Category> {

	public CategoryItemAdapter(Context context) {
		super(context, R.layout.home_category_list_body, R.id.txtCategoryItem);
	}

	/**
	 * A copy of the list is kept, because the caller goes on appending to its own list on a worker
	 * thread. The caller refreshes the list view.
	 */
	public void setData(ArrayList<Category> data) {
		this.data = new ArrayList<Category>(data);
	}

	@Override
	protected String getLabel(Category item) {
		String name = item.getName();
		return name == null ? "" : name.replace("&amp;", "&");
	}
}
