/*
 * Supplies the pages of an image pager, one page for each image string passed to setData. Each
 * page holds a zoomable main image between left and right image views. Strings containing "http"
 * load through the shared image loader, which caches in memory and on disc and shows a stub for an
 * empty URL; any other string is treated as a local URI. Pages are inflated anew in
 * instantiateItem and removed in destroyItem.
 */
package com.selsadex.stclassifieds.gui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selsadex.stclassifieds.R;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageAdapter extends PagerAdapter {
	/** The parent context */
	Context mContext;
	private LayoutInflater mInflater;
	/**
	 * getInstance returns the process-wide loader, and the constructor runs init on it with a
	 * default configuration each time a new adapter is created.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private ArrayList<String> mImages = new ArrayList<String>();

	public ImageAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
		mContext = c;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUrl(R.drawable.stub)
		.cacheInMemory()
		.cacheOnDisc()
		.build();  
		imageLoader.init(ImageLoaderConfiguration.createDefault(c));

	}

	public void setData(ArrayList<String> uriList) {
		// Keeps the caller's list itself, not a copy, and does not notify the pager of the change.
		mImages = uriList;

	}

	public int getCount() {
		return mImages.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}


	/**
	 * mContext must be an Activity, because its window manager supplies the screen size. The main
	 * image is sized to 80 percent of the screen width and half its height; for a 1080 by 1920
	 * screen that is 864 by 960 pixels.
	 */
	public View instantiateItem(ViewGroup container, int position)  {
		View holderView = LayoutInflater.from(mContext).inflate(
				R.layout.image_item, null);
		ImageView imgLeft = (ImageView) holderView
				.findViewById(R.id.btnImageLeft);
		ImageView imgMain = (ImageView) holderView
				.findViewById(R.id.imageMain);
		ImageView imgRight = (ImageView) holderView
				.findViewById(R.id.btnImageRight);
		ProgressBar prgbar = (ProgressBar)holderView
				.findViewById(R.id.prgbar);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		
		imgMain.setLayoutParams(new FrameLayout.LayoutParams( width - (int)(0.2* width) ,  height - (int)(0.5*height)));
		imgMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		PhotoViewAttacher attacher = new PhotoViewAttacher(imgMain);
		
		
		if (mImages.get(position).contains("http")) {
			imageLoader.displayImage(mImages.get(position), imgMain,prgbar, options);

		} else {
			imgMain.setImageURI(Uri.parse(mImages.get(position)));
		}

		// The first page hides the left view and the last page hides the right one; with a single
		// image both are hidden.
		if (position == mImages.size() -1 ) {
			imgRight.setVisibility(View.INVISIBLE);
		}
		if (position == 0) {
			imgLeft.setVisibility(View.INVISIBLE);
		}
		
		attacher.update();
		container.addView(holderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return holderView;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
	}
	

	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return false;
	}
}
