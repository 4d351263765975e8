// Stand-in for Universal Image Loader (com.nostra13.universalimageloader), written for this project.
// The stand-in needs no settings; the configuration only carries the application context.
package com.nostra13.universalimageloader.core;

import android.content.Context;

public final class ImageLoaderConfiguration {

	final Context context;

	private ImageLoaderConfiguration(Context context) {
		this.context = context;
	}

	public static ImageLoaderConfiguration createDefault(Context context) {
		Context app = context == null ? null : context.getApplicationContext();
		return new ImageLoaderConfiguration(app != null ? app : context);
	}
}
