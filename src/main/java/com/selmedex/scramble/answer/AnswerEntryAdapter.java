/*
 * Feeds the answer list with AnswerEntry rows, creating a row only when the list has none to
 * reuse. For each word it checks both players' answered lists to decide which bullets turn green.
 */
package com.selmedex.scramble.answer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AnswerEntryAdapter extends ArrayAdapter<String> {
	@SuppressWarnings("unused")
	private static final String TAG = "AnswerEntryAdapter";
	
	/**
	 * Expected to hold two entries, as AnswerActivity builds it; index 1 is read on every bind.
	 */
	private ArrayList<ArrayList<String>> answered;
	private WeakReference<AnswerActivity> activity;
	private boolean isSingle;
	int highlighted = -1;
	
	public AnswerEntryAdapter(AnswerActivity activity, ArrayList<ArrayList<String>> answered, boolean isSingle) {
		// Starts with no items, so words must be added through the ArrayAdapter methods before
		// getItem returns them.
		super(activity, android.R.layout.simple_list_item_1, android.R.id.text1);
		this.answered = answered;
		this.isSingle = isSingle;
		this.activity = new WeakReference<AnswerActivity>(activity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are created only when none is handed back for reuse; a reused row is fully rebound
		// below.
		if (convertView == null) {
			convertView = new AnswerEntry(activity.get(), isSingle);
		}
		
		((AnswerEntry)convertView).updateData(getItem(position), answered.get(0)==null?false:
			answered.get(0).contains(getItem(position)), answered.get(1)==null?false:
				answered.get(1).contains(getItem(position)), position);
		
		// A null player list counts as not found, so both bullets show black for that player.
		return convertView;
	}
}
