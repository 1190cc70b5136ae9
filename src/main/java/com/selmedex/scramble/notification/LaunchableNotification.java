/*
 * Adds to a Notification the text, icon and read state shown in a notification list, plus an id
 * that decides which activity opens on launch. setRead records when the notification first becomes
 * read, and NotificationStack uses that time to expire it. getLauchIntent decodes the id through
 * Notificable into a target class and a raw id extra. Equality depends on the id, which is how
 * NotificationStack finds and replaces duplicates.
 */
package com.selmedex.scramble.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selmedex.scramble.R;

public class LaunchableNotification extends Notification {
	
	public final static int ICON_STAR = R.drawable.notification_icon_star;
	public final static int ICON_HEART = R.drawable.notification_icon_heart;
	public final static int ICON_PLUS = R.drawable.notification_icon_plus;
	public final static int ICON_DIAMOND = R.drawable.notification_icon_diamond;

	private String entryText;
	private int notificationIcon;
	/**
	 * An encoded id from Notificable, or 0 when none is given, so all notifications built without
	 * one count as equal.
	 */
	private int notificableId;
	private boolean read;
	/**
	 * Zero until the first time the notification is marked read; setting read back to false does
	 * not reset it.
	 */
	private long readTime = 0;
	private static final String TAG = "LaunchableNotification";
	public LaunchableNotification(Notificable activity, String slideText, String entryText, int notificationIcon){
		super(slideText);
		
		this.notificableId = activity.getNotificationId();
		this.entryText = entryText;
		this.notificationIcon = notificationIcon;
		this.read = false;
	}
	public LaunchableNotification(String slideText, String entryText, int notificationIcon){
		super(slideText);
		this.notificableId = 0;
		this.entryText = entryText;
		this.notificationIcon = notificationIcon;
		this.read = false;
	}
	public int getNotificationIcon() {
		return notificationIcon;
	}
	public String getEntryText() {
		return entryText;
	}
	public long getReadTime() {
		return readTime;
	}
	public void setRead(boolean read) {
		// Only the change from unread to read records the time, so repeated setRead(true) keeps
		// the first read time.
		if(read && this.read == false)
			readTime = System.currentTimeMillis();
		this.read = read;
	}
	public boolean isRead(){
		return read;
	}
	
	public Intent getLauchIntent(Context context, boolean noStack){
		Log.e(TAG, "" + notificableId + "," + Notificable.getClassForId(notificableId )+ "," + Notificable.getRawId(notificableId));
		Intent i = new Intent(context, Notificable.getClassForId(notificableId));
		// FLAG_ACTIVITY_NEW_TASK lets the intent start an activity from a context that is not an
		// activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("nostack", noStack);
		i.putExtra("id", Notificable.getRawId(notificableId));
		return i;
	}
	public int getId(){
		return notificableId;
	}
	@Override
	public boolean equals(Object other){
		if(other != null){
			if(other == this)
				return true;
			else
				if(other.getClass() == this.getClass()){
					// Two notifications are equal when they have the same runtime class and id,
					// whatever their texts or read state.
					if(this.getId() == ((LaunchableNotification)other).getId())
						return true;
				}
		}
		return false;
		
	}
	
}
