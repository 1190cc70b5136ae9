/*
 * Declares three callbacks with no arguments, named for a notification popup, for launching an
 * activity from a notification, and for a popup.
 */
package com.selmedex.scramble.notification;

public interface NotificationListener {
	public void onNotificationPopup();
	public void onNotificationLauchingActivity();
	public void onPopup();
}
