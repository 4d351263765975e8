/*
 * Runs the form for posting a new classified ad or editing a saved or published one, hosted inside
 * PostAdGroupActivity. The draft PostAd is kept as JSON in preferences under EDIT_AD_GSON: it is
 * written on pause, on save-state, on clear, in collectData and on each image slot reload, and
 * read back in onCreate and onResume. Categories and sub categories come from a category JSON
 * cached in preferences and are parsed by background tasks that fill the two spinners; choosing a
 * category triggers the sub category load through mHandler. Up to four image slots show kept
 * online photos from postAd.getLstPhoto(), in edit modes only, followed by local URIs from
 * Session.getPostAdListImage(). Publishing is a chain of mHandler messages: upload images, then
 * submit the ad, then report the result.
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
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
import com.selsadex.stclassifieds.business.Category;
import com.selsadex.stclassifieds.business.CategoryContainer;
import com.selsadex.stclassifieds.business.EDashboadStatus;
import com.selsadex.stclassifieds.business.EFlag;
import com.selsadex.stclassifieds.business.EPostAdError;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.ESize;
import com.selsadex.stclassifieds.business.PostAd;
import com.selsadex.stclassifieds.business.PostAdManager;
import com.selsadex.stclassifieds.business.PostAdResult;
import com.selsadex.stclassifieds.business.ShopPhoto;
import com.selsadex.stclassifieds.business.SubCategory;
import com.selsadex.stclassifieds.business.SubCategoryContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class PostAdCreatorActivity extends Activity {
	/**
	 * Message codes for mHandler; every one is distinct, so each selects exactly one case of the
	 * switch.
	 */
	private static final int PUBLISH_AD_START = 9;
	private static final int LOGIN_AS_NON_REGISTER_USER = -2;
	private static final int DOWNLOAD_DATA = -1;
	/**
	 * Spinner position for the ad type, used on a fresh form and whenever the saved type text
	 * matches neither the sell nor the buy wording.
	 */
	private static final int TYPE_DEFAULT = 0;
	private static final int SUBMITING_POST_AD_START = 7;
	private static final int UPLOAD_IMAGE_END = 6;
	private static final int UPLOAD_IMAGE_START = 5;
	private static final int UPDATE_BIG_IMAGE_PREVIEW = 4;
	private static final int SUBMITING_POST_AD_END = 8;
	private static final int DOWNLOAD_SUB_CATEGORY = 3;
	private static final int UPDATE_LIST_IMAGES = 2;
	private static final int DOWNLOAD_DATA_END = 1;
	private static final int DOWNLOAD_DATA_START = 0;
	/**
	 * Id stored for the category prompt row; handleChangeCategory copies it into the draft, so
	 * while the prompt is chosen the main category id is -1.
	 */
	private static final String CATEGORY_NONE = "-1";
	/**
	 * Static so onResume can hide a picker dialog that is still showing when the activity comes
	 * back; a new dialog is created each time an empty slot is tapped.
	 */
	public static GetImageDialog dlgGetImage;
	/**
	 * Passed to publishPostAd; onCreate and onResume set it from the session's post ad type, true
	 * for a new ad and false for either edit mode.
	 */
	public static boolean isNewAd = true;
	/**
	 * Shared manager that validates, uploads and publishes; collectData hands it the current draft
	 * before any of those steps runs.
	 */
	public static PostAdManager postAdMng = new PostAdManager();
	/**
	 * Static lists that back the category and sub category spinners; mainCatNames is cleared and
	 * refilled in place, while subCatNames is replaced by a new list on each load.
	 */
	private static ArrayList<String> mainCatNames = new ArrayList<String>();
	private static ArrayList<String> subCatNames = new ArrayList<String>();
	/**
	 * Category name to id, rebuilt by loadCategories; names are the keys, so if two categories
	 * share a name, the id of the later one is kept.
	 */
	private static Map<String, String> catIdMap;
	/**
	 * Rebuilt on every sub category load, so the spinner always shows the latest subCatNames list.
	 */
	private ArrayAdapter<String> subcategoryAdapter;
	private Context context;
	/**
	 * The hosting group activity; it owns the FINISH progress dialog and starts the child
	 * activities this form navigates to.
	 */
	private PostAdGroupActivity parent;
	// Controls
	private ImageView imgMainView;
	/**
	 * Placeholder text over the big image view; shown only while no image is displayed there.
	 */
	private TextView txtMainImg;
	private Spinner spCategory;
	private Spinner spSubCategory;
	private Spinner spType;
	private EditText edTitle;
	private EditText edDescription;
	private EditText edItemCondition;
	private EditText edPrice;
	private EditText edName;
	private EditText edPhone;
	private EditText edEmail;
	/**
	 * The four slot frames; a tap on slot 1 to 4 calls chooseImageAction with 0 to 3.
	 */
	private FrameLayout flPostAdCreatorImg1;
	private FrameLayout flPostAdCreatorImg2;
	private FrameLayout flPostAdCreatorImg3;
	private FrameLayout flPostAdCreatorImg4;
	private ImageButton imgBtnPostAdCreatorImg1Delete;
	private ImageButton imgBtnPostAdCreatorImg2Delete;
	private ImageButton imgBtnPostAdCreatorImg3Delete;
	private ImageButton imgBtnPostAdCreatorImg4Delete;
	private ImageView imgPostAdCreatorImg1;
	private ImageView imgPostAdCreatorImg2;
	private ImageView imgPostAdCreatorImg3;
	private ImageView imgPostAdCreatorImg4;
	private LinearLayout fakeLayout;
	/**
	 * Image shown in the main view.
	 */
	public static Uri mainImage;
	/**
	 * Used by onCreate and fromPrefString to turn the stored draft JSON back into a PostAd.
	 */
	private Gson gson;
	/**
	 * Index of the 4th image not be deleted just for a Post Ad session.
	 */
	private static int indexOf4thNotDeletedImage = 0;

	/**
	 * ID of selected main category.
	 */
	private String selectedMainCategoryId = "";

	/**
	 * Index of the selected image in main view.
	 */
	private int selectedImagePosition = 0;

	/**
	 * URI of the selected image.
	 */
	private Uri selectedImageUri;

	private String lastCategory = "0";// Category to preselect when restoring a saved ad

	private String lastSubCategory = "0";// Sub category to preselect when
	// restoring a saved ad

	protected int shopIDResult;

	/**
	 * Sub category name to id for the currently chosen category; collectData, onPause and
	 * onSaveInstanceState look up the selected row text here to get the id.
	 */
	private Map<String, String> subCatMap;

	/**
	 * The draft being edited; it is set to null when a new ad starts and after a successful
	 * submit, and several methods recreate it when they find it null.
	 */
	private PostAd postAd = new PostAd();

	/**
	 * Set by PublishTask; SUBMITING_POST_AD_END reads its message for the result dialog.
	 */
	private PostAdResult postAdResult;

	/**
	 * Registered in onResume and unregistered in onPause; every broadcast it receives opens
	 * NoInternetActivity inside the group, with a header that matches post or edit mode.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent startNoInternet = new Intent(getApplicationContext(),
					NoInternetActivity.class);
			String title;
			if (Session.getPostAdType() == EPostAdType.ePostNewAd) {
				title = getResources().getString(R.string.postad);
			} else {
				title = getResources().getString(R.string.editad);
			}
			startNoInternet.putExtra("NoInternetHeader", title);
			parent.startChildActivity("com.pelrezo.android.shopAds.action",
					startNoInternet);
		}
	};
	/**
	 * Shared loader instance, initialised in onCreate, which loads online photo URLs into image
	 * views asynchronously.
	 */
	private ImageLoader imageLoader;
	/**
	 * Shows the stub drawable for a missing URL and while loading, and caches images in memory and
	 * on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Task which load all categories.
	 * 
	 * 
	 */
	private class LoadCategoriesTask extends
			AsyncTask<String, Void, Integer> {

		/**
		 * Returns the row to preselect from loadCategories; on any exception it returns 0, the
		 * prompt row.
		 */
		@Override
		protected Integer doInBackground(
				String... params) {
			try {
				return loadCategories();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {

			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer position) {
			// Runs on the UI thread; setting the adapter and selection lets the spinner fire
			// mSpCategoryOnItemSelectedListener, which chains the sub category load.
			ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
					context, android.R.layout.simple_spinner_item,
					mainCatNames);
			categoryAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (categoryAdapter != null) {
				spCategory.setAdapter(categoryAdapter);
				spCategory.setSelection(position);
			}
		}
	}

	/**
	 * Task which load all sub categories based on the selected category.
	 * 
	 * 
	 */
	private class LoadSubCategoriesTask extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(
				String... params) {
			// Only the three listed exception types are caught here; on any of them position 0,
			// the prompt row, is returned.
			try {
				return loadSubCategories();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer position) {
			// Built from the list that loadSubCategories has just assigned, and preselects the row
			// matching lastSubCategory.
			subcategoryAdapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, subCatNames);
			subcategoryAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (subcategoryAdapter != null) {
				spSubCategory.setAdapter(subcategoryAdapter);
				spSubCategory.setSelection(position);
			}
		}
	}

	/**
	 * Task which adds the image picked from the device and reloads the image
	 * views.
	 * 
	 * 
	 */
	private class LoadListImage extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Shows the progress dialog before the background work; onPostExecute dismisses it.
			parent.showDialog(PostAdGroupActivity.FINISH);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only acts on a return from the image picker that carries a URI extra; the image is
			// resized on the background thread before it is added to the session list.
			if (PostAdGroupActivity.isBackFromActivityResult) {
				if(getIntent()
						.getStringExtra("POST_AD_SELECTED_URI") != null){
					boolean isFromCamera = getIntent().getBooleanExtra("IsFromCamera", false);
					boolean isFromOnCreate = getIntent().getBooleanExtra("FromOnCreatePostAdGroup", false);
					Uri imgUri = Utils.createResizedVersionImage(
							Uri.parse(getIntent().getStringExtra(
									"POST_AD_SELECTED_URI")),PostAdCreatorActivity.this, isFromCamera);
					// When the FromOnCreatePostAdGroup extra is true, the resized URI is not added
					// to the list.
					if (imgUri != null && !isFromOnCreate)
					{
						Session.getPostAdListImage().add(imgUri);
					}
					// The activity intent keeps its extra, so clearing this flag stops every later
					// run from adding the same picked image again.
					PostAdGroupActivity.isBackFromActivityResult = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rebuilds every slot on the UI thread; this also runs collectData, so the form fields
			// are captured into the draft and saved.
			loadListOfPAImages();
			// The progress dialog may already be gone; the exception is ignored.
			try {
				parent.dismissDialog(PostAdGroupActivity.FINISH);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Task which logs in as a non-registered user.
	 * 
	 * 
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
				// Logs in as a non-registered user and marks the account as unregistered;
				// onPostExecute then starts a fresh draft and sends DOWNLOAD_DATA_END so the
				// progress dialog is closed.
				AccountManager.loginAsNonRegisteredUser();
				AccountManager.setmRegisterStatus(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			postAd = new PostAd();
			mHandler.sendEmptyMessage(DOWNLOAD_DATA_END);
		}

	}

	/**
	 * Task which submit PostAd information to server.
	 * 
	 * 
	 */
	private class PublishTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			parent.showDialog(PostAdGroupActivity.FINISH);
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				// The background thread waits one second before publishing and two seconds after a
				// success, so a successful run takes at least three seconds.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String result = "Server error";
			// ClientProtocolException is a subclass of IOException, so it has to be caught first
			// to get its own busy message; any other exception returns "Server error".
			try {
				postAdResult = postAdMng
						.publishPostAd(PostAdCreatorActivity.this,
								isNewAd);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "Our servers are busy. Please try again later.";
			} catch (IOException e) {
				e.printStackTrace();
				return "No internet connection";
			} catch (Exception e) {

				return result;
			}
			// shopIDResult is copied here; SUBMITING_POST_AD_END treats -1 as a failed submission.
			shopIDResult = postAdResult.getShopAdId();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = "SUCCESS";
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any result other than SUCCESS shows the same time-out text, whichever message
			// doInBackground returned.
			if (!result.equals("SUCCESS")) {
				AlertDialog alertTimeout = new AlertDialog.Builder(
						parent).create();
				alertTimeout.setMessage(getResources().getString(
						R.string.time_out_msg));
				alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertTimeout.show();
				parent.dismissDialog(PostAdGroupActivity.FINISH);
			} else {
				// The dialog is closed before the result message is sent, so the result step can
				// reuse the parent dialog's text line.
				parent.dismissDialog(PostAdGroupActivity.FINISH);
				mHandler.sendEmptyMessage(SUBMITING_POST_AD_END);
			}
		}
	}

	/**
	 * Sends a ratings request with the device id and the screen label given as the first argument,
	 * which is "Post_Ad" or "Edit_Ad"; with no argument it does nothing.
	 */
	private class RequestNetRatings extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if (params.length > 0) {
				Utils.requestNetRatings(
						DeviceManager.getmDeviceID(),
						"ST-CLASSIFIEDS-ANDROID-FEED", params[0]);
			}

			return null;
		}

	}

	/**
	 * Task which uploads the post ad images to server
	 * 
	 * 
	 */
	private class UploadImageTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			parent.showDialog(PostAdGroupActivity.FINISH);
		}

		@Override
		protected String doInBackground(
				String... params) {
			// Same mapping as PublishTask; an exception other than the two network kinds leaves
			// "Server error" as the result.
			String result = "Server error";
			try {
				postAdMng.uploadPostAdImages(PostAdCreatorActivity.this);
				result = "SUCCESS";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "Our servers are busy. Please try again later.";
			} catch (IOException e) {
				e.printStackTrace();
				return "No internet connection";
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("SUCCESS")) {
				AlertDialog alertTimeout = new AlertDialog.Builder(
						parent).create();
				alertTimeout.setMessage(getResources().getString(
						R.string.time_out_msg));
				alertTimeout.setButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertTimeout.show();
				parent.dismissDialog(PostAdGroupActivity.FINISH);
			} else {
				// On success the progress dialog stays open, since the flow goes straight on to
				// submitting the ad.
				mHandler.sendEmptyMessage(UPLOAD_IMAGE_END);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android rejects the call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is inflated with the hosting group activity as its context.
		View viewToLoad = LayoutInflater.from(this.getParent()).inflate(
				R.layout.postad_creator, null);
		this.setContentView(viewToLoad);
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUrl(R.drawable.stub)
			.showStubImage(R.drawable.stub)
			.cacheInMemory()
			.cacheOnDisc().build();
		imageLoader = ImageLoader.getInstance();
		// The shared loader is initialised from the application context on every create, before
		// any slot or preview displays an online photo.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// init variable
		context = this;
		 gson = new Gson();
		// The activity has to run inside PostAdGroupActivity; the parent is used for dialogs,
		// child activities and tab switching throughout.
		parent = (PostAdGroupActivity) this.getParent();
		// load data of screen
		loadScreenViews();
		// The type spinner is reset before a draft is restored; loadPreparedCreatingAd may move it
		// afterwards.
		spType.setSelection(TYPE_DEFAULT);
		// get data of current in progress post ad in pref
		if (Session.getPostAdType() != EPostAdType.eEditPublishedAd
				&& Session.getPostAdType() != EPostAdType.eEditSavedAd) {
			isNewAd = true;
			new RequestNetRatings().execute("Post_Ad");

		} else {
			// In edit modes the draft JSON is read first, and its shop ad id is written under
			// PREF_LAST_TYPE, the same key that the type spinner listener fills with a position.
			String gsonString = Utils.getPrefString(getApplicationContext(),
					"vn.com.smartservice.postad", "EDIT_AD_GSON");

			postAd = gson.fromJson(gsonString, PostAd.class);
			Utils.savePref(getApplicationContext(),
					"vn.com.smartservice.postad", "PREF_LAST_TYPE",
					postAd.getShopsAdId());
			isNewAd = false;
			new RequestNetRatings().execute("Edit_Ad");
		}
		// set index of not deleted image to 0 when current post ad is new
		if (Session.getPostAdStatus() == EPostAdStatus.eStart
				|| Session.getPostAdStatus() == EPostAdStatus.eCompleted) {
			// Resetting the counter makes onResume recount the online photos of the draft it
			// loads.
			indexOf4thNotDeletedImage = 0;
		}
		// clear all shared Preferences when current post ad is new
		if (Session.getPostAdStatus() == EPostAdStatus.eStart
				&& Session.getPostAdType() == EPostAdType.ePostNewAd) {
			// A new ad starts from a cleared draft: the key is cleared and set to "empty", and the
			// session image list is emptied.
			Utils.clearPref(getApplicationContext(), "vn.com.smartservice.postad",
					"EDIT_AD_GSON");
			Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
					"EDIT_AD_GSON", "empty");
			Session.getPostAdListImage().clear();
			// Left null here; fillUpFields recreates it for a logged-in user, and onResume
			// replaces it from preferences or with a new PostAd.
			postAd = null;

		} else {
			// re-fill field of current postad(new editad or update old editad)
			if (Session.getPostAdStatus() == EPostAdStatus.eInProgress
					|| Session.getPostAdType() != EPostAdType.ePostNewAd) {
				// For a draft in progress or any edit, the stored draft is reloaded and its
				// category, sub category and type are set up for preselection.
				String gsonString = Utils.getPrefString(getApplicationContext(),
						"vn.com.smartservice.postad", "EDIT_AD_GSON");
				postAd = gson.fromJson(gsonString, PostAd.class);
				loadPreparedCreatingAd();
			}
		}
		// set current postad status to InProgress
		Session.setPostAdStatus(EPostAdStatus.eInProgress);
		// fill up fiels of current postad
		fillUpFields();
		// init cat and sub cat id maps
		catIdMap = new HashMap<String, String>();
		// Must exist before the first sub category load or pause, since both read it.
		subCatMap = new HashMap<String, String>();
		// Queued on the handler, so category loading starts only after onCreate has returned.
		mHandler.sendEmptyMessage(DOWNLOAD_DATA);
		Utils.onClickLogo(this, parent.getParent());
		// The progress dialog may never have been shown here; the exception dismissDialog then
		// throws is ignored.
		try {
			// Runs last so that any progress dialog left open by the previous screen is closed
			// once the form is set up.
			parent.dismissDialog(PostAdGroupActivity.FINISH);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method is to track the state of current post ad when pause app or
	 * user tap to home and return to application.
	 * 
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Fields are saved only while a post is in progress, so nothing is written after a
		// completed submit or during a preview.
		if (Session.getPostAdStatus() == EPostAdStatus.eInProgress) {
			if (postAd == null) {
				postAd = new PostAd();
			}
			postAd.setShop_type(spType.getSelectedItem().toString());
			postAd.setTitle(edTitle.getText().toString());
			postAd.setDescription(edDescription.getText().toString());
			postAd.setCondition(edItemCondition.getText().toString());
			try {
				// The price is overwritten only for non-empty text; text that is not a number is
				// printed and the previous price is kept.
				if (edPrice.getText() != null && edPrice.getText().length() > 0) {
					postAd.setPrice(Double.valueOf(edPrice.getText()
							.toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// An empty id makes Integer.valueOf throw, and the exception is dropped, so the
				// previous main category id stays.
				if (selectedMainCategoryId != null) {
					postAd.setAd_main_category_id(Integer
							.valueOf(selectedMainCategoryId));
				}
			} catch (Exception e) {

			}
			try {
				// The prompt row has no entry in subCatMap, so Integer.valueOf(null) throws
				// NumberFormatException and the sub category id is left unchanged.
				if (spSubCategory.getSelectedItem() != null) {
					postAd.setShop_category_id(Integer.valueOf(subCatMap
							.get(spSubCategory.getSelectedItem())));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The name field is split on ", ": "Smith, Anna" gives last name Smith and first name
			// Anna, while "Smith", "" or "A, B, C" only set the last name, to the first part.
			String[] sName = edName.getText().toString().split(", ");
			if (sName.length == 2) {
				postAd.setLast_Name(sName[0]);
				postAd.setFirst_Name(sName[1]);
			} else {
				postAd.setLast_Name(sName[0]);
			}
			postAd.setPhone(edPhone.getText().toString());
			postAd.setEmail(edEmail.getText().toString());
			// save postad to Shared Preferences to restore all data user just
			// entered
			Gson gsonPostAd = new Gson();
			String postAdGson = gsonPostAd.toJson(postAd);
			Utils.savePref(getApplicationContext(),
					"vn.com.smartservice.postad", "EDIT_AD_GSON", postAdGson);
		}
		// Pairs with the registration in onResume, which runs again before the next pause.
		unregisterReceiver(receiver);
	}

	/**
	 * This method is to track the state of current post ad and save all instant
	 * data to preference.
	 * 
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Same capture as onPause, but the main category is parsed only when its id is non-empty,
		// and the draft goes to preferences, not to the Bundle.
		if (Session.getPostAdStatus() == EPostAdStatus.eInProgress) {
			if (postAd == null) {
				postAd = new PostAd();
			}
			postAd.setShop_type(spType.getSelectedItem().toString());
			postAd.setTitle(edTitle.getText().toString());
			postAd.setDescription(edDescription.getText().toString());
			postAd.setCondition(edItemCondition.getText().toString());
			try {
				if (edPrice.getText() != null && edPrice.getText().length() > 0) {
					postAd.setPrice(Double.valueOf(edPrice.getText()
							.toString()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (selectedMainCategoryId != null) {
				try {
					if (selectedMainCategoryId != null
							&& selectedMainCategoryId.length() > 0) {

						postAd.setAd_main_category_id(Integer
								.valueOf(selectedMainCategoryId));
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				if (spSubCategory.getSelectedItem() != null) {
					postAd.setShop_category_id(Integer.valueOf(subCatMap
							.get(spSubCategory.getSelectedItem())));
				}
			} catch (Exception e) {

			}

			String[] sName = edName.getText().toString().split(", ");
			if (sName.length == 2) {
				postAd.setLast_Name(sName[0]);
				postAd.setFirst_Name(sName[1]);
			} else {
				postAd.setLast_Name(sName[0]);
			}
			postAd.setPhone(edPhone.getText().toString());
			postAd.setEmail(edEmail.getText().toString());
			// save postad to Shared Preferences to restore all data user just
			// entered
			Gson gsonPostAd = new Gson();
			String postAdGson = gsonPostAd.toJson(postAd);
			Utils.savePref(getApplicationContext(),
					"vn.com.smartservice.postad", "EDIT_AD_GSON", postAdGson);
		}
	}

	@Override
	public void onBackPressed() {
		// Edits return to the ad detail in the My Account tab. Users without a stored user_id go
		// to PostAdHomeActivity. When MainTabActivity.rootTab is the post ad tab, back goes to
		// the home tab and rootTab is reset.
		if (Session.getPostAdType() == EPostAdType.eEditPublishedAd
				|| Session.getPostAdType() == EPostAdType.eEditSavedAd) {
			MainTabActivity mainTab = (MainTabActivity) parent.getParent();
			MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_DETAIL_INDEX;
			mainTab.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
		} else if (Utils.getPrefString(getApplicationContext(),
				"vn.com.smartservice.postad", "user_id") == null
				|| Utils.getPrefString(getApplicationContext(),
						"vn.com.smartservice.postad", "user_id").length() == 0) {
			// The form is finished before the home screen is started in the group, and CLEAR_TOP
			// is set on the intent.
			finish();
			Intent postAdHomeIntent = new Intent(getApplicationContext(),
					PostAdHomeActivity.class);
			postAdHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			parent.startChildActivity(PostAdGroupActivity.POST_AD_HOME_ID, postAdHomeIntent);
		} else if (MainTabActivity.rootTab == MainTabActivity.POST_AD_TAB) {
			MainTabActivity mainTab = (MainTabActivity) parent.getParent();
			HomeGroupActivity.selected_index = HomeGroupActivity.HOME_CATEGORY_INDEX;
			mainTab.switchTab(MainTabActivity.HOME_TAB);
			MainTabActivity.rootTab = MainTabActivity.HOME_TAB;

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Load data of screen views.
	 * 
	 */
	private void loadScreenViews() {
		// set label title
		TextView title = (TextView) findViewById(R.id.txtCustomLabel);
		// The header reads post ad only for new ads; both edit modes show the edit title.
		if (Session.getPostAdType() == EPostAdType.ePostNewAd) {
			title.setText(R.string.postad);
		} else {
			title.setText(R.string.editad);
		}

		// get definition of controls on screen
		imgMainView = (ImageView) findViewById(R.id.imgPostAdCreatorMainImg);
		txtMainImg = (TextView) findViewById(R.id.txtPostAdCreatorMainImg);
		spCategory = (Spinner) findViewById(R.id.spPostAdCreatorCategory);
		// Listeners are attached here, before any adapter is set, so the first adapter load
		// already triggers them.
		spCategory.setOnItemSelectedListener(mSpCategoryOnItemSelectedListener);
		spSubCategory = (Spinner) findViewById(R.id.spPostAdCreatorSubCategory);
		spSubCategory
				.setOnItemSelectedListener(mSpSubCategoryOnItemSelectedListener);
		// Touch checks run before the spinner opens, which keeps the sub category list closed
		// while the category prompt is selected.
		spSubCategory.setOnTouchListener(mSpSubCategoryOnTouchListener);
		spType = (Spinner) findViewById(R.id.spPostAdCreatorType);
		spType.setOnItemSelectedListener(mSpTypeOnItemSelectedListener);
		edTitle = (EditText) findViewById(R.id.edtPostAdCreatorTitle);
		edDescription = (EditText) findViewById(R.id.edtPostAdCreatorDescription);
		edTitle.setNextFocusDownId(edDescription.getId());
		fakeLayout = (LinearLayout) findViewById(R.id.fakeLayout);
		final RelativeLayout relative = (RelativeLayout) findViewById(R.id.parent_layout);
		// show the spacer layout while the soft keyboard is open
		relative.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						Rect r = new Rect();
						relative.getWindowVisibleDisplayFrame(r);
						// The difference between root height and visible frame height grows when
						// the keyboard is up: with a root of 1280 and a frame from 50 to 1280, it
						// is 50 and the spacer is hidden; with the bottom at 700, it is 630 and
						// the spacer is shown.
						int heightDiff = relative.getRootView().getHeight()
								- (r.bottom - r.top);
						Log.d("Height", heightDiff + "//");
						if (heightDiff > 100) {
							fakeLayout.setVisibility(View.VISIBLE);
						} else {
							fakeLayout.setVisibility(View.GONE);
						}
					}
				});

		edDescription.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// Text taller than the box makes diff positive, for example 40 × (5 + 1) − 200 =
				// 40, so the parent is told not to intercept and the description scrolls itself;
				// returning false leaves normal touch handling in place.
				int diff = (edDescription.getLineHeight() * (edDescription
						.getLineCount() + 1))
						- edDescription.getHeight();
				Log.i("OnTouch", "diff " + diff + " scroll y "
						+ edDescription.getScrollY());
				if (diff <= 0)
					v.getParent().requestDisallowInterceptTouchEvent(false);
				else
					v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		edItemCondition = (EditText) findViewById(R.id.edtPostAdCreatorItemCondition);
		edPrice = (EditText) findViewById(R.id.edtPostAdCreatorPrice);
		edName = (EditText) findViewById(R.id.edtPostAdName);
		edPhone = (EditText) findViewById(R.id.edtPostAdPhoneNumber);
		edEmail = (EditText) findViewById(R.id.edtPostAdEmail);
		TextView txtTermOfService = (TextView) findViewById(R.id.txtPostAdTermAndCondition);

		SpannableString content = new SpannableString(
				getText(R.string.postad_term_and_conditions));
		// Characters from index 60 to the end are underlined and coloured opaque red; the string
		// resource has to be at least 60 characters long, or setSpan throws.
		content.setSpan(new UnderlineSpan(), 60, content.length(), 0);
		content
				.setSpan(new ForegroundColorSpan(0xffff0000), 60,
						content.length(), 0);

		txtTermOfService.setText(content);
		txtTermOfService.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A confirmation dialog comes before the terms page is opened in an external
				// viewer with ACTION_VIEW; Cancel only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder
						.setMessage(
								"You will be leaving the app and redirected to another page!")
						.setCancelable(false).setTitle("Confirm")
						.setPositiveButton("Proceed",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										Intent myIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("http://www.adsportal.example/advertiser-tc.html"));
										startActivity(myIntent);
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		flPostAdCreatorImg1 = (FrameLayout) findViewById(R.id.flPostAdCreatorImg1);
		// Each slot passes its zero-based position; chooseImageAction decides whether to add a new
		// image or preview the existing one.
		flPostAdCreatorImg1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				chooseImageAction(0);
			}
		});
		flPostAdCreatorImg2 = (FrameLayout) findViewById(R.id.flPostAdCreatorImg2);
		flPostAdCreatorImg2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseImageAction(1);
			}
		});
		flPostAdCreatorImg3 = (FrameLayout) findViewById(R.id.flPostAdCreatorImg3);
		flPostAdCreatorImg3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseImageAction(2);
			}
		});
		flPostAdCreatorImg4 = (FrameLayout) findViewById(R.id.flPostAdCreatorImg4);
		flPostAdCreatorImg4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseImageAction(3);
			}
		});
		imgPostAdCreatorImg1 = (ImageView) findViewById(R.id.imgPostAdCreatorImg1);
		imgPostAdCreatorImg2 = (ImageView) findViewById(R.id.imgPostAdCreatorImg2);
		imgPostAdCreatorImg3 = (ImageView) findViewById(R.id.imgPostAdCreatorImg3);
		imgPostAdCreatorImg4 = (ImageView) findViewById(R.id.imgPostAdCreatorImg4);
		imgBtnPostAdCreatorImg1Delete = (ImageButton) findViewById(R.id.imgBtnPostAdCreatorImg1Delete);
		imgBtnPostAdCreatorImg2Delete = (ImageButton) findViewById(R.id.imgBtnPostAdCreatorImg2Delete);
		imgBtnPostAdCreatorImg3Delete = (ImageButton) findViewById(R.id.imgBtnPostAdCreatorImg3Delete);
		imgBtnPostAdCreatorImg4Delete = (ImageButton) findViewById(R.id.imgBtnPostAdCreatorImg4Delete);

		imgBtnPostAdCreatorImg1Delete
				.setOnClickListener(mImgBtnPostAdCreatorImg1DeleteClick);
		imgBtnPostAdCreatorImg2Delete
				.setOnClickListener(mImgBtnPostAdCreatorImg2DeleteClick);
		imgBtnPostAdCreatorImg3Delete
				.setOnClickListener(mImgBtnPostAdCreatorImg3DeleteClick);
		imgBtnPostAdCreatorImg4Delete
				.setOnClickListener(mImgBtnPostAdCreatorImg4DeleteClick);

		// The shared header buttons are reused: the right one submits, the left one previews, the
		// center one is hidden, back is invisible but keeps its space, and next becomes Clear.
		Button btnPublish = (Button) findViewById(R.id.btnRight);
		btnPublish.setBackgroundResource(R.drawable.submit_btn);
		btnPublish.setOnClickListener(mBtnPublishOnClickListener);

		Button btnPreview = (Button) findViewById(R.id.btnLeft);
		btnPreview.setBackgroundResource(R.drawable.preview_btn);
		btnPreview.setOnClickListener(mBtnPreviewOnClickListener);

		Button btnCenter =(Button)findViewById(R.id.btnCenter);
		btnCenter.setVisibility(View.GONE);
		Button btnClear=(Button)findViewById(R.id.btnCustomNext);
		Button btnBack=(Button)findViewById(R.id.btnCustomBack);
		btnBack.setVisibility(View.INVISIBLE);
		btnClear.setVisibility(View.VISIBLE);
		btnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clear starts a new draft and drops every picked image; contact fields are
				// blanked only for guests, because fillUpFields has already refilled them from the
				// profile for a logged-in user.
				postAd = new PostAd();
				indexOf4thNotDeletedImage = 0;
				Session.getPostAdListImage().clear();
				fillUpFields();
				spCategory.setSelection(0);
				spSubCategory.setSelection(0);
				spType.setSelection(TYPE_DEFAULT);
				edPrice.setText("");
				edDescription.setText("");
				edTitle.setText("");
				edItemCondition.setText("");
				if (!Session.isLogin()) {
					edName.setText("");
					edPhone.setText("");
					edEmail.setText("");
				}
				// The empty draft is saved before LoadListImage runs, and that reload runs
				// collectData again on the cleared form.
				Gson gsonPostAd = new Gson();
				String postAdGson = gsonPostAd.toJson(postAd);
				Utils.savePref(getApplicationContext(),
						"vn.com.smartservice.postad", "EDIT_AD_GSON",
						postAdGson);
				new LoadListImage().execute();
			}
		});
	}

	/**
	 * Fill up initial fields
	 * 
	 */
	private void fillUpFields() {
		// Only logged-in users get prefilled contact data; for guests this method does nothing.
		if (Session.isLogin()) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			if (Session.getPostAdType() == EPostAdType.ePostNewAd
					|| postAd.getDisplay_Name() == null
					|| postAd.getDisplay_Name().length() == 0) {
				// The display name is built as "LastName, FirstName", for example "Smith, Anna",
				// which is the form that collectData and onPause split again.
				String displayName = pref.getString("LastName", "")
						+ ", "
						+ pref.getString("FirstName", "");
				edName.setText(displayName);
			}
			edName.setImeOptions(EditorInfo.IME_ACTION_NEXT);

			edPhone.setText(pref.getString("Mobile", ""));
			edEmail.setText(pref.getString("Email", ""));
			// Removing the key listener stops typed input in the email field for logged-in users.
			edEmail.setKeyListener(null);
			if (postAd == null) {
				postAd = new PostAd();
			} else {
				// Edit modes prefer the name, phone and email stored in the ad when they are
				// non-empty, and otherwise fall back to the profile values.
				if (Session.getPostAdType() != EPostAdType.ePostNewAd
						&& postAd.getDisplay_Name() != null
						&& postAd.getDisplay_Name().length() != 0) {
					edName.setText(postAd.getDisplay_Name());
				} else {
					String displayName = pref.getString("LastName", "")
							+ ", "
							+ pref.getString("FirstName", "");
					edName.setText(displayName);
				}

				edTitle.setText(postAd.getTitle());
				edDescription.setText(postAd.getDescription());
				
				edItemCondition.setText(postAd.getCondition());
				// A price of 0 or less leaves the price field as it is.
				if (postAd.getPrice() > 0)
					edPrice.setText("" + postAd.getPrice());
				if (Session.getPostAdType() != EPostAdType.ePostNewAd
						&& postAd.getPhone() != null 
						&& postAd.getPhone().length() != 0) {
					edPhone.setText(postAd.getPhone());
				} else {
					edPhone.setText(pref.getString("Mobile", ""));
				}
				if (Session.getPostAdType() != EPostAdType.ePostNewAd
						&& postAd.getEmail() != null
						&& postAd.getEmail().length() != 0) {
					edEmail.setText(postAd.getEmail());
				} else {				
				edEmail.setText(pref.getString("Email", ""));
				}
			}
			// For new ads, the draft's contact data is overwritten with the profile values on
			// every call.
			if (Session.getPostAdType() == EPostAdType.ePostNewAd ){
				postAd.setEmail(pref.getString("Email", ""));
				postAd.setLast_Name(pref.getString("LastName", ""));
				postAd.setFirst_Name(pref.getString("FirstName", ""));
				postAd.setPhone(pref.getString("Mobile", ""));
			}
		}
	}

	/**
	 * Load current post ad data from shared Preferences and fill up to
	 * corrected position or corrected controls.
	 * 
	 */
	private void loadPreparedCreatingAd() {
		if (postAd == null) {
			postAd = new PostAd();
		} else {
			
			// Ids are turned into strings, so 12 becomes "12", and loadCategories and
			// loadSubCategories compare them by string equality to choose the row to preselect.
			lastCategory = postAd.getAd_main_category_id() + "";
			lastSubCategory = postAd.getShop_category_id() + "";
			// The type text is matched in two capitalisations: sell selects row 2, buy selects row
			// 1, and any other text selects the default row.
			if (postAd.getShop_type().equals("I want to Sell")
					|| postAd.getShop_type().equals("I want to sell")) {
				spType.setSelection(2);
			} else if (postAd.getShop_type().equals("I want to Buy")
					|| postAd.getShop_type().equals("I want to buy")) {
				spType.setSelection(1);
			} else
				spType.setSelection(TYPE_DEFAULT);
		}
	}

	/**
	 * Invoke Popup get image dialog.
	 * 
	 * @param fr
	 *            index of image view contain the image to set data
	 */
	private void chooseImageAction(int fr) {
		// if current post ad is null create it and init this
		if (postAd == null) {
			postAd = new PostAd();
		}
		// Counts the kept online photos among the first indexOf4thNotDeletedImage entries: a bound
		// of 3 with one photo flagged deleted gives 2.
		int nrNotDeleteImg = indexOf4thNotDeletedImage;
		// count number not deleted image nr
		for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
			if (postAd.getLstPhoto().get(i).getShopPhotoDelete() == 1) {
				nrNotDeleteImg--;
			}
		}
		// open the get image dialog when the tapped slot has no image yet,
		// otherwise show the image of that slot in the big image view.
		if ((Session.getPostAdListImage() == null && nrNotDeleteImg == 0)
				|| fr > (Session.getPostAdListImage().size() + nrNotDeleteImg)
						- 1) {
			// An empty slot opens the picker; with 2 kept online photos and 1 local image, slots 0
			// to 2 hold images, so tapping slot 3 (3 > 3 − 1) opens the dialog.
			dlgGetImage = new GetImageDialog(getParent());
			try {
				dlgGetImage.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			// set index of selected image
			if (fr > nrNotDeleteImg - 1) {
				selectedImageUri = Session.getPostAdListImage().get(
						fr - nrNotDeleteImg);
				selectedImagePosition = fr;
				mHandler.sendEmptyMessage(UPDATE_BIG_IMAGE_PREVIEW);
			} else {
				selectedImagePosition = fr;
				// get index of selected image shop online select
				int index = getSelectedShopPtIndex(fr);
				Log.d("Come here"," index "+index);
				updateSelectedIMGOnline(postAd.getLstPhoto()
						.get(index).getShopPhotoUrl(ESize.eMedium));
			}
		}

	}

	/**
	 * Method is used to get index of selected image shopPhoto online field.
	 * 
	 * 
	 * @param fr
	 *            index of image view contain selected image
	 * @return the index of selected shop photo online select
	 */
	private int getSelectedShopPtIndex(int fr) {
		// Maps a visible slot to its index in getLstPhoto(), skipping photos flagged deleted.
		// Example: [kept, deleted, kept] with fr = 1 returns 2. When no kept photo matches, the
		// number of kept photos is returned.
		int selectIndex = 0;
		int actualIndex = 0;
		for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
			if (postAd.getLstPhoto().get(i).getShopPhotoDelete() != 1) {
				if (selectIndex == fr) {
					return actualIndex;
				}
				selectIndex++;
			}
			actualIndex++;
		}
		return selectIndex;
	}

	/**
	 * Collect Postad data user entered and save to shared Preferences.
	 * 
	 */
	private void collectData() {

		// Makes sure the manager holds a PostAd even before this method hands it the current draft
		// at the end.
		if (postAdMng.getPostAd() == null) {
			postAdMng.setPostAd(new PostAd());
		}
		if (Session.isLogin()) {
			// The username is set only for a logged-in user; guest drafts keep whatever value they
			// had.
			postAd.setUsername(AccountManager.getmUsername());
		}
		try {
			// Parsing the stored id gives -1 for the prompt row; an empty id throws, the exception
			// is dropped, and the previous value is kept.
			postAd.setAd_main_category_id(Integer.parseInt(selectedMainCategoryId));

		} catch (Exception e) {

		}
		try {
			// The prompt row has no map entry, which gives a sub category id of 0.
			if (subCatMap.get(spSubCategory.getSelectedItem()) != null) {

				postAd.setShop_category_id(Integer.parseInt(subCatMap
						.get(spSubCategory.getSelectedItem())));
			} else {
				postAd.setShop_category_id(0);
			}
		} catch (Exception e) {

		}
		postAd.setShop_type(spType.getSelectedItem().toString());
		postAd.setTitle(edTitle.getText().toString());
		// New ads are flagged for publishing and edits for saving.
		if (Session.getPostAdType() == EPostAdType.ePostNewAd) {

			postAd.setFlag_status(EFlag.ePublish);
		} else {
			postAd.setFlag_status(EFlag.eSave);
		}
		postAd.setDescription(edDescription.getText().toString());
		postAd.setCondition(edItemCondition.getText().toString());
		try {
			// An empty or non-numeric price throws; the exception is printed and the previous
			// price stays.
			double price = Double.parseDouble(edPrice.getText().toString());
			postAd.setPrice(price);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String[] sName = edName.getText().toString().split(", ");
		if (sName.length == 2) {
			postAd.setLast_Name(sName[0]);
			postAd.setFirst_Name(sName[1]);
		} else {
			postAd.setLast_Name(sName[0]);
		}
		// The display name is stored exactly as typed, next to the split last and first names.
		postAd.setDisplay_Name(edName.getText().toString());

		postAd.setPhone(edPhone.getText().toString());

		postAd.setEmail(edEmail.getText().toString());

		// Both ids are set again from the spinner texts; the first failed lookup, such as the sub
		// category prompt with no id, ends the block and keeps the values already set.
		try {
			if (spSubCategory.getSelectedItem() != null) {
				postAd.setAd_main_category_id(Integer
						.parseInt(catIdMap.get(spCategory.getSelectedItem()
								.toString())));
			}
			if (spCategory.getSelectedItem() != null) {
				postAd.setShop_category_id(Integer.parseInt(subCatMap
						.get(spSubCategory.getSelectedItem().toString())));
			}

		} catch (Exception e) {
		}

		// save postad to Shared Preferences to restore all data user just
		// entered
		Gson gsonPostAd = new Gson();
		String postAdGson = gsonPostAd.toJson(postAd);
		Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
				"EDIT_AD_GSON", postAdGson);
			// The manager gets the draft only after it has been saved to preferences.
			postAdMng.setPostAd(postAd);
	}

	/**
	 * Method is used for loading the categories saved in preferences into the
	 * category names and id map.
	 * 
	 * @return index of selected category
	 * @throws JSONException
	 * @throws JsonSyntaxException
	 * @throws IllegalStateException
	 */
	private int loadCategories() throws JSONException, JsonSyntaxException,
			IllegalStateException {
		// Runs on LoadCategoriesTask's background thread; the cached JSON is an array of
		// containers, each holding one category and its sub categories.
		mainCatNames.clear();

		String jsonCategory = Utils.getPrefString(getApplicationContext(),
				"vn.com.smartservice.postad", "PREF_GSON_CATEGORY");
		Gson gson = new Gson();
		// Gson returns null for a missing string, and the loop below then throws;
		// LoadCategoriesTask catches that and selects row 0.
		CategoryContainer[] catList = gson.fromJson(jsonCategory,
				CategoryContainer[].class);

		ArrayList<Category> ccList = new ArrayList<Category>();
		for (CategoryContainer cat : catList) {
			ccList.add(cat.getCat());
		}
		// The prompt comes first, so each category's spinner row is one more than its place among
		// the listed categories.
		mainCatNames.add(getString(R.string.postad_creator_select_category));
		catIdMap = new HashMap<String, String>();
		// CATEGORY_NONE makes loadSubCategories skip loading sub categories.
		catIdMap.put(getString(R.string.postad_creator_select_category), CATEGORY_NONE);
		int pos = 0;
		if (ccList != null && ccList.size() > 0) {
			for (int i = 0; i < ccList.size(); i++) {
				Category cat = ccList.get(i);
				// Categories with a null entry or an empty id are left out of both the names and
				// the id map.
				if (cat == null || cat.getId().equals("")
						|| cat.getId().length() == 0) {
					continue;
				}
				mainCatNames.add(cat.getName());
				catIdMap.put(cat.getName(), cat.getId());
				if (cat.getId().equals(lastCategory)) {
					// The row just added, after the prompt row and without the skipped categories.
					// For example, lastCategory matching the third listed category selects
					// position 3.
					pos = mainCatNames.size() - 1;
				}
			}
		}

		return pos;
	}

	/**
	 * Method is used for loading the sub categories of the selected category
	 * from the categories saved in preferences.
	 * 
	 * @return index of selected sub category
	 * @throws JSONException
	 * @throws JsonSyntaxException
	 * @throws IllegalStateException
	 */
	private int loadSubCategories() throws JSONException, JsonSyntaxException,
			IllegalStateException {
		// The prompt gets no entry in subCatMap, so looking up its text gives null.
		// Built as a new list and set when complete: this runs in the background while the
		// spinner still shows the old one.
		ArrayList<String> names = new ArrayList<String>();
		names.add(getString(R.string.postad_creator_select_subcategory));
		subCatMap.clear();
		int pos = 0;
		// With the prompt chosen, the id is "-1" and only the prompt row is listed.
		if (!selectedMainCategoryId.equalsIgnoreCase(CATEGORY_NONE)) {

			Gson gson = new Gson();
			String gsonCat = Utils.getPrefString(getApplicationContext(),
					"vn.com.smartservice.postad", "PREF_GSON_CATEGORY");
			CategoryContainer[] catContainer = gson.fromJson(gsonCat,
					CategoryContainer[].class);
			ArrayList<SubCategoryContainer> ccList = new ArrayList<SubCategoryContainer>();
			for (CategoryContainer categoryContainer : catContainer) {
				// Ids are compared as integers, so "07" and "7" match; an empty id, skipped as in
				// loadCategories, matches none. With no matching category, ccList stays empty and
				// only the prompt is listed.
				if (categoryContainer.getCat().getId().length() > 0
						&& Integer.parseInt(categoryContainer.getCat().getId()) == Integer
						.valueOf(selectedMainCategoryId).intValue()) {
					ccList = categoryContainer.getSubCat();
					break;
				}
			}

			for (int i = 0; i < ccList.size(); i++) {
				SubCategoryContainer cc = ccList.get(i);
				if (cc == null) {
					continue;
				}
				SubCategory cat = cc.getSubcat();
				names.add(cat.getName());
				subCatMap.put(cat.getName(), cat.getId());
				if (cat.getId().equals(lastSubCategory)) {
					// The + 1 skips the prompt row: a match on the first sub category selects row
					// 1.
					pos = i + 1;
				}
			}
		}
		// Assigned only once the list is complete; LoadSubCategoriesTask builds its adapter from
		// it.
		subCatNames = names;

		return pos;
	}

	/**
	 * update select image from online data
	 * 
	 * @param url
	 */
	private void updateSelectedIMGOnline(String url) {
		// The placeholder is hidden and the URL loads asynchronously, showing the stub drawable
		// until the image arrives.
		txtMainImg.setVisibility(View.GONE);
		imageLoader.displayImage(url, imgMainView,null,options);
		// Only the selected slot shows its delete button; a position outside 0 to 3 leaves all
		// buttons unchanged.
		switch (selectedImagePosition) {
		case 0:
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
			break;
		case 1:
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
			break;
		case 2:
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
			break;
		case 3:
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Method is used for updating selected image on big image.
	 */
	private void updateSelectedImage() {
		// A null URI empties the big view and brings back the placeholder text.
		if (selectedImageUri == null) {
			imgMainView.setImageURI(null);
			txtMainImg.setVisibility(View.VISIBLE);
		} else {
			imgMainView.setImageURI(selectedImageUri);
			txtMainImg.setVisibility(View.GONE);
		}
		switch (selectedImagePosition) {
		case 0:
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
			break;
		case 1:
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
			break;
		case 2:
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
			break;
		case 3:
			imgBtnPostAdCreatorImg4Delete.setVisibility(View.VISIBLE);
			imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
			imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Method is used for loading list image to small views.
	 */
	private void loadListOfPAImages() {
		// Reset first: thumbnails cleared, only slot 1 visible, all delete buttons hidden, so the
		// loops below only have to show what is filled.
		imgPostAdCreatorImg1.setImageBitmap(null);
		imgPostAdCreatorImg2.setImageBitmap(null);
		imgPostAdCreatorImg3.setImageBitmap(null);
		imgPostAdCreatorImg4.setImageBitmap(null);

		flPostAdCreatorImg1.setVisibility(View.VISIBLE);
		imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
		flPostAdCreatorImg2.setVisibility(View.INVISIBLE);
		imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
		flPostAdCreatorImg3.setVisibility(View.INVISIBLE);
		imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
		flPostAdCreatorImg4.setVisibility(View.INVISIBLE);
		imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
		// Clear garbage of memory
		System.gc();
		int indexShopPt = 0;
		int availablePhoto = 0;
		// Counts the kept online photos within the bound; together with the local list size, this
		// gives the total number of filled slots.
		for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
			ShopPhoto pt = postAd.getLstPhoto().get(i);
			if (pt.getShopPhotoDelete() == 0) {
				availablePhoto++;
				Log.e("Avaiable Photo", " : : "
						+ availablePhoto);
			}
			Log.e("Sao the nao", " : : "
					+ indexOf4thNotDeletedImage);
		}
		
		Gson gsonPostAd = new Gson();
		// collectData runs on every slot reload, so tapping delete or picking an image also saves
		// the typed form fields.
		collectData();
		String postAdGson = gsonPostAd.toJson(postAd);
		Utils.savePref(getApplicationContext(),
				"vn.com.smartservice.postad", "EDIT_AD_GSON", postAdGson);
		
		// With no images at all, slot 1 shows the add-image drawable, the big view is emptied, and
		// the method returns.
		if (postAd == null
				|| Session.getPostAdListImage().size() + availablePhoto < 1) {
					imgMainView.setImageURI(null);
					imgMainView.setImageBitmap(null);
					txtMainImg.setVisibility(View.VISIBLE);
					flPostAdCreatorImg1.setVisibility(View.VISIBLE);
					imgPostAdCreatorImg1.setImageResource(R.drawable.add_image);
					imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
					return;
		} else {
			txtMainImg.setVisibility(View.GONE);
			mainImage = null;
			indexShopPt = 0;

			boolean isSelected;
			// Online photos are placed only in edit modes; for a new ad indexShopPt stays 0 and
			// local images start at slot 0.
			if (Session.getPostAdType() == EPostAdType.eEditPublishedAd
					|| Session.getPostAdType() == EPostAdType.eEditSavedAd) {
				for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
					ShopPhoto pt = postAd.getLstPhoto().get(i);
					if (pt.getShopPhotoDelete() == 0) {
						// The last filled slot is the selected one: with 2 online photos and 1
						// local image the total is 3, so only slot 2, the local image, is
						// selected.
						if (indexShopPt == (Session.getPostAdListImage().size() + availablePhoto) - 1) {
							isSelected = true;
						} else {
							isSelected = false;
						}
						switch (indexShopPt) {
						case 0:
							flPostAdCreatorImg1.setVisibility(View.VISIBLE);
							imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eThumbnail), imgPostAdCreatorImg1,null,options);
							// The first kept online photo gets the main flag 1; the other online
							// slots set it to 0 only when they are the selected slot.
							pt.setShopPhotoMain((byte) 1);
							if (isSelected) {
								selectedImagePosition = 0;
								imgBtnPostAdCreatorImg1Delete
										.setVisibility(View.VISIBLE);
								imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eSmall), imgMainView,null,options);
							} else {
								imgBtnPostAdCreatorImg1Delete
										.setVisibility(View.GONE);
							}
							// Each filled slot also makes the next one visible as an add slot:
							// filling slot 1 shows slot 2 and hides slots 3 and 4.
							flPostAdCreatorImg2.setVisibility(View.VISIBLE);
							flPostAdCreatorImg3.setVisibility(View.INVISIBLE);
							flPostAdCreatorImg4.setVisibility(View.INVISIBLE);
							break;
						case 1:
							flPostAdCreatorImg2.setVisibility(View.VISIBLE);
							imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eThumbnail), imgPostAdCreatorImg2,null,options);
							if (isSelected) {
								selectedImagePosition = 1;
								imgBtnPostAdCreatorImg2Delete
										.setVisibility(View.VISIBLE);
								imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eSmall), imgMainView,null,options);
								pt.setShopPhotoMain((byte) 0);
							} else {
								imgBtnPostAdCreatorImg2Delete
										.setVisibility(View.GONE);
							}
							flPostAdCreatorImg3.setVisibility(View.VISIBLE);
							flPostAdCreatorImg4.setVisibility(View.INVISIBLE);
							break;
						case 2:
							flPostAdCreatorImg3.setVisibility(View.VISIBLE);
							imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eThumbnail), imgPostAdCreatorImg3,null,options);
							if (isSelected) {
								selectedImagePosition = 2;
								imgBtnPostAdCreatorImg3Delete
										.setVisibility(View.VISIBLE);
								imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eSmall), imgMainView,null,options);
								pt.setShopPhotoMain((byte) 0);
							} else {
								imgBtnPostAdCreatorImg3Delete
										.setVisibility(View.GONE);
							}
							flPostAdCreatorImg4.setVisibility(View.VISIBLE);
							break;
						case 3:
							flPostAdCreatorImg4.setVisibility(View.VISIBLE);
							imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eThumbnail),imgPostAdCreatorImg4,null,options);
							if (isSelected) {
								selectedImagePosition = 3;
								imgBtnPostAdCreatorImg4Delete
										.setVisibility(View.VISIBLE);
								imageLoader.displayImage(pt.getShopPhotoUrl(ESize.eSmall), imgMainView,null,options);
								pt.setShopPhotoMain((byte) 0);
							} else {
								imgBtnPostAdCreatorImg4Delete
										.setVisibility(View.GONE);
							}
							break;

						default:
							break;
						}
						// Counts only kept photos, so deleted entries do not use up a slot.
						indexShopPt++;
					}
				}
			}

			// Local images continue after the online ones; a null URI ends the list.
			for (int i = 0; i < Session.getPostAdListImage().size(); i++) {
				Uri uri = Session.getPostAdListImage().get(i);
				if (uri == null) {
					break;
				}
				// Slot index is the local position plus the online count: with 2 online photos,
				// local image 1 goes to slot 3; slots past 3 fall to default and are not shown.
				int selectedIndex = i + indexShopPt;
				if (selectedIndex == Session.getPostAdListImage().size()
						+ indexShopPt - 1) {
					isSelected = true;
				} else {
					isSelected = false;
				}
				switch (selectedIndex) {
				case 0:
					flPostAdCreatorImg1.setVisibility(View.VISIBLE);
					imgPostAdCreatorImg1.setImageURI(uri);
					if (isSelected) {
						selectedImagePosition = 0;
						imgBtnPostAdCreatorImg1Delete
								.setVisibility(View.VISIBLE);
						mainImage = uri;
					} else {
						imgBtnPostAdCreatorImg1Delete.setVisibility(View.GONE);
					}
					flPostAdCreatorImg2.setVisibility(View.VISIBLE);
					flPostAdCreatorImg3.setVisibility(View.INVISIBLE);
					flPostAdCreatorImg4.setVisibility(View.INVISIBLE);
					break;
				case 1:
					flPostAdCreatorImg2.setVisibility(View.VISIBLE);
					imgPostAdCreatorImg2.setImageURI(uri);
					if (isSelected) {
						selectedImagePosition = 1;
						imgBtnPostAdCreatorImg2Delete
								.setVisibility(View.VISIBLE);
						mainImage = uri;
					} else {
						imgBtnPostAdCreatorImg2Delete.setVisibility(View.GONE);
					}
					flPostAdCreatorImg3.setVisibility(View.VISIBLE);
					flPostAdCreatorImg4.setVisibility(View.INVISIBLE);
					break;
				case 2:
					flPostAdCreatorImg3.setVisibility(View.VISIBLE);
					imgPostAdCreatorImg3.setImageURI(uri);
					if (isSelected) {
						selectedImagePosition = 2;
						imgBtnPostAdCreatorImg3Delete.setVisibility(View.VISIBLE);
						mainImage = uri;
					} else {
						imgBtnPostAdCreatorImg3Delete.setVisibility(View.GONE);
					}
					flPostAdCreatorImg4.setVisibility(View.VISIBLE);
					break;
				case 3:
					flPostAdCreatorImg4.setVisibility(View.VISIBLE);
					imgPostAdCreatorImg4.setImageURI(uri);
					if (isSelected) {
						selectedImagePosition = 3;
						imgBtnPostAdCreatorImg4Delete.setVisibility(View.VISIBLE);
						mainImage = uri;
					} else {
						imgBtnPostAdCreatorImg4Delete.setVisibility(View.GONE);
					}
					break;

				default:
					break;
				}

			}
			// mainImage is the selected local URI; it stays null when no local image is the
			// selected one.
			imgMainView.setImageURI(mainImage);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ATUtil.initAT(this);
		ATUtil.sendATTag("Post_Ad_Form", "20",Session.isLogin());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelrezo.android.shopAds.action");
		// Registered on every resume, matching the unregister in onPause.
		registerReceiver(receiver, filter);
		// Hides a picker dialog still showing from before the activity left the screen.
		if (dlgGetImage != null && dlgGetImage.isShowing()) {
			dlgGetImage.hide();
		}
		// A draft is restored in every status except start, which covers in progress, preview and
		// completed.
		if (Session.getPostAdStatus() != EPostAdStatus.eStart) {
			String gsonString = Utils.getPrefString(getApplicationContext(),
					"vn.com.smartservice.postad", "EDIT_AD_GSON");
			Log.d("PostAdCreatorActivity", gsonString);
			// fromPrefString returns null for JSON it cannot parse, which sends control to the
			// fresh-draft branch below.
			if (gsonString != null && fromPrefString(gsonString) != null) {
				postAd = fromPrefString(gsonString);
				// The static counter is recounted only when it is 0. Online photos are counted up
				// to the fourth kept one, matching the four slots, so it bounds the list positions
				// the slots read, deleted photos included.
				if (indexOf4thNotDeletedImage == 0) {
					// Walks the photos in list order and stops once four kept ones are counted:
					// for [kept, deleted, kept, kept, kept, kept] the bound becomes 5.
					int kept = 0;
					for (ShopPhoto pt : postAd.getLstPhoto()) {
						if (kept == 4) {
							break;
						}
						indexOf4thNotDeletedImage++;
						if (pt.getShopPhotoDelete() == 0) {
							kept++;
						}
					}
				}
				// fillUpFields and loadPreparedCreatingAd run first; the checks below then put any
				// stored non-empty values back into the fields.
				fillUpFields();
				loadPreparedCreatingAd();
				Log.d("PostAdCreatorActivity", "Title "+ postAd.getTitle());

				if (postAd != null && postAd.getTitle() != null
						&& postAd.getTitle() != "") {
					edTitle.setText(postAd.getTitle());
				}
				if (postAd != null && postAd.getDescription() != null
						&& postAd.getDescription() != "") {
					edDescription.setText(postAd.getDescription());
				}
				if (postAd != null && postAd.getCondition() != null
						&& postAd.getCondition() != "") {
					edItemCondition.setText(postAd.getCondition());
				}

				if (postAd != null && postAd.getPrice() > 0)
					edPrice.setText("" + postAd.getPrice());
				if (postAd != null && postAd.getLast_Name() != null
						&& postAd.getLast_Name() != "") {
					// The name is rebuilt as "Last, First", for example "Smith, Anna"; with no
					// first name it is just "Smith".
					String displayName = postAd.getLast_Name();
					if(postAd.getFirst_Name() != null && postAd.getFirst_Name().length() > 0){
						displayName += ", " + postAd.getFirst_Name();
					}
					edName.setText(displayName);
				}
				if (postAd != null && postAd.getPhone() != null
						&& postAd.getPhone() != "")
					edPhone.setText(postAd.getPhone());
				if (postAd != null && postAd.getEmail() != null
						&& postAd.getEmail() != "")
					edEmail.setText(postAd.getEmail());
				// Both branches reload the image slots; they differ only in isNewAd, and edit
				// modes also refill the contact fields once more.
				if (Session.getPostAdType() == EPostAdType.eEditPublishedAd
						|| Session.getPostAdType() == EPostAdType.eEditSavedAd) {
					fillUpFields();
					isNewAd = false;

					new LoadListImage().execute();
				} else {
					isNewAd = true;
					new LoadListImage().execute();
					
				}

			} else {
				// With no usable draft a fresh one is started, and the slots are reloaded only
				// when a picked image is waiting in the intent.
				postAd = new PostAd();
				fillUpFields();
				if (PostAdGroupActivity.isBackFromActivityResult
						&& getIntent().getStringExtra(
								"POST_AD_SELECTED_URI") != null) {
					new LoadListImage().execute();
				}
			}
		}
	}

	/**
	 * Get Post Ad object from sharePref (from gson string)
	 * 
	 * @param string
	 * @return the parsed post ad, or null if parsing fails
	 */
	private PostAd fromPrefString(final String string) {
		PostAd postAd;
		try {
			// Uses the Gson created in onCreate; a null string gives null without throwing.
			postAd = gson.fromJson(string, PostAd.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			postAd = null;
		}
		return postAd;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy on the big view and the four thumbnails; none of them is a
		// ViewGroup, so only their background callbacks are cleared.
		unbindDrawables(findViewById(R.id.imgPostAdCreatorMainImg));
		unbindDrawables(findViewById(R.id.imgPostAdCreatorImg1));
		unbindDrawables(findViewById(R.id.imgPostAdCreatorImg2));
		unbindDrawables(findViewById(R.id.imgPostAdCreatorImg3));
		unbindDrawables(findViewById(R.id.imgPostAdCreatorImg4));
		// Clear garbage of memory
		System.gc();
	}

	/**
	 * Unbind all Drawables of the view
	 * 
	 * @param view
	 *            The view need to be un-bind
	 */
	private void unbindDrawables(View view) {
		// Clearing the callback drops the drawable's reference back to its view; for a ViewGroup,
		// its children are unbound before they are removed.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs whether the hardware keyboard is shown or hidden; nothing on the form changes.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			Log.d("Oh ye", "Show key");
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			Log.d("Oh ye", "Hidden");
		}
	}

	/**
	 * Handler which drives the steps of loading categories, uploading images
	 * and publishing the post ad.
	 * 
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		// Every case runs on the main thread, so tasks are started and dialog text is changed from
		// there.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_DATA:
				// DOWNLOAD_DATA_START has no action of its own; it is sent before each background
				// load.
				mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);
				new LoadCategoriesTask().execute("");
				break;
			case DOWNLOAD_DATA_START:
				break;
			case DOWNLOAD_DATA_END:
				if (parent.getDialog().isShowing()) {
					parent.dismissDialog(PostAdGroupActivity.FINISH);
				}
				break;
			case UPDATE_BIG_IMAGE_PREVIEW:
				updateSelectedImage();
				break;
			case UPDATE_LIST_IMAGES:
				new LoadListImage().execute();
				break;
			case DOWNLOAD_SUB_CATEGORY:
				mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);
				new LoadSubCategoriesTask().execute("");
				break;
			case PUBLISH_AD_START:
				// Publishing always starts with the image upload.
				mHandler.sendEmptyMessage(UPLOAD_IMAGE_START);
				break;
			case LOGIN_AS_NON_REGISTER_USER:
				mHandler.sendEmptyMessage(DOWNLOAD_DATA_START);
				new LoginTask().execute("");
				break;
			case UPLOAD_IMAGE_START:
				// The progress text is updated only when the parent has a dialog.
				if (parent.getDialog() != null) {
					parent.getDialog().setText(
							R.string.postad_uploading_image);
				}
				new UploadImageTask().execute("");
				break;
			// Reached after a successful upload, which is then followed by publishing. The sleep
			// runs on the UI thread and blocks it for one second.
			case UPLOAD_IMAGE_END:
				if (parent.getDialog() != null) {
					parent.getDialog().setText(
							R.string.postad_uploaded_image);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(SUBMITING_POST_AD_START);
				break;
			case SUBMITING_POST_AD_START:
				if (parent.getDialog() != null) {
					parent.getDialog().setText(
							R.string.postad_submiting_data);
				}

				new PublishTask().execute("");
				break;
			case SUBMITING_POST_AD_END:
				// A shop id other than -1 counts as success: the draft is cleared to "empty" in
				// the same way onCreate does for a new ad.
				if (shopIDResult != -1) {
					Session.setPostAdStatus(EPostAdStatus.eCompleted);
					Utils.clearPref(getApplicationContext(),
							"vn.com.smartservice.postad", "EDIT_AD_GSON");
					Utils.savePref(getApplicationContext(),
							"vn.com.smartservice.postad", "EDIT_AD_GSON",
							"empty");
					postAd = null;
					if (parent.getDialog() != null) {
						parent.getDialog().setText(
								R.string.postad_submit_successfully);
					}
					ATUtil.sendATTag(
							"Post_Ad_Submit_Success", "20",
							Session.isLogin());
				} else {
					if (parent.getDialog() != null) {
						parent.getDialog().setText(
								R.string.postad_submit_failed);
					}
				}

				AlertDialog alertDialog = new AlertDialog.Builder(
						getParent()).create();
				// After a success a logged-in user gets the server message; a guest gets the guest
				// message, and the break starts the guest result screen and leaves before the
				// dialog is shown.
				if (shopIDResult != -1) {
					if (Session.getPostAdType() == EPostAdType.ePostNewAd) {
						alertDialog.setMessage(postAdResult.getMessage());
					} else {
						alertDialog
								.setMessage("Ad posting failed. Please try again.");
					}
					if (!Session.isLogin()) {
						alertDialog.setMessage(Constants.NON_REGISTER_MESSAGE_DLG);
						parent.startChildActivity(PostAdResultNonUserActivity.class.getName(),
								new Intent(getApplicationContext(),
										PostAdResultNonUserActivity.class));
						break;
					} else {
						alertDialog.setMessage(postAdResult.getMessage());
						// Logged-in users go to the main My Account view; a new ad also marks the
						// dashboard as pending, and the picked images are cleared.
						MyAccountGroupActivity.selected_index = MyAccountGroupActivity.MYACCOUNT_MAIN_INDEX;
						Log.d("Published successfully", Session.getPostAdType().toString());
						if (Session.getPostAdType() != EPostAdType.eEditSavedAd
								&& Session.getPostAdType() != EPostAdType.eEditPublishedAd) {
							Log.d("Published successfully", "Why here");
							AccountManager
									.set_myAccountAction(EDashboadStatus.ePending);
						}
						((MainTabActivity) parent.getParent())
								.switchTab(MainTabActivity.MY_ACCOUNT_TAB);
						Session.getPostAdListImage().clear();
					}
				} else {
					alertDialog
							.setMessage("Ad posting failed. Please try again.");
					// After a failed submission the form gets a fresh draft object.
					postAd = new PostAd();
				}

				alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						if (shopIDResult != -1 && !Session.isLogin()) {
							parent.startChildActivity(PostAdResultNonUserActivity.class.getName(),
									new Intent(getApplicationContext(),
											PostAdResultNonUserActivity.class));
						}

					}

				});
				alertDialog.show();
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well, and it does
			// nothing here.
			return false;
		}
	});

	private View.OnTouchListener mSpSubCategoryOnTouchListener = new View.OnTouchListener() {
		@SuppressWarnings("deprecation")
		public boolean onTouch(View v, MotionEvent event) {
			// ArrayAdapter ids are positions, so an id of 0 means the category prompt row is
			// selected; returning false still passes the touch on to the spinner.
			if (spCategory.getSelectedItemId() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent);
				builder
						.setMessage("Please select category first")
						.setCancelable(false)
						.setTitle("Confirm")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				final AlertDialog alert = builder.create();
				alert.show();
				spSubCategory.setClickable(false);
			} else {
				spSubCategory.setClickable(true);
			}
			return false;
		}
	};

	View.OnClickListener mBtnPublishOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				// collectData runs first so that validation sees what is on screen; the prompt
				// category gives eNoCategory without calling validatePostAd.
				collectData();
				EPostAdError error = null;
				if (spCategory.getSelectedItemId() == 0) {
					Log.d("PostAdCreator", "category not selected");
					error = EPostAdError.eNoCategory;
				} else {
					error = postAdMng.validatePostAd(postAd);
				}
				if (error == EPostAdError.eValid) {
					// Guests must confirm a notice before publishing; Continue starts the same
					// PUBLISH_AD_START chain that logged-in users start directly.
					if (!Session.isLogin()) {
						final AlertDialog alertDialog = new AlertDialog.Builder(getParent()).create();
						alertDialog.setMessage(Constants.NON_REGISTER_MESSAGE);						
						alertDialog.setButton("Continue", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								mHandler.sendEmptyMessage(PUBLISH_AD_START);
								alertDialog.dismiss();
							}
							
						});
						alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});
						alertDialog.show();
					} else {
						mHandler.sendEmptyMessage(PUBLISH_AD_START);
					}
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							getParent()).create();
					alertDialog.setMessage(postAdMng.toString(error));
					alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}

					});
					alertDialog.show();
				}
		}

	};
	View.OnClickListener mBtnPreviewOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				collectData();
				EPostAdError error = null;
				if (spCategory.getSelectedItemId() == 0) {
					Log.d("PostAdCreator", "category not selected");
					error = EPostAdError.eNoCategory;
				} else {
					error = postAdMng.validatePostAd(postAd);
				}
				if (error == EPostAdError.eValid) {
					// A valid draft moves the status to preview, which onPause and
					// onSaveInstanceState skip, and the preview gets a "Category > Sub category"
					// label and the online photo bound.
					Session.setPostAdStatus(EPostAdStatus.ePreview);
					Intent previewIntent = new Intent(getApplicationContext(),
							PostAdPreviewActivity.class);
					previewIntent
							.putExtra(
									PostAdPreviewActivity.CAT_STRING,
									spCategory.getSelectedItem().toString()
											+ " > "
											+ spSubCategory.getSelectedItem()
													.toString());

					previewIntent.putExtra(
							PostAdPreviewActivity.INDEX_TO_PREVIEW,
							indexOf4thNotDeletedImage);
					parent.startChildActivity(PostAdGroupActivity.POST_AD_PREVIEW_ID,
							previewIntent);
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							getParent()).create();
					alertDialog.setMessage(postAdMng.toString(error));
					alertDialog.setButton("Done", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}

					});
					alertDialog.show();
				}
		}

	};

	/**
	 * Stores the id of the selected category and loads its sub categories.
	 * 
	 */
	private AdapterView.OnItemSelectedListener mSpCategoryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			// The id has to be stored before the sub category load is queued, because
			// loadSubCategories reads selectedMainCategoryId.
			handleChangeCategory();
			mHandler.sendEmptyMessage(DOWNLOAD_SUB_CATEGORY);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * This method handle things right after category is chosen
	 */
	private void handleChangeCategory() {

		try {
			// Looks up the selected name in catIdMap and stores the id both in the field and in
			// the draft; any exception, such as a null draft, is printed and the old id kept.
			String selectedCat = spCategory.getSelectedItem().toString();
			Set<Map.Entry<String, String>> s = catIdMap.entrySet();
			Iterator<Map.Entry<String, String>> it = s.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> m = it.next();
				if (selectedCat.equals(m.getKey())) {
					selectedMainCategoryId = m.getValue();
					postAd.setAd_main_category_id(Integer.valueOf(m.getValue()));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AdapterView.OnItemSelectedListener mSpSubCategoryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			// The alert is built but show() is never called, so with the prompt category selected
			// nothing is displayed or stored.
			if (spCategory.getSelectedItemId() == 0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(getParent())
						.create();
				alertDialog.setMessage("Please select category first");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}

				});
				
			} else {
				// A sub category name without a map entry, such as the prompt row, leaves the
				// draft's sub category id unchanged.
				String selectedSubCat = spSubCategory.getSelectedItem()
						.toString();
				Set<Map.Entry<String, String>> s = subCatMap.entrySet();
				Iterator<Map.Entry<String, String>> it = s.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> m = it.next();
					if (selectedSubCat.equals(m.getKey())) {
						postAd.setShop_category_id(Integer.valueOf(m.getValue()));
						break;
					}
				}
			}

		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Saves the position of the selected ad type to preferences.
	 * 
	 */
	private AdapterView.OnItemSelectedListener mSpTypeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			
			// Stores the spinner position, 0 to 2, under PREF_LAST_TYPE.
			Utils.savePref(getApplicationContext(), "vn.com.smartservice.postad",
					"PREF_LAST_TYPE", position);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	View.OnClickListener mImgBtnPostAdCreatorImg1DeleteClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Deletion of online photos is scanned in list order: the first online photo not yet
			// flagged is marked deleted, and the scan stops at the first URL without "http".
			for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
				ShopPhoto pt = postAd.getLstPhoto().get(i);
				// stop at the first photo that is not online
				if (!pt.getShopPhotoUrl().contains("http")) {
					break;
				}
				// online shop photo
				Log.e("delete", " " + pt.getShopPhotoDelete());
				if (pt.getShopPhotoDelete() != 1) {
					pt.setShopPhotoDelete((byte) 1);
					mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
					return;
				}
			}
			// When every online photo in the bound is already deleted, the slot held a local
			// image, so local index 0 is removed.
			Session.getPostAdListImage().remove(0);
			mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);

		}
	};
	View.OnClickListener mImgBtnPostAdCreatorImg2DeleteClick = new View.OnClickListener() {
		public void onClick(View v) {
			// countPt counts the kept online photos passed; the one found while countPt is 1 is
			// the second kept photo and is marked deleted.
			int countPt = 0;
			for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
				ShopPhoto pt = postAd.getLstPhoto().get(i);
				if (countPt == 1) {
					if (pt.getShopPhotoDelete() != 1) {
						pt.setShopPhotoDelete((byte) 1);
						mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
						return;
					}
				}
				if (pt.getShopPhotoDelete() != 1) {
					countPt++;
				}
			}

			// Otherwise slot 2 is local: with one kept online photo it maps to local index 1 − 1 =
			// 0.
			Session.getPostAdListImage().remove(1 - countPt);
			mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
		}
	};
	View.OnClickListener mImgBtnPostAdCreatorImg3DeleteClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Same as slot 2, but the third kept online photo, found while countPt is 2, is the
			// one flagged.
			int countPt = 0;

			for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
				ShopPhoto pt = postAd.getLstPhoto().get(i);
				if (countPt == 2) {
					if (pt.getShopPhotoDelete() != 1) {
						pt.setShopPhotoDelete((byte) 1);
						mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
						return;
					}
				}
				if (pt.getShopPhotoDelete() != 1) {
					countPt++;
				}
			}

			// With 2 kept online photos, slot 3 maps to local index 0; with none, to local index
			// 2.
			Session.getPostAdListImage().remove(2 - countPt);
			mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
		}
	};
	View.OnClickListener mImgBtnPostAdCreatorImg4DeleteClick = new View.OnClickListener() {

		public void onClick(View v) {
			// Same as slot 2, but the fourth kept online photo, found while countPt is 3, is the
			// one flagged.
			int countPt = 0;
			for (int i = 0; i < indexOf4thNotDeletedImage; i++) {
				ShopPhoto pt = postAd.getLstPhoto().get(i);
				if (countPt == 3) {
					if (pt.getShopPhotoDelete() != 1) {
						pt.setShopPhotoDelete((byte) 1);
						mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
						return;
					}
				}
				if (pt.getShopPhotoDelete() != 1) {
					countPt++;
				}
			}

			// With 2 kept online photos, slot 4 maps to local index 3 − 2 = 1.
			Session.getPostAdListImage().remove(3 - countPt);
			mHandler.sendEmptyMessage(UPDATE_LIST_IMAGES);
		}
	};


}
