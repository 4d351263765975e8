/*
 * Shows one of the signed-in user's own ads and lets them edit, copy, delete, publish, or mark or
 * unmark it as sold. The ad is fetched from the server by a background task and then drawn into
 * the views. What each button may do, and how it looks, depends on the dashboard status held by
 * AccountManager. Copy, delete and publish each run a chain of Handler messages: the START step
 * shows the progress dialog and hides the footer, the DATA step calls the server on a worker
 * thread, and the END or RESULT step shows the outcome on the main thread. Every finished action
 * that succeeds opens the account list again through the parent group activity, with the new
 * status passed as an extra.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrezo.android.libs.security.Security;
import com.pelrezo.android.libs.utilities.EPostAdType;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Constants;
import com.pelrezo.common.ServerErrorException;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.EFlag;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.ESize;
import com.selsadex.stclassifieds.business.PostAd;
import com.selsadex.stclassifieds.business.PostAdManager;
import com.selsadex.stclassifieds.business.PostAdResult;
import com.selsadex.stclassifieds.business.ShopAdForDetail;
import com.selsadex.stclassifieds.business.ShopPhoto;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;

/**
 * Runs as a child of a MyAccountGroupActivity, which getParent returns. That activity's own parent
 * is cast to MainTabActivity for switching tabs. Dialogs are built on the parent because this
 * activity is embedded in it.
 */
public class MyAccountAdDetailActivity extends Activity {

    /**
     * Passed to setSold and then sent to the server when an ad that is not yet sold is marked.
     */
    private static final int MARK_AS_SOLD_VALUE = 1;

    /**
     * Passed to setSold when the current dashboard status is eSold, which turns the sold button
     * into an unmark action.
     */
    private static final int UNMARK_AS_SOLD_VALUE = 0;

    // shared secret mixed into the request hash
    private static final String HASH_SALT = "<hash-salt>";

    /**
     * One shared loader instance; onCreate initialises it with the default configuration before
     * any image is shown.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;

    /**
     * Written by the delete worker thread before it posts UPLOAD_END. The main thread reads it
     * there to choose the message and decide whether to navigate.
     */
    private boolean deleteResult;

    /**
     * Stays null until DownloadAdDetailTask succeeds. fillData, the photo viewer, and the edit,
     * copy, delete, publish and sold actions all read it.
     */
    private ShopAdForDetail shopAd;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myaccount_postad_detail);
        // Shows the stub drawable when a URL is empty, and caches loaded images in memory and on
        // disc.
        options = new DisplayImageOptions.Builder().showImageForEmptyUrl(R.drawable.stub).cacheInMemory().cacheOnDisc()
                .build();

        prgBar = (ProgressBar) findViewById(R.id.prgbar);
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        TextView txtCustomLabel = (TextView) findViewById(R.id.txtCustomLabel);
        txtCustomLabel.setText(R.string.myaccount);
        // Every dialog shown or dismissed with the FINISH id, and every child activity that is
        // started, goes through this group activity.
        parentGroup = (MyAccountGroupActivity) getParent();

        lFooterBtn = (LinearLayout) findViewById(R.id.lfooterBtn);
        lFooterBtn.setVisibility(View.VISIBLE);
        // The message is only queued here and is handled on a later turn of the main loop after
        // onCreate returns, so the button lookups below finish first.
        mHandler.sendEmptyMessage(DOWNLOAD_START);
        btnEdit = (Button) findViewById(R.id.btnLeft);
        btnEdit.setOnClickListener(onClickEdit);

        btnCopy = (Button) findViewById(R.id.btnLeftCenter);
        btnCopy.setOnClickListener(onClickCopy);

        btnDelete = (Button) findViewById(R.id.btnCenter);
        btnDelete.setOnClickListener(onClickDelete);

        btnPublish = (Button) findViewById(R.id.btnRightCenter);
        btnPublish.setOnClickListener(onClickPublish);

        btnMarkAsSold = (Button) findViewById(R.id.btnRight);
        btnMarkAsSold.setOnClickListener(onClickSold);

        // Reads the status filter currently chosen on the account dashboard. Both the tab label
        // and the later navigation extras depend on it.
        status = AccountManager.get_myAccountAction();

        btnStatus = (Button) findViewById(R.id.btn_myaccount_change_option);
        btnStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MyAccountListOptions dlg = new MyAccountListOptions(getParent());
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // The dialog may have changed the status. After relabelling, the account
                        // list is opened with the new value because this detail no longer matches
                        // the chosen filter.
                        status = AccountManager.get_myAccountAction();
                        setTabStatus();

                        Intent gotoMainIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);
                        gotoMainIntent.putExtra("MYACCOUNT_ACTION", status.toString());
                        parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, gotoMainIntent);

                    }
                });

            }
        });

        // The three calls set, in turn, disabled-looking backgrounds, the status label, and which
        // buttons respond to clicks, all from the same dashboard status.
        setupBtnFooter();
        setTabStatus();
        setupButtons();
        // Hooks up the logo click with both this activity and the tab host above the group.
        Utils.onClickLogo(this, parentGroup.getParent());
    }

    private ImageView imgView;

    private TextView txtTitle;

    private TextView txtPrice;

    private TextView txtPosted;

    private TextView txtCategory;

    private TextView txtDescription;

    private LinearLayout lFooterBtn;

    /**
     * Message codes shared by mHandler, mCopyHandler and mDeleteHandler. Each handler gives them
     * its own meaning, so the same number is safe to reuse across handlers.
     */
    protected static final int UPLOAD_RESULT = 6;

    protected static final int DOWNLOAD_DATA = 5;

    protected static final int DOWNLOAD_END = 4;

    protected static final int DOWNLOAD_START = 3;

    protected static final int UPLOAD_DATA = 2;

    protected static final int UPLOAD_END = 1;

    protected static final int UPLOAD_START = 0;

    /**
     * Static, so an id set by an earlier instance stays in place when a new intent carries no
     * ShopAdID extra.
     */
    private static int adID;

    /**
     * Runs the copy flow: UPLOAD_START shows progress and queues UPLOAD_DATA, UPLOAD_DATA starts
     * the worker, and the worker posts UPLOAD_END to report the outcome.
     */
    private Handler mCopyHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
            case UPLOAD_START:
                parentGroup.showDialog(MyAccountGroupActivity.FINISH);
                lFooterBtn.setVisibility(View.GONE);
                mCopyHandler.sendEmptyMessage(UPLOAD_DATA);
                break;
            case UPLOAD_END:
                // Closes the progress dialog opened in UPLOAD_START and brings back the footer
                // buttons hidden there.
                parentGroup.dismissDialog(MyAccountGroupActivity.FINISH);
                lFooterBtn.setVisibility(View.VISIBLE);
                final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
                String resultMessage = copyResult ? "Ad copied successfully" : "Ad copying failed. Please try again";
                alertDialog.setMessage(resultMessage);
                alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // After a successful copy the dashboard filter is forced to eSaved, so the
                        // list that opens next shows saved ads. A failure just closes the alert
                        // and stays here.
                        if (copyResult) {
                            Intent gotoMainIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);
                            AccountManager.set_myAccountAction(EDashboadStatus.eSaved);
                            status = AccountManager.get_myAccountAction();
                            gotoMainIntent.putExtra("MYACCOUNT_ACTION", status.toString());
                            parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, gotoMainIntent);
                        } 
                    }
                });
                alertDialog.show();
                break;
            case UPLOAD_DATA:

                // The hash input is the current day-month-year string, then the salt, the username
                // and the ad id. An ad id of 42 adds "42" at the end, and the result goes through
                // md5. The server check depends on this exact order.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String str = sdf.format(new Date());
                str += HASH_SALT;
                str += AccountManager.getmUsername();
                str += shopAd.getPostAd().getId();
                String hash = Security.md5(str);
                // The call runs off the main thread; alerts go back to it, UPLOAD_END shows the result.
                new Thread(new Runnable() {
                    public void run() {
                        // Reset first so that any exception below leaves the result false.
                        copyResult = false;
                        try {
                            copyResult = PostAdManager
                                    .copyAd(hash, AccountManager.getmUsername(), shopAd.getPostAd().getId() + "");
                        } catch (TimeoutException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
                                    alertTimeout.setMessage(getResources().getString(R.string.time_out_msg));
                                    alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    });
                                    alertTimeout.show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Posted on every path, including after a timeout alert, so the progress
                        // dialog always closes and the failure message follows.
                        mCopyHandler.sendEmptyMessage(UPLOAD_END);
                    }
                }).start();
            // UPLOAD_DATA has no break and falls into default, which only breaks.
            default:
                break;
            }
            return true;
        }

    });

    /**
     * Same three-step chain as the copy handler, but it deletes the ad and stores the outcome in
     * deleteResult.
     */
    private Handler mDeleteHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
            case UPLOAD_START:
                parentGroup.showDialog(MyAccountGroupActivity.FINISH);
                lFooterBtn.setVisibility(View.GONE);
                // Queued instead of run inline, so the progress dialog is drawn before the hash is
                // built and the worker starts.
                mDeleteHandler.sendEmptyMessage(UPLOAD_DATA);
                break;
            case UPLOAD_END:
                parentGroup.dismissDialog(MyAccountGroupActivity.FINISH);
                lFooterBtn.setVisibility(View.VISIBLE);
                final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
                String resultMessage = deleteResult ? "Ad deleted successfully" : "Ad deleting failed. Please try again";
                alertDialog.setMessage(resultMessage);
                alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        if (deleteResult) {

                            // A delete keeps the current dashboard filter, so the list that
                            // reopens is the one the ad was removed from.
                            status = AccountManager.get_myAccountAction();

                            Intent gotoMainIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);
                            gotoMainIntent.putExtra("MYACCOUNT_ACTION", status.toString());
                            parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, gotoMainIntent);
                        }

                    }
                });
                alertDialog.show();
                break;
            case UPLOAD_DATA:

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String str = sdf.format(new Date());
                str += HASH_SALT;
                str += AccountManager.getmUsername();
                str += shopAd.getPostAd().getId();
                String hash = Security.md5(str);
                // The call runs off the main thread; alerts go back to it, UPLOAD_END shows the result.
                new Thread(new Runnable() {
                    public void run() {
                        // Reset first so that a timeout or any other exception reports failure at
                        // UPLOAD_END.
                        deleteResult = false;
                        try {
                            deleteResult = PostAdManager
                                    .deleteAd(hash, AccountManager.getmUsername(), shopAd.getPostAd().getId() + "");
                        } catch (TimeoutException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
                                    alertTimeout.setMessage(getResources().getString(R.string.time_out_msg));
                                    alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    });
                                    alertTimeout.show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after both success and exception, so the dialog always closes.
                        mDeleteHandler.sendEmptyMessage(UPLOAD_END);
                    }
                }).start();
            default:
                break;
            }
            return true;
        }

    });

    protected boolean copyResult;

    private EDashboadStatus status;

    private MyAccountGroupActivity parentGroup;

    Button btnEdit;

    Button btnCopy;

    Button btnPublish;

    Button btnDelete;

    private ProgressBar prgBar;

    private Button btnStatus;

    Button btnMarkAsSold;

    Drawable shape_focus;

    Drawable shape_unfocus;

    /**
     * Sets the status button text from the status field. That field can differ from the
     * AccountManager value until it is re-read, which the dialog dismiss and the result handlers
     * do.
     */
    private void setTabStatus() {

        Log.v("MyAccount-Status", "" + status);
        switch (status) {
        case ePublished:
            btnStatus.setText(R.string.published_ads);
            break;
        case eSaved:
            btnStatus.setText(R.string.saved_ads);
            break;
        case ePending:
            btnStatus.setText(R.string.pending_ads);
            break;
        case eRejected:
            btnStatus.setText(R.string.rejected_ads);
            break;
        case eExpired:
            btnStatus.setText(R.string.expired_ads);
            break;
        case eSold:
            btnStatus.setText(R.string.sold_ads);
            break;
        default:
            break;
        }

    }

    /**
     * Opens the swipeable viewer with medium-size photo URLs. It does nothing when the ad has no
     * photos, because fillData already shows the placeholder in that case.
     */
    private View.OnClickListener mOnClickImageViewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (shopAd.getShopPhoto().size() != 0) {
                ArrayList<String> listImage = new ArrayList<String>();
                for (ShopPhoto pt : shopAd.getShopPhoto()) {
                    listImage.add(pt.getShopPhotoUrl(ESize.eMedium));
                }
                if (shopAd.getShopPhoto().size() == 0) {
                    listImage.add("http://www.classifieds.example/images/icons_mobile/no_photo.png");
                }
                SwitchImageDialog switchImgDialog = new SwitchImageDialog(parentGroup,
                        android.R.style.Theme_Translucent_NoTitleBar);
                switchImgDialog.setImages(listImage);
                switchImgDialog.show();
            }

        }
    };

    /**
     * Copy starts at once with no confirmation, unlike delete.
     */
    private View.OnClickListener onClickCopy = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mCopyHandler.sendEmptyMessage(UPLOAD_START);
        }
    };

    /**
     * Delete only starts its handler chain after the user confirms. Cancel just closes the dialog.
     */
    private View.OnClickListener onClickDelete = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final AlertDialog confirmDialog = new AlertDialog.Builder(getParent()).create();
            confirmDialog.setMessage("Are you sure you want to delete this listing?");
            confirmDialog.setButton("Delete", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDialog.dismiss();
                    mDeleteHandler.sendEmptyMessage(UPLOAD_START);
                }
            });
            confirmDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    confirmDialog.dismiss();

                }
            });
            confirmDialog.show();

        }

    };

    /**
     * The task decides from the current dashboard status whether this click marks or unmarks.
     */
    private View.OnClickListener onClickSold = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new MarkSoldTask().execute();
        }
    };

    /**
     * The receiver is registered here and unregistered in onPause, so it only listens while this
     * activity is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrezo.android.shopAds.action");
        this.registerReceiver(receiver, filter);

        // A missing or zero extra keeps the previous static adID, so 0 is never stored from the
        // intent.
        if (getIntent().getIntExtra("ShopAdID", 0) != 0) {
            adID = getIntent().getIntExtra("ShopAdID", 0);
        }

    }

    /**
     * Does not call super. Back always opens the account list through the group, and CLEAR_TOP is
     * set on that intent.
     */
    @Override
    public void onBackPressed() {

        Intent listingIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);

        listingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, listingIntent);
    }

    /**
     * Any broadcast with the action registered in onResume opens the no-internet screen inside the
     * group, keyed by that action string.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Intent startNoInternet = new Intent(getApplicationContext(), NoInternetActivity.class);
            startNoInternet.putExtra("NoInternetHeader", getResources().getText(R.string.myaccount));
            parentGroup.startChildActivity("com.pelrezo.android.shopAds.action", startNoInternet);
        }
    };

    /**
     * Turns clicks off for actions a status does not allow. Pending ads allow only copy. Sold and
     * expired ads keep the sold button, which then sends mark or unmark as doInBackground decides.
     * Statuses not listed leave clickability unchanged.
     */
    private void setupButtons() {
        switch (AccountManager.get_myAccountAction()) {
        case ePublished:
            btnEdit.setClickable(true);
            btnCopy.setClickable(true);
            btnDelete.setClickable(true);
            btnPublish.setClickable(false);
            btnMarkAsSold.setClickable(true);
            break;

        case eSaved:
            btnEdit.setClickable(true);
            btnCopy.setClickable(true);
            btnDelete.setClickable(true);
            btnPublish.setClickable(true);
            btnMarkAsSold.setClickable(false);
            break;

        case ePending:
            btnEdit.setClickable(false);
            btnCopy.setClickable(true);
            btnDelete.setClickable(false);
            btnPublish.setClickable(false);
            btnMarkAsSold.setClickable(false);
            break;

        case eRejected:
            btnEdit.setClickable(true);
            btnCopy.setClickable(true);
            btnDelete.setClickable(true);
            btnPublish.setClickable(false);
            btnMarkAsSold.setClickable(false);
            break;

        case eExpired:
            btnEdit.setClickable(false);
            btnCopy.setClickable(true);
            btnDelete.setClickable(true);
            btnPublish.setClickable(false);
            btnMarkAsSold.setClickable(true);
            break;

        case eSold:
            btnEdit.setClickable(false);
            btnCopy.setClickable(true);
            btnDelete.setClickable(true);
            btnPublish.setClickable(false);
            btnMarkAsSold.setClickable(true);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; each pause undoes one resume.
        this.unregisterReceiver(receiver);
    }

    /**
     * Publish has no confirmation and goes straight into the mHandler upload chain.
     */
    private View.OnClickListener onClickPublish = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mHandler.sendEmptyMessage(UPLOAD_START);
        }

    };

    /**
     * Hands the ad to the post-ad tab for editing. The ad is stored as Gson JSON in preferences
     * together with session flags, and then the tab is switched.
     */
    private View.OnClickListener onClickEdit = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Points the post-ad group at its creator screen before the tab switch below opens it.
            PostAdGroupActivity.selected_index = PostAdGroupActivity.POST_AD_CREATOR_INDEX;
            PostAd postAd = shopAd.buildPostAd();
            // Marked with the save flag, so the editor treats it as a draft until the user
            // publishes.
            postAd.setFlag_status(EFlag.eSave);
            // Clears images from any earlier post-ad session so they are not mixed into this edit.
            Session.getPostAdListImage().clear();

            // save to session
            if (AccountManager.get_myAccountAction() == EDashboadStatus.eSaved
                    || AccountManager.get_myAccountAction() == EDashboadStatus.eRejected) {
                // Saved and rejected ads both open as saved-ad edits and published ads as
                // published-ad edits. For any other status the session keeps whatever post-ad type
                // it already held.
                Session.setPostAdType(EPostAdType.eEditSavedAd);

            } else if (AccountManager.get_myAccountAction() == EDashboadStatus.ePublished) {
                Session.setPostAdType(EPostAdType.eEditPublishedAd);
            }
            Session.setPostAdStatus(EPostAdStatus.eStart);
            Gson gsonPostAd = new Gson();
            String postAdGson = gsonPostAd.toJson(postAd);
            Log.d("MyAccountAdDetailActivity", postAdGson);
            // Saved under the EDIT_AD_GSON key in a named preferences file, from which the post-ad
            // screens read it.
            Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON", postAdGson);

            // Two levels up from this activity is the main tab host; the group activity sits
            // between them.
            MainTabActivity mainTab = (MainTabActivity) parentGroup.getParent();
            mainTab.switchTab(MainTabActivity.POST_AD_TAB);
        }
    };

    /**
     * Gives disabled actions a disabled drawable. This mostly mirrors setupButtons but is separate
     * from clickability. For example, an expired ad keeps a normal sold background, and a sold ad
     * shows the unmark drawable.
     */
    private void setupBtnFooter() {
        EDashboadStatus status = AccountManager.get_myAccountAction();
        switch (status) {
        case ePublished:
            btnPublish.setBackgroundResource(R.drawable.btn_submit_disable);
            break;

        case eSaved:
            btnMarkAsSold.setBackgroundResource(R.drawable.mark_sold_disable);
            break;

        case ePending:
            btnEdit.setBackgroundResource(R.drawable.edit_disable);
            btnDelete.setBackgroundResource(R.drawable.btn_delete_disable);
            btnPublish.setBackgroundResource(R.drawable.btn_submit_disable);
            btnMarkAsSold.setBackgroundResource(R.drawable.btn_sold_disable);
            break;

        case eRejected:
            btnPublish.setBackgroundResource(R.drawable.btn_submit_disable);
            btnMarkAsSold.setBackgroundResource(R.drawable.btn_sold_disable);
            break;

        case eExpired:
            btnEdit.setBackgroundResource(R.drawable.edit_disable);
            btnPublish.setBackgroundResource(R.drawable.btn_submit_disable);
            break;

        case eSold:
            btnEdit.setBackgroundResource(R.drawable.edit_disable);
            btnPublish.setBackgroundResource(R.drawable.btn_submit_disable);
            btnMarkAsSold.setBackgroundResource(R.drawable.unmark_sold);
            break;
        default:
            break;
        }

    }

    /**
     * Called only from DownloadAdDetailTask after a successful fetch, so shopAd is set by then. It
     * fills the title, price, date, category, description and photos.
     */
    protected void fillData() {
        // title
        txtTitle = (TextView) findViewById(R.id.txtMyAccountAdDetailTitle);
        txtTitle.setTextColor(getResources().getColor(R.color.line1));
        if (shopAd.getPostAd().getTitle() != null) {
            // The title is rendered as HTML, so markup in it shows as formatted text rather than
            // raw tags.
            txtTitle.setText(Html.fromHtml(shopAd.getPostAd().getTitle()));
        }

        // price
        txtPrice = (TextView) findViewById(R.id.txtMyAccountAdDetailPrice);
        // The label depends on the exact shop type text. Any other value gets the plain price
        // label. A price of 12.5 is formatted with two decimals as "12.50" after the unit.
        if (shopAd.getPostAd().getShops_type().equals("I want to Sell")) {
            txtPrice.setText(getResources().getText(R.string.offer_price) + " "
                    + Constants.UNIT
                    + String.format("%.2f", shopAd.getPostAd().getPrice()));
        } else if (shopAd.getPostAd().getShops_type().equals("I want to Buy")) {
            txtPrice.setText(getResources().getText(R.string.wanted_price) + " "
                    + Constants.UNIT
                    + String.format("%.2f", shopAd.getPostAd().getPrice()));
        } else {
            txtPrice.setText(getResources().getText(R.string.price) + " " + Constants.UNIT
                    + String.format("%.2f", shopAd.getPostAd().getPrice()));
        }
        txtPrice.setTextColor(getResources().getColor(R.color.red));

        // posted date
        txtPosted = (TextView) findViewById(R.id.txtMyAccountAdDetailPostedDate);
        // Uses the publish date when present, otherwise the first publish date. If neither parses,
        // or a ParseException is thrown, the posted text stays as it is in the layout.
        Date dateObj = null;
        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (shopAd.getPostAd().getPublished_date() != null) {
                dateObj = postFormater.parse(shopAd.getPostAd().getPublished_date());
            } else if (shopAd.getPostAd().getFirst_published_date() != null) {
                dateObj = postFormater.parse(shopAd.getPostAd().getFirst_published_date());
            }

            if (AccountManager.get_myAccountAction() == EDashboadStatus.eExpired) {
                if (shopAd.getPostAd().getPublished_date() != null) {
                    dateObj = postFormater.parse(shopAd.getPostAd().getPublished_date());
                }

            }

            // Reformats a parsed value such as "2 PM" on the server's 24-hour clock into 12-hour
            // time with an AM/PM marker and a short month name.
            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");

            if (dateObj != null) {
                txtPosted.setText("Published: " + newFormat.format(dateObj));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        txtPosted.setTextColor(getResources().getColor(R.color.line1));

        // category
        txtCategory = (TextView) findViewById(R.id.txtMyAccountAdDetailCategory);
        txtCategory.setText(shopAd.getPostAd().getShop_main_category_name() + " > "
                + shopAd.getPostAd().getShop_category_name());
        txtCategory.setTextColor(getResources().getColor(R.color.line1));

        // description
        txtDescription = (TextView) findViewById(R.id.txtMyAccountAdDetailDescription);
        txtDescription.setText(shopAd.getPostAd().getDescription());
        txtDescription.setTextColor(getResources().getColor(R.color.line1));

        imgView = (ImageView) findViewById(R.id.imgMyAccountAdDetail);
        imgView.setOnClickListener(mOnClickImageViewListener);
        // With no photos, the placeholder image is loaded and the close button is hidden.
        // Otherwise the photos are shown with a counter.
        if (shopAd.getShopPhoto() == null || shopAd.getShopPhoto().size() <= 0) {
            imageLoader.displayImage("http://www.classifieds.example/images/icons_mobile/no_photo.png", imgView, prgBar,
                    options);
            ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
            btnClose.setVisibility(View.GONE);

        } else {
            TextView txtNrImage = (TextView) findViewById(R.id.txtMyAccountNoImg);
            // The counter always starts at the first image; three photos give "(1/3)".
            txtNrImage.setText("(1/" + shopAd.getShopPhoto().size() + ")");

            ArrayList<String> urlList = new ArrayList<String>();
            for (ShopPhoto iter : shopAd.getShopPhoto()) {
                // These are the URLs without a size argument, unlike the small and medium URLs
                // used elsewhere.
                urlList.add(iter.getShopPhotoUrl());
            }

            if (shopAd.getShopPhoto().size() == 1) {
                imageLoader.displayImage(shopAd.getShopPhoto().get(0).getShopPhotoUrl(ESize.eSmall), imgView, prgBar,
                        options);
            }
            List<String> uList;
            // At most the first four URLs are passed to the loader. For six photos, only the first
            // four are kept.
            if (urlList.size() > 4) {
                uList = urlList.subList(0, 4);
            } else {
                uList = urlList;
            }
            // subList returns a view, so reversing it also reverses those first entries inside
            // urlList itself.
            Collections.reverse(uList);
            imageLoader.displayImage(uList, imgView, prgBar, options);
        }
    }

    /**
     * Drives both the initial download (DOWNLOAD_*) and publishing (UPLOAD_*). Each step queues
     * the next, so the progress UI appears before the slow work begins.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
            case DOWNLOAD_START:
                lFooterBtn.setVisibility(View.GONE);
                // The footer stays hidden until DOWNLOAD_END, which is queued right after the task
                // starts, not when it finishes.
                mHandler.sendEmptyMessage(DOWNLOAD_DATA);
                break;
            case UPLOAD_START:
                parentGroup.showDialog(MyAccountGroupActivity.FINISH);
                lFooterBtn.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(UPLOAD_DATA);
                break;
            case UPLOAD_DATA:
                PostAdManager postAdMng = new PostAdManager();

                // Builds a fresh PostAd from the loaded ad with the publish flag. It is filled
                // with the stored username and last name, which default to empty strings, plus the
                // photo count, ad id and phone.
                PostAd adToPublish = shopAd.buildPostAd();
                adToPublish.setFlag_status(EFlag.ePublish);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                adToPublish.setUsername(pref.getString("Username", ""));
                adToPublish.setLast_Name(pref.getString("LastName", ""));
                adToPublish.setShopPhotoTotal(shopAd.getShopPhoto().size());
                adToPublish.setShopsAdId(shopAd.getPostAd().getId());
                adToPublish.setPhone(shopAd.getPostAd().getPhone());
                // remove url images
                for (int i = 0; i < adToPublish.getLstPhoto().size(); i++) {
                    // Every existing photo entry in the request is sent with an empty URL string.
                    adToPublish.getLstPhoto().get(i).setShopPhotoUrl("");
                }
                postAdMng.setPostAd(adToPublish);
                // The call runs off the main thread; alerts go back to it, UPLOAD_RESULT shows the result.
                new Thread(new Runnable() {
                    public void run() {
                        PostAdResult postResult = new PostAdResult();
                        // A call that throws leaves the failed id, -1.
                        postResult.setShopAdId(-1);
                        try {
                            // The result replaces the -1 placeholder only when the call returns
                            // normally.
                            postResult = postAdMng.publishPostAd(MyAccountAdDetailActivity.this, false);
                        } catch (TimeoutException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
                                    alertTimeout.setMessage(getResources().getString(R.string.time_out_msg));
                                    alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();
                                        }
                                    });
                                    alertTimeout.show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The result goes to the main thread as the message object, where
                        // UPLOAD_RESULT reads it.
                        mHandler.obtainMessage(UPLOAD_RESULT, postResult).sendToTarget();
                    }
                }).start();
                break;
            case UPLOAD_RESULT:
                PostAdResult postResult = (PostAdResult) msg.obj;
                final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();

                // Any id other than -1 counts as success, so a returned id of 0 would also be
                // reported as submitted.
                alertDialog.setMessage(postResult.getShopAdId() != -1 ? "Ad submitted successfully"
                        : "Ad publishing failed. Please try again");
                final int shopID = postResult.getShopAdId();
                alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // On success the tracking tag is sent and the filter moves to ePending. On
                        // failure it moves to eSaved. Either way the account list opens with that
                        // status.
                        if (shopID != -1) {
                            ATUtil.initAT(MyAccountAdDetailActivity.this);
                            ATUtil.sendATTag("Post_Ad_Submit_Success", "20", Session.isLogin());
                            AccountManager.set_myAccountAction(EDashboadStatus.ePending);
                        } else {
                            AccountManager.set_myAccountAction(EDashboadStatus.eSaved);
                        }

                        Intent gotoMainIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);

                        status = AccountManager.get_myAccountAction();

                        gotoMainIntent.putExtra("MYACCOUNT_ACTION", status.toString());
                        parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, gotoMainIntent);
                    }
                });
                alertDialog.show();
                // Closes the progress dialog right away; the result alert stays open until Done is
                // pressed.
                mHandler.sendEmptyMessage(UPLOAD_END);
                break;
            case UPLOAD_END:
                parentGroup.dismissDialog(MyAccountGroupActivity.FINISH);
                lFooterBtn.setVisibility(View.VISIBLE);
                break;
            case DOWNLOAD_DATA:
                // execute returns at once, so DOWNLOAD_END is queued while the fetch is still
                // running.
                new DownloadAdDetailTask().execute();
                mHandler.sendEmptyMessage(DOWNLOAD_END);
                break;
            case DOWNLOAD_END:
                lFooterBtn.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }

            return true;
        }

    });

    /**
     * Marks or unmarks the ad on the server. The outcome comes back as a string: "SUCCESS",
     * "Timeout exception", or an error text.
     */
    private class MarkSoldTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parentGroup.dismissDialog(MyAccountGroupActivity.FINISH);
            lFooterBtn.setVisibility(View.VISIBLE);
            // A timeout gets its own alert and no navigation. Every other result goes through the
            // mark or unmark message below.
            if (result.equals("Timeout exception")) {
                AlertDialog alertTimeout = new AlertDialog.Builder(parentGroup).create();
                alertTimeout.setMessage(getResources().getString(R.string.time_out_msg));
                alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                alertTimeout.show();
            } else {

                final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
                // Only the exact text "SUCCESS" counts. Busy and server-error strings, and any
                // other server reply, are shown as a failure.
                final boolean soldResult = result.equals("SUCCESS");
                String message;
                // The status is read again here, still unchanged by the task, so it tells whether
                // this run was an unmark (eSold) or a mark.
                if (AccountManager.get_myAccountAction() == EDashboadStatus.eSold) {
                    if (soldResult) {
                        message = "Ad has been unmarked as sold.";
                    } else {
                        message = "Unmark as sold failed";
                    }
                } else {
                    if (soldResult) {
                        message = "Listing has been marked as sold";
                    } else {
                        message = "Mark as sold failed";
                    }
                }
                alertDialog.setMessage(message);
                alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        if (soldResult) {

                            Intent gotoMainIntent = new Intent(getApplicationContext(), MyAccountMainActivity.class);
                            // After success the filter flips: eSold becomes ePublished and
                            // anything else becomes eSold. The list then opens where the ad now
                            // belongs.
                            if (AccountManager.get_myAccountAction() == EDashboadStatus.eSold) {
                                AccountManager.set_myAccountAction(EDashboadStatus.ePublished);
                                status = EDashboadStatus.ePublished;
                            } else {
                                AccountManager.set_myAccountAction(EDashboadStatus.eSold);
                                status = EDashboadStatus.eSold;
                            }
                            gotoMainIntent.putExtra("MYACCOUNT_ACTION", status.toString());
                            parentGroup.startChildActivity(MyAccountGroupActivity.MYACCOUNT_MAIN_ID, gotoMainIntent);

                        }

                    }
                });
                alertDialog.show();

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so progress is visible and the footer
            // cannot be tapped during the request.
            parentGroup.showDialog(MyAccountGroupActivity.FINISH);
            lFooterBtn.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String responseAd;
            // Same hash recipe as copy and delete: day-month-year date, salt, username, ad id,
            // then md5.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String str = sdf.format(new Date());
            str += HASH_SALT;
            str += AccountManager.getmUsername();
            str += shopAd.getPostAd().getId();

            String hash = Security.md5(str);

            // Sets the loaded ad's sold flag in memory, and that value is what gets sent. A sold
            // ad is unmarked and any other status is marked.
            if (AccountManager.get_myAccountAction() == EDashboadStatus.eSold) {
                shopAd.getPostAd().setSold(UNMARK_AS_SOLD_VALUE);
            } else {
                shopAd.getPostAd().setSold(MARK_AS_SOLD_VALUE);
            }

            try {
                responseAd = PostAdManager.markAdSold(hash, AccountManager.getmUsername(),
                        shopAd.getPostAd().getId() + "", shopAd.getPostAd().getSold());
            } catch (TimeoutException e) {
                // This exact text is what onPostExecute checks to show the timeout alert.
                responseAd = "Timeout exception";
            } catch (IOException e) {
                responseAd = "Our servers are busy. Please try again later.";
            } catch (Exception e) {
                // Any other failure becomes a fixed message that onPostExecute treats as a plain
                // failure.
                responseAd = "Server error";
            }
            return responseAd;
        }

    }

    /**
     * Fetches the ad for adID. If the fetch succeeds the views are filled; otherwise the error is
     * shown and the activity closes when Done is pressed.
     */
    private class DownloadAdDetailTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            parentGroup.showDialog(MyAccountGroupActivity.FINISH);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Void... params) {
            // A ServerErrorException or any other unexpected exception leaves this default message
            // in place.
            String s = "Server error";
            try {
                // Replaces shopAd only when the call returns; on an exception the previous value
                // stays.
                shopAd = PostAdManager.getAdDetail(adID);

                s = "SUCCESS";
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                s = "Our servers are busy. Please try again later.";
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException is reported as no connection, while the ClientProtocolException
                // branch above, which is handled first, reports a busy server.
                s = "No internet connection";
            } catch (ServerErrorException e) {
            } catch (Exception e) {
            }
            return s;
        }

        @Override
        protected void onPostExecute(String param) {
            // Closes the progress dialog opened in onPreExecute on both outcomes.
            parentGroup.dismissDialog(MyAccountGroupActivity.FINISH);
            // Any string other than "SUCCESS" is shown word for word as the alert message.
            if (!param.equals("SUCCESS")) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
                alertDialog.setMessage(param);
                alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                        // Closes the detail screen so the user is not left on an activity with no
                        // ad loaded.
                        MyAccountAdDetailActivity.this.finish();

                    }
                });
                alertDialog.show();

            } else {
                // Only reached on success, so fillData can rely on shopAd being set.
                fillData();

            }
        }

    }

}
