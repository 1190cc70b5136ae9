/*
 * Receives a web service result, or null when the request failed.
 */
package com.selmedex.client.connection;

public interface WebServiceCallback {
	public void onResponseReceived(Object response);
}
