/*
 * Launch screen that prepares shared app data before handing off to the stand-by ad screen.
 * onCreate closes the splash when the app's task already holds other activities, so a relaunch
 * returns to the existing screens. Each onResume sends a launch tag and runs PrepareTask in the
 * background. PrepareTask downloads categories, caches them as JSON in preferences, refreshes the
 * login and update flags in Session, and sends device info until one send succeeds. On success the
 * splash finishes and StandByActivity starts; on failure NoInternetActivity is shown on top and
 * the splash stays.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import com.google.gson.Gson;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.CategoryContainer;
import com.selsadex.stclassifieds.business.NewDeviceInfo;
import com.selsadex.stclassifieds.business.PostAdManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;

public class SplashScreen extends Activity
{

    protected boolean _active = true;

    protected int _splashTime = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // finish() does not stop onCreate, so the layout and tracking setup below still run before
        // the activity closes.
        if (!needStartApp()) {
            finish();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        ATUtil.initAT(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(null);
    }

    /**
     * Scans up to 1024 running tasks and lets the first one whose base activity belongs to this
     * package decide. The result is true only if that task holds exactly one activity; for
     * example, a task with the splash over an open main screen has 2 and yields false. With no
     * such task, or an empty list, it returns true.
     */
    private boolean needStartApp()
    {
        boolean flag = true;
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1024);
        String ourPackage;

        if (!tasksInfo.isEmpty())
        {
            ourPackage = getPackageName();
            int size = tasksInfo.size();
            for (int i = 0; i < size; i++) {
                ActivityManager.RunningTaskInfo task = tasksInfo.get(i);
                if (ourPackage.equals(task.baseActivity.getPackageName())) {
                    flag = (task.numActivities == 1);
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * PrepareTask extends AsyncTask checking category, and register device
     */
    private class PrepareTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected void onPreExecute()
        {
            Log.d("start testing", "assssssssss");

        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Utils.removeTempContents();
            CategoryContainer[] lstCategory = null;
            boolean isRequestCategoriesSuccess = true;
            try
            {
                // Any network failure is swallowed, leaving lstCategory null, which the check
                // below treats as failure just like an empty array.
                lstCategory = PostAdManager.requestCategories("0");
            }
            catch (TimeoutException e)
            {
                
            }
            catch (ClientProtocolException e)
            {

            }
            catch (IOException e)
            {

            }
            if (lstCategory == null || lstCategory.length == 0)
            {
                isRequestCategoriesSuccess = false;
            }
            else
            {
                Gson gson = new Gson();
                String gsonCat = gson.toJson(lstCategory);
                Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
                        "PREF_GSON_CATEGORY", gsonCat);
                // Session flags are refreshed only when categories arrived; on failure they keep
                // their earlier values.
                Session.setLogin(AccountManager.isAuthenticate(SplashScreen.this));
                Session.setNeedUpdate(Session.versionCheck(getApplicationContext()));

                // Send device info
                boolean isSent =
                        Utils.getPrefBoolean(getApplicationContext(), "vn.com.smartservice.postad",
                                "PREF_IS_SEND_INFO");
                // The flag is saved only after a successful send, so a failed send is retried on
                // the next launch that gets this far.
                if (isSent == false)
                {
                    isSent = NewDeviceInfo.sendDeviceInfo(getApplicationContext());
                    if (isSent)
                    {
                        Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
                                "PREF_IS_SEND_INFO", isSent);
                    }
                }

            }
            return isRequestCategoriesSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!result)
            {
                // The splash is not finished here, so when the user comes back, onResume runs
                // PrepareTask again.
                startActivity(new Intent(getApplicationContext(), NoInternetActivity.class));
            }
            else
            {
                // Runs on the UI thread after the background work, so the splash closes only once
                // the category data is saved.
                finish();
                Utils.removeTempContents();
                Session.setFirstStart(true);

                startActivity(new Intent(SplashScreen.this, StandByActivity.class));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // Every touch is consumed; a press only clears _active.
        if (evt.getAction() == MotionEvent.ACTION_DOWN)
        {
            _active = false;
        }
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ATUtil.sendATTag("App_Launch", "1", Session.isLogin());
        new PrepareTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        CustomProgressDialog dialog = null;
        switch (id) {
            // Id 1 gives a cancelable translucent progress dialog; any other id yields null.
            case 1:
                dialog =
                        new CustomProgressDialog(this,
                                android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setCancelable(true);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
}
