/*
 * Shows the terms page in a WebView. The address is put into urlField, which openURL then reads,
 * so the field must be set first. Pages the view navigates to load inside the same WebView. Done
 * records that the terms were viewed and finishes, which returns control to the registration
 * screen's onActivityResult.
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

public class MyAccountTermOfServiceActivity extends Activity{
	private WebView webView;
	private TextView urlField;
	private Button btnDone;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.termofservice);
	    webView = (WebView) findViewById(R.id.wvTermOfService);
	    urlField = (TextView) findViewById(R.id.url);
	    urlField.setText("http://publisher.example/legal/website_tnc.html#tmc");
	    openURL();
	    btnDone = (Button) findViewById(R.id.btnTermOfServiceDone);
	    webView.setWebViewClient(new MyWebViewClient());
	    btnDone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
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

	    	 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// Loading the URL here and returning true keeps navigation inside this view.
	    		view.loadUrl(url);	        		
	    		return true;
	    	 }
	 	 }
}
