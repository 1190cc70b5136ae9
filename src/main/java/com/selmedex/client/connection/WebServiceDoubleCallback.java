/*
 * Forwards a response to the data callback, then signals the optional load-done callback with
 * null, separating data handling from completion.
 */
package com.selmedex.client.connection;

public class WebServiceDoubleCallback implements WebServiceCallback {

	WebServiceCallback dataReceivedCallback;
	WebServiceCallback loadDoneCallback;
	
	public WebServiceDoubleCallback(WebServiceCallback dataReceivedCallback, WebServiceCallback loadDoneCallback) {
		this.loadDoneCallback = loadDoneCallback;
		this.dataReceivedCallback = dataReceivedCallback;
	}
	
	public void onResponseReceived(Object response) {
		dataReceivedCallback.onResponseReceived(response);
		// The load-done callback may be null.
		if (loadDoneCallback!=null) loadDoneCallback.onResponseReceived(null);
	}

}
