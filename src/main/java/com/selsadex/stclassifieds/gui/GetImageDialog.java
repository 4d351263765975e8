/*
 * Shows a two-row dialog that lets the user take a photo with the camera or pick an image from the
 * gallery, then launches the chosen app for a result on the hosting activity. The constructor
 * prepares the cache folder, builds the rows and installs the click listener. For a camera shot,
 * it publishes the target file's URI and path in static fields, where the activity can read them
 * when the result returns.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrezo.android.libs.utilities.Session;
import com.selsadex.stclassifieds.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog get image either from camera or from gallery
 */
public class GetImageDialog extends CustomDialog {
	private File cacheDir;
	private Context context;
	
	/**
	 * Static so they outlive this dialog, which is dismissed before the camera returns; each
	 * camera tap overwrites them.
	 */
	public static Uri uriCam;
	/**
	 * Row positions match the order the rows are added: camera first, gallery second.
	 */
	public static int TAKE_PHOTO_ID = 0;
	public static int GET_FROM_GALLERY = 1;
	public static String path;
	
	/**
	 * Constructor
	 * @param context is a Context
	 */
	public GetImageDialog(Context context) {
		super(context);
		this.context = context;
		// initCache reads this.context, so it must run after that field is assigned.
		initCache();
		final Activity activity = (Activity) context;
		ListView lstOption = (ListView) findViewById(R.id.lstChoices);
		
		DialogOptionItem cameraOption = new DialogOptionItem();
		cameraOption.setImgSourceId(R.drawable.ic_take_photo);
		cameraOption.setTxtLabel(context.getResources().getString(R.string.postad_creator_takePhoto));
		
		DialogOptionItem galleryOption = new DialogOptionItem();
		galleryOption.setImgSourceId(R.drawable.ic_gallery);
		galleryOption.setTxtLabel(context.getResources().getString(R.string.postad_creator_fromGallery));
		
		ArrayList<DialogOptionItem> listOption = new ArrayList<DialogOptionItem>();
		listOption.add(cameraOption);
		listOption.add(galleryOption);
		setData(listOption);
		
		setTitle(R.string.postad_creator_dialogTitle);
		lstOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				//take photo
				if (position == TAKE_PHOTO_ID) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The file is named by the current time in milliseconds plus .png, such as
					// 123456789.png, so successive shots get distinct names.
					File imgFile = new File(cacheDir, String.valueOf(System.currentTimeMillis())+".png");
					
					uriCam = Uri.fromFile(imgFile);
					path = imgFile.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCam);
					// Request codes 6 here and 9 below let the activity's result handler tell a
					// camera result from a gallery result.
					activity.startActivityForResult(intent, 6);
					Session.setCaptureImage(true);
					dismiss();
				} else if (position == GET_FROM_GALLERY) {
					//get from gallery
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					// This replaces the ACTION_PICK action given to the constructor, so the intent
					// is sent as ACTION_GET_CONTENT for any image type.
					intent.setAction(Intent.ACTION_GET_CONTENT);
					activity.startActivityForResult(intent, 9);
					Session.setCaptureImage(false);
					dismiss();
				}
			}
		});
	}
	/**
	 * Initialize cache dir
	 */
	private void initCache() {
		// Uses an st701/cache folder on external storage when it is mounted, and the app's
		// internal cache directory otherwise; mkdirs below creates the folder and any missing
		// parents.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
		    cacheDir = new File(Environment.getExternalStorageDirectory() + "/st701/cache/");
		}else{
		    cacheDir = context.getCacheDir();
		}

		if(!cacheDir.exists()){
		    cacheDir.mkdirs();
		}
	}
}
