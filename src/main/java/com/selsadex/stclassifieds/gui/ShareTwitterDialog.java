package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsadex.stclassifieds.R;

/**
 * Shows the Twitter share page for a URL in a WebView. Done closes it.
 */
public class ShareTwitterDialog extends Dialog {
	private String url;

	public ShareTwitterDialog(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_twitter);

		WebView wvTwitter = (WebView) findViewById(R.id.wvTwitter);
		wvTwitter.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links open inside the dialog, not in a browser.
		wvTwitter.setWebViewClient(new WebViewClient());
		wvTwitter.loadUrl(url);

		findViewById(R.id.btnTwitterDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
