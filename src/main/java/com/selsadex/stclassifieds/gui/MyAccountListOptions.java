/*
 * A translucent, title-less dialog that lists the account options as text rows. Tapping a row
 * matches its shown text against six string resources, stores the matching dashboard status in
 * AccountManager's static action and closes the dialog.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EDashboadStatus;

public class MyAccountListOptions extends Dialog {
	public MyAccountListOptions(Context context) {
		// The translucent no-title theme lets the option list float over the current screen rather
		// than take a framed dialog window.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myaccount_listview_options);
		ListView listOptions = (ListView) findViewById(R.id.myaccount_list_options);

		// Each row inflates myaccount_listview_options_item and puts one entry of the
		// myaccount_options array into its txt_option view, so the array's order is the row order.
		ListAdapter textAdapter = new ArrayAdapter<String>(getContext(), R.layout.myaccount_listview_options_item,
				R.id.txt_option, getContext().getResources().getStringArray(R.array.myaccount_options));
		listOptions.setAdapter(textAdapter);

		listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int pos, long id) {
				TextView txtOption = (TextView) view.findViewById(R.id.txt_option);

				// The choice is made by comparing the row's displayed text with string resources,
				// not by position, so array entries must equal these strings exactly; for example
				// a row reading the saved_ads text sets eSaved, while a row matching none leaves
				// the stored action unchanged.
				if (txtOption.getText().toString().equals(getContext().getString(R.string.published_ads))) {
					AccountManager.set_myAccountAction(EDashboadStatus.ePublished);
				} else if (txtOption.getText().toString().equals(getContext().getString(R.string.saved_ads))) {
					AccountManager.set_myAccountAction(EDashboadStatus.eSaved);
				} else if (txtOption.getText().toString().equals(getContext().getString(R.string.pending_ads))) {
					AccountManager.set_myAccountAction(EDashboadStatus.ePending);
				} else if (txtOption.getText().toString().equals(getContext().getString(R.string.rejected_ads))) {
					AccountManager.set_myAccountAction(EDashboadStatus.eRejected);
				} else if (txtOption.getText().toString().equals(getContext().getString(R.string.expired_ads))) {
					AccountManager.set_myAccountAction(EDashboadStatus.eExpired);
				}else if (txtOption.getText().toString().equals(getContext().getString(R.string.sold_ads))) {
					AccountManager.set_myAccountAction(EDashboadStatus.eSold);
				}
				// Runs after any branch, including no match, so every tap closes the dialog.
				dismiss();
			}
		});
	}
}
