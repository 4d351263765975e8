/*
 * Hosts the My Account tab's child screens (login, registration, account main and ad detail) and
 * picks one from network state, the stored user_id preference and the static selected_index.
 * onCreate seeds the inherited mIdList with the login or main id, and onResume and onBackPressed
 * read the last mIdList entry as the current screen, so they depend on that seeding.
 * selected_index and previous_selected_index are public static, so their values outlive any single
 * instance of this activity. When offline, onResume, switchChildActivity and onBackPressed each
 * show NoInternetActivity under a fixed child id instead.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelrezo.android.libs.gui.TabGroupActivity;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

/***
 * 
 * This is a TabGroupActivity used for MyAccountTab
 * 
 * @see TabGroupActivity
 */
public class MyAccountGroupActivity extends TabGroupActivity {

  /**
   * Public and static, so the value survives recreation of this activity and other classes can
   * change it before the tab resumes. It starts at the main index.
   */
  public static int  selected_index          = MyAccountGroupActivity.MYACCOUNT_MAIN_INDEX;
  /**
   * Within this class it is written only by switchChildActivity, which copies selected_index here
   * before switching.
   */
  public static int  previous_selected_index = MyAccountGroupActivity.MYACCOUNT_MAIN_INDEX;

  public static final String MYACCOUNT_MAIN_ID        = "MyAccountMainActivity";
  public static final int    MYACCOUNT_MAIN_INDEX     = 0;

  public static final String MYACCOUNT_REGISTRATION_ID    = "MyAccountRegistrationActivity";
  public static final int    MYACCOUNT_REGISTRATION_INDEX = 1;

  public static final String MYACCOUNT_LOGIN_ID           = "MyAccountLoginActivity";
  public static final int    MYACCOUNT_LOGIN_INDEX        = 2;

  public static final String MYACCOUNT_DETAIL_ID         = "MyAccountDetailActivity";
  public static final int    MYACCOUNT_DETAIL_INDEX      = 3;

  protected static final int START_VERSION_CHECK     = 2;
  protected static final int DO_VERSION_CHECK        = 3;
  protected static final int END_VERSION_CHECK       = 4;
  protected static final int START_APP_FINISH_LAUNCH = 6;
  protected static final int DO_APP_FINISH_LAUNCH    = 5;
  protected static final int END_APP_FINISH_LAUNCH   = 7;

  /**
   * FINISH is the only dialog id for which onCreateDialog builds a dialog.
   */
  protected static final int CHECKING                = 0;
  protected static final int FINISH                  = 1;

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A user counts as logged in when the user_id preference is non-null and non-empty. onResume
    // repeats the same test with the opposite sense.
    if (Utils.getPrefString(getApplicationContext(),
                            "vn.com.smartservice.postad", //
                            "user_id") == null //
        || Utils.getPrefString(getApplicationContext(),//
                               "vn.com.smartservice.postad",//
                               "user_id").length() <= 0) {
      mIdList.add(MYACCOUNT_LOGIN_ID);
    } else {
      mIdList.add(MYACCOUNT_MAIN_ID);
    }
  }

  /**
   * Runs on every return to the tab and chooses the child again. A logged-in user stays on ad
   * detail only when both the top mIdList entry and selected_index say detail; otherwise main is
   * shown. For a logged-out user, a set terms-of-service flag forces registration once, because
   * the flag is cleared here. Otherwise login is shown, unless selected_index already points at
   * registration.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (!Utils.isOnline(getApplicationContext())) {// start
      Intent i = new Intent(getApplicationContext(), // no
                            NoInternetActivity.class);// internet
      i.putExtra("NoInternetHeader", //
                 getResources().getText(R.string.myaccount));// activity

      startChildActivity("com.pelrezo.android.shopAds.action", i);// end

    } else if (Utils.getPrefString(getApplicationContext(), //
                                   "vn.com.smartservice.postad", //
                                   "user_id") != null //
               && Utils.getPrefString(getApplicationContext(), //
                                      "vn.com.smartservice.postad", //
                                      "user_id").length() > 0) {
      if (mIdList.get(mIdList.size() - 1).equals(MYACCOUNT_DETAIL_ID)
          && selected_index == MYACCOUNT_DETAIL_INDEX) {
        Intent detailIntent = new Intent(getApplicationContext(), MyAccountAdDetailActivity.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startChildActivity(MyAccountGroupActivity.MYACCOUNT_DETAIL_ID, detailIntent);
      } else {
        startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID,//
                           new Intent(getApplicationContext(), MyAccountMainActivity.class));
      }
    } else if (Session.isViewTermOfService()) {
      Session.setViewTermOfService(false);
      selected_index = MYACCOUNT_REGISTRATION_INDEX;
      startChildActivity(MyAccountGroupActivity.MYACCOUNT_REGISTRATION_ID, //
                         new Intent(this, MyAccountRegistrationActivity.class));
    } else {
      if (selected_index != MYACCOUNT_REGISTRATION_INDEX) {
        startChildActivity(MyAccountGroupActivity.MYACCOUNT_LOGIN_ID,//
                           new Intent(getApplicationContext(), MyAccountLoginActivity.class));
        selected_index = MYACCOUNT_LOGIN_INDEX;
      } else {
        selected_index = MYACCOUNT_REGISTRATION_INDEX;
        startChildActivity(MyAccountGroupActivity.MYACCOUNT_REGISTRATION_ID, //
                           new Intent(this, MyAccountRegistrationActivity.class));
      }
    }

  }

  /**
   * Starts the child named by selected_index after saving it as previous_selected_index. An index
   * outside the four known values falls back to the main screen. Unlike onResume, the offline
   * screen here carries the home title, and the login state is not checked.
   */
  public void switchChildActivity() {
    if (!Utils.isOnline(getApplicationContext())) {// start
      Intent i = new Intent(getApplicationContext(), // no
                            NoInternetActivity.class);// internet
      i.putExtra("NoInternetHeader", //
                 getResources().getText(R.string.home));// activity

      startChildActivity("com.pelrezo.android.shopAds.action", i);// end

    } else {

      previous_selected_index = selected_index;
      switch (selected_index) {

        case MYACCOUNT_MAIN_INDEX:
          startChildActivity(MYACCOUNT_MAIN_ID, new Intent(this, // start
                                                           MyAccountMainActivity.class));

          break;
        case MYACCOUNT_REGISTRATION_INDEX:
          startChildActivity(MYACCOUNT_REGISTRATION_ID, new Intent(this, // start
                                                                   MyAccountRegistrationActivity.class));

          break;
        case MYACCOUNT_LOGIN_INDEX:
          startChildActivity(MYACCOUNT_LOGIN_ID, new Intent(this, // start
                                                            MyAccountLoginActivity.class));

          break;
        case MYACCOUNT_DETAIL_INDEX:
          startChildActivity(MYACCOUNT_DETAIL_ID, new Intent(this, // start
                                                             MyAccountAdDetailActivity.class));

          break;

        // Default is switch to MyAccountMainActivity
        default:
          startChildActivity(MYACCOUNT_MAIN_ID, new Intent(this, // start
                                                           MyAccountMainActivity.class));
          break;
      }
    }// end
  }

  public void doAppFinishLaunch() {
  }

  /**
   * When offline, the offline screen replaces the current child instead of navigating back.
   */
  @Override
  public void onBackPressed() {
    Log.d("onBackPressed", "wwwwwwww");
    if (!Utils.isOnline(getApplicationContext())) {// start
      Intent i = new Intent(getApplicationContext(), // no
                            NoInternetActivity.class);// internet
      i.putExtra("NoInternetHeader", //
                 getResources().getText(R.string.home));// activity

      startChildActivity("com.pelrezo.android.shopAds.action", i);// end
    } else {
      // Back from registration goes to login. Back from detail returns to main. Back from main or
      // login switches to the home tab only when rootTab is this tab; otherwise it does nothing.
      if (mIdList.get(mIdList.size() - 1).equals(MyAccountGroupActivity.MYACCOUNT_REGISTRATION_ID)) {
        Intent newIntent = new Intent(getApplicationContext(),//
                                      MyAccountLoginActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        selected_index = MyAccountGroupActivity.MYACCOUNT_LOGIN_INDEX;
        startChildActivity(MyAccountGroupActivity.MYACCOUNT_LOGIN_ID,//
                           newIntent);
      } else if (mIdList.get(mIdList.size() - 1).equals(MyAccountGroupActivity.MYACCOUNT_DETAIL_ID)) {
        // The detail id is removed before main is started, so the next onResume or back press no
        // longer sees detail as the top entry.
        mIdList.remove(mIdList.size() - 1);
        Intent newIntent = new Intent(getApplicationContext(),//
                                      MyAccountMainActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID,//
                           newIntent);
      } else if (mIdList.get(mIdList.size() - 1).equals(MyAccountGroupActivity.MYACCOUNT_MAIN_ID)
                 || mIdList.get(mIdList.size() - 1).equals(MyAccountGroupActivity.MYACCOUNT_LOGIN_ID)) {
        // After switching to Home, rootTab is set to Home, so a later back press on main or login
        // in this tab does nothing.
        if (MainTabActivity.rootTab == MainTabActivity.MY_ACCOUNT_TAB) {
          MainTabActivity parentTab = (MainTabActivity) this.getParent();
          // Set before the switch so that Home can read it when its tab becomes active.
          HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
          parentTab.switchTab(MainTabActivity.HOME_TAB);
          MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
        }
      }
    }
  }

  /**
   * Only the FINISH id yields a dialog: a cancelable progress dialog on a translucent theme with
   * no title bar. Any other id returns null.
   */
  protected Dialog onCreateDialog(int id) {
    CustomProgressDialog dialog;
    switch (id) {
      case FINISH:
        dialog = new CustomProgressDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(true);
        break;
      default:
        dialog = null;
    }
    return dialog;
  }

}
