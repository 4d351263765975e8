/*
 * Lets the user send feedback from the More tab. When the user is logged in, name, phone and email
 * are prefilled from default shared preferences. Send hides the keyboard, validates the fields in
 * a fixed order and either shows the first error or builds a Feedback that is sent on a new
 * thread. mHandler, created on the UI thread, shows and hides a progress dialog on the parent
 * group around the send and then shows the result alert. A broadcast receiver, active between
 * onResume and onPause, opens a no-internet screen.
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
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.Feedback;

public class MoreFeedbackActivity extends Activity{

	Feedback feedback;
	private EditText edName, edPhone, edEmail, edMessage;
	private Button btnSend, btnCancel;
	protected static final int START_SEND = 0;
	protected static final int FINISH_SEND = 1;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.more_feedback);
        ATUtil.initAT(this);
		ATUtil.sendATTag("Feedback", "22", Session.isLogin());
        feedback = new Feedback("", "","","","");
        setupViews();
        setupHeader();		
    }
	
	public void onResume(){
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, filter);
		new RequestNetRatings().execute();
	}

	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			Utils.requestNetRatings(DeviceManager.getmDeviceID(), "NETRATINGS_SITE_ID", "Feedback");
			return null;
		}
	}

	protected void onPause(){
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() { 
        @Override
        public void onReceive(Context context, Intent intent) {
        	Intent startNoInternet = new Intent(getApplicationContext(), NoInternetActivity.class);
        	startNoInternet.putExtra("NoInternetHeader", getResources().getText(R.string.feedback));
        	// Unlike About Us, this starts the no-internet screen as a normal activity rather than
        	// through the parent group.
        	MoreFeedbackActivity.this.startActivity(startNoInternet);
        }
    };
	
	public void setupHeader() {
		TextView txtHeader = (TextView) findViewById(R.id.txtCustomLabel);
		txtHeader.setText(R.string.feedback);
	}
	/**
	 * Only the first failing check is reported, in the order message, name, phone, email; "valid"
	 * is the success marker that the send handler compares with equals.
	 */
	protected String validateFeedback() {
		if (edMessage.getText().toString().length() == 0){
			return "Please enter your message";
		}
		if (edName.getText().toString().length() == 0) {
			return "Please enter your name";
		}		
		if (edPhone.getText().toString().length() == 0) {
			return "Please enter your contact number";
		}
		if (!Utils.isEmailValid(edEmail.getText().toString())) {
			return "Please enter a valid email address";
		}
		return "valid";
	}
	
	private void setupViews(){
		
		edMessage = (EditText) findViewById(R.id.editFeedbackMessage);
		// While a finger is down on the message box, the parent may not intercept touches, so the
		// multi-line field scrolls its own text instead of the surrounding layout; ACTION_UP lets
		// the parent intercept again.
		edMessage.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (v.getId() == R.id.editFeedbackMessage) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		
		edName = (EditText) findViewById(R.id.editFeedbackName);
		edPhone = (EditText) findViewById(R.id.editFeedbackContact);
		edEmail = (EditText) findViewById(R.id.editFeedbackMail);
		btnCancel = (Button) findViewById(R.id.btnLeft);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(mOnCancelClickListener);
		btnSend = (Button) findViewById(R.id.btnRight);
		btnSend.setOnClickListener(mOnSendClickListener);
		btnSend.setText(R.string.send);	
		fillData();
	}
	
	private void fillData() {
		if (Session.isLogin()){
			// The name is stored as last name, a comma, then first name, so "A" and "B" give
			// "A,B", and missing keys give ",". Logged-out users get empty fields.
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String displayName = pref.getString("LastName", "");
			displayName += ",";
			displayName += pref.getString("FirstName", "");
			edName.setText(displayName);
			edPhone.setText(pref.getString("Mobile", ""));
			edEmail.setText(pref.getString("Email", ""));
		}

	}

	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			MoreFeedbackActivity.this.finish();
		}
	};
	
    private View.OnClickListener mOnSendClickListener = new View.OnClickListener() {

		public void onClick(View v) {			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so it does not cover the alert that follows.
			imm.hideSoftInputFromWindow(edMessage.getWindowToken(), 0);
			//validate input here
			String verifyResult = validateFeedback();
			if (verifyResult.equals("valid")){	
				final Feedback feedback = new Feedback(Utils.getMd5Key(), edName.getText().toString(), edEmail
						.getText().toString(), edPhone.getText().toString(), edMessage
						.getText().toString());
				// Progress is shown and dismissed on the parent activity through mHandler, both
				// under dialog id FINISH_SEND. The server call runs off the UI thread, and the
				// result alert is shown back on it.
				mHandler.sendEmptyMessage(START_SEND);
				// sendFeedback runs off the UI thread; everything that touches views goes back
				// through mHandler.
				new Thread(new Runnable() {
					public void run() {
						final boolean result = feedback.sendFeedback();
						// The dismiss message is queued before the posted Runnable on the same
						// handler, so the progress dialog is handled before the result alert
						// appears.
						mHandler.sendEmptyMessage(FINISH_SEND);
						mHandler.post(new Runnable() {
							public void run() {
								final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
	
								if (result) {
									alertDialog.setMessage("Thank you for your email! Please check your inbox or spam folder.");
									//go back to the More main screen
									MoreGroupActivity parent = (MoreGroupActivity) MoreFeedbackActivity.this.getParent();
									// On success the More group switches back to its main screen under the id
									// MORE_MAIN_ID.
									parent.startChildActivity(MoreGroupActivity.MORE_MAIN_ID, new Intent(getApplicationContext(), MoreMainActivity.class));
								} else {
									alertDialog.setMessage("Failed to send feedback. Please try again");
								}
								alertDialog.setButton("Done", new DialogInterface.OnClickListener() {
								      public void onClick(DialogInterface dialog, int which) {
										alertDialog.dismiss();
								     }
								});
								alertDialog.show();
							}
						});
					}
				}).start();
			}
			else {
				final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();			
				alertDialog.setMessage(verifyResult);
				alertDialog.setButton("Done", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
				     }
				});
				alertDialog.show();
			}
		}
	};
	
	  /**
	   * Gives a cancelable progress dialog for FINISH_SEND and null for any other id.
	   */
	  protected Dialog onCreateDialog(int id) {
	        Dialog dialog;
	        switch (id) {
	        case FINISH_SEND:
	                dialog = new CustomProgressDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
	                dialog.setCancelable(true);
	                break;
	            default:
	                dialog = null;
	        }
	        return dialog;
	    }
	  /**
	   * Built as a field while the activity is being created on the UI thread, so it is bound to
	   * the main looper. Returning false lets the message also reach Handler's default
	   * handleMessage.
	   */
	  private Handler mHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case START_SEND:
					getParent().showDialog(FINISH_SEND);
					break;
				case FINISH_SEND:
					getParent().dismissDialog(FINISH_SEND);
					break;
				}
				return false;
			}

		});
}
