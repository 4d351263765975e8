/*
 * Shows the user's stored profile and a link that, after a confirmation dialog, opens a web page
 * in another app. It runs as a child of MoreGroupActivity. setupHeader stores that parent, which
 * the network receiver and the logo handler then use. Name, email and mobile come from the default
 * SharedPreferences, and an absent key shows as an empty field. While the screen is resumed, a
 * broadcast on the registered action opens NoInternetActivity under the My Profile header.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

public class MoreMyProfileActivity extends Activity {
	/**
	 * parent is set in setupHeader, which onCreate calls before any click or broadcast can reach
	 * it.
	 */
	private MoreGroupActivity parent;
	/**
	 * One builder is reused for every click. Each click sets the message and buttons again before
	 * calling create().
	 */
	private AlertDialog.Builder builder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_my_profile);
		ATUtil.initAT(this);
		ATUtil.sendATTag("View_My_Profile", "22", Session.isLogin());
		// setupHeader must run before setupViewInfo and before any broadcast, because it sets
		// parent.
		setupHeader();

		setupViewInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiverNetwork);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(broadcastReceiverNetwork, filter);
	}

	public void setupHeader() {

		TextView txtTitle = (TextView) findViewById(R.id.txtCustomLabel);
		txtTitle.setText(R.string.my_profile);

		parent = (MoreGroupActivity) getParent();
		// New AlertBuilder
		builder = new AlertDialog.Builder(parent);
		TextView txtChangeProfile = (TextView) findViewById(R.id.txtProfileChangeProfile);
		CharSequence txt = getText(R.string.login_website);
		SpannableString content = new SpannableString(txt);
		// Underline and colour the link part of the text, from character 40 on
		content.setSpan(new UnderlineSpan(), 40, content.length(), 0);
		// The text must be at least 40 characters long. setSpan throws IndexOutOfBoundsException
		// when the start is past the end.
		content.setSpan(new ForegroundColorSpan(Color.RED), 40,
				content.length(), 0);
		txtChangeProfile.setText(content);
		
		txtChangeProfile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// setCancelable(false) means only Proceed or Cancel closes the dialog.
				builder.setMessage(
						"You will be leaving the app and redirected to another page!")
						.setCancelable(false)

						.setTitle("Confirm")
						.setPositiveButton("Proceed",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://www.adsportal.example/myaccount/profile"));
										// Another app handles ACTION_VIEW for the page.
										// startActivity throws ActivityNotFoundException if no app
										// can handle it.
										startActivity(browserIntent);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				// Create the alert
				AlertDialog alert = builder.create();
				alert.show();
			}

		});

		Utils.onClickLogo(this, parent.getParent());
	}

	// Broadcast Receiver
	private BroadcastReceiver broadcastReceiverNetwork = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent intentNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			// The header here is my_profile, unlike the More header used by the other screens'
			// receivers.
			intentNoInternet.putExtra("NoInternetHeader", getResources()
					.getText(R.string.my_profile));
			parent.startChildActivity(
					"com.pelrezo.android.shopAds.action",
					intentNoInternet);
		}
	};

	public void setupViewInfo() {
		final TextView txtProfileFirstName = (TextView) findViewById(R.id.txtProfileFirstName);
		final TextView txtProfileLastName = (TextView) findViewById(R.id.txtProfileLastName);
		final TextView txtProfileMail = (TextView) findViewById(R.id.txtProfileMail);
		final TextView txtProfileMobile = (TextView) findViewById(R.id.txtProfileMobile);
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		String firstName, lastName, mail, mobile;
		// A missing key gives an empty string, so the field shows blank rather than null.
		firstName = pref.getString("FirstName", "");
		lastName = pref.getString("LastName", "");
		mail = pref.getString("Email", "");
		mobile = pref.getString("Mobile", "");
		txtProfileFirstName.setText(firstName);
		txtProfileLastName.setText(lastName);
		txtProfileMail.setText(mail);
		txtProfileMobile.setText(mobile);
	}

	@SuppressWarnings("unused")
	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Utils.requestNetRatings(DeviceManager.getmDeviceID(),
					"YOUR_NETRATINGS_APP_ID", "View_Profile");
			return null;
		}

	}

}
