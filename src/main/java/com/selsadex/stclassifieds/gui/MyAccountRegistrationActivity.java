/*
 * Collects a registration form, checks it locally, then registers the account in two server steps:
 * a username check and then the registration itself. The click handler calls collectData, which
 * copies the fields into static AccountManager state, and then validateData. If the form passes,
 * mHandler runs a small state machine on the UI thread. START_REGISTRATION shows the progress
 * dialog and starts a worker for the username check, CHECK_USERNAME starts a worker for the
 * registration, and REGISTRATION reports the result. On success the Done button copies
 * AccountManager's values into preferences and switches the hosting group to the account main
 * screen.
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
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.DeviceProfile;

public class MyAccountRegistrationActivity extends Activity {
	private EditText editMyAccountUserEmail;
	private EditText editMyAccountPassword;
	private EditText editMyAccountFirstName;
	private EditText editMyAccountLastName;
	private EditText editMyAccountDialCode;
	private EditText editMyAccountMobileNumber;
	/**
	 * Hosting group activity, assigned from getParent() in onCreate; the receiver, the handler and
	 * the back navigation all go through it.
	 */
	MyAccountGroupActivity parent;
	/**
	 * Registered only between onResume and onPause. When the action arrives, it replaces this
	 * screen in the group with NoInternetActivity and passes the My Account label as its header.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
        	 Intent startNoInternet = new Intent(getApplicationContext(), NoInternetActivity.class);
			 startNoInternet.putExtra("NoInternetHeader", getResources().getText(R.string.myaccount));
			 parent.startChildActivity("com.pelrezo.android.shopAds.action", startNoInternet);	             
         }
    };	
	/**
	 * Values used as msg.what for mHandler; worker results travel in arg1 as 1 for true and 0 for
	 * false.
	 */
	protected static final int START_REGISTRATION = 0;
	protected static final int END_REGISTRATION = 1;
	protected static final int CHECK_USERNAME = 2;
	protected static final int REGISTRATION = 3;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myaccount_registration);
        ATUtil.initAT(this);
	    ATUtil.sendATTag("Register", "21", Session.isLogin());
	    TextView title = (TextView) findViewById(R.id.txtCustomLabel);
	    title.setText(R.string.myaccount);
        TextView txtTermOfService = (TextView) findViewById(R.id.txtMyAccountTermService);
        // Underline and colour the terms-of-service part of the footer text
        SpannableString content = new SpannableString(this.getText(R.string.myaccount_footer_form_line1));
        // Both spans run from character offset 78 to the end, so the footer string must be at
        // least 78 characters long or setSpan throws.
        content.setSpan(new UnderlineSpan(), 78, content.length(), 0);
        content.setSpan(new ForegroundColorSpan(Color.RED), 78, content.length(), 0);
        txtTermOfService.setText(content);
        // Must be assigned before setUpView, which calls parent.getParent().
        parent = (MyAccountGroupActivity) getParent();
        setUpView();
        Button btnRegisterUser = (Button) findViewById(R.id.btnMyAccountRegister);
        btnRegisterUser.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Collection runs before validation, so AccountManager holds the typed values even
				// when the alert rejects them.
				collectData();
				String validateResult = validateData();
				// validateData returns either the literal "valid" or the message shown in the
				// alert.
				if (validateResult.equals("valid")){		
					mHandler.sendEmptyMessage(START_REGISTRATION);
				}
				else{
					final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
					alertDialog.setMessage(validateResult);
					alertDialog.setButton("Done", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();														
						}
					});
					alertDialog.show();
				}
			}
		});
        txtTermOfService.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent createIntent = new Intent(getApplicationContext(), MyAccountTermOfServiceActivity.class);
				// Request code 0; onActivityResult ignores the codes and only flags the tab
				// activity.
				startActivityForResult(createIntent, 0);				
			}
		});		
        
    }
    /**
     * Built during activity construction on the main thread, so handleMessage runs there; the
     * workers post messages back instead of touching views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case START_REGISTRATION:
				parent.showDialog(MyAccountGroupActivity.FINISH);
				// The server calls run off the main thread; each result comes back as the next step's arg1.
				new Thread(new Runnable() {
					public void run() {
						mHandler.obtainMessage(CHECK_USERNAME, AccountManager.checkUserName() ? 1 : 0, 0).sendToTarget();
					}
				}).start();
				break;
			case END_REGISTRATION:
				parent.dismissDialog(MyAccountGroupActivity.FINISH);
				break;
			case CHECK_USERNAME:
				// An arg1 of 0 means checkUserName returned false, which is shown as a taken name.
				// END_REGISTRATION is queued behind this message and closes the progress dialog.
				if (msg.arg1 == 0){
					mHandler.sendEmptyMessage(END_REGISTRATION);
					final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
					alertDialog.setMessage("This user name already exists. Please try a different username");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();														
						}
					});
					alertDialog.show();
				}
				else{
					// Registration is attempted only after the name check passes, so one progress
					// dialog stays up across both server calls.
					new Thread(new Runnable() {
						public void run() {
							mHandler.obtainMessage(REGISTRATION,
									AccountManager.registerNewUser(getApplicationContext()) ? 1 : 0, 0).sendToTarget();
						}
					}).start();
				}
				break;
			case REGISTRATION:
				// Queued before either branch, so the progress dialog closes on success and on
				// failure alike.
				mHandler.sendEmptyMessage(END_REGISTRATION);
				if (msg.arg1 == 1){					
					final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
					alertDialog.setMessage("Registration Successful!");
					alertDialog.setButton("Done", new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface dialog, int which) {
							// Runs only when the user taps Done. It stores the username and
							// profile fields, removes any saved "Password", records the user id in
							// a second preference set, marks the session as logged in and opens
							// the main account screen.
							SharedPreferences pref =
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							Editor pre = pref.edit();
							pre.putString("Username", AccountManager.getmUsername());
							pre.remove("Password");
							pre.putString("Email", AccountManager.getmProfile().getmEmail());
							pre.putString("Mobile", AccountManager.getmProfile().getmMobile());
							pre.putString("FirstName", AccountManager.getmProfile().getmFirstName());
							pre.putString("LastName", AccountManager.getmProfile().getmLastName());
							pre.commit();
							Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad", "user_id", AccountManager.getmUsername());
							Session.setLogin(true);
							MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_MAIN_INDEX;
							Intent gotoMainIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);
							parent.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, gotoMainIntent);
							
						}
					});
					// Clearing the fields here loses nothing, because the Done handler reads
					// AccountManager rather than the fields.
					clearAllText();
					alertDialog.show();
					ATUtil.initAT(MyAccountRegistrationActivity.this);
					// Session.isLogin() still holds its earlier value here, because setLogin(true)
					// runs only when Done is tapped.
					ATUtil.sendATTag("Register_Success", "21", Session.isLogin());					
				}
				else{
					final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
					alertDialog.setMessage("Registration failed");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();														
						}
					});
					alertDialog.show();
				}
				break;

			default:
				break;
			}
			
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
    
    @Override
	 public void onBackPressed()
	 {		
    	super.onBackPressed();
    	// After the default back handling, a user who is not logged in is sent to the login screen
    	// inside the group, with the login tab index selected.
    	if (!Session.isLogin()){    	
    		Intent newIntent = new Intent(getApplicationContext(), MyAccountLoginActivity.class);
    		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_LOGIN_INDEX;
    		parent.startChildActivity(MyAccountGroupActivity.MYACCOUNT_LOGIN_ID, newIntent);
    	}

	 }
    @Override
	 protected void onPause() {
  	   super.onPause();
  	   // Pairs with the registration in onResume, so each pause must follow a resume.
  	   unregisterReceiver(receiver);
  	 }
  	 
  	 @Override
  	 protected void onResume() {
  	    super.onResume();
  	    IntentFilter filter = new IntentFilter();
  	    filter.addAction("com.pelrezo.android.shopAds.action");
  	    registerReceiver(receiver, filter);
  	    // Each resume sends a ratings request tagged "Register" off the main thread.
  	    new RequestNetRatings().execute("Register");
  	 }
  	

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // The group's parent must be a MainTabActivity; the flag marks the coming resume as a
		 // return from inside the app.
		 MainTabActivity parentTab = (MainTabActivity) parent.getParent();		
		       Log.d("Come", "MyAccountRegistration");
		       parentTab.setResumeFromInternalActivity(true);               
	}
    protected String validateData() {    	   	
    	// Checks run in order and the first failure wins; for example, a valid email with a
    	// 4-character password returns "Passwords must be between 5 to 40 characters". The mobile
    	// number must be exactly 8 characters, and the dial code is not checked.
    	return (editMyAccountUserEmail.getText().toString().length() == 0) ? "Please enter correct username" : !Utils.isEmailValid(editMyAccountUserEmail.getText().toString()) ? "Please enter a valid email address" : editMyAccountPassword.getText().toString().length() == 0 ? "Please enter your password" : (editMyAccountPassword.getText().toString().length() > 40 || editMyAccountPassword.getText().toString().length() < 5) ? "Passwords must be between 5 to 40 characters" : (editMyAccountFirstName.getText().toString().length() == 0) ? "Please enter your first name" : (editMyAccountLastName.getText().toString().length() == 0) ? "Please enter your last name" : (editMyAccountMobileNumber.getText().toString().length() == 0) ? "Please enter your phone number" : editMyAccountMobileNumber.getText().toString().length() != 8 ? "Please enter a valid phone number.\n Maximum character is 8 numeric 8 char" : "valid";		
    }    
    private void setUpView(){
    	// The email field is bound to the username view; collectData uses its text both as the
    	// username and as the profile email.
    	editMyAccountUserEmail = (EditText) findViewById(R.id.editMyAccountUserName);
    	editMyAccountPassword = (EditText) findViewById(R.id.editMyAccountPassword);
    	editMyAccountPassword.setTypeface(Typeface.SANS_SERIF);
    	editMyAccountPassword.setTransformationMethod(new PasswordTransformationMethod());
    	editMyAccountFirstName = (EditText) findViewById(R.id.editMyAccountFirstName);
    	editMyAccountLastName = (EditText) findViewById(R.id.editMyAccountLastName);
    	editMyAccountDialCode = (EditText) findViewById(R.id.editMyAccountDialCode);    
    	editMyAccountMobileNumber = (EditText) findViewById(R.id.editMyAccountMobileNumber);
    	Utils.onClickLogo(MyAccountRegistrationActivity.this, parent.getParent());    	
    }
    private void collectData(){
    	// These static setters hold the state that the handler's success callback later reads.
    	AccountManager.setmUsername(editMyAccountUserEmail.getText().toString());
    	AccountManager.setmPassword(editMyAccountPassword.getText().toString());    	
    	DeviceProfile dp = new DeviceProfile();
    	dp.setmEmail(editMyAccountUserEmail.getText().toString());
    	dp.setmFirstName(editMyAccountFirstName.getText().toString());
    	dp.setmLastName(editMyAccountLastName.getText().toString());
    	dp.setmMobileCountryCode(editMyAccountDialCode.getText().toString());
    	dp.setmMobile(editMyAccountMobileNumber.getText().toString());
    	AccountManager.setmProfile(dp);
    }
    protected void clearAllText(){
    	editMyAccountUserEmail.setText("");
    	editMyAccountPassword.setText("");
    	editMyAccountFirstName.setText("");
    	editMyAccountLastName.setText("");
    	editMyAccountDialCode.setText("");
    	editMyAccountMobileNumber.setText("");
    }  
    private class RequestNetRatings extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if (params.length > 0) {
				// params[0] is the page tag; called with no arguments, the task sends nothing.
				Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED", params[0]);
			} 
			return null;
		}
	}
}
