package com.selmedex.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the picture at a URL once. Waiters synchronize on the wrapper, which is notified when the
 * load ends, successful or not; getBitmap stays null on failure.
 */
public class BitmapWrapper {

	private static final String TAG = "BitmapWrapper";
	private static final int TIMEOUT = 15000;

	private final String url;
	private final BitmapLoadedCallback afterLoad;
	private Bitmap bitmap;
	private boolean finished;

	/**
	 * @param afterLoad called after a successful load, may be null
	 * @param background true to load on a thread of its own
	 */
	public BitmapWrapper(String url, BitmapLoadedCallback afterLoad, boolean background) {
		this.url = url;
		this.afterLoad = afterLoad;
		if (background) {
			new Thread(new Runnable() {
				public void run() {
					load();
				}
			}).start();
		} else {
			load();
		}
	}

	private void load() {
		Bitmap loaded = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream in = connection.getInputStream();
			try {
				loaded = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Throwable e) {
			Log.e(TAG, url + " " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		synchronized (this) {
			bitmap = loaded;
			finished = true;
			notifyAll();
		}
		if (loaded != null && afterLoad != null)
			afterLoad.onBitmapLoaded(this);
	}

	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	/** True once the load has ended, successful or not. */
	public synchronized boolean isFinished() {
		return finished;
	}
}
