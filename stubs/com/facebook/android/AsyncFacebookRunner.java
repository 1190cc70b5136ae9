// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs Facebook.request on a thread of its own.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Only this overload exists here; the SDK's runner also has request overloads taking
	 * parameters, an HTTP method and a state object.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				String response;
				try {
					response = facebook.request(graphPath);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
					return;
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
					return;
				} catch (IOException e) {
					listener.onIOException(e, null);
					return;
				} catch (FacebookError e) {
					listener.onFacebookError(e, null);
					return;
				}
				listener.onComplete(response, null);
			}
		}).start();
	}
}
