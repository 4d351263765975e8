/*
 * Builds a titleless dialog from update_dialog, where Update sends an ACTION_VIEW intent for a
 * market URI and both buttons dismiss it.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.selsadex.stclassifieds.R;

/**
 * Tells that a newer version exists. Update opens the app's store page; Later just closes.
 */
public class UpdateDialog extends Dialog {

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_dialog);

		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The package name is read from the context at click time, so the link matches
				// whatever application id the app runs under.
				Intent market = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getContext().getPackageName()));
				getContext().startActivity(market);
				dismiss();
			}
		});
		findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
