/*
 * Callback for a game search request that parses the server response into a GameSet and hands it
 * to GameSet.newGameFound.
 */
package com.selmedex.client;

import android.content.Context;
import android.util.Log;

import com.selmedex.client.connection.WebServiceCallback;

public class GameFoundCallback implements WebServiceCallback {
	private static final String TAG = "GameFoundCallback";
	
	Context context;
	
	public GameFoundCallback(Context context) {
		this.context = context;
	}	

	public void onResponseReceived(Object response) {
		Log.e(TAG, "response = "+response);

		// A null response is passed on as a null game rather than parsed.
		if (response==null) GameSet.newGameFound(context, null);
		else {
			GameSet.newGameFound(context, new GameSet(response.toString()));
		}
		
	}
}
