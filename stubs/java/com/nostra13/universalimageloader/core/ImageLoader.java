// Stand-in for Universal Image Loader (com.nostra13.universalimageloader), written for this project.
// Loads an image off the main thread (http/https with HttpURLConnection, file paths and file://
// directly, other URIs such as content:// through the ContentResolver), decodes it sampled down to
// the view or screen size and shows it on the main thread. The last request per ImageView wins.
// With cacheInMemory the bitmap is kept in a memory cache and shown at once the next time.
package com.nostra13.universalimageloader.core;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final int TIMEOUT_MILLIS = 15000;

	private static ImageLoader instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The URI each ImageView is waiting for; used on the main thread only. */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	private ImageLoaderConfiguration configuration;

	private ImageLoader() {
	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	/** Keeps the first configuration; later calls do nothing. */
	public synchronized void init(ImageLoaderConfiguration config) {
		if (configuration == null)
			configuration = config;
	}

	/** Shows the last URI of the list (an empty or null list shows the empty-URL image). */
	public void displayImage(List<String> uris, ImageView view, ProgressBar progress, DisplayImageOptions options) {
		String last = (uris == null || uris.isEmpty()) ? null : uris.get(uris.size() - 1);
		displayImage(last, view, progress, options);
	}

	public void displayImage(final String uri, final ImageView view, final ProgressBar progress,
			DisplayImageOptions options) {
		if (view == null)
			return;
		final DisplayImageOptions opts = options != null ? options : new DisplayImageOptions.Builder().build();
		if (uri == null || uri.length() == 0) {
			pending.remove(view);
			setImage(view, opts.imageForEmptyUrl);
			hide(progress);
			return;
		}
		Bitmap cached = opts.cacheInMemory ? memoryCache.get(uri) : null;
		if (cached != null) {
			pending.remove(view);
			view.setImageBitmap(cached);
			hide(progress);
			return;
		}
		if (uri.equals(pending.get(view)))
			return; // already loading this URI into this view
		pending.put(view, uri);
		setImage(view, opts.stubImage);
		if (progress != null)
			progress.setVisibility(View.VISIBLE);

		final ContentResolver resolver = view.getContext().getContentResolver();
		final int maxSize = targetSize(view);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri, resolver, maxSize);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(pending.get(view)))
							return; // a later request owns the view
						pending.remove(view);
						if (bitmap != null) {
							if (opts.cacheInMemory)
								memoryCache.put(uri, bitmap);
							view.setImageBitmap(bitmap);
						} else {
							setImage(view, opts.stubImage != 0 ? opts.stubImage : opts.imageForEmptyUrl);
						}
						hide(progress);
					}
				});
			}
		});
	}

	private static void setImage(ImageView view, int resId) {
		if (resId != 0)
			view.setImageResource(resId);
		else
			view.setImageDrawable(null);
	}

	private static void hide(ProgressBar progress) {
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	/** The larger side to decode to: the view's if it is laid out, otherwise the screen's. */
	private static int targetSize(ImageView view) {
		int size = Math.max(view.getWidth(), view.getHeight());
		if (size > 0)
			return size;
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		return Math.max(1, Math.max(dm.widthPixels, dm.heightPixels));
	}

	/** Reads and decodes the image; null when that fails. Runs on a worker thread. */
	private static Bitmap load(String uri, ContentResolver resolver, int maxSize) {
		try {
			byte[] data = read(uri, resolver);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			int larger = Math.max(bounds.outWidth, bounds.outHeight);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			while (larger / (opts.inSampleSize * 2) >= maxSize)
				opts.inSampleSize *= 2;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			if (bitmap == null)
				Log.w(TAG, "cannot decode " + uri);
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + uri + ": " + e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "out of memory decoding " + uri);
		}
		return null;
	}

	private static byte[] read(String uri, ContentResolver resolver) throws IOException {
		Uri parsed = Uri.parse(uri);
		String scheme = parsed.getScheme();
		HttpURLConnection conn = null;
		InputStream in;
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			int code = conn.getResponseCode();
			if (code >= 400) {
				conn.disconnect();
				throw new IOException("HTTP " + code);
			}
			in = conn.getInputStream();
		} else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			in = new FileInputStream(scheme == null ? uri : parsed.getPath());
		} else {
			in = resolver.openInputStream(parsed);
			if (in == null)
				throw new FileNotFoundException(uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
			if (conn != null)
				conn.disconnect();
		}
	}
}
