/*
 * Static helpers shared by the app's screens: a date-based MD5 key, checks for connectivity and
 * external storage, simple white-text alert dialogs, single-value SharedPreferences access, and
 * image preparation for upload. The image path runs from createResizedVersionImage to
 * makeTempFolder, then takes the source path from getRealPathFromURI or GetImageDialog.path, then
 * goes through getScaledBitmap to decodeFile. The result is a rotated, subsampled JPEG in the
 * st701/tempPostAd folder, which removeTempContents empties later. Each preference helper opens
 * the named preferences file in private mode and commits one change. The class holds no fields, so
 * no state carries over between calls.
 */
package com.pelrezo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.android.libs.network.http.HttpHelper;
import com.pelrezo.android.libs.security.Security;
import com.selsadex.stclassifieds.R;
import com.selsadex.stclassifieds.gui.GetImageDialog;
import com.selsadex.stclassifieds.gui.HomeGroupActivity;
import com.selsadex.stclassifieds.gui.MainTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class Utils {

	/**
	 * Builds the daily security key: md5 of today's date plus a fixed suffix
	 * @return Security key string
	 */
	public static String getMd5Key() {
		// The date is formatted as day-month-year in the device's default time zone, so the key
		// changes at local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

		return Security.md5(sdf.format(new Date()) + "ST701_Shops");
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static AlertDialog makeMessageBox(Context context, String message, String button) {
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.setCancelable(false);

		// disable search key
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				// Returning true consumes only the search key. Every other key keeps its default
				// handling, and because the dialog is not cancelable, Back does not close it
				// either.
				return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
			}
		});

		// The message is placed in a centred white TextView that becomes the dialog's whole
		// content view, in place of the standard message area.
		TextView tvView = new TextView(context);
		tvView.setText(message);
		tvView.setGravity(Gravity.CENTER);
		tvView.setTextColor(Color.WHITE);

		ad.setView(tvView);
		// The single button only dismisses the dialog. The dialog is returned without being shown,
		// so the caller must call show().
		ad.setButton(button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return ad;
	}

	public static AlertDialog makeMessageBox(Context context, String title, String message, String button) {
		// Builds the plain message dialog first, so the titled version keeps the same
		// non-cancelable, search-key-blocking behaviour, and then replaces the title area with a
		// centred white TextView.
		AlertDialog ad = makeMessageBox(context, message, button);

		TextView tvtitle = new TextView(context);
		tvtitle.setText(title);
		tvtitle.setGravity(Gravity.CENTER);
		tvtitle.setTextColor(Color.WHITE);
		ad.setCustomTitle(tvtitle);
		return ad;

	}

	/**
	 * Method checks if the given email address is syntactically correct. Note:
	 * Method does not verify that the email is actually valid!
	 * 
	 * @param email
	 *            e.g. user@mail.example
	 * @return true, if the email address is valid ; false otherwise
	 */
	public static boolean isEmailValid(String email) {
		// The whole string must match the pattern, and the caller must pass a non-null value,
		// because a null input makes matcher throw.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Blocks the calling thread while it reads the whole response body and decodes it as a bitmap.
	 * It returns null when the URL is malformed, on any I/O or other exception, or when
	 * decodeStream cannot decode the data.
	 */
	public static Bitmap getImageFromURL(String pUrl) {
		try {
			URL url = new URL(pUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			InputStream is = con.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();

			return bitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed here,
	 * so the caller owns both, and any failure is rethrown unchanged.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		try {
			int count;
			final int buffer_size = 1024;

			byte[] bytes = new byte[buffer_size];
			do {
				count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			} while (true);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static void savePref(Context context, String refPath, String key, int value) {
		// commit writes the change to disk synchronously before returning, and the same holds for
		// the other savePref overloads and clearPref.
		SharedPreferences mySharedPreferences = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putInt(key, value);

		editor.commit();
	}

	public static void savePref(Context context, String refPath, String key, String value) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putString(key, value);

		editor.commit();
	}

	/**
	 * Removes only this one key and leaves the other keys and the file in place; an absent key
	 * leaves the file unchanged.
	 */
	public static void clearPref(Context context, String refPath, String key) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.remove(key);

		editor.commit();
	}

	public static void savePref(Context context, String refPath, String key, boolean isSet) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();

		editor.putBoolean(key, isSet);

		editor.commit();
	}

	/**
	 * Provide pre-set
	 * 
	 * @param context
	 * @param refPath
	 *            name of the shared preferences file
	 * @param key
	 *            in shared preferences
	 * 
	 * @return string persistent saved string value
	 */
	public static String getPrefString(Context context, String refPath, String key) {
		SharedPreferences prefs = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		// A missing key reads as an empty string, so an unset value cannot be told apart from a
		// stored empty one; getPrefInt gives 0 and getPrefBoolean gives false in the same case.
		return prefs.getString(key, "");
	}

	public static int getPrefInt(Context context, String refPath, String key) {
		SharedPreferences prefs = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}

	public static boolean getPrefBoolean(Context context, String refPath, String key) {
		SharedPreferences prefs = context.getSharedPreferences(refPath, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	/**
	 * When write access is required, mounted storage must also pass the DCIM write probe.
	 * Otherwise both the mounted and the mounted read-only states count as available, and every
	 * other state returns false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				return checkFsWritable();
			} else {
				return true;
			}
		} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private static boolean checkFsWritable() {
		// Writability is probed through the DCIM folder, which is created if it is absent. If it
		// cannot be created, the storage counts as not writable.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		return directory.canWrite();
	}

	public static boolean hasStorage() {
		// Defaults to requiring write access.
		return hasStorage(true);
	}

	/**
	 * This  method used to make temp folder for postAd at the first time
	 */
	public static void makeTempFolder() {
		// create directory for create temp file
		File savePath = new File(Environment.getExternalStorageDirectory() + "/st701/tempPostAd/");
		// mkdirs returns false when the folder already exists, so the logged result is false on
		// every call after the first.
		boolean success = savePath.mkdirs();
		Log.d("Utils", "Make dir " + success);
	}

	/**
	 * This  method used to make cache folder at the first time
	 */
	public static void makeCacheFolder() {
		// create cache image
		File savePath = new File(Environment.getExternalStorageDirectory() + "/st701/cache/");
		savePath.mkdirs();
	}
	/**
	 * Remove all contents of post AD temp folder: Make sure run it after you upload image to server 
	 */
	public static void removeTempContents() {
		// Only the direct entries of the folder are deleted, and then the folder itself.
		// File.delete does not remove a non-empty subfolder, so a nested folder would keep the
		// folder in place.
		File savePath = new File(Environment.getExternalStorageDirectory() + "/st701/tempPostAd/");
		if (savePath.exists()) {
			if (savePath.isDirectory()) {
				File[] fs = savePath.listFiles();
				for (File f : fs) {
					f.delete();
				}
			}
			savePath.delete();
		}
	}

	/**
	 * handle oom issue:
	 * resize image
	 * create temp file
	 * return scaled uri file
	 * @param processingFile
	 * @param ctx
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static Uri getScaledBitmap(File processingFile, Context ctx) throws FileNotFoundException, IOException {
		// Decodes a subsampled copy, roughly 900 pixels on its longer side, before any rotation,
		// so that the full-size image is never loaded.
		Bitmap bitmap = decodeFile(processingFile, 900);
		ExifInterface exif = new ExifInterface(processingFile.getAbsolutePath());
		Matrix matrix = new Matrix();

		// A missing or unknown EXIF orientation reads as normal, and mirrored orientations fall to
		// the default case. As a result, only the 90, 180 and 270 cases change the matrix.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			break;
		default:
			break;
		}

		// Applies the rotation with filtering. For 90 or 270 the output's width and height swap.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		String tempPath = Environment.getExternalStorageDirectory() + "/st701/tempPostAd/";
		// The output is named temp_ plus the source file name inside tempPostAd, so two sources
		// with the same name overwrite each other. The folder must already exist or
		// FileOutputStream throws, and createResizedVersionImage ensures it does through
		// makeTempFolder.
		File tempFile = new File(tempPath, "temp_" + processingFile.getName());
		FileOutputStream out = new FileOutputStream(tempFile);
		// The output is always JPEG at quality 100, whatever the source format or extension.
		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		resizedBitmap.recycle();
		bitmap.recycle();
		out.flush();
		out.close();
		System.gc();
		return Uri.fromFile(tempFile);
	}

	
	/**
	 * Decodes an image file, sub-sampled by a power of 2 so that it roughly fits maxDimension
	 * @param file
	 * @param maxDimension
	 * @return
	 * @throws IOException
	 * @throws OutOfMemoryError
	 */
	public static Bitmap decodeFile(File file, int maxDimension) throws IOException, OutOfMemoryError {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(file);
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated. For an undecodable file both stay -1, the scale stays 1, and the final decode
		// returns null.
		BitmapFactory.decodeStream(in, null, o);
		in.close();

		// Find the correct scale value. It should be the power of 2.
		int scale = 1;
		// Just an approximate size - the target size is approxTargetSize x
		// approxTargetSize
		if (o.outHeight > maxDimension || o.outWidth > maxDimension) {
			// Rounds log base 0.5 of the ratio to the nearest power of 2. For example, with a max
			// of 900 and a 4000-pixel side, 900/4000 = 0.225 gives 2.15, which rounds to 2, so the
			// scale is 4 and the side becomes 1000. A 2000-pixel side gives a scale of 2, and a
			// 1000-pixel side gives 0.15, which rounds to a scale of 1. The result can therefore
			// exceed maxDimension by up to about 1.41 times.
			scale = (int) Math.pow(2, (int) Math.round(Math.log(maxDimension / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}
		Log.d("Utils", "Scale = " + scale);

		// Decode bitmap with inSampleSize set
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		options.inDither = false;
		options.inPurgeable = true; // android.graphics.Bitmap will free the 
		//native pixel allocation
		options.inInputShareable = true;
		options.inTempStorage = new byte[32 * 1024];

		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static String getRealPathFromURI(Uri contentUri, Activity activity) {
		String[] proj = {MediaStore.Images.Media.DATA};
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here. Only
		// the DATA column, the image's file-system path, is requested, and it is read from the
		// first row.
		Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * static imgLogo for trigger global function event: back to main 
	 */
	public static void onClickLogo(Activity activity, final Context mainActivityCtx) {
		ImageView imgLogo = (ImageView) activity.findViewById(R.id.imgSPHLogo);
		// Screens whose layout has no logo view get no listener.
		if (imgLogo != null) {
			imgLogo.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					// mainActivityCtx must be the MainTabActivity, and its HOME_ID activity must
					// be a HomeGroupActivity, or these casts throw. The home group is reset to its
					// category screen before the switch to the home tab.
					MainTabActivity mainTab = (MainTabActivity) mainActivityCtx;
					HomeGroupActivity homeGroup = (HomeGroupActivity) mainTab.getLocalActivityManager().getActivity(MainTabActivity.HOME_ID);
					homeGroup.backToCategory();
					mainTab.switchTab(MainTabActivity.HOME_TAB);
				}
			});
		}
	}

	public static Uri createResizedVersionImage(Uri selectedImageUri, Activity ctx, boolean isFromCamera) {
		// Stays as the original URI if scaling throws an I/O error. Other exceptions and errors
		// propagate to the caller.
		Uri returnUri = selectedImageUri;
		makeTempFolder();

		String filePath;
		// Gallery picks are resolved through the media store, while camera shots use the path held
		// in GetImageDialog.path.
		if(isFromCamera == false) {
			filePath = Utils.getRealPathFromURI(selectedImageUri, ctx);	
		} else {
			filePath = GetImageDialog.path;
		}
		
		try {
			File inputFile = new File(filePath);
			returnUri = Utils.getScaledBitmap(inputFile, ctx);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return returnUri;
	}

	public static void requestNetRatings(String uid, String cg, String si) {
		try {	
			// Sends a blocking request with the three values inserted as given. The response is
			// discarded, and failures are only logged.
			HttpHelper.getJSONStringFromURL(String.format("http://secure-sg.imrworldwide.com/priv-bin/m?id=%s&ci=sg-sph&cg=%s&si=%s", uid, cg, si));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Only the topmost task is inspected. The app counts as backgrounded when that task's top
		// activity belongs to another package.
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
