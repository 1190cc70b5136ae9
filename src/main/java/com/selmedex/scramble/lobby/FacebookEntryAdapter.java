/*
 * Supplies a FacebookEntry row for each Player item; every row it creates uses the type given at
 * construction.
 */
package com.selmedex.scramble.lobby;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selmedex.client.Player;

/**
 * Adapter creating a FacebookEntry for each player
 */
public class FacebookEntryAdapter extends ArrayAdapter<Player> {

	@SuppressWarnings("unused")
	private static final String TAG = "FacebookEntryAdapter";
	private int type;
	
	public FacebookEntryAdapter(Context ctx, int type) {
		super(ctx, android.R.layout.simple_list_item_1, android.R.id.text1);
		this.type = type;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is only rebound through refreshData, so it must be a FacebookEntry made
		// by this adapter.
		if (convertView == null) {
			convertView = new FacebookEntry(this.getContext(), this.getItem(position), type);
		}
		((FacebookEntry)convertView).refreshData(this.getItem(position));
		return convertView;
	}
}
