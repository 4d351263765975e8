package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selsadex.stclassifieds.R;

/**
 * A spinner with a message and no title. setText may be called before the dialog was ever shown.
 */
public class CustomProgressDialog extends Dialog {
	private TextView txtProgress;
	/**
	 * The message set by setText; 0 keeps the layout's text.
	 */
	private int textId = 0;

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_bar);
		findViewById(R.id.llLoadProgress).setVisibility(View.VISIBLE);
		txtProgress = (TextView) findViewById(R.id.txtProgress);
		if (textId != 0) {
			txtProgress.setText(textId);
		}
	}

	public void setText(int resId) {
		textId = resId;
		if (txtProgress != null) {
			txtProgress.setText(resId);
		}
	}
}
