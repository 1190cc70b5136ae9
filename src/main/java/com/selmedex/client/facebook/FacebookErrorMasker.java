/*
 * Adapts an AsyncFacebookRunner request listener to the single-method FacebookCallback. Each
 * failure callback is logged under one tag and not passed on, and a FacebookError also shows a
 * user notification. Only a successful response reaches the wrapped callback, and the request
 * state object is dropped.
 */
package com.selmedex.client.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationPanel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * class to hide the errors from the binded object
 * */
class FacebookErrorMasker implements AsyncFacebookRunner.RequestListener{
	
	private static final String FACEBOOK_FAILED = "Invalid Facebook account";
	private static final String TAG = "FacebookCallback";
	/**
	 * Set once in the constructor and called without a null check, so it must not be null when a
	 * response arrives.
	 */
	FacebookCallback callback;
	
	public FacebookErrorMasker(FacebookCallback callback){
		this.callback = callback;
	}

	/**
	 * all error methods just log the error
	 * (facebook error also shows a notification)
	 * */
	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		Common.logError(TAG, e);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Common.logError(TAG, e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Common.logError(TAG, e);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Common.logError(TAG, e);
		NotificationPanel.showNotification(new Notification(FACEBOOK_FAILED));
	}

	@Override
	public void onComplete(String response, Object state) {
		// The callback sees only the response string; the state object is discarded.
		callback.onComplete(response);
	}

}
