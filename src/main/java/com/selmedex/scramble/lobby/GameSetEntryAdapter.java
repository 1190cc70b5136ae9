package com.selmedex.scramble.lobby;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selmedex.client.GameSet;

/**
 * Adapter creating a GameSetEntry for each game set
 */
public class GameSetEntryAdapter extends ArrayAdapter<GameSet> {

	public GameSetEntryAdapter(Context ctx) {
		// getView below builds its own rows and never inflates this layout.
		super(ctx, android.R.layout.simple_list_item_1, android.R.id.text1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound to the new game set instead of being rebuilt.
		if (convertView == null) {
			convertView = new GameSetEntry(this.getContext(), this.getItem(position));
		} else {
			((GameSetEntry)convertView).refreshData(this.getItem(position));
		}
		return convertView;
	}
}
