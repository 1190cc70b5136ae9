/*
 * A base notification that holds only its slide text, set once in the constructor.
 */
package com.selmedex.scramble.notification;

public class Notification {
	private String slideText;

	public String getSlideText() {
		return slideText;
	}

	public Notification(String slideText){
		this.slideText = slideText;
	}
}
