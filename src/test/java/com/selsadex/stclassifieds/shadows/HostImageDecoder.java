package com.selsadex.stclassifieds.shadows;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Host setting: Robolectric's image decoder lacks SDK 35's file-descriptor form, the one
 * ImageView.setImageURI reaches for a picture file; it reads the file as a stream instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class HostImageDecoder extends ShadowImageDecoder {

	@Implementation(minSdk = 31)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source source) throws IOException {
		return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
	}
}
