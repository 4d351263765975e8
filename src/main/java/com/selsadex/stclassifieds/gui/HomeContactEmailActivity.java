/*
 * Provides an email-the-seller form that sends an enquiry about an ad and shows the server's
 * reply. setupHeader reads the EMAIL, AD_TITLE, ad_id, user_id and ShopURL extras, and hides the
 * name, email and contact rows for logged-in users. Pressing send copies the form into instance
 * fields and checks them with validateEnquiry. A valid form is sent on a worker thread through
 * PrivateMessageEnquiry, using the logged-in or anonymous variant. The handler coordinates a
 * progress dialog and the result, and the result dialog's Done button closes the screen.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.PrivateMessageEnquiry;

public class HomeContactEmailActivity extends Activity {

	/**
	 * SEND_END serves two roles. It is the dialog id that onCreateDialog builds the progress
	 * dialog for, and it is the message that dismisses that dialog.
	 */
	protected static final int SEND_START = 0;
	protected static final int SEND_END = 1;
	protected static final int SEND_EMAIL = 2;
	/**
	 * validateEnquiry returns this marker when the form passes; otherwise it returns the message
	 * to show the user.
	 */
	private static final String VALID = "valid";
	/**
	 * Starts as the EMAIL extra. When the user is not logged in, pressing send replaces it with
	 * the typed address.
	 */
	private String email;
	private String subject;
	protected String message;
	protected String fullName;
	protected String contactNr;
	protected String adId;
	protected String userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_contact_email);
		setupHeader();
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra("NoInternetHeader",
					getResources().getString(R.string.email_seller));
			// Unlike the home category screen, this opens the no-internet screen as a plain
			// activity rather than as a group child.
			startActivity(startNoInternet);
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		// Back first finishes normally. Then, if the device is offline, the no-internet screen is
		// opened.
		super.onBackPressed();
		if (!Utils.isOnline(getApplicationContext())) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			startNoInternet.putExtra("NoInternetHeader",
					getResources().getString(R.string.email_seller));
			startActivity(startNoInternet);

		}
	}

	public void setupHeader() {
		Button btnCancel = (Button) findViewById(R.id.btnLeft);

		final Button btnSend = (Button) findViewById(R.id.btnRight);
		btnSend.setText(R.string.send);
		btnCancel.setText(R.string.cancel);
		final EditText edEmail = (EditText) findViewById(R.id.editMail);

		final EditText edFullname = (EditText) findViewById(R.id.editFullName);

		final EditText edContact = (EditText) findViewById(R.id.editContactNumber);
		LinearLayout llFullname = (LinearLayout) findViewById(R.id.llFullName);
		LinearLayout llEmail = (LinearLayout) findViewById(R.id.llMail);
		LinearLayout llContactNumber = (LinearLayout) findViewById(R.id.llContactNumber);
		TextView line2 = (TextView) findViewById(R.id.line2);
		TextView line3 = (TextView) findViewById(R.id.line3);
		TextView line4 = (TextView) findViewById(R.id.line4);
		TextView line5 = (TextView) findViewById(R.id.line5);
		TextView txtYourName = (TextView) findViewById(R.id.txtYourMessage);

		// If user has logged in skip name field
		if (Session.isLogin()) {
			line2.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
			line4.setVisibility(View.GONE);
			line5.setVisibility(View.GONE);

			llFullname.setVisibility(View.GONE);
			llEmail.setVisibility(View.GONE);
			llContactNumber.setVisibility(View.GONE);
			txtYourName.setVisibility(View.GONE);

		}

		TextView title = (TextView) findViewById(R.id.txtCustomLabel);
		title.setText(R.string.email_seller);

		final EditText edSubject = (EditText) findViewById(R.id.editMailSubject);

		final EditText edContent = (EditText) findViewById(R.id.editMailContent);

		edContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a finger is down on the message field, parents are asked not to intercept,
				// so drags stay with the field. Releasing on ACTION_UP gives touch handling back
				// to the parents.
				if (v.getId() == R.id.editMailContent) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		email = getIntent().getStringExtra("EMAIL");

		subject = getIntent().getStringExtra("AD_TITLE");
		// The AD_TITLE extra must be present, because trim would throw on null.
		subject = subject.trim();
		if (title != null) {
			// Example: AD_TITLE "  Red bike " becomes the email_enquiry text followed by " \"Red
			// bike\"".
			edSubject.setText(getResources().getString(R.string.email_enquiry)
					+ " \"" + subject + "\"");
		}

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Copies the form into fields shared by validateEnquiry and the send thread. They
				// are read after this handler returns.
				message = edContent.getText().toString();

				if (Session.isLogin()) {
					adId = getIntent().getStringExtra("ad_id");
					userId = getIntent().getStringExtra("user_id");
					subject = edSubject.getText().toString();
				} else {
					adId = getIntent().getStringExtra("ad_id");
					fullName = edFullname.getText().toString();
					email = edEmail.getText().toString();
					contactNr = edContact.getText().toString();
					subject = edSubject.getText().toString();
				}
				String validateResult = validateEnquiry();
				if (!validateResult.equals(VALID)) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							HomeContactEmailActivity.this).create();
					alertDialog.setMessage(validateResult);
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
								}
							});
					alertDialog.show();
				} else {
					// show foreground dialog
					mHandler.sendEmptyMessage(SEND_START);
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Appends an HTML link to the ShopURL extra. Example: content "Hi" with url X gives
	 * "Hi<br/><br/> Your listing URL:<br/><a href=\"X\">X</a>".
	 */
	private String buildFullMessage(String content) {

		String url = getIntent().getStringExtra("ShopURL");
		String shopUrlPart = "<br/><br/> Your listing URL:<br/>" + "<a href=\""
				+ url + "\">" + url + "</a>";
		return content + shopUrlPart;
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// The send runs on its own thread, so the dialog shows while it waits. Its reply comes
			// back to the main thread as SEND_EMAIL.
			case SEND_START:
				// The first showDialog with this id calls onCreateDialog to build the progress
				// dialog; later calls reuse it.
				showDialog(SEND_END);
				new Thread(new Runnable() {
					public void run() {
						String result = "";
						String toSendMessage = buildFullMessage(message);
						if (Session.isLogin()) {

							result = PrivateMessageEnquiry.sendEmailLoggedIn(adId,
									userId, subject, toSendMessage);
						} else {

							result = PrivateMessageEnquiry.sendEmailNonLoggedIn(adId,
									fullName, email, contactNr, subject, toSendMessage);
						}
						// The handler was created on the main thread, so the result string comes
						// back there as msg.obj under SEND_EMAIL.
						mHandler.obtainMessage(SEND_EMAIL, result).sendToTarget();
					}
				}).start();
				break;

			case SEND_END:
				dismissDialog(SEND_END);
				break;

			case SEND_EMAIL:
				final AlertDialog alertDialog = new AlertDialog.Builder(
						HomeContactEmailActivity.this).create();
				// Shows the server's reply text as it is, whether the send succeeded or failed.
				alertDialog.setMessage((String) msg.obj);
				alertDialog.setButton("Done",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
								// Done both closes the result dialog and finishes the activity,
								// returning to the screen that opened it.
								finish();
							}
						});
				alertDialog.show();
				// Queues SEND_END to remove the progress dialog behind the result dialog.
				mHandler.sendEmptyMessage(SEND_END);
				break;

			default:
				break;
			}

			return true;
		}
	});

	private String validateEnquiry() {
		// Only anonymous senders need a full name, a valid email and a contact number. A message
		// is always required. Checks run in order and the first failure is returned, so a form
		// missing both name and message reports only the name.
		if (!Session.isLogin()) {
			adId = getIntent().getStringExtra("ad_id");

			if (fullName == null || fullName.length() == 0) {
				return "Please enter Full name";
			}
			if (email == null || !Utils.isEmailValid(email))
				return "Please enter a valid email address";

			if (contactNr == null || contactNr.length() == 0) {
				return "Please enter your contact number";
			}

		}
		if (message == null || message.length() == 0) {
			return "Please enter your Message";
		}
		return VALID;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomProgressDialog dialog = null;

		switch (id) {
		case SEND_END:
			dialog = new CustomProgressDialog(HomeContactEmailActivity.this,
					android.R.style.Theme_Translucent_NoTitleBar);
			// Cancelable, so back can close the progress dialog while the send thread keeps
			// running and still posts SEND_EMAIL.
			dialog.setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	};
}
