/*
 * Opens the address passed in the intent's "URL" extra in a zoomable web view and shows that
 * address in a text field. Done records in the session that the terms of service were viewed, then
 * finishes the activity.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.selsadex.stclassifieds.R;

public class WebviewAdsActivity extends Activity {
	
	private Button btnDone; 
	private WebView webView;
	private TextView urlField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.termofservice);
		
		webView = (WebView) findViewById(R.id.wvTermOfService);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		urlField = (TextView) findViewById(R.id.url);
		// openURL reads the address back from this field, so the page loaded is exactly the text
		// shown.
		urlField.setText(getIntent().getStringExtra("URL"));
		openURL();
		
		btnDone = (Button)findViewById(R.id.btnTermOfServiceDone);
		// Installed after the first load has started; it only affects links followed from then on.
		webView.setWebViewClient(new MyWebViewClient());

		btnDone.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Session.setViewTermOfService(true);
				finish();
			}
		});
	}

	private void openURL() {
		webView.loadUrl(urlField.getText().toString());
		webView.requestFocus();
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this web view.
			view.loadUrl(url);
			return true;
		}
	}
}
