/*
 * Shows the detail screen for one classified ad inside a HomeGroupActivity parent. onCreate wires
 * the buttons and marks the bookmark button from the local database. It then starts
 * DownloadAdDetailTask, which fetches the ad for the static shopAdID in the background. On the UI
 * thread the task either fills the title, price, date, category, user, description and photos, or
 * shows an error alert that finishes the activity. State is shared through static fields, and the
 * category tag string and level id set after the download feed the tracking calls made by the
 * contact and share buttons.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.at.ATParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Constants;
import com.pelrezo.common.ServerErrorException;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.DAL.DBAdapter;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.Bookmark;
import com.selsadex.stclassifieds.business.ESize;
import com.selsadex.stclassifieds.business.PostAdManager;
import com.selsadex.stclassifieds.business.ShopAdForDetail;
import com.selsadex.stclassifieds.business.ShopPhoto;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class HomeAdDetailActivity extends Activity {
	
	private static final int DOWNLOAD_DATA_START = 0;
	private static final int DOWNLOAD_DATA_END = 1;
	private static final int DOWNLOAD_DATA = 2;
	/**
	 * CALLING_ACTIVITY_ID equal to this value makes back navigation switch to the bookmark tab
	 * instead of finishing.
	 */
	public static final int BOOKMARK = 3;

	/**
	 * Static, so the last loaded ad outlives this instance; getAdDetail replaces it, and an id of
	 * 0 keeps the old one. This class only reads shopAdID and CALLING_ACTIVITY_ID, so both must be
	 * set before onCreate runs.
	 */
	public static ShopAdForDetail shopAd;
	public static int shopAdID = 0;
	public static int CALLING_ACTIVITY_ID = 0;
	
	/**
	 * Hold the most recently opened share and contact dialogs; each button click replaces the
	 * reference with a new dialog.
	 */
	public static ShareDialog dlgShare;
	public static ContactSellerDialog dlgContactSeller;
	
	public static String CATEGORY_STRING = "";
	
	private LinearLayout lLoadAdsProgress;
	
	private Button btnBookmark;
	private ProgressBar prgBar;
	/**
	 * ImageLoader is a process-wide singleton; onCreate initialises it with a default
	 * configuration before any display call.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private HomeGroupActivity parent;
	private TextView adCategory;
	/**
	 * Both are filled in onPostExecute after a successful download, and the contact and share
	 * listeners build their tracking page names from them.
	 */
	int lvl2TagId = 0;
	String tagShopCategoryString = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.home_ad_detail);
        
        ATUtil.initAT(this);
        
        // for loading images from web using cache
        this.options =  new DisplayImageOptions.Builder()
        	.showImageForEmptyUrl(R.drawable.stub)
        	.cacheInMemory()
        	.cacheOnDisc()
        	.build();
        prgBar = (ProgressBar) findViewById(R.id.prgbar);
		
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		
		TextView txtTopLabel = (TextView)this.findViewById(R.id.txtCustomLabel);
	    txtTopLabel.setText(R.string.ad_detail);
	    
		TextView adTitle = (TextView)this.findViewById(R.id.txtAdDetailTitle);
		adTitle.setTextColor(this.getResources().getColor(R.color.line1));
		
	    TextView adPrice = (TextView)this.findViewById(R.id.txtAdDetailPrice);
	    adPrice.setTextColor(this.getResources().getColor(R.color.red));
	    
	    TextView adPostDate = (TextView)this.findViewById(R.id.txtAdDetailPostedDate);
	    adPostDate.setTextColor(this.getResources().getColor(R.color.line1));
	    
	    adCategory = (TextView)this.findViewById(R.id.txtAdDetailCategory);
	    adCategory.setTextColor(this.getResources().getColor(R.color.line1));
	    
	    TextView adDescription = (TextView)this.findViewById(R.id.txtAdDetailDescription);
	    adDescription.setTextColor(this.getResources().getColor(R.color.line1));
	    
		// Contact seller button
		Button btnContactSeller = (Button)findViewById(R.id.btnLeft);
		btnContactSeller.setText(R.string.contact_seller);
		btnContactSeller.setOnClickListener(mBtnContactSellerOnClickListener);
			
		// Bookmark button
		btnBookmark = (Button)findViewById(R.id.btnCenter);
		btnBookmark.setText(R.string.bookmark);
		btnBookmark.setOnClickListener(mBtnBookMarkClickListener);
		
		//If this ad has been bookmarked then show "bookmarked" and change background of button
		if(isBookmarked()){
			btnBookmark.setBackgroundResource(R.drawable.background_selected_btn);
			btnBookmark.setText("  " + this.getResources().getString(R.string.bookmarked) + "  ");
		}
		
		
		// Share button
		Button btnShare = (Button)findViewById(R.id.btnRight);
		btnShare.setText(R.string.share);
		btnShare.setOnClickListener(mBtnSendOnClickListener);
	    
		
		// Keeps shopAd non-null for the listeners before any download completes.
		if(shopAd==null)
			shopAd = new ShopAdForDetail();
		
		// The cast requires this activity to run as a child of HomeGroupActivity. parent must be
		// assigned before the task starts, because onPreExecute shows its dialog on it.
		this.parent = (HomeGroupActivity)this.getParent();
		Log.d("HomeAdDetail", "selected index " + HomeGroupActivity.selected_index);
		HomeGroupActivity.selected_index = HomeGroupActivity.HOME_AD_DETAIL_INDEX;
		// set listen when click logo, return to Main screen
		Utils.onClickLogo(this, parent.getParent());
		
		// The task runs getAdDetail off the UI thread and updates the views in onPostExecute.
		new DownloadAdDetailTask().execute();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		// Register receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, intentFilter);
		
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		
		// Unregister receiver
		unregisterReceiver(receiver);
	}
    
    @Override
	public void onBackPressed() {
		// The default back handling runs first. If the device is offline, the parent then shows
		// NoInternetActivity with the home header; otherwise the bookmark check below decides
		// between switching tabs and finishing.
		super.onBackPressed();
		if(!Utils.isOnline(this.getApplicationContext())){
			Intent noNet = new Intent(this.getApplicationContext(), NoInternetActivity.class);
			noNet.putExtra("NoInternetHeader", getResources().getText(R.string.home));
			parent.startChildActivity("com.pelrezo.android.shopAds.action", noNet);
		}else{
			// When opened from the bookmark list, back goes to the bookmark tab rather than only
			// finishing.
			if(CALLING_ACTIVITY_ID==BOOKMARK){
				MainTabActivity mainTab = (MainTabActivity)parent.getParent();
				mainTab.switchTab(MainTabActivity.BOOKMARK_TAB);
			}else{
				finish();
			}
		}
		
	}

	/**
	 * Any broadcast with this action swaps the screen for NoInternetActivity through the parent,
	 * headed with the ad detail string; the intent's content is not read.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent noNet = new Intent(getApplicationContext(), NoInternetActivity.class);
			noNet.putExtra("NoInternetHeader", getResources().getText(R.string.ad_detail));
			parent.startChildActivity("com.pelrezo.android.shopAds.action", noNet);
		}
	};
	
	/**
	 *  Check if this ad has been bookmarked or not
	 */
	private boolean isBookmarked(){
		// Reads every bookmark row and compares each parsed id with shopAdID, so the check is
		// against the requested id, not the loaded ad. The database is closed before the loop
		// runs.
		DBAdapter dbAdapter = new DBAdapter(this.getApplicationContext());
		dbAdapter.open();
		ArrayList<Bookmark> bookmarkArray = dbAdapter.selectAllBookMark();
		dbAdapter.close();
		for(Bookmark bookmark: bookmarkArray){
			if(Integer.parseInt(bookmark.getId())==shopAdID)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Toggles the bookmark. The ad counts as bookmarked if either the requested id or the loaded
	 * ad's id is in the table. Then the row is deleted by the loaded ad's id, or else the whole
	 * shopAd is inserted, and the button text and background follow. The adapter opened here stays
	 * open until the end of onClick.
	 */
	private View.OnClickListener mBtnBookMarkClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			boolean isExist = isBookmarked();
			DBAdapter dbAdapter = new DBAdapter(getApplicationContext());
			dbAdapter.open();
			ArrayList<Bookmark> bookmarkArray = dbAdapter.selectAllBookMark();
			
			for(Bookmark bookmark: bookmarkArray){
				if(Integer.parseInt(bookmark.getId())==shopAd.getPostAd().getId())
					isExist = true;
			}
			
			if(isExist==false){
				// add to bookmark
				dbAdapter.insertBookMark(shopAd);
				btnBookmark.setBackgroundResource(R.drawable.background_selected_btn);
				btnBookmark.setText("  " + getResources().getString(R.string.bookmarked) + "  ");
				
			}else{
				// remove from bookmark
				dbAdapter.deleteBookMarkRecord(shopAd.getPostAd().getId());
				btnBookmark.setBackgroundResource(R.drawable.background_btn);
				btnBookmark.setText(getResources().getString(R.string.bookmark));
				
				
			}
			
			dbAdapter.close();
		}
	};
	
	/**
	 * Fills the contact dialog with the loaded ad's phone, email, title and shop url, plus the
	 * requested id. The user id, taken from the ad's email, is set only when the session is logged
	 * in.
	 */
	View.OnClickListener mBtnContactSellerOnClickListener  = new View.OnClickListener() {
    	@Override
    	public void onClick(View view) {
    		Session.setPreviewImage(true);
    		// The category string is rewritten in place. For example, "Mobile Phones" becomes
    		// "Mobile_Phones", the page becomes "Mobile_Phones_Ad_Detail::Click_Contact", and it
    		// is sent with the level id as text.
    		tagShopCategoryString = tagShopCategoryString.replaceAll(" ", "_");
    		String tagPage = tagShopCategoryString + "_Ad_Detail::Click_Contact";
    		ATUtil.clickEvent(lvl2TagId + "", tagPage, ATParams.clicType.action);
    		dlgContactSeller = new ContactSellerDialog(getParent(), tagShopCategoryString, lvl2TagId + "");
    		dlgContactSeller.setPhoneNr(shopAd.getPostAd().getPhone());
    		dlgContactSeller.setEmail(shopAd.getPostAd().getEmail());
    		dlgContactSeller.setPostAdTitle(shopAd.getPostAd().getTitle());
    		dlgContactSeller.setAd_id("" + shopAdID);
    		dlgContactSeller.setShopUrl(shopAd.getPostAd().getShop_url());
    		if(Session.isLogin()){
    			dlgContactSeller.setUser_id(shopAd.getPostAd().getEmail());
    		}
    		dlgContactSeller.show();
    	}
    };
		
	View.OnClickListener mBtnSendOnClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		// Uses the same tracking scheme as the contact button with the
    		// "_Ad_Detail::Click_Share" suffix. The share dialog is created on the parent with the
    		// category string and level id.
    		tagShopCategoryString = tagShopCategoryString.replaceAll(" ", "_");
    		String tagPage = tagShopCategoryString + "_Ad_Detail::Click_Share";
    		ATUtil.clickEvent(lvl2TagId + "", tagPage, ATParams.clicType.action);
    		dlgShare = new ShareDialog(getParent(), tagShopCategoryString, lvl2TagId + "");
    		dlgShare.show();
    	}
    };
    
    /**
     * Opens a full-screen viewer of the medium-size photo URLs, in the ad's order, only when an id
     * was requested and the loaded ad has at least one photo.
     */
    private View.OnClickListener mOnClickImageViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(shopAdID!=0 && shopAd.getShopPhoto().size()!=0){
				ArrayList<String> listImage   = new ArrayList<String>();
				for(ShopPhoto pt: shopAd.getShopPhoto()){
					listImage.add(pt.getShopPhotoUrl(ESize.eMedium));
				}
				if(shopAd.getShopPhoto().size()==0)
					listImage.add("http://www.classifieds.example/images/icons_mobile/no_photo.png");
				
				SwitchImageDialog switchImgDialog = 
						new SwitchImageDialog(parent, android.R.style.Theme_Translucent_NoTitleBar);
				switchImgDialog.setImages(listImage);
				switchImgDialog.show();
				
			}
		}
	};
	
	
	/**
	 * Network, timeout and JSON exceptions pass through uncaught; DownloadAdDetailTask maps each
	 * one to a message string.
	 */
	private void getAdDetail(int ad_id) 
			throws ClientProtocolException, TimeoutException, IOException, ServerErrorException, JSONException{
		// An id of 0 skips the request and leaves shopAd as it was. A reply without an ad (a JSON
		// error) is a server error.
		if(ad_id!=0){
			shopAd = PostAdManager.getAdDetail(ad_id);
			if(shopAd.getPostAd()==null)
				throw new ServerErrorException("Server error");
		}
	}
	
	private class RequestNetRatings extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Utils.requestNetRatings(DeviceManager.getmDeviceID(), "ST-CLASSIFIEDS-ANDROID-FEED",
					"Listing");
			return null;
		}

	}
	
	/**
	 * Reduces the outcome of getAdDetail to a string: "SUCCESS", or the message shown in the
	 * failure alert.
	 */
	private class DownloadAdDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the parent and must be dismissed with the same id in
			// onPostExecute.
			parent.showDialog(HomeGroupActivity.FINISH);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				getAdDetail(shopAdID);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "Our servers are busy. Please try again later.";
			} catch (ServerErrorException e) {
				e.printStackTrace();
				return "Server error";
			} catch (TimeoutException e) {
				e.printStackTrace();
				return "Timeout exception";
			} catch (IOException e) {
				e.printStackTrace();
				return "No internet connection";
			} catch (JSONException e) {
				// A reply that does not parse is a server error, as in PostAdManager.getAdDetail.
				e.printStackTrace();
				return "Server error";
			}
			return "SUCCESS";
		}
		
		@Override
		protected void onPostExecute(String param){
			// Dismisses the dialog shown in onPreExecute before either branch runs. On failure,
			// the alert's Done button also finishes the activity.
			parent.dismissDialog(HomeGroupActivity.FINISH);
			if(!param.equals("SUCCESS")){
				final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
				alertDialog.setMessage(param);
				alertDialog.setButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						finish();
					}
				});
				alertDialog.show();
			}else{
				// Any exception in this block, such as a published date that does not match the
				// pattern, is only printed. Every view after the failing step keeps its layout
				// text.
				try{
					TextView txtTitle = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtAdDetailTitle);
					txtTitle.setText(shopAd.getPostAd().getTitle());
					
					TextView txtPrice = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtAdDetailPrice);
					if(shopAd.getPostAd().getShops_type().equals("I want to Sell")){
						txtPrice.setText(getResources().getText(R.string.offer_price) + " " + Constants.UNIT + String.format("%.2f", shopAd.getPostAd().getPrice()));	
					}else if(shopAd.getPostAd().getShops_type().equals("I want to Buy")){
						txtPrice.setText(getResources().getText(R.string.wanted_price) + " " + Constants.UNIT + String.format("%.2f", shopAd.getPostAd().getPrice()));
					}else{
						txtPrice.setText(getResources().getText(R.string.price) + " " + Constants.UNIT + String.format("%.2f", shopAd.getPostAd().getPrice()));
					}
					if(shopAd.getPostAd().getSold()==1){
						txtPrice.setText("Sold");
					}
					
					TextView txtPosted = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtAdDetailPostedDate);
					// The server date is parsed with this pattern and shown as day, short month
					// name, year and 12-hour time with AM/PM, using the default locale and time
					// zone.
					SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					Date dateObj = postFormater.parse(shopAd.getPostAd().getPublished_date());
					SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
					txtPosted.setText(getResources().getText(R.string.posted) + " " +newFormat.format(dateObj));
					
					//Get caterogy name
					TextView txtCategory = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtAdDetailCategory);
					String categoryString = shopAd.getPostAd().getShop_main_category_name() + " > " +
											shopAd.getPostAd().getShop_category_name();
					txtCategory.setText(categoryString);
					
					//for tagging ad tracking
					tagShopCategoryString = shopAd.getPostAd().getShop_category_name().trim();
					lvl2TagId = shopAd.getPostAd().getShop_main_category_id() + 3;
					String tagPage = tagShopCategoryString.replaceAll(" ", "_") + "::" + "Ad_Detail";
					ATUtil.sendATTag(tagPage, lvl2TagId + "", Session.isLogin());
					
					
					TextView txtUser = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtUser);
					// The display name is used only when it has at least two characters; otherwise
					// the ad's email is shown. Either way the label is made visible.
					if(shopAd.getPostAd().getDisplay_name()!=null && 
						shopAd.getPostAd().getDisplay_name().length()>1
						){
						txtUser.setText("User: " + shopAd.getPostAd().getDisplay_name());
						txtUser.setVisibility(View.VISIBLE);
					}
					else{
						txtUser.setText("User: " + shopAd.getPostAd().getEmail());
						txtUser.setVisibility(View.VISIBLE);
					}
					
					//Set description
					TextView txtDescription = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtAdDetailDescription);
					txtDescription.setText(shopAd.getPostAd().getDescription());
					
					TextView txtNrImage = (TextView)HomeAdDetailActivity.this.findViewById(R.id.txtHomeAdNoImg);
					ImageView imgView = (ImageView)HomeAdDetailActivity.this.findViewById(R.id.imgAdDetail);
					if(shopAd.getShopPhoto()!=null
							&& shopAd.getShopPhoto().size()!=0){
						// The counter starts at the first photo, for example "(1/5)" for five
						// photos; the list collects the default-size URL of each photo.
						txtNrImage.setText("(1/" + shopAd.getShopPhoto().size() + ")");
						ArrayList<String> urlList = new ArrayList<String>();
						for(ShopPhoto photo: shopAd.getShopPhoto()){
							urlList.add(photo.getShopPhotoUrl());
						}
						
						// A single photo is also requested at small size before the list form of
						// displayImage below.
						if(shopAd.getShopPhoto().size()==1){
							imageLoader.displayImage(shopAd.getShopPhoto().get(0).getShopPhotoUrl(ESize.eSmall), 
									imgView, prgBar, options);
						}

						List<String> uList;
						// More than four URLs are cut to the first three, while four or fewer are
						// kept whole. The chosen list is reversed in place before display, so five
						// photos give URLs 3, 2, 1 and four give 4, 3, 2, 1.
						if(urlList.size()>4)
							uList = urlList.subList(0, 3);
						else uList = urlList;
						Collections.reverse(uList);
						imageLoader.displayImage(uList, imgView, prgBar, options);
					}else{
						// If there is no photo for this shop ad, then display a default image 
						imageLoader.displayImage("http://www.classifieds.example/images/icons_mobile/no_photo.png", 
								imgView, prgBar, options);
						// With no photos, the counter is blanked and the close button is hidden.
						txtNrImage.setText("");
						ImageButton btnClose = (ImageButton)findViewById(R.id.btnClose);
						btnClose.setVisibility(View.GONE);
					}
				
					// The listener is attached only when the fill gets this far without an
					// exception; it opens the photo viewer.
					imgView.setOnClickListener(mOnClickImageViewListener);
					
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
}
