package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ListView;

import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

/**
 * Custom dialog has ability to display a list view
 */
public class CustomDialog extends Dialog {
	CustomDialogAdapter adapter;
	/**
	 * Constructor
	 * @param context is a Context
	 */
	public CustomDialog(Context context) {
		super(context);		
		// The content view is set here so subclasses can find lstChoices right after super().
		setContentView(R.layout.custom_dialog);
		
		ListView lstOption = (ListView) findViewById(R.id.lstChoices);
		
		// Bound with an empty list, so the ListView has an adapter before any setData call.
		adapter = new CustomDialogAdapter(getContext());
		adapter.setData(new ArrayList<DialogOptionItem>());
		lstOption.setAdapter(adapter);
	}
	/**
	 * Set data for the option list
	 */
	public void setData(ArrayList<DialogOptionItem> data){
		adapter.setData(data);
	}

}
