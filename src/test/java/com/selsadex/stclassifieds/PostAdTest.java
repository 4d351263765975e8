/*
 * Robolectric tests drive the Post Ad tab through the main tab host, from the registered-or-guest
 * choice through the form, photos, field checks, preview, publish, draft and failures, checking
 * both the screens and what the server then lists. Every AsyncTask is routed onto one background
 * thread with a counter, so waitUntil can block until the app's network and image work has
 * finished. A fake media store gives scanned files content Uris and answers queries with their
 * paths. The helpers chain: guestForm opens the form, loaded waits for its spinners, fill
 * completes it, and takePhoto, choose and answer add a photo by handing the camera or gallery
 * result to the Post Ad group. Session statics are reset before each test, and after each one the
 * test waits for all background tasks and restores the default server.
 */
package com.selsadex.stclassifieds;

import static com.selsadex.stclassifieds.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrezo.android.libs.utilities.Session;
import com.pelrezo.common.Utils;
import com.selsadex.stclassifieds.business.AccountManager;
import com.selsadex.stclassifieds.business.EPostAdStatus;
import com.selsadex.stclassifieds.business.ShopAd;
import com.selsadex.stclassifieds.gui.GetImageDialog;
import com.selsadex.stclassifieds.gui.MainTabActivity;
import com.selsadex.stclassifieds.gui.MyAccountLoginActivity;
import com.selsadex.stclassifieds.gui.PostAdCreatorActivity;
import com.selsadex.stclassifieds.gui.PostAdGroupActivity;
import com.selsadex.stclassifieds.gui.PostAdHomeActivity;
import com.selsadex.stclassifieds.gui.PostAdPreviewActivity;
import com.selsadex.stclassifieds.gui.PostAdResultNonUserActivity;
import com.selsadex.stclassifieds.gui.SwitchImageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

/** Posting an ad: the Post Ad tab's choice, the form with its photos and checks, preview, publish, draft. */
@RunWith(RobolectricTestRunner.class)
public class PostAdTest {

	/**
	 * Base of the ads API; myAds appends "ads", so the query string reads action=ads while the
	 * same action is also sent as a form field.
	 */
	private static final String ADS_API = "http://api.adsite.example/ads/api/middle-layer.php?action=";

	/** The device's media store as camera and gallery use it: a scanned file gets a content Uri whose DATA is its path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Maps each issued content Uri to the file path it was scanned from; numbering follows the
		 * map size, so the first file gets .../media/1 and the second .../media/2, and scanning
		 * one path twice yields two Uris.
		 */
		private final Map<Uri, String> files = new HashMap<Uri, String>();

		/**
		 * Whatever method name is passed, the path argument is recorded under a new Uri, and that
		 * Uri comes back under Intent.EXTRA_STREAM for the caller to read.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		/**
		 * Projection, selection and order are ignored: the answer is always one row with only the
		 * DATA column, and an unknown Uri gets a row whose path is null.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { files.get(uri) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every Uri is reported as a JPEG, whatever file it points to.
		 */
		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes are not supported here: insert returns null and delete and update report zero
		 * rows, so call is the only way a file gets registered.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The app's background tasks, run one after another as AsyncTask does, and how many are not done. */
	private static final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Count of queued or running tasks; it rises before a task is queued and falls in a finally
	 * block, so zero means the queue is empty even when a task threw.
	 */
	private static final AtomicInteger running = new AtomicInteger();

	@Before
	public void loggedOutWithNoAdInProgress() {
		// Incrementing before execute matters: if the count rose inside the task, a wait could see
		// zero between queuing and starting. Because one thread runs them, tasks finish in the
		// order the app started them.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		// A fresh provider is registered for each test, so Uri numbering starts again at 1.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Session and the other statics live across tests, so login, ad status, photo list,
		// username and the back-from-result flag are reset here.
		Session.setLogin(false);
		Session.setPostAdStatus(EPostAdStatus.eStart);
		Session.clearImgList();
		AccountManager.setmUsername(null);
		PostAdGroupActivity.isBackFromActivityResult = false;
	}

	@After
	public void defaultServerAndNoTaskLeft() {
		// Draining the tasks first keeps a late task from changing Session or dialogs in the next
		// test; useServer(PORT) undoes tests that switch to a closed or non-JSON server.
		waitUntil("background tasks", () -> running.get() == 0);
		useServer(PORT);
	}

	@Test
	public void postAdTabOffersRegisteredOrGuestPostingAndOpensTheFormForAUser() throws Exception {
		MainTabActivity main = launch();
		main.findViewById(R.id.flTabPostAd).performClick();
		Activity choice = screen(main, "TAB_POSTAD");
		assertTrue(choice instanceof PostAdHomeActivity);
		choice.findViewById(R.id.btnRegisteredUser).performClick();
		// Choosing the registered route moves the host to tab 2, the My Account login.
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertTrue(screen(main, "TAB_MYACCOUNT") instanceof MyAccountLoginActivity);

		main.findViewById(R.id.flTabPostAd).performClick();
		screen(main, "TAB_POSTAD").findViewById(R.id.btnNonRegisteredUser).performClick();
		Activity form = screen(main, "TAB_POSTAD");
		assertTrue(form instanceof PostAdCreatorActivity);
		assertEquals("", text(form, R.id.edtPostAdName));
		assertEquals("", text(form, R.id.edtPostAdEmail));

		// Once a user is logged in, the form opens with their name, phone and email filled in, and
		// the email field has no key listener, so it cannot be typed into.
		String user = newUser();
		logIn(main, user, "pass123");
		main.findViewById(R.id.flTabPostAd).performClick();
		form = screen(main, "TAB_POSTAD");
		assertTrue(form instanceof PostAdCreatorActivity);
		assertEquals("Lee, Ana", text(form, R.id.edtPostAdName));
		assertEquals("81234567", text(form, R.id.edtPostAdPhoneNumber));
		assertEquals(user, text(form, R.id.edtPostAdEmail));
		assertNull(((EditText) form.findViewById(R.id.edtPostAdEmail)).getKeyListener());
	}

	@Test
	public void cameraAndGalleryPhotosAreScaledIntoTheirSlotsAndTheMainImage() throws Exception {
		MainTabActivity main = launch();
		Activity form = guestForm(main);
		type(form, R.id.edtPostAdCreatorTitle, "Red bike");

		form.findViewById(R.id.flPostAdCreatorImg1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof GetImageDialog);
		// The camera request uses request code 6 and carries an EXTRA_OUTPUT target, and the photo
		// is then written to GetImageDialog.path as a camera would.
		ShadowActivity.IntentForResult camera = choose(main, GetImageDialog.TAKE_PHOTO_ID);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(6, camera.requestCode);
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		picture(new File(GetImageDialog.path), 1600, 1200);
		// The answer comes back to the tab's current screen, and the title typed earlier must
		// survive it.
		form = answer(main, camera, null);
		assertEquals("Red bike", text(form, R.id.edtPostAdCreatorTitle));
		assertEquals(1, Session.getPostAdListImage().size());
		Uri taken = Session.getPostAdListImage().get(0);
		// The kept photo is a copy in st701/tempPostAd, not the camera file; the 1600 by 1200
		// picture comes back 800 wide.
		File temp = new File(Environment.getExternalStorageDirectory(), "st701/tempPostAd");
		assertEquals(temp, new File(taken.getPath()).getParentFile());
		assertEquals(800, bounds(taken).outWidth);
		assertShown(form, R.id.imgPostAdCreatorImg1, R.id.imgBtnPostAdCreatorImg1Delete, taken);

		form.findViewById(R.id.flPostAdCreatorImg2).performClick();
		ShadowActivity.IntentForResult gallery = choose(main, GetImageDialog.GET_FROM_GALLERY);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		assertEquals(9, gallery.requestCode);
		File beach = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
		picture(beach, 600, 400);
		form = answer(main, gallery, new Intent().setData(MediaStore.scanFile(form.getContentResolver(), beach)));
		assertEquals(2, Session.getPostAdListImage().size());
		Uri picked = Session.getPostAdListImage().get(1);
		assertEquals(600, bounds(picked).outWidth);
		assertShown(form, R.id.imgPostAdCreatorImg2, R.id.imgBtnPostAdCreatorImg2Delete, picked);
		// With two photos, only the newest slot shows its delete button.
		assertEquals(View.GONE, form.findViewById(R.id.imgBtnPostAdCreatorImg1Delete).getVisibility());

		form.findViewById(R.id.imgBtnPostAdCreatorImg2Delete).performClick();
		// Removal runs in the background, so the test waits until both the list is down to one
		// photo and the progress dialog is gone; the main image then falls back to the first
		// photo.
		waitUntil("photo removed", () -> Session.getPostAdListImage().size() == 1 && !progressShowing());
		assertShown(form, R.id.imgPostAdCreatorImg1, R.id.imgBtnPostAdCreatorImg1Delete, taken);
		assertNull(shown(form, R.id.imgPostAdCreatorImg2));
	}

	@Test
	public void formAsksForEachMissingFieldInTurnAndSendsNothing() {
		MainTabActivity main = launch();
		Activity form = guestForm(main);
		long now = SystemClock.uptimeMillis();
		// Touching the sub-category spinner before any category is chosen shows an alert instead
		// of opening the list.
		form.findViewById(R.id.spPostAdCreatorSubCategory)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("Please select category first", alertText());

		// Step i fills in one more field, so afterwards the first field still wrong is the one
		// messages[i] names: the empty first step gives the category message, and after the price
		// step only the email is left.
		Runnable[] steps = { () -> {}, () -> select(form, R.id.spPostAdCreatorCategory, 1),
				() -> select(form, R.id.spPostAdCreatorSubCategory, 1), () -> select(form, R.id.spPostAdCreatorType, 2),
				() -> type(form, R.id.edtPostAdCreatorTitle, "Red bike"),
				() -> type(form, R.id.edtPostAdCreatorDescription, "Kept indoors"),
				() -> type(form, R.id.edtPostAdCreatorItemCondition, "Used"),
				() -> type(form, R.id.edtPostAdName, "Lim, Ah Kow"),
				() -> type(form, R.id.edtPostAdCreatorPrice, "45") };
		String[] messages = { "Please select a category", "Please select a subcategory", "Please select a type",
				"Please enter the title", "Please enter the description", "Please enter the condition",
				"Please enter your name", "Please enter a valid price", "Incorrect email format. Please correct" };
		// The email lacks an @, so it is the last check to fail.
		type(form, R.id.edtPostAdEmail, "ahkow.mail.example");
		for (int i = 0; i < steps.length; i++) {
			steps[i].run();
			form.findViewById(R.id.btnRight).performClick();
			assertEquals(messages[i], alertText());
			// btnLeft (preview) and btnRight (publish) must both stop at the same message.
			form.findViewById(R.id.btnLeft).performClick();
			assertEquals(messages[i], alertText());
		}
		// Idling the main looper runs anything the clicks posted; the form must still be showing
		// with nothing sent and the status only eInProgress.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progressShowing());
		assertSame(form, screen(main, "TAB_POSTAD"));
		assertEquals(EPostAdStatus.eInProgress, Session.getPostAdStatus());
	}

	@Test
	public void previewShowsTheAdAsEnteredWithItsPhoto() throws Exception {
		MainTabActivity main = launch();
		Activity form = fill(guestForm(main), "Red bike");
		Uri photo = takePhoto(main, form);
		// The screen is looked up again after the photo, as the current screen of the tab is what
		// the result reached.
		form = screen(main, "TAB_POSTAD");
		form.findViewById(R.id.btnLeft).performClick();
		Activity preview = screen(main, "TAB_POSTAD");
		assertTrue(preview instanceof PostAdPreviewActivity);
		assertEquals("Red bike", text(preview, R.id.txtPostAdItemTitle));
		// The price typed as "45" is shown as S$45.00.
		assertEquals("Price: S$45.00", text(preview, R.id.txtPostAdItemPrice));
		assertEquals("Electronics > Mobile Phones", text(preview, R.id.txtPostAdItemCategory));
		assertEquals("Kept indoors", text(preview, R.id.txtPostAdPreviewDetail));
		assertTrue(text(preview, R.id.txtPostAdItemPostedDate).startsWith("Posted: "));
		assertEquals("(1/1)", text(preview, R.id.txtPostAdNoImg));
		// For a guest the preview's left button is not clickable, while a logged-in user's preview
		// lets it save a draft.
		assertFalse(preview.findViewById(R.id.btnLeft).isClickable());

		preview.findViewById(R.id.imgPostAdPreview).performClick();
		SwitchImageDialog viewer = (SwitchImageDialog) ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.txtImageNumber)).getText().toString());
		// Closing the image viewer must leave the photo list as it was.
		viewer.findViewById(R.id.btnViewPostAdImg).performClick();
		assertFalse(viewer.isShowing());
		assertEquals(photo, Session.getPostAdListImage().get(0));
	}

	@Test
	public void publishUploadsThePhotoSendsTheAdAndShowsItPending() throws Exception {
		String user = newUser();
		logIn(launch(), user, "pass123");
		AccountManager.setmUsername(null); // the app starts again, the user still logged in
		MainTabActivity main = launch();
		main.findViewById(R.id.flTabPostAd).performClick();
		// The nanoTime suffix makes the title unique to this run, so matching it on the server
		// proves this ad arrived.
		String title = "Camera " + System.nanoTime();
		Activity form = fill(loaded(screen(main, "TAB_POSTAD")), title);
		takePhoto(main, form);
		// The form's left button opens the preview, and the preview's right button publishes.
		screen(main, "TAB_POSTAD").findViewById(R.id.btnLeft).performClick();
		screen(main, "TAB_POSTAD").findViewById(R.id.btnRight).performClick();
		waitUntil("published", () -> "Your ad has been submitted for approval".equals(alertText()));
		press(DialogInterface.BUTTON_POSITIVE);

		// After the confirmation, the host moves to My Account, whose list must show exactly the
		// one pending ad.
		assertEquals(2, main.getTabHost().getCurrentTab());
		ListView list = (ListView) screen(main, "TAB_MYACCOUNT").findViewById(R.id.myaccount_main_list);
		waitUntil("pending list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(title, ((ShopAd) list.getAdapter().getItem(0)).getTitle());
		JSONObject ad = myAds(user, "Unvetted").getJSONObject(0);
		assertEquals(title, ad.getString("title"));
		assertEquals("Lee, Ana", ad.getString("display_name"));
		assertEquals(1, ad.getInt("shop_photos_count"));
		// The server's photo URL must serve the uploaded JPEG with status 200.
		HttpURLConnection photo = (HttpURLConnection) new URL(ad.getString("shop_photo")).openConnection();
		assertEquals(200, photo.getResponseCode());
		assertEquals("image/jpeg", photo.getContentType());
		// After publishing, the stored in-progress ad under EDIT_AD_GSON reads "empty".
		assertEquals("empty", Utils.getPrefString(main, "vn.com.smartservice.postad", "EDIT_AD_GSON"));
	}

	@Test
	public void guestPublishAsksFirstThenShowsTheThanksPage() {
		MainTabActivity main = launch();
		Activity form = fill(guestForm(main), "Desk lamp");
		// A guest publishing straight from the form is asked to confirm first; the negative button
		// leaves the same form on screen.
		form.findViewById(R.id.btnRight).performClick();
		assertTrue(alertText().startsWith("You are not signed in."));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertSame(form, screen(main, "TAB_POSTAD"));

		form.findViewById(R.id.btnRight).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil("thanks page", () -> screen(main, "TAB_POSTAD") instanceof PostAdResultNonUserActivity);
		assertEquals(EPostAdStatus.eCompleted, Session.getPostAdStatus());
	}

	@Test
	public void saveAsDraftStoresTheAdAsSavedForTheUser() throws Exception {
		MainTabActivity main = launch();
		String user = newUser();
		logIn(main, user, "pass123");
		main.findViewById(R.id.flTabPostAd).performClick();
		String title = "Draft " + System.nanoTime();
		Activity form = fill(loaded(screen(main, "TAB_POSTAD")), title);
		// The name is stored as "Last, First": "Lee, Annie" reaches the server with first_name
		// "Annie".
		type(form, R.id.edtPostAdName, "Lee, Annie");
		form.findViewById(R.id.btnLeft).performClick();
		Activity preview = screen(main, "TAB_POSTAD");
		// For a logged-in user, the preview's left button is clickable and saves a draft.
		assertTrue(preview.findViewById(R.id.btnLeft).isClickable());
		preview.findViewById(R.id.btnLeft).performClick();
		waitUntil("saved", () -> "Your ad has been saved as a draft".equals(alertText()));
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(2, main.getTabHost().getCurrentTab());
		ListView list = (ListView) screen(main, "TAB_MYACCOUNT").findViewById(R.id.myaccount_main_list);
		waitUntil("saved list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(title, ((ShopAd) list.getAdapter().getItem(0)).getTitle());
		JSONObject saved = myAds(user, "Saved").getJSONObject(0);
		assertEquals(title, saved.getString("title"));
		assertEquals("Annie", saved.getString("first_name"));
		// A draft must not also appear among the ads awaiting approval.
		assertEquals(0, myAds(user, "Unvetted").length());
	}

	@Test
	public void leavingTheFormKeepsTheHalfWrittenAdAndClearEmptiesIt() {
		MainTabActivity main = launch();
		Activity form = fill(guestForm(main), "Red bike");
		// Leaving for Home and coming back must restore the half-written ad; the price returns as
		// "45.0", not as typed.
		main.findViewById(R.id.flTabHome).performClick();
		main.findViewById(R.id.flTabPostAd).performClick();
		form = loaded(screen(main, "TAB_POSTAD"));
		assertEquals("Red bike", text(form, R.id.edtPostAdCreatorTitle));
		assertEquals("Kept indoors", text(form, R.id.edtPostAdCreatorDescription));
		assertEquals("45.0", text(form, R.id.edtPostAdCreatorPrice));
		assertEquals("Lim, Ah Kow", text(form, R.id.edtPostAdName));
		assertEquals("ahkow@mail.example", text(form, R.id.edtPostAdEmail));
		assertEquals("Mobile Phones", selected(form, R.id.spPostAdCreatorSubCategory));
		assertEquals("I want to Sell", selected(form, R.id.spPostAdCreatorType));

		// btnCustomNext empties the kept ad, so the next visit shows a blank form with no category
		// chosen.
		form.findViewById(R.id.btnCustomNext).performClick();
		main.findViewById(R.id.flTabHome).performClick();
		main.findViewById(R.id.flTabPostAd).performClick();
		form = loaded(screen(main, "TAB_POSTAD"));
		assertEquals("", text(form, R.id.edtPostAdCreatorTitle));
		assertEquals("", text(form, R.id.edtPostAdName));
		assertEquals(0, ((Spinner) form.findViewById(R.id.spPostAdCreatorCategory)).getSelectedItemPosition());
	}

	@Test
	public void failedUploadFromThePreviewSaysSoAndFreesTheScreen() throws Exception {
		MainTabActivity main = launch();
		logIn(main, newUser(), "pass123");
		main.findViewById(R.id.flTabPostAd).performClick();
		takePhoto(main, fill(loaded(screen(main, "TAB_POSTAD")), "Red bike"));
		screen(main, "TAB_POSTAD").findViewById(R.id.btnLeft).performClick();
		Activity preview = screen(main, "TAB_POSTAD");
		// After the server switch, each of the two preview actions (save draft, publish) must show
		// the time-out alert, hide the progress dialog and leave the preview on screen.
		useServer(closedPort());
		for (int button : new int[] { R.id.btnLeft, R.id.btnRight }) {
			// Remembering the latest alert lets the wait detect a new one instead of an alert
			// already showing.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			preview.findViewById(button).performClick();
			waitUntil("failure", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
			assertEquals("Connection timed out. Please try again later.", alertText());
			assertFalse(progressShowing());
			press(DialogInterface.BUTTON_POSITIVE);
			assertSame(preview, screen(main, "TAB_POSTAD"));
		}
	}

	@Test
	public void failedPublishOrUploadFromTheFormSaysSoOnceAndSendsNoAd() throws Exception {
		MainTabActivity main = launch();
		String user = newUser();
		logIn(main, user, "pass123");
		main.findViewById(R.id.flTabPostAd).performClick();
		Activity form = fill(loaded(screen(main, "TAB_POSTAD")), "Red bike");
		// Three failures are tried in turn: the closed server, a server answering plain text
		// instead of JSON, and a photo whose file is gone.
		useServer(closedPort());
		publishFails(form);
		com.sun.net.httpserver.HttpServer notJson = answering("Service unavailable");
		publishFails(form);
		notJson.stop(0);
		// The default server is restored, so the third failure can only come from the deleted
		// photo file.
		useServer(PORT);
		takePhoto(main, form);
		// Deleting the scaled copy leaves its Uri in the photo list with no file behind it.
		assertTrue(new File(Session.getPostAdListImage().get(0).getPath()).delete());
		publishFails(screen(main, "TAB_POSTAD"));
		// None of the failed attempts may have left an ad awaiting approval.
		assertEquals(0, myAds(user, "Unvetted").length());
	}

	@Test
	public void formListsTheSubCategoriesWhenAStoredCategoryHasNoId() throws Exception {
		MainTabActivity main = launch();
		// The stored category lacks an id, yet choosing it must still fill the sub-category list.
		storeCategoryWithoutId(main);
		Activity form = guestForm(main);
		select(form, R.id.spPostAdCreatorCategory, 1);
		assertEquals("Electronics", selected(form, R.id.spPostAdCreatorCategory));
		select(form, R.id.spPostAdCreatorSubCategory, 1);
		assertEquals("Mobile Phones", selected(form, R.id.spPostAdCreatorSubCategory));
	}

	/** Publishes from the form: one time-out alert, the progress dialog gone, no further attempt. */
	private static void publishFails(Activity form) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.btnRight).performClick();
		waitUntil("failure", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection timed out. Please try again later.", alertText());
		assertFalse(progressShowing());
		// Waiting for every task and then finding the same alert shows that no retry or second
		// alert came later.
		waitUntil("background tasks", () -> running.get() == 0);
		assertSame(failure, ShadowAlertDialog.getLatestAlertDialog());
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Post Ad tab, logged out: posting as a guest opens the form. */
	private static Activity guestForm(MainTabActivity main) {
		main.findViewById(R.id.flTabPostAd).performClick();
		screen(main, "TAB_POSTAD").findViewById(R.id.btnNonRegisteredUser).performClick();
		return loaded(screen(main, "TAB_POSTAD"));
	}

	/** Waits until the form's categories and sub-categories (a restored one selected) are loaded and no spinner shows. */
	private static Activity loaded(Activity form) {
		Spinner categories = (Spinner) form.findViewById(R.id.spPostAdCreatorCategory);
		Spinner subs = (Spinner) form.findViewById(R.id.spPostAdCreatorSubCategory);
		// More than one category row means real rows beyond the first, and the sub-category check
		// waits for a restored category's sub-category to be reselected; no progress dialog and no
		// running task mean loading is done.
		waitUntil("form", () -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1
				&& subs.getAdapter() != null && (categories.getSelectedItemPosition() == 0 || subs.getSelectedItemPosition() > 0)
				&& !progressShowing() && running.get() == 0);
		// Idling applies UI updates the finished tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	/** A complete ad: Electronics > Mobile Phones, I want to Sell, S$45. */
	private static Activity fill(Activity form, String title) {
		select(form, R.id.spPostAdCreatorCategory, 1);
		select(form, R.id.spPostAdCreatorSubCategory, 1);
		select(form, R.id.spPostAdCreatorType, 2);
		type(form, R.id.edtPostAdCreatorTitle, title);
		type(form, R.id.edtPostAdCreatorDescription, "Kept indoors");
		type(form, R.id.edtPostAdCreatorItemCondition, "Used");
		type(form, R.id.edtPostAdCreatorPrice, "45");
		// A logged-in user's contact fields are already filled, so only a guest's are typed.
		if (!Session.isLogin()) {
			type(form, R.id.edtPostAdName, "Lim, Ah Kow");
			type(form, R.id.edtPostAdPhoneNumber, "81112222");
			type(form, R.id.edtPostAdEmail, "ahkow@mail.example");
		}
		return form;
	}

	/** Picks a spinner row; a new category waits until its sub-categories are loaded. */
	private static void select(Activity form, int spinner, int position) {
		Spinner view = (Spinner) form.findViewById(spinner);
		Spinner subs = (Spinner) form.findViewById(R.id.spPostAdCreatorSubCategory);
		Object loaded = subs.getAdapter();
		// Only a change of category counts, since selecting the row already chosen loads nothing,
		// and waiting for a new adapter would never end.
		boolean newCategory = spinner == R.id.spPostAdCreatorCategory && view.getSelectedItemPosition() != position;
		view.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		if (newCategory) {
			// The sub-category adapter object must be replaced, not just filled, before the wait
			// ends.
			waitUntil("sub-categories", () -> subs.getAdapter() != loaded && running.get() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * String.valueOf turns a missing selection into "null" instead of throwing.
	 */
	private static String selected(Activity form, int spinner) {
		return String.valueOf(((Spinner) form.findViewById(spinner)).getSelectedItem());
	}

	/** Adds a camera photo through the first slot and returns its scaled copy. */
	private static Uri takePhoto(MainTabActivity main, Activity form) throws IOException {
		// It always uses the first slot and returns item 0, so it expects no photo to be in the
		// list yet.
		form.findViewById(R.id.flPostAdCreatorImg1).performClick();
		ShadowActivity.IntentForResult camera = choose(main, GetImageDialog.TAKE_PHOTO_ID);
		picture(new File(GetImageDialog.path), 1600, 1200);
		answer(main, camera, null);
		return Session.getPostAdListImage().get(0);
	}

	/** Picks a row of the photo dialog and returns what the app started for a result. */
	private static ShadowActivity.IntentForResult choose(MainTabActivity main, int row) {
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstChoices);
		// The row number serves as both position and id.
		choices.performItemClick(choices.getAdapter().getView(row, null, choices), row, row);
		// The camera or gallery request is read from the tab host, where the test finds it.
		return ((ShadowActivity) Shadow.extract(main)).getNextStartedActivityForResult();
	}

	/**
	 * The camera or gallery answers: the result goes to the Post Ad group that asked for it (as the tab
	 * host, an ActivityGroup, passes it on). Returns the form once the photo is in.
	 */
	private static Activity answer(MainTabActivity main, ShadowActivity.IntentForResult request, Intent data) {
		// The wait ends once the list is exactly one longer, so a photo added twice would not
		// satisfy it.
		int before = Session.getPostAdListImage().size();
		PostAdGroupActivity group = (PostAdGroupActivity) main.getLocalActivityManager().getActivity("TAB_POSTAD");
		// Calling the group directly delivers the result as the host would, with RESULT_OK and the
		// given data, null for the camera.
		group.onActivityResult(request.requestCode, Activity.RESULT_OK, data);
		waitUntil("photo", () -> Session.getPostAdListImage().size() == before + 1);
		return loaded(screen(main, "TAB_POSTAD"));
	}

	/** A picture file as a camera or gallery leaves it. */
	private static void picture(File file, int width, int height) throws IOException {
		// Parent folders are created first, as the DCIM and camera paths may not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static BitmapFactory.Options bounds(Uri file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With bounds-only decoding, decodeFile fills outWidth and outHeight without building a
		// bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}

	/**
	 * A slot counts as shown when its picture is drawn, its delete button is visible, the image is
	 * the main image and drawn there, and the main image's placeholder text is gone.
	 */
	private static void assertShown(Activity form, int slot, int delete, Uri image) {
		assertNotNull(shown(form, slot));
		assertEquals(View.VISIBLE, form.findViewById(delete).getVisibility());
		assertEquals(image, PostAdCreatorActivity.mainImage);
		assertNotNull(shown(form, R.id.imgPostAdCreatorMainImg));
		assertEquals(View.GONE, form.findViewById(R.id.txtPostAdCreatorMainImg).getVisibility());
	}

	/** The picture an image view shows, or null. */
	private static Bitmap shown(Activity screen, int id) {
		// Null covers both an empty view and a drawable that is not a bitmap.
		Drawable shown = ((ImageView) screen.findViewById(id)).getDrawable();
		return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
	}

	/** The user's ads in one status tab, as the server lists them. */
	private static JSONArray myAds(String user, String status) throws Exception {
		// Asks for the first page of up to 20 ads with the given status and returns the response's
		// "ads" array.
		return new JSONObject(post(ADS_API + "ads", "action", "ads", "username", user, "status", status, "limit", "20",
				"page", "1")).getJSONArray("ads");
	}

}
