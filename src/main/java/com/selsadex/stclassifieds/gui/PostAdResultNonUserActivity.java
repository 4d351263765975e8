/*
 * Shows the success screen after an ad is posted without an account, inside a PostAdGroupActivity
 * host. onCreate sends an analytics tag, sets the title and wires the logo click to the host's own
 * parent. While the screen is visible, a receiver listens for the shop-ads broadcast action and
 * asks the host group to open NoInternetActivity as a child, with the home label as its header.
 * The receiver is registered in onResume and removed in onPause.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;

public class PostAdResultNonUserActivity extends Activity
{

    /**
     * Set in onCreate from getParent(); the cast throws if the hosting parent is not a
     * PostAdGroupActivity.
     */
    private PostAdGroupActivity parentGroup;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent intentToReceive = new Intent(getApplicationContext(),
                    NoInternetActivity.class);
            intentToReceive.putExtra("NoInternetHeader", getResources()
                    .getText(R.string.home));
            parentGroup.startChildActivity("com.pelrezo.android.shopAds.action",
                    intentToReceive);
        }
    };

    /**
     * Initialize Activity
     * 
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.postad_nonuser_success);
        ATUtil.initAT(this);
        ATUtil.sendATTag("Post_Ad_Submit_Success",
                "20",
                Session.isLogin());

        parentGroup = (PostAdGroupActivity) getParent();
        // Custom Title Bar
        TextView txtLabel = (TextView) findViewById(R.id.txtCustomLabel);
        txtLabel.setText(R.string.postad);

        Utils.onClickLogo(this, parentGroup.getParent());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws, so the two must stay symmetric.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrezo.android.shopAds.action");
        registerReceiver(receiver, filter);
    }
}
