/*
 * Interstitial ad screen shown between the splash and MainTabActivity. initLayout configures the
 * WebView and starts CheckAvaiableAdBanner, which asks the ad server whether a banner is active;
 * if so the ad page is loaded, otherwise the app moves on. WebAdClient reveals the page and starts
 * a five-second skip countdown once the page has finished loading twice. A 15-second handler
 * message moves on if that never happens. Every exit path finishes this activity and starts
 * MainTabActivity, and the isFinishing, isPaused and isCountDownCanceled checks guard the timer,
 * timeout and banner result against a second exit.
 */
package com.selsadex.stclassifieds.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrezo.android.libs.network.http.HttpHelper;
import com.selsadex.stclassifieds.R;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandByActivity extends Activity
{

    private WebView webView;

    /**
     * Set in onPause; the next onResume sends the user straight to the main screen, and meanwhile
     * the countdown will not fire its own exit.
     */
    private boolean isPaused = false;

    /**
     * Set once the user touches the ad, which stops both the countdown exit and its label updates.
     */
    private boolean isCountDownCanceled = false;

    private TextView txtSkip;

    private CountDown counter;

    private ProgressBar prgBar;

    private LinearLayout mainContent;

    private static final long MAX_SECONDS = 5000;

    private static final long INTERVAL = 1000;

    /**
     * The first onPageFinished only triggers a reload of the same URL; the second reveals the
     * content.
     */
    private boolean firstTime = true;

    private static final long MAX_DELAY = 15000;

    private static final int FINISH_ACTIVITY_MSG = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standby);

        initLayout();
        // Need to delay for 15s before go to main screen then finish
        Message msgFinish = new Message();
        msgFinish.what = FINISH_ACTIVITY_MSG;
        // Sent before the banner check finishes, so a slow server or page still leaves this screen
        // after 15 s unless WebAdClient removes the message.
        timeoutHandle.sendMessageDelayed(msgFinish, MAX_DELAY);
    }

    public void initLayout()
    {
        webView = (WebView) findViewById(R.id.wvStandyBy);
        // JavaScript, wide viewport and overview mode let the ad page render at its own layout
        // width, scaled to fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebAdClient());
        webView.setWebChromeClient(new WebChromeClient());
        txtSkip = (TextView) findViewById(R.id.txtSkip);
        counter = new CountDown(MAX_SECONDS, INTERVAL, txtSkip);
        prgBar = (ProgressBar) findViewById(R.id.prg_standby);
        mainContent = (LinearLayout) findViewById(R.id.ln_standby);
        txtSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                finish();
                startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Touching the ad stops the countdown so the user can interact; returning false
                // lets the WebView still handle the touch.
                counter.cancel();
                isCountDownCanceled = true;
                txtSkip.setText(R.string.skip);
                txtSkip.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        finish();
                        startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
                    }
                });
                return false;
            }
        });

        new CheckAvaiableAdBanner().execute();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // False on the first resume after onCreate, so only a return from the background triggers
        // the jump to the main screen.
        if (isPaused)
        {
            finish();
            startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
            isPaused = false;
        }

    }

    /**
     * Counts down from MAX_SECONDS in INTERVAL steps and shows the whole seconds left by integer
     * division; for example, 3,700 ms left shows "Skip (3)".
     */
    private class CountDown extends CountDownTimer
    {

        private TextView tv;

        public CountDown(long millisInFuture, long countDownInterval, TextView tv)
        {
            super(millisInFuture, countDownInterval);
            this.tv = tv;
        }

        @Override
        public void onFinish()
        {
            // All three guards are needed: another path may already have finished the activity,
            // the app may be in the background, or the user may have touched the ad.
            if (!isFinishing() && !isPaused && !isCountDownCanceled)
            {
                finish();
                startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
            }
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            if (!isCountDownCanceled)
            {
                tv.setText("Skip" + " " + "("
                        + (millisUntilFinished / 1000) + ")");
            }

        }

    }

    private class CheckAvaiableAdBanner extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Log.e("vao day", "vao day nao");
            String url =
                    "http://www.ads.example/nativeapp-ad.php?v=stclassifieds&id=1335";
            String result = null;
            try
            {
                result = HttpHelper.getJSONStringFromURL(url);
                JSONObject json = new JSONObject(result);
                Log.e("vao day", "vao day nao " + result);
                if (json.has("banners"))
                {

                    JSONArray jsonArray = json.getJSONArray("banners");
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Log.e("vao day", "" + jsonObject.optJSONObject("banner"));
                        if (jsonObject.has("banner"))
                            return jsonObject.getJSONObject("banner").getString("status")
                                    .equals("1");
                    }
                }
            }
            catch (ClientProtocolException e1)
            {
                e1.printStackTrace();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // True loads the same endpoint with display=1, which WebAdClient then handles; false
            // leaves at once unless another path has already finished the activity.
            if (result)
            {
                webView.loadUrl("http://www.ads.example/nativeapp-ad.php?v=stclassifieds&id=1335&display=1");
            }
            else if (!isFinishing())
            {
                finish();
                startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
            }

            super.onPostExecute(result);
        }

    }

    private class WebAdClient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (firstTime)
            {
                firstTime = false;
                webView.loadUrl(url);
            }
            else
            {
                prgBar.setVisibility(View.GONE);
                mainContent.setVisibility(View.VISIBLE);
                // Removing the timeout here hands control to the countdown; from now on the screen
                // leaves only by countdown, skip click or resume.
                timeoutHandle.removeMessages(FINISH_ACTIVITY_MSG);
                counter.start();
            }

        }

    }

    /**
     * Only FINISH_ACTIVITY_MSG is acted on; returning false lets the Handler's own handleMessage
     * run as well.
     */
    private Handler timeoutHandle = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what) {
                case FINISH_ACTIVITY_MSG:
                    if (!isFinishing())
                    {
                        finish();
                        startActivity(new Intent(getApplicationContext(), MainTabActivity.class));
                    }
                    break;

                default:
                    break;
            }
            return false;
        }

    });
}
