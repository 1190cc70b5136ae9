/*
 * Single-method callback that receives a request's response text, with no state argument.
 */
package com.selmedex.client.facebook;

public interface FacebookCallback {
	
	public void onComplete(String response);

}
