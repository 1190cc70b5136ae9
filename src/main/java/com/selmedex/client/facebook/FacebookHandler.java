package com.selmedex.client.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.selmedex.client.Player;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.User;
import com.selmedex.scramble.notification.NotificationPanel;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Class to handle all facebook integration
 * */
public class FacebookHandler {
	
	//default setup for Facebook connection
	private static final String facebookID = "YOUR_FACEBOOK_APP_ID";
	protected static final String TAG = "FacebookHandler";
	
	//the main facebook object
	static Facebook facebook = new Facebook(facebookID);
	
	//a weak reference to the application's current acitiviy
	static WeakReference<BaseActivity> activity;
	
	/**
	 * load permissions saved in the user file
	 * */
	private static void prepareFacebook(){
		
		//load the access token
		String token=User.loadString("access_token");
		
		//load the required permission expire date
		String expiresText=User.loadString("access_expires");
		// A missing expiry loads as 0 and is then left unset on the Facebook object. A stored
		// value that is not a number makes Long.parseLong throw NumberFormatException.
		long expires=expiresText==null ? 0 : Long.parseLong(expiresText);
		
		//let facebook know about the access token
		if (token != null) {
			facebook.setAccessToken(token);
		}
		
		//set the permission expire date
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
	}
	
	/**
	 * check if this application is connected to the player's facebook account
	 * */
	public static boolean isFacebookConnected(){
		return facebook.isSessionValid();
	}
	
	/**
	 * validate current Facebook permissions
	 * or force requesting new ones
	 * 
	 * if token is valid, the player's information
	 * in the TouchApp server will be updated with 
	 * the current Facebook data
	 * */
	public static void authorizeAndUpdate(final BaseActivity activity){
		
		//prepare the authorization object
		prepareFacebook();
		
		//if the token is not valid
		//request a new authorization
		if(!facebook.isSessionValid()){
			
			//do the authorization in the UI thread
			FacebookHandler.activity = new WeakReference<BaseActivity>(activity);
			// The activity is held weakly, so a pending authorization does not keep it alive.
			activity.handler.post(new Runnable() {
				
				@Override
				public void run() {
					facebook.authorize(FacebookHandler.activity.get(), new String[]{}, new Facebook.DialogListener() {
						
						@Override
						public void onComplete(Bundle values) {	
							//save the token and expire date to the user file
							User.saveString("access_token", facebook.getAccessToken());
							// The expiry is stored as decimal text so that prepareFacebook can
							// parse it back with Long.parseLong.
							User.saveString("access_expires", facebook.getAccessExpires()+"");
							
							//now do the update
							Player.getPlayer().updateFacebookData(FacebookHandler.activity.get());
						}
						
						@Override
						public void onFacebookError(FacebookError e) {
							// All three failure paths act the same way: they clear the login flag
							// and pass null to the persistent notification.
							Player.isLoggingin=false;
							NotificationPanel.showPersistent(null);
						}
						
						@Override
						public void onError(DialogError e) {
							Player.isLoggingin=false;
							NotificationPanel.showPersistent(null);
						}
						
						@Override
						public void onCancel() {
							Player.isLoggingin=false;
							NotificationPanel.showPersistent(null);
						}
					});
				}
			});
			
		//the token is valid
		//update the information immediately
		}else{
			Player.getPlayer().updateFacebookData(activity);
		}
	}
	
	/**
	 * finish the authorization process and update the player information
	 * */
	public static void authorizeCallback(BaseActivity activity, int requestCode, int resultCode, Intent data) {
		// Order matters here: the SDK processes the authorization result first, and only then is
		// the player data updated.
		facebook.authorizeCallback(requestCode, resultCode, data);
		Player.getPlayer().updateFacebookData(activity);
	}
	
	/**
	 * Synchronous method to access graph hidden information
	 * */
	public static JSONObject sendSynchronousReqeust(Context context, String request){
		
		if(isFacebookConnected()){
			
			//make sure the token will not expire
			facebook.extendAccessTokenIfNeeded(context, null);
			
			try {
				// Any failure, including a reply that is not JSON, is logged and falls through to
				// return null.
				return new JSONObject(facebook.request(request));
			} catch (Exception e) {
				Common.logError(TAG, e);
			}
		}
		// Null is returned both when there is no connection and when the request fails.
		return null;
	}
	
	/**
	 * Asynchronous method to access graph hidden information
	 * */
	public static void sendReqeust(BaseActivity activity, String request, FacebookCallback event){
		
		//make sure the token is updated
		if(!isFacebookConnected()){
			// Without an activity, authorization cannot start, so the request is dropped and the
			// callback never fires.
			if(activity==null)return;
			// Authorization is posted to run later, so the request below may still be sent before
			// any valid session exists.
			authorizeAndUpdate(activity);
		}
		facebook.extendAccessTokenIfNeeded(activity, null);
		
		//the object to do the requests
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		// Errors are absorbed by the masker, so the event only sees successful responses.
		asyncRunner.request(request, new FacebookErrorMasker(event));
	}
	
	/**
	 * submit a 'like' for the player,
	 * then redirect the player to the fanpage
	 * */
	public static void redirectToFanpage(String link){
		Player.submitLike();
		Common.redirectToURL(link);
	}
}
