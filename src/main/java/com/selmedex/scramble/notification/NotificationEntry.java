/*
 * A list row for one LaunchableNotification, with a small square icon on the left and white text
 * to its right. The constructor builds both children once. refreshData fills them from a
 * notification and can be called again with another one, so the same row can be rebound.
 */
package com.selmedex.scramble.notification;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.scramble.Common;

public class NotificationEntry extends RelativeLayout {
	View icon;
	TextView notificationText;
	private static final String TAG = "NotificationEntry";
	public NotificationEntry(Context context) {
		super(context);
		// 2% of the screen height, used as the icon's top and bottom margin and as the text's
		// padding on every side.
		int vmargin = Common.percentHeightToPixel(2);
		RelativeLayout.LayoutParams params = new LayoutParams(Common.percentWidthToPixel(5), Common.percentWidthToPixel(5));
		
		icon = new View(context);
		icon.setLayoutParams(params);
		// The text's RIGHT_OF rule refers to this id.
		icon.setId(1000);
		
		// params is already the icon's params object, so these margins still apply to it.
		params.bottomMargin = vmargin;
		params.topMargin = vmargin;
		addView(icon);
		
		notificationText = new TextView(context);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(Common.percentWidthToPixel(0.5f), 0, Common.percentWidthToPixel(0.5f), 0);
		params.addRule(RelativeLayout.RIGHT_OF, 1000);
		Common.setupTextFont(notificationText);
		notificationText.setLayoutParams(params);
		notificationText.setTextColor(Color.WHITE);
		notificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		notificationText.setPadding(vmargin, vmargin, vmargin, vmargin);
		addView(notificationText);
		
		
	}
	
	public void refreshData(LaunchableNotification notification) {
		notificationText.setText(notification.getSlideText() + ". " + notification.getEntryText());
		
		icon.setBackgroundResource(notification.getNotificationIcon());
		
		// Unread notifications show in bold and read ones in the normal face.
		if(notification.isRead()){
			notificationText.setTypeface(Common.norm);
		}else{
			notificationText.setTypeface(Common.normbold);
		}
		// Keeps the notification on the row, so anything holding the view can get it back with
		// getTag.
		setTag(notification);
	}

}
