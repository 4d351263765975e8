package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;

/**
 * Shows the seller's number. OK opens the dialer with it; Cancel just closes.
 */
public class CalltoNumberDialog extends Dialog {
	private String phoneNumber;

	public CalltoNumberDialog(Context context, String phoneNumber) {
		super(context);
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.callto_number_dialog);

		((TextView) findViewById(R.id.txtCallNumber)).setText(phoneNumber);
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL lets the user place the call, so no call permission is needed.
				getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
				dismiss();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
