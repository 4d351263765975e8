/*
 * Shows the signed-in user's own ads for one dashboard status (published, saved, pending,
 * rejected, expired or sold), as a child screen inside MyAccountGroupActivity. onCreate works out
 * the status from the intent extra or from AccountManager and labels the status button. It then
 * starts DownloadAdListTask, which fetches the listing off the UI thread into lstAd and, when
 * done, fills the adapter or shows the empty-state text and post-ad link. Dismissing the status
 * options dialog re-reads the stored status and reloads the list. Tapping a row opens the detail
 * child through the parent group. A receiver, registered only between onResume and onPause, swaps
 * in the no-internet screen.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.EPostAdType;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.AdDashboadRequest;
import com.selsadex.stclassifieds.business.CategoryContainer;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.PostAdManager;
import com.selsadex.stclassifieds.business.ShopAd;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class MyAccountMainActivity extends Activity
{
    
    /**
     * Replaced as a whole by each download, and read by row position in the click listener, so it
     * must stay the same list the adapter was last given.
     */
    private ArrayList<ShopAd> lstAd;
    private Button btnStatus;
    private TextView txtNoAdHere, txtMyAccountNoAd ;
    private ListView adList;
    private MyAccountAdItemAdapter adapter;
    private MyAccountGroupActivity parentGroup;
    /**
     * The current dashboard filter: it is sent in the listing request and picks the button label
     * in setTabStatus.
     */
    private EDashboadStatus status = EDashboadStatus.ePublished;
    
    private int OK_STATUS = 1;
    private int TIMEOUT_STATUS = 1;
    private int GENERAL_ERROR = 2;

    /**
     * On each broadcast of the filtered action, starts NoInternetActivity as a child of the group,
     * with the My Account string as its header. The action string doubles as the child's id.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent startNoInternet = new Intent(getApplicationContext(),
                    NoInternetActivity.class);
            startNoInternet.putExtra("NoInternetHeader",
                    getResources().getText(R.string.myaccount));
            parentGroup.startChildActivity(
                    "com.pelrezo.android.shopAds.action", startNoInternet);
        }
        
    };

    /**
     * Order matters here: parentGroup must be set before setupHeader, whose click listeners use
     * it, and setupHeader must run before setTabStatus, because it is what assigns btnStatus.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        

        setContentView(R.layout.myaccount_main_list);

        ATUtil.initAT(this);

        adList = (ListView) findViewById(R.id.myaccount_main_list);
        adapter = new MyAccountAdItemAdapter(this);
        adList.setAdapter(adapter);
        lstAd = new ArrayList<ShopAd>();

        parentGroup = (MyAccountGroupActivity) getParent();
        setupHeader();

        final String myAccountAction = getIntent().getStringExtra(
                "MYACCOUNT_ACTION");
        Log.d("My account main", " " + AccountManager.get_myAccountAction());
        // valueOf throws IllegalArgumentException if the extra is not the exact name of an
        // EDashboadStatus constant. Storing the value in AccountManager lets the read below and
        // the dialog's dismiss handler see it.
        if (myAccountAction != null)
        {
            status = EDashboadStatus.valueOf(myAccountAction);
            AccountManager.set_myAccountAction(status);
        }
        else
            status = EDashboadStatus.ePublished;

        adList.setOnItemClickListener(onAdListItemClickListener);

        // Whatever AccountManager holds wins over both branches above. For example, with no extra
        // and eSold stored, the sold ads load, not the published ones.
        status = AccountManager.get_myAccountAction();
        setTabStatus();
        new DownloadAdListTask().execute();
    }

    public void onResume()
    {
        super.onResume();

        // register receiver that shows the no internet screen when the
        // broadcast arrives.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrezo.android.shopAds.action");
        // Paired with the unregister in onPause. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay balanced.
        registerReceiver(receiver, filter);
    }
    
    public void onBackPressed()
    {
        // When MainTabActivity.rootTab is the My Account tab, back does not leave the activity.
        // It switches to the home tab's categories and makes the home tab the root tab.
        if (MainTabActivity.rootTab != MainTabActivity.MY_ACCOUNT_TAB)
            super.onBackPressed();
        else 
        {
            // The group's parent is cast to MainTabActivity, so this screen only works when hosted
            // inside that tab activity.
            MainTabActivity mainTab = (MainTabActivity)parentGroup.getParent();
            HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
            mainTab.switchTab(MainTabActivity.HOME_TAB);
            MainTabActivity.rootTab = MainTabActivity.HOME_TAB;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterReceiver(receiver);
    }

    private void setTabStatus()
    {
        Log.v("MyAccount-Status", ""+status);
        // Only published, pending, rejected, expired and sold send a tracking tag. Saved only
        // changes the text, and any other value leaves the button label as it was.
        switch (status)
        {
            case ePublished:
                btnStatus.setText(R.string.published_ads);
                ATUtil.sendATTag("Published_Ads","21", Session.isLogin());
                break;
            case eSaved:
                btnStatus.setText(R.string.saved_ads);
                break;
            case ePending:
                btnStatus.setText(R.string.pending_ads);
                ATUtil.sendATTag("Pending_Ads","21", Session.isLogin());
                break;
            case eRejected:
                btnStatus.setText(R.string.rejected_ads);
                ATUtil.sendATTag("Rejected_Ads","21", Session.isLogin());
                break;
            case eExpired:
                btnStatus.setText(R.string.expired_ads);
                ATUtil.sendATTag("Expired_Ads","21", Session.isLogin());
                break;
            case eSold:
                btnStatus.setText(R.string.sold_ads);
                ATUtil.sendATTag("Sold_Ads","21", Session.isLogin());
                break;
            default:
                break;
        }
    }

    /**
     * Parses the category array stored as JSON in preferences and searches it in order for the
     * first entry whose id equals the given one. Returns an empty string when nothing matches or
     * when Gson yields null, as it does for missing input.
     */
    private String getCategoryName(String id)
    {
        String jsonCategory = Utils.getPrefString(getApplicationContext(), "vn.com.smartservice.postad", "PREF_GSON_CATEGORY");
        Log.d("HomeCat", "string : " + jsonCategory);
        Gson gson = new Gson();
        CategoryContainer[] categoryList = gson.fromJson(jsonCategory,CategoryContainer[].class);
        if (categoryList !=null)
        for (CategoryContainer categoryContainer : categoryList)
        {
            if (categoryContainer.getCat().getId().equals(id))
                return categoryContainer.getCat().getName();
        }
        return "";
    }

    /**
     * Runs on the background thread from doInBackground, so it must not touch views. Any exception
     * propagates, and doInBackground turns it into a result string.
     */
    private void updateList() throws TimeoutException, Exception
    {
        // getting user's name, if it isn't stored in the preferences,
        // fall back to the account manager's user name
        String userName = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("Username", "");

        // An empty stored name falls back to AccountManager's value, which is then written back,
        // so the request below always reads the name from AccountManager.
        if (userName.length() == 0)
        {
            userName = AccountManager.getmUsername();
        }

        AccountManager.setmUsername(userName);

        Log.d("AdListing", "User name : " + userName);
        // Built from the user name, the current status and the fixed arguments 20 and 1.
        AdDashboadRequest rq = new AdDashboadRequest(
                AccountManager.getmUsername(), status, 20, 1);

        // The new list is assigned from the worker thread. onPostExecute runs after doInBackground
        // returns, so the UI reads it only once it is complete.
        lstAd = PostAdManager.getDashboadListing(rq);
    }
    
    public void setupHeader()
    {
        TextView txt = (TextView)findViewById(R.id.txtCustomLabel);
        txt.setText(R.string.myaccount);
        
        btnStatus = (Button)findViewById(R.id.btn_myaccount_change_option);
        btnStatus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The group activity, not this child, is the dialog's context.
                MyAccountListOptions dlg = new MyAccountListOptions(getParent());
                dlg.show();
                // onDismiss re-reads the status from AccountManager rather than from the dialog,
                // so a choice takes effect only if the dialog stored it there. Every dismissal
                // reloads the list, even with no change.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {                        
                        status = AccountManager.get_myAccountAction();
                        setTabStatus();
                        
                        new DownloadAdListTask().execute();                        
                    }
                });                
            }
        });
        
        txtNoAdHere = ((TextView)findViewById(R.id.txtMyAccountNoAd));
        txtMyAccountNoAd = (TextView)findViewById(R.id.txtMyAccountNoAdHyperLink);
        // The link text is shown when the chosen status has no ads.
        SpannableString content = new SpannableString(getText(R.string.no_sold_hyperlink));
        // The underline and red colour cover the whole text so it reads as a link. Tapping it
        // switches to the post ad tab.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        content.setSpan(new ForegroundColorSpan(Color.RED), 0, content.length(), 0);
        txtMyAccountNoAd.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // As the Post Ad footer does: a finished edit leaves its type behind.
                if (Session.getPostAdType() != EPostAdType.ePostNewAd)
                {
                    Session.setPostAdType(EPostAdType.ePostNewAd);
                    Session.setPostAdStatus(EPostAdStatus.eStart);
                }
                ((MainTabActivity)parentGroup.getParent()).switchTab(MainTabActivity.POST_AD_TAB);
                
            }
        });
        txtMyAccountNoAd.setText(content);
        Utils.onClickLogo(this, parentGroup.getParent());

    }

    private AdapterView.OnItemClickListener onAdListItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            // The position indexes lstAd directly, which holds because the adapter was given that
            // same list.
            final Intent gotoDetailIntent = new Intent(
                    getApplicationContext(), MyAccountAdDetailActivity.class);
            final ShopAd selectedAd = lstAd.get(position);
            gotoDetailIntent.putExtra("ShopAdID", selectedAd.getId());
            
            // Joins the main and sub category names, for example "Vehicles" and "Cars" become
            // "Vehicles > Cars".
            String category = selectedAd.getShop_main_category_name() + " > " + selectedAd.getShop_category_name();
            Log.d("Cat", category);
            gotoDetailIntent.putExtra("MAIN_CATEGORY_NAME", category);
            // The selected index is set before the child is started, so the group records the
            // detail screen as the current one.
            MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_DETAIL_INDEX;
            parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_DETAIL_ID, 
                    gotoDetailIntent);
        }
    };

    /**
     * Reports its outcome as a string: "SUCCESS", "Timeout exception" or "Server error".
     * onPostExecute only tests for "SUCCESS", so both failures show the same timeout message.
     */
    private class DownloadAdListTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected void onPreExecute()
        {
            // The progress dialog is shown on the group activity and dismissed in onPostExecute.
            // All three content views stay hidden while loading.
            getParent().showDialog(MyAccountGroupActivity.FINISH);
            adList.setVisibility(View.GONE);
            txtMyAccountNoAd.setVisibility(View.GONE);
            txtNoAdHere.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            // The default doubles as the timeout result, since the TimeoutException catch leaves
            // it unchanged. That catch must come before the general Exception catch, or Java
            // rejects the code as unreachable.
            String result = "Timeout exception";
            try
            {
                updateList();                
                result = "SUCCESS";
            } catch (TimeoutException e)
            {
            }
            catch (Exception e)
            {
                result = "Server error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String param)
        {
            try
            {
                // dismissDialog throws when the progress dialog is not being managed, so each
                // dismiss call is guarded and only logs.
                parentGroup.dismissDialog(MyAccountGroupActivity.FINISH);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // On failure only the alert is shown. The views stay hidden from onPreExecute, and the
            // adapter keeps its previous data.
            if (!param.equals("SUCCESS"))
            {
                AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup)
                        .create();
                alertTimeout.setMessage(getResources().getString(
                        R.string.time_out_msg));
                alertTimeout.setButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                dialog.dismiss();
                            }
                        });
                alertTimeout.show();
            }
            else
            {
                // With no ads, the empty-state message and the post-ad link replace the list.
                if (lstAd.size()==0)
                {
                    adList.setVisibility(View.GONE);
                    txtMyAccountNoAd.setVisibility(View.VISIBLE);
                    txtNoAdHere.setVisibility(View.VISIBLE);
                }
                else
                {
                    txtMyAccountNoAd.setVisibility(View.GONE);
                    adList.setVisibility(View.VISIBLE);
                    txtNoAdHere.setVisibility(View.GONE);
                }
                
                // The adapter gets the same list the click listener indexes, so rows and positions
                // line up.
                adapter.setData(lstAd);

                try
                {
                    getParent().dismissDialog(MyAccountGroupActivity.FINISH);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }  

                // The final visibility matches the block above: the list is shown when there are
                // ads, and the two empty-state views are shown when there are none.
                adList.setVisibility(View.VISIBLE);
                txtMyAccountNoAd.setVisibility(View.GONE);
                txtNoAdHere.setVisibility(View.GONE);
                if (lstAd.size()==0)
                {
                    adList.setVisibility(View.GONE);
                    txtMyAccountNoAd.setVisibility(View.VISIBLE);
                    txtNoAdHere.setVisibility(View.VISIBLE);
                }
            }
        }

    }
    
    /**
     * Maps the current status to a label and sends it, with the device id and a fixed feed name,
     * from a background thread. Pending, rejected and any other status fall to the default and
     * send an empty label.
     */
    private class RequestNetRatings extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... arg0)
        {
            String paramNetRating = "";
            switch (status)
            {
                case ePublished:
                    paramNetRating = "Published";
                    break;
                case eSaved:
                    paramNetRating = "Saved";
                    break;
                case eExpired:
                    paramNetRating = "Expired";
                    break;
                case eSold:
                    paramNetRating = "Sold";
                    break;
                default:
                    break;
            }
            
            Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED", paramNetRating);
            
            return null;
        }
        
    }

}
