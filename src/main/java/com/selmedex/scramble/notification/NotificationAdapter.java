package com.selmedex.scramble.notification;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Adapter creating a NotificationEntry for each notification of the stack
 */
public class NotificationAdapter extends ArrayAdapter<LaunchableNotification> {

	public NotificationAdapter(Context ctx) {
		// getView below builds its own rows and never inflates this layout.
		super(ctx, android.R.layout.simple_list_item_1, android.R.id.text1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound to the new notification instead of being rebuilt.
		if (convertView == null) {
			convertView = new NotificationEntry(this.getContext());
		}
		((NotificationEntry)convertView).refreshData(this.getItem(position));
		return convertView;
	}
}
