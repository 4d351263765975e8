/*
 * Shows a read-only preview of the ad held by PostAdCreatorActivity.postAdMng, then either
 * publishes it or saves it through a chain of Handler messages that start background tasks.
 * Publishing goes PUBLISH_AD_START, then PUBLISH_AD, then PublishAdTask, then PUBLISH_END. Saving
 * goes SAVE_DATA_START, then SAVE_AS_DRAFT, then SaveAsDraftTask, then SAVE_DATA_END. Both tasks
 * first upload the ad's images and then call publishPostAd with a different flag status. They hand
 * results back through the postAdResult and saveResult fields, and the terminal messages read
 * those fields. The activity runs inside a PostAdGroupActivity parent, which owns the progress
 * dialog and the child-activity navigation.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelrezo.android.libs.security.DeviceManager;
import com.pelrezo.android.libs.utilities.EPostAdType;
import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.ATUtil;
import com.pelrezo.common.Constants;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.EFlag;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.ESize;
import com.selsadex.stclassifieds.business.PostAd;
import com.selsadex.stclassifieds.business.PostAdResult;
import com.selsadex.stclassifieds.business.ShopPhoto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class PostAdPreviewActivity extends Activity {

	/**
	 * Intent extra key for the category text, which onCreate copies verbatim into the category
	 * label.
	 */
	public static final String CAT_STRING = "CAT_STRING";
	/**
	 * The key text differs from the constant name. The value is an exclusive upper bound on
	 * indexes into postAd.getLstPhoto(), so that list must hold at least this many entries.
	 */
	public static final String INDEX_TO_PREVIEW = "INDEX_OF_4TH_NOT_DELETED_IMAGE" ;
	/**
	 * Read from INDEX_TO_PREVIEW in onCreate; both onCreate and the image click listener loop over
	 * the photo list only below this bound.
	 */
	private int indexOf4thNotDeletedImage = 0 ;
	/**
	 * Replaced in onCreate by the ad held in PostAdCreatorActivity.postAdMng, so this initial
	 * instance is never displayed.
	 */
	private PostAd postAd = new PostAd();
	/**
	 * Set from getParent() in onCreate; the cast assumes this activity is always hosted by a
	 * PostAdGroupActivity.
	 */
	private PostAdGroupActivity parentGroup;
	
	/**
	 * Dashboard state handed to AccountManager after a successful save; it is set by the save or
	 * submit click before the save chain starts.
	 */
	private EDashboadStatus dashBoard ;

	// broadcastReceiver ---->
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Runs for the action registered in onResume and opens the no-internet screen inside the
		// parent group, passing this screen's title as its header.
		@Override
		public void onReceive(Context context, Intent intent) {

			@SuppressWarnings("static-access")
			Intent intent_NoInternet = new Intent(
					getApplicationContext(), NoInternetActivity.class);
			intent_NoInternet
					.putExtra(
							"NoInternetHeader",
							getResources().getText(R.string.postad_preview));

			// The broadcast action string doubles as the child-activity id, so a repeated
			// broadcast reuses that id.
			parentGroup.startChildActivity(
					"com.pelrezo.android.shopAds.action", intent_NoInternet);
		}
	};

	/**
	 * Configures the window and buttons, fills the labels from the shared ad, counts the
	 * previewable photos and starts loading the preview image.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, or the framework refuses to change window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.postad_preview);
		
		// init AT for preview step
		ATUtil.initAT( this);		
		ATUtil.sendATTag( "Post_Ad_Preview", "20", Session.isLogin() ) ;	

		// Cast fails with ClassCastException if the host is not a PostAdGroupActivity.
		parentGroup = (PostAdGroupActivity) getParent();
		
		TextView title = (TextView) findViewById(R.id.txtCustomLabel);
		title.setText(R.string.postad_preview);

		// Button save
		Button btnSaveAsDraft = (Button) findViewById(R.id.btnLeft);
		btnSaveAsDraft.setBackgroundDrawable(getResources().getDrawable(R.drawable.save_as_draft));
		btnSaveAsDraft.setOnClickListener(onClickSave) ;

		// Button publish
		Button btnPublish = (Button) findViewById(R.id.btnRight);
		btnPublish.setOnClickListener(onClickPublish);
		
		//big button submit
		Button btnBigSubmit = (Button) findViewById(R.id.btnCenter);
		btnBigSubmit.setOnClickListener(onClickSubmit) ;
		
		TextView adTitle = (TextView)findViewById(R.id.txtPostAdItemTitle);
		adTitle.setTextColor(getResources().getColor(R.color.line1));
		
		TextView adPrice = (TextView)findViewById(R.id.txtPostAdItemPrice);
		adPrice.setTextColor(getResources().getColor(R.color.red));
		
		TextView adPostDate = (TextView)findViewById(R.id.txtPostAdItemPostedDate);
		adPostDate.setTextColor(getResources().getColor(R.color.line1));
		
		TextView adCategory = (TextView)findViewById(R.id.txtPostAdItemCategory);
		adCategory.setTextColor(getResources().getColor(R.color.line1));
		
		TextView adDetail = (TextView)findViewById(R.id.txtPostAdPreviewDetail);
		adDetail.setTextColor(getResources().getColor(R.color.line1));		

		// A guest cannot save drafts: the button gets the disabled drawable and stops reacting to
		// clicks.
		if( !Session.isLogin() )
		{
			btnSaveAsDraft.setBackgroundResource(R.drawable.save_draft_disable);
			btnSaveAsDraft.setClickable(false);
		}
		else
			btnSaveAsDraft.setClickable(true) ;
		
		// Editing an existing ad swaps the two-button row for one submit button, which saves with
		// the dashboard state taken from AccountManager.
		if(Session.getPostAdType() == EPostAdType.eEditPublishedAd || Session.getPostAdType() == EPostAdType.eEditSavedAd)
		{			
			RelativeLayout rlButton = (RelativeLayout)findViewById(R.id.rl_2_button);
			rlButton.setVisibility(View.GONE);
			btnBigSubmit.setVisibility(View.VISIBLE);
		}
		else
		{
			btnBigSubmit.setVisibility(View.GONE);
		}
		
		// Reads the ad shared across the post-ad screens; changes made to it here are seen by the
		// upload and publish calls below.
		postAd = PostAdCreatorActivity.postAdMng.getPostAd();
	
		TextView txtTitle = (TextView)findViewById(R.id.txtPostAdItemTitle);
		txtTitle.setText(postAd.getTitle());
		
		TextView txtPrice = (TextView)findViewById(R.id.txtPostAdItemPrice);
		// Price uses two decimals, so 12.5 is shown as "12.50" after the unit.
		txtPrice.setText(getResources().getText(R.string.price) + " " + Constants.UNIT +  String.format("%.2f", postAd.getPrice()));
		
					
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1. HOUR is 0 to 11, so 12:30 PM prints as
		// "0:30 PM". Minutes are not padded, so 9:05 prints as "9:5".
		String sDate = new StringBuilder()
								.append(c.get(Calendar.YEAR))
								.append("-")
								.append(c.get(Calendar.MONTH) + 1)
								.append("-").append(c.get(Calendar.DAY_OF_MONTH))
								.append(" ").append(c.get(Calendar.HOUR))
								.append(":").append(c.get(Calendar.MINUTE))
								.append(" ")
								.append((c.get(Calendar.AM_PM) == Calendar.AM) ? "AM": "PM").toString();
		
		TextView txtPosted = (TextView)findViewById(R.id.txtPostAdItemPostedDate);
		txtPosted.setText(getResources().getText(R.string.posted) + " " + sDate);
		
		TextView txtCategory = (TextView)findViewById(R.id.txtPostAdItemCategory);
		txtCategory.setText(getIntent().getStringExtra(CAT_STRING));
		
		TextView txtDescription = (TextView)findViewById(R.id.txtPostAdPreviewDetail);
		txtDescription.setText(postAd.getDescription());
		
		// show image
		ImageView imgView = (ImageView)findViewById(R.id.imgPostAdPreview);
		TextView txtNrImage = (TextView)findViewById(R.id.txtPostAdNoImg);
		// Counts photos below the index bound whose delete flag is not 1. The bound must not
		// exceed the photo list size, or get(i) throws.
		int notDeletedPt = 0 ;
		indexOf4thNotDeletedImage = getIntent().getIntExtra(INDEX_TO_PREVIEW, 0) ;
		for( int i = 0; i < indexOf4thNotDeletedImage ; i++ ){
			ShopPhoto pt = postAd.getLstPhoto().get(i) ;
			if( pt.getShopPhotoDelete() != 1)
				notDeletedPt++ ;
		}
		// init
		options = new DisplayImageOptions.Builder().showImageForEmptyUrl(R.drawable.stub).showStubImage(R.drawable.stub)
				.cacheInMemory().cacheOnDisc().build();
		// The image loader is a process-wide singleton and is initialised with default settings
		// each time this screen is created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		// Total = session URIs plus counted photos. With three photos below the bound, one
		// deleted, and two session URIs, the label reads "(1/4)".
		if( Session.getPostAdListImage().size() + notDeletedPt > 0 ){
			txtNrImage.setText("(1/" + (Session.getPostAdListImage().size() + notDeletedPt) +")");
			
			//convert : ShopPhoto -> String and get uri
			ArrayList<String> urlList = new ArrayList<String>();
			// Unlike the count above, this loop adds every non-deleted photo in the full list, not
			// only those below the bound.
			for (ShopPhoto iter : postAd.getLstPhoto()) {
				if(iter.getShopPhotoDelete() != 1)
				urlList.add(iter.getShopPhotoUrl());
			}

			for (Uri uri : Session.getPostAdListImage()) {
				urlList.add(uri.toString());
			}
			
			List<String> uList;
			// With more than four URLs only the first three are kept; four or fewer are used as
			// they are.
			if (urlList.size() > 4){
				uList = urlList.subList(0, 3);
			} else {
				uList = urlList;
			}	
			// Reverses the chosen URLs in place before handing the list to the loader.
			Collections.reverse(uList);			
			imageLoader.displayImage(uList, imgView, null, options);
		}
		else{
			// With no images, a fixed placeholder is shown and the close button is hidden.
			imageLoader.displayImage("http://www.listings.example/images/icons_mobile/no_photo.png", imgView, null, options);
			txtNrImage.setText("");
			ImageButton btnClose = (ImageButton)findViewById(R.id.btnClose);
			btnClose.setVisibility(View.GONE);
		}
		
		
		// Tapping the preview opens the full image set in a dialog.
		imgView.setOnClickListener(onClickImageView);
		
		// handle logo event
		Utils.onClickLogo( this, parentGroup.getParent() ) ;
	}

	/**
	 * Pairs with the registration in onResume, so the receiver is only active while this screen is
	 * in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
	}

	/**
	 * Registers the no-internet receiver and sends the preview tracking request on a background
	 * task each time the screen resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		registerReceiver(receiver, filter);

		new RequestNetRatings().execute();
	}
	
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		
		PostAdPreviewActivity.this.finish();
	}

	private OnClickListener onClickImageView = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// show the images of the ad in a gallery dialog
			// Server photos use the medium size and come before the bound only. Session URIs
			// follow, and the placeholder is used only when both are empty.
			ArrayList<String> listImage = new ArrayList<String>();
			int nrNonDeletedPhoto = 0 ;
			for( int i = 0; i < indexOf4thNotDeletedImage ; i++ ){
				ShopPhoto pt = postAd.getLstPhoto().get(i) ;
				if( pt.getShopPhotoDelete() != 1){
					nrNonDeletedPhoto++ ;
					listImage.add(pt.getShopPhotoUrl(ESize.eMedium));	
				}
			}
			if( Session.getPostAdListImage().size() + nrNonDeletedPhoto == 0 )
				listImage.add("http://www.listings.example/images/icons_mobile/no_photo.png");
			else{
				for( Uri uri : Session.getPostAdListImage() ){
					listImage.add(uri.toString()) ;
				}
			}
			final SwitchImageDialog switchImgDialog = new SwitchImageDialog( parentGroup, android.R.style.Theme_Translucent_NoTitleBar );
			switchImgDialog.setImages(listImage);
			switchImgDialog.show() ;
		}
	};

	/**
	 * Guests are asked to confirm before publishing; logged-in users start the publish chain
	 * directly.
	 */
	private OnClickListener onClickPublish = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if( !Session.isLogin() ) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						getParent()).create();
				alertDialog.setMessage( Constants.NON_REGISTER_MESSAGE ) ;

				alertDialog.setButton("Continue",
						new DialogInterface.OnClickListener() {
							// The message is queued, so the dismiss below runs before the task's
							// onPreExecute shows the progress dialog.
							public void onClick(DialogInterface dialog,
									int which) {
								// publish
								mHandler.sendEmptyMessage(PUBLISH_AD_START);
								
								alertDialog.dismiss();
							}
						});

				alertDialog.setButton2("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						});

				alertDialog.show();
			} 
			else {
				mHandler.sendEmptyMessage(PUBLISH_AD_START);
			}
		}
	};

	/**
	 * Draft save always sends the user to the saved list of the dashboard on success.
	 */
	private OnClickListener onClickSave = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dashBoard = EDashboadStatus.eSaved ;
			mHandler.sendEmptyMessage(SAVE_DATA_START);
		}
	} ;
	
	/**
	 * Submitting an edit reuses the draft-save chain but keeps whatever dashboard state
	 * AccountManager already holds.
	 */
	private OnClickListener onClickSubmit = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dashBoard = AccountManager.get_myAccountAction();
			mHandler.sendEmptyMessage(SAVE_DATA_START);
		}
	} ;

	/**
	 * Message codes for mHandler. Each *_START message only posts the next code, and the task
	 * started there posts the terminal code.
	 */
	protected static final int UPLOAD_DATA_START = 0;
	protected static final int SAVE_DATA_START = 1;
	protected static final int SAVE_DATA_END = 2;
	protected static final int SAVE_AS_DRAFT = 3;
	protected static final int PUBLISH_AD_START = 4;
	protected static final int PUBLISH_AD = 5;
	protected static final int PUBLISH_END = 6;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Written on the worker thread by PublishAdTask and read on the main thread in onPostExecute
	 * and the PUBLISH_END case.
	 */
	protected PostAdResult postAdResult ;
	/**
	 * Written by SaveAsDraftTask and read in its onPostExecute and in SAVE_DATA_END. If that task
	 * failed before assigning it, it keeps an earlier value or stays null.
	 */
	protected PostAdResult saveResult ;
	/**
	 * Fire-and-forget tracking call made off the main thread; it returns nothing and its outcome
	 * is ignored.
	 */
	private class RequestNetRatings extends AsyncTask< Void, Void, Void > {
		@Override
		protected Void doInBackground( Void... params ) {
			Utils.requestNetRatings( DeviceManager.getmDeviceID(), "YOUR_FEED_ID", "Preview_Ad" ) ;
			
			return null ;
		}        
    }
	
	/**
	 * Uploads the images, marks the ad with the save flag and sends it. It reports "SUCCESS",
	 * "Timeout exception" or "Server error" as the result string.
	 */
	private class SaveAsDraftTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			// Shows the parent's FINISH dialog before the worker starts; onPostExecute dismisses
			// it on both paths.
			parentGroup.showDialog(PostAdGroupActivity.FINISH);
			parentGroup.getDialog().setText(R.string.postad_uploading_image);
		}

		/**
		 * Maps the string resource id passed to publishProgress onto the dialog text; other values
		 * are ignored.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(values[0] == R.string.postad_uploaded_image){
				parentGroup.getDialog().setText(R.string.postad_uploaded_image);				
			}
			else if(values[0] == R.string.postad_submiting_data){
				parentGroup.getDialog().setText(R.string.postad_submiting_data);
			}
			
		}

		@Override
		protected String doInBackground(String... params) {
			

			String result = "SUCCESS";
			boolean bResult = false;
			
			// An upload exception returns at once, so no flag is set and nothing is sent.
			try {
				bResult = PostAdCreatorActivity.postAdMng.uploadPostAdImages(PostAdPreviewActivity.this);
			} catch (TimeoutException e) {
				return "Timeout exception";
				
			} catch (Exception e) {
				return "Server error";
			}

			if( !bResult ){
					result = "Server error" ;
			}
			else{
				//update progress dialog
				publishProgress(R.string.postad_uploaded_image);
				
				//save draft ---->
				PostAdCreatorActivity.postAdMng.getPostAd().setFlag_status(EFlag.eSave);
				// save data ----->
				try {					
					publishProgress(R.string.postad_submiting_data);
					
					// Only a brand-new ad passes true; edits of published or saved ads pass false.
					if (Session.getPostAdType() == EPostAdType.ePostNewAd)
						saveResult = PostAdCreatorActivity.postAdMng.publishPostAd(PostAdPreviewActivity.this, true);
					else
						saveResult = PostAdCreatorActivity.postAdMng.publishPostAd(PostAdPreviewActivity.this, false);
						
					result = "SUCCESS";
					
				} catch (TimeoutException e) {
					result = "Timeout exception";
				} catch (Exception e) {
					result = "Server error";
				}
					
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// Any non-success result, timeout or server error alike, shows the same timeout
			// message.
			if (!result.equals("SUCCESS")) {
				final AlertDialog alertTimeout = new AlertDialog.Builder(
						parentGroup).create();

				alertTimeout.setMessage(getResources().getString(
						R.string.time_out_msg));
				alertTimeout.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				parentGroup.dismissDialog(PostAdGroupActivity.FINISH);
				alertTimeout.show();
			} else {
				//Dismiss dialog
				if(saveResult.getShopAdId() != -1){
					
					// On a server id other than -1 the post-ad flow is marked complete, and the
					// stored edit data is cleared and replaced with the literal "empty".
					Session.setPostAdStatus(EPostAdStatus.eCompleted);
					//Clear data of Post ad
					Utils.clearPref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON");
					Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON", "empty");
					
							// Switches the grandparent tab host to the account tab, opened at its
							// main index with the dashboard state chosen by the click.
							MainTabActivity grandParent = (MainTabActivity) parentGroup.getParent();
							//Switch tab dashboard
							AccountManager.set_myAccountAction(dashBoard);
							MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_MAIN_INDEX;
							grandParent.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
					parentGroup.getDialog().setText(R.string.postad_submit_successfully);
				} else {
					parentGroup.getDialog().setText(R.string.postad_submit_failed);
				}
				
				// The result text set just above is replaced right away by the dismiss; the
				// outcome is then shown by SAVE_DATA_END.
				parentGroup.dismissDialog(PostAdGroupActivity.FINISH);
				mHandler.sendEmptyMessage( SAVE_DATA_END ) ;	// continue process ;
			}

		}
		
	}

	/**
	 * Runs on the thread that built the activity. Returning false lets the Handler's own
	 * handleMessage also run.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case PUBLISH_AD:
				{
					//call PostAd Web service
					new PublishAdTask().execute("");
				}
				break;
				// Posts PUBLISH_AD instead of starting the task directly, so the task starts on a
				// later pass of the message loop.
				case PUBLISH_AD_START: {
					mHandler.sendEmptyMessage(PUBLISH_AD);
				}
				break;
				case PUBLISH_END:
				{
					// show result message 
					final AlertDialog alertDialog = new AlertDialog.Builder(
							getParent()).create();
					
					// postAdResult is set by PublishAdTask. PUBLISH_END is only sent after that
					// task reached its success path.
					if(postAdResult.getShopAdId() != -1){
						alertDialog.setMessage(postAdResult.getMessage());

						// Guests get the non-registered message instead of the server message.
						// Logged-in users are sent to the account tab with the pending dashboard
						// state.
						if (!Session.isLogin()) {
							alertDialog.setMessage(Constants.NON_REGISTER_MESSAGE_DLG) ;
						} else {
							MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_MAIN_INDEX ;
							AccountManager.set_myAccountAction( EDashboadStatus.ePending ) ;
							((MainTabActivity)parentGroup.getParent()).switchTab(MainTabActivity.MY_ACCOUNT_TAB) ;
						}
						// Clears the session image URIs only after a publish that returned an id.
						Session.getPostAdListImage().clear();
					} else {
						alertDialog.setMessage("Ad posting failed. Please try again.");
					}
					
					// For guests, closing the dialog opens the non-user result screen inside the
					// parent group.
					alertDialog.setButton("Done", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
							if (!Session.isLogin()) {
								parentGroup.startChildActivity(
										PostAdResultNonUserActivity.class
												.getName(),
										new Intent(
												getApplicationContext(),
												PostAdResultNonUserActivity.class));
							}
							
						}
					});
					alertDialog.show();
				}
				break;
				case SAVE_DATA_START: {
					mHandler.sendEmptyMessage(SAVE_AS_DRAFT) ;
				}
				break;
				case SAVE_AS_DRAFT:
					new SaveAsDraftTask().execute("");
					break;
				// Only sent after a "SUCCESS" save, so saveResult has been assigned by that run;
				// its server message is shown.
				case SAVE_DATA_END:
					// show result message 
					final AlertDialog saveDialog = new AlertDialog.Builder(
											getParent()).create();
					saveDialog.setMessage(saveResult.getMessage());
					saveDialog.setButton("Done", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveDialog.dismiss();
						}
					});
					saveDialog.show();
					break;
			}
			return false;
		}
	});
	
	/**
	 * Same upload-then-send sequence as SaveAsDraftTask, but with the publish flag and always
	 * passing true to publishPostAd.
	 */
	private class PublishAdTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			parentGroup.showDialog(PostAdGroupActivity.FINISH);
			parentGroup.getDialog().setText(R.string.postad_uploading_image);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(values[0] == R.string.postad_uploaded_image){
				parentGroup.getDialog().setText(R.string.postad_uploaded_image);				
			}
			else if(values[0] == R.string.postad_submiting_data){
				parentGroup.getDialog().setText(R.string.postad_submiting_data);
			}			
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "SUCCESS";
			boolean bResult = false;
			
			try {
				bResult = PostAdCreatorActivity.postAdMng.uploadPostAdImages(PostAdPreviewActivity.this);
			} catch (TimeoutException e) {
				return "Timeout exception";
				
			} catch (Exception e) {
				return "Server error";
			}
			//common err
			if( !bResult ){
					result = "Server error";
			}
			else{
				//update progress dialog
				publishProgress(R.string.postad_uploaded_image);
				
				//publish ---->
				PostAdCreatorActivity.postAdMng.getPostAd().setFlag_status(EFlag.ePublish);
				
				// publish ad ----->
				try {
					publishProgress( R.string.postad_submiting_data ) ;

					// The result is stored in the field, not returned, and is read later in
					// onPostExecute and PUBLISH_END.
					postAdResult = PostAdCreatorActivity.postAdMng.publishPostAd(PostAdPreviewActivity.this, true);
						
					result = "SUCCESS";
					
				} catch (TimeoutException e) {
					result = "Timeout exception";
				} catch (Exception e) {
					result = "Server error";
				}
					
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// Error path: the dialog is closed and no PUBLISH_END is sent, so the result dialog
			// never appears.
			if (!result.equals("SUCCESS")) {
				final AlertDialog alertTimeout = new AlertDialog.Builder(
						parentGroup).create();

				alertTimeout.setMessage(getResources().getString(
						R.string.time_out_msg));
				alertTimeout.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				parentGroup.dismissDialog(PostAdGroupActivity.FINISH);
				alertTimeout.show();
			} else {
				//Dismiss dialog		
				if(postAdResult.getShopAdId() != -1){
					//Set status complete in prepare
					Session.setPostAdStatus(EPostAdStatus.eCompleted);
					//Clear data of Post ad
					Utils.clearPref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON");
					// Same cleanup as a successful save, but the session image list is cleared
					// later in PUBLISH_END.
					Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad", "EDIT_AD_GSON", "empty");
					
					parentGroup.getDialog().setText(R.string.postad_submit_successfully);
				} else {
					parentGroup.getDialog().setText(R.string.postad_submit_failed);
				}
				
				// PUBLISH_END is sent even when the id is -1; that case then shows the failure
				// message.
				parentGroup.dismissDialog(PostAdGroupActivity.FINISH);
		
				// publish finished, send empty message
				mHandler.sendEmptyMessage( PUBLISH_END ) ;
			}

		}
		
	}
}
