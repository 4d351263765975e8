package com.pelrezo.android.libs.network.http;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * HTTP calls to the ads API. Each request runs on a worker thread and the caller waits for it up
 * to TIMEOUT_MS, so calls made on the UI thread do no network there.
 */
public class HttpHelper {
	private static final int TIMEOUT_MS = 30000;
	private static final String BOUNDARY = "----HttpHelperFormBoundary5f3a91";
	private static final String CRLF = "\r\n";

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpHelper");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * GETs the URL as given and returns the body as UTF-8, never null. A time-out surfaces as a
	 * SocketTimeoutException.
	 */
	public static String getJSONStringFromURL(String url) throws ClientProtocolException, IOException {
		try {
			return request(url, null, null);
		} catch (TimeoutException e) {
			throw new SocketTimeoutException("Timed out: " + url);
		}
	}

	/**
	 * POSTs the params as multipart/form-data, one UTF-8 text part each (null is sent as ""), and
	 * returns the body.
	 */
	public static String executeMultipartPost(String url, Map<String, ?> params)
			throws TimeoutException, IOException {
		return request(url, params, null);
	}

	/**
	 * Uploads the local file at params.get("file") as the part "file", with the other entries as
	 * text parts, and returns the parsed reply.
	 */
	public static JSONObject uploadFile(String url, Map<String, String> params)
			throws ClientProtocolException, TimeoutException, IOException, JSONException {
		Map<String, String> text = new HashMap<String, String>(params);
		File file = new File(text.remove("file"));
		return new JSONObject(request(url, text, file));
	}

	/**
	 * GET when params is null, otherwise a multipart POST with an optional file part.
	 */
	private static String request(final String url, final Map<String, ?> params, final File file)
			throws TimeoutException, IOException {
		Future<String> future = EXECUTOR.submit(new Callable<String>() {
			public String call() throws IOException {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try {
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					if (params != null) {
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
						writeMultipart(conn.getOutputStream(), params, file);
					}
					InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
					return in == null ? "" : new String(readAll(in), "UTF-8");
				} finally {
					conn.disconnect();
				}
			}
		});
		try {
			return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw e;
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted: " + url);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IOException(cause);
		}
	}

	private static void writeMultipart(OutputStream out, Map<String, ?> params, File file) throws IOException {
		try {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				Object value = entry.getValue();
				out.write(("--" + BOUNDARY + CRLF
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF
						+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
						+ (value == null ? "" : String.valueOf(value)) + CRLF).getBytes("UTF-8"));
			}
			if (file != null) {
				out.write(("--" + BOUNDARY + CRLF
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + CRLF
						+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
				out.write(readAll(new FileInputStream(file)));
				out.write(CRLF.getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}
}
