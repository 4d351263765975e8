/*
 * Login screen shown as a child of MyAccountGroupActivity: it checks that both fields are filled,
 * copies them into AccountManager and then drives the login through mHandler. UPLOAD_START shows
 * the parent's progress dialog and starts a worker thread, which posts UPLOAD_DATA with arg1 1 or
 * 0; that case either records the session, saves the profile to default preferences and opens the
 * main account screen, or shows an error alert, then queues UPLOAD_END to close the progress
 * dialog. A broadcast receiver, registered only between onResume and onPause, swaps in the
 * no-internet screen. Back on the root account tab switches to the home tab instead of leaving.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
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
import com.selsadex.stclassifieds.business.EPostAdStatus;

public class MyAccountLoginActivity extends Activity {

    /**
     * Message codes for mHandler: START launches the login, DATA carries its result and END closes
     * the progress dialog.
     */
    protected static final int UPLOAD_START = 0;
    protected static final int UPLOAD_END = 1;
    protected static final int UPLOAD_DATA = 2;

    /**
     * Assigned in onCreate by casting getParent(); the cast throws ClassCastException if this
     * activity is hosted by anything else.
     */
    private MyAccountGroupActivity parent;
    /**
     * Created once and reused on each forgot-password tap; each tap sets message, title and both
     * buttons again before building a new dialog.
     */
    private AlertDialog.Builder builder;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Intent noInternetIntent = new Intent(getApplicationContext(), NoInternetActivity.class);

            noInternetIntent.putExtra("NoInternetHeader", getResources().getText(R.string.myaccount));

            // The same action string that triggers the receiver is used as the child activity's id
            // in the group.
            parent.startChildActivity("com.pelrezo.android.shopAds.action", noInternetIntent);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myaccount_login);
        ATUtil.initAT(this);
        ATUtil.sendATTag("Sign_In", "21", Session.isLogin());
        ((TextView) findViewById(R.id.txtCustomLabel)).setText(R.string.myaccount);
        Button btnLogin = (Button) findViewById(R.id.btnMyAccountLogin);
        btnLogin.setOnClickListener(onClickLoginListener);
        Button btnRegister = (Button) findViewById(R.id.btnMyAccountLoginRegister);
        btnRegister.setOnClickListener(onClickRegisterListener);
        // userName and password are declared further down; they are assigned here, before any
        // click listener can read them.
        userName = (TextView) findViewById(R.id.editMyAccountLoginEmail);
        password = (EditText) findViewById(R.id.editMyAccountLoginPassword);
        password.setTypeface(Typeface.SANS_SERIF);
        password.setTransformationMethod(new PasswordTransformationMethod());

        parent = (MyAccountGroupActivity) getParent();

        builder = new AlertDialog.Builder(parent);

        TextView txtForgotYourPassword = (TextView) findViewById(R.id.txtForgotYourPassword);
        SpannableString content = new SpannableString(getText(R.string.myaccount_forgot_password));
        // Flags 0 and the full length underline the whole label so it looks like a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgotYourPassword.setText(content);
        txtForgotYourPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setCancelable(false) leaves only the two buttons to close the dialog; Proceed
                // opens the page with an ACTION_VIEW intent outside the app.
                builder.setMessage("You will be leaving the app and redirected to another page!").setCancelable(false)
                        .setTitle("Confirm").setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://accounts.example/RegAuth2/catsPasswordChallenge.html"));
                                startActivity(browserIntent);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        Utils.onClickLogo(this, parent.getParent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is only active while the
        // screen is in the foreground and is never registered twice.
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // When the account tab is not the root tab the default back handling applies; otherwise
        // the tab host switches to home, with the home category index set first and rootTab
        // updated to HOME_TAB.
        if (MainTabActivity.rootTab != MainTabActivity.MY_ACCOUNT_TAB) {
            super.onBackPressed();
        }
        else {
            MainTabActivity mainTab = (MainTabActivity) parent.getParent();
            HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
            mainTab.switchTab(MainTabActivity.HOME_TAB);
            MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelrezo.android.shopAds.action");
        registerReceiver(receiver, intentFilter);
    }

    private View.OnClickListener onClickLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validate() shows its own alert on failure; only on success are the credentials
            // stored, before the login thread runs, since that call receives only a context.
            if (validate()) {
                AccountManager.setmUsername(userName.getText().toString());
                AccountManager.setmPassword(password.getText().toString());
                mHandler.sendEmptyMessage(UPLOAD_START);

            }
        }
    };

    private View.OnClickListener onClickRegisterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(getApplicationContext(), MyAccountRegistrationActivity.class);
            parent.startChildActivity(MyAccountGroupActivity.MYACCOUNT_REGISTRATION_ID, myIntent);

        }
    };

    /**
     * password is declared as TextView although onCreate casts it to EditText; only getText() is
     * used here.
     */
    private TextView userName;
    private TextView password;

    /**
     * Checks the user name before the password, so at most one alert shows per tap; only length is
     * tested, so an input of spaces passes. Example: empty user name gives the user-name alert and
     * false, the password is not checked.
     */
    private boolean validate() {
        boolean result = false;
        if (userName.getText().toString().length() == 0) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this.getParent()).create();
            alertDialog.setMessage("User name must not be null");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

        }
        else if (password.getText().toString().length() == 0) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this.getParent()).create();
            alertDialog.setMessage("Password must not be null");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Built at field initialisation on the main thread, so its callback runs on the UI thread even
     * for messages sent from the worker thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_START:
                    // The FINISH dialog is shown on the parent before the thread starts and stays
                    // until UPLOAD_END.
                    parent.showDialog(MyAccountGroupActivity.FINISH);
                    // The login call runs off the main thread; its result comes back as UPLOAD_DATA's arg1.
                    new Thread(new Runnable() {
                        public void run() {
                            boolean loggedIn = AccountManager.loginAsRegisteredUser(getApplicationContext());
                            // arg1 is 1 for success and 0 for failure; arg2 is always 0.
                            mHandler.obtainMessage(UPLOAD_DATA, loggedIn ? 1 : 0, 0).sendToTarget();
                        }
                    }).start();
                    break;
                case UPLOAD_END:
                    parent.dismissDialog(MyAccountGroupActivity.FINISH);
                    break;
                case UPLOAD_DATA:
                    if (msg.arg1 == 1) {
                        Session.setPostAdStatus(EPostAdStatus.eStart);
                        Session.setLogin(true);

                        // The profile is kept; the password is not (one kept earlier is removed).

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor pre = pref.edit();
                        pre.putString("Username", AccountManager.getmUsername());
                        pre.remove("Password");
                        pre.putString("Email", AccountManager.getmProfile().getmEmail());
                        pre.putString("Mobile", AccountManager.getmProfile().getmMobile());
                        pre.putString("FirstName", AccountManager.getmProfile().getmFirstName());
                        pre.putString("LastName", AccountManager.getmProfile().getmLastName());

                        // commit() writes synchronously; its boolean result is only logged and
                        // does not stop the navigation below.
                        boolean value = pre.commit();
                        Log.d("Login", "result " + value);

                        Intent myIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);
                        // Only reached on success; the main account screen replaces this one in
                        // the group.
                        parent.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, myIntent);
                    }
                    else {
                        // On failure the user stays on this screen with the entered values intact.
                        final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
                        alertDialog.setMessage("Invalid user or password entered");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }

                    // Sent on both paths and handled after this message finishes, so the progress
                    // dialog closes after the success or failure handling.
                    mHandler.sendEmptyMessage(UPLOAD_END);
                    break;
                default:
                    break;
            }
            // Returning true marks every message handled, so Handler's own handleMessage is not
            // called.
            return true;
        }
    });

    /**
     * Sends a Sign_In rating request with the device ID off the main thread; it returns no result.
     */
    private class RequestNetRatings extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED", "Sign_In");
            return null;
        }

    }
}
