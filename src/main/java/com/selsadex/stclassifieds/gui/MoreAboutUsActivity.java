/*
 * Shows the About Us screen inside the More tab's group activity. The second paragraph ends with a
 * red, underlined link that asks for confirmation before opening a fixed web address in an outside
 * app. While the screen is in the foreground, a broadcast receiver listens for the app's custom
 * action and replaces this screen with a no-internet screen through the parent group. Each resume
 * also sends an analytics request on a background task.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

public class MoreAboutUsActivity extends Activity {

    /**
     * Assigned in setupHeader during onCreate, so it is set before onResume registers the receiver
     * that uses it.
     */
    private MoreGroupActivity parent;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.more_about_us);
        ATUtil.initAT(this);
		ATUtil.sendATTag("About_Us", "22", Session.isLogin());
        setupHeader();		
    }
	
	public void onResume(){
		super.onResume();
		// Registered in onResume and unregistered in onPause, so the receiver is active only while
		// this screen is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, filter);
		// A new task is created on each resume, because an AsyncTask can be executed only once;
		// its result is ignored.
		new RequestNetRatings().execute();
	}
	
	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			Utils.requestNetRatings(DeviceManager.getmDeviceID(), "NETRATINGS_SITE_ID", "About_Us");
			return null;
		}
	}

	protected void onPause(){
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Swaps this screen for the no-internet screen inside the same More group, titled with the
	 * About Us label.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
        	Intent startNoInternet = new Intent(getApplicationContext(), NoInternetActivity.class);
        	startNoInternet.putExtra("NoInternetHeader", getResources().getText(R.string.about_us));
        	parent.startChildActivity("com.pelrezo.android.shopAds.action", startNoInternet);
        }
    };

	public void setupHeader() {
		TextView txtHeader = (TextView) findViewById(R.id.txtCustomLabel);
		txtHeader.setText(R.string.about_us);
		// Assumes this activity is hosted by MoreGroupActivity; any other parent makes the cast
		// throw.
		parent = (MoreGroupActivity) this.getParent();
		
		// The dialog is built on the parent group's context, and the same builder is reconfigured
		// on every link tap, with create() giving a new dialog each time.
		final AlertDialog.Builder builder = new AlertDialog.Builder(parent);

		//handling link
		TextView txtAboutUsSecond = (TextView) findViewById(R.id.txtAboutUs2);
		final String link = getResources().getText(R.string.aboutus_link).toString();
		String aboutUs2 =  getResources().getText(R.string.aboutus2).toString() + "\n" + link;
		Spannable content = new Spannable.Factory().newSpannable(aboutUs2);
		// The link starts one character after the paragraph text, skipping the "\n", and ends at
		// the end of the string. For example, a paragraph of 10 characters and a link of 8 give a
		// span from 11 to 19, the whole link.
		content.setSpan(new UnderlineSpan(), getResources().getText(R.string.aboutus2).toString().length()+1, getResources().getText(R.string.aboutus2).toString().length()+link.length()+1, 0);
		content.setSpan(new ClickableSpan(){


			public void onClick(View widget) {
				// Not cancelable, so the dialog closes only through Proceed or Cancel; Proceed
				// opens the fixed address, not the link text shown.
				builder.setMessage("You will be leaving the app and redirected to another page!")
				       .setCancelable(false)
				       .setTitle("Confirm")
				       .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
				           
				           public void onClick(DialogInterface dialog, int id) {
				        	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.listings.example"));
				        	   startActivity(intent);
				           }
				       })
				       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		}, getResources().getText(R.string.aboutus2).toString().length()+1, getResources().getText(R.string.aboutus2).toString().length()+link.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new ForegroundColorSpan(Color.RED), getResources().getText(R.string.aboutus2).toString().length()+1, getResources().getText(R.string.aboutus2).toString().length()+link.length()+1, 0);
		txtAboutUsSecond.setText(content);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		txtAboutUsSecond.setMovementMethod(LinkMovementMethod.getInstance());
		// Passes the group's own parent, the tab activity, to the shared logo-click handling.
		Utils.onClickLogo(this, parent.getParent());
	}

}
