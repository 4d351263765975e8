package com.selsadex.stclassifieds.gui;

import android.content.Context;

import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.SubCategory;
import com.selsadex.stclassifieds.business.SubCategoryContainer;

import java.util.ArrayList;

/**
 * Sub-category rows: the name with a "more" arrow.
 */
public class SubCategoryItemAdapter extends LabelItemAdapter<SubCategoryContainer> {

	public SubCategoryItemAdapter(Context context) {
		super(context, R.layout.home_subcategory_list_body, R.id.txtSubCategoryItem);
	}

	/**
	 * The list reference is kept as given; null counts as an empty list. The caller refreshes the
	 * list view.
	 */
	public void setData(ArrayList<SubCategoryContainer> data) {
		this.data = data != null ? data : new ArrayList<SubCategoryContainer>();
	}

	@Override
	protected String getLabel(SubCategoryContainer item) {
		SubCategory subCat = item.getSubcat();
		String name = subCat != null ? subCat.getName() : null;
		return name == null ? "" : name.replace("&amp;", "&");
	}
}
