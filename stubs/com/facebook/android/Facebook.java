// Stand-in for the Facebook Android SDK's Facebook class: authorization completes at once with a token of its
// own, and Graph requests for "me" and "me/friends" answer from a fixed user and fixed friends. No network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	/** The stand-in's own user and friends. */
	public static final String USER_ID = "100001";
	public static final String USER_NAME = "Alex Tester";
	private static final String ME = "{\"id\":\"" + USER_ID + "\",\"name\":\"" + USER_NAME + "\",\"first_name\":\"Alex\","
			+ "\"gender\":\"male\",\"locale\":\"en_US\",\"birthday\":\"01/15/1990\"}";
	private static final String FRIENDS = "{\"data\":[{\"id\":\"100002\",\"name\":\"Sam Friend\"},"
			+ "{\"id\":\"100003\",\"name\":\"Kim Friend\"}]}";
	private static final String UNKNOWN = "{\"error\":{\"message\":\"Unknown path components\",\"type\":\"OAuthException\"}}";

	private static final String ISSUED_TOKEN = "stand-in-access-token";
	private static final long ISSUED_SECONDS = 60L * 24 * 60 * 60;

	private final String appId;
	private volatile String accessToken;
	private volatile long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** Listener of extendAccessTokenIfNeeded (the app passes null). */
	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Expiry time in milliseconds since the epoch; 0 means it never expires. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Completes at once, on the calling thread, with a fresh token. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = ISSUED_TOKEN;
		accessExpires = System.currentTimeMillis() + ISSUED_SECONDS * 1000;
		Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, "" + ISSUED_SECONDS);
		listener.onComplete(values);
	}

	/** Nothing to finish: authorize has already completed. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** The stand-in's tokens need no extension: returns false and never calls the listener. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	/** Graph JSON for "me" and "me/friends" (a leading '/' and a query are ignored); an error object otherwise. */
	public String request(String graphPath) throws MalformedURLException, IOException {
		if (graphPath == null) throw new MalformedURLException("No graph path");
		String path = graphPath;
		if (path.startsWith("/")) path = path.substring(1);
		int query = path.indexOf('?');
		if (query >= 0) path = path.substring(0, query);
		if (path.equals("me")) return ME;
		if (path.equals("me/friends")) return FRIENDS;
		return UNKNOWN;
	}
}
