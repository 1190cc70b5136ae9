/*
 * Builds one row of the word list: a bullet for player 1, the word, and in two-player mode a
 * bullet for player 2. The constructor fixes the layout once, and updateData rebinds a reused row
 * to a new word. The selection colour comes from the activity's highlightPosition, so the row and
 * the click handler agree on which row is selected.
 */
package com.selmedex.scramble.answer;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;

import java.lang.ref.WeakReference;

public class AnswerEntry extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "AnswerEntry";
	
	/**
	 * Weak so a row does not keep the activity alive; updateData reads the selected position
	 * through it.
	 */
	private WeakReference<AnswerActivity> activity;
	private View p1, p2;
	private TextView txt;
	private boolean isSingle;
	
	public AnswerEntry(AnswerActivity context, boolean isSingle) {
		super(context);
		activity = new WeakReference<AnswerActivity>(context);
		this.isSingle = isSingle;
		setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(Common.percentWidthToPixel(2),Common.percentWidthToPixel(2));
				
		p1 = new View(context);
		vl.setMargins(Common.percentWidthToPixel(1), Common.percentHeightToPixel(.2f), Common.percentWidthToPixel(2), 0);
		p1.setLayoutParams(vl);
		// p1 is added first, which puts the text at child index 1, where AnswerActivity's click
		// handler looks for it.
		addView(p1);
		
		txt = new TextView(context);
		txt.setTextColor(Color.WHITE);
		txt.setBackgroundDrawable(null);
		Common.setupTextFont(txt);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(12));
		// A single player's list is left-aligned; with two bullets the word is centred between
		// them.
		txt.setGravity(isSingle ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(Common.percentWidthToPixel(20), Common.percentHeightToPixel(4));
		txt.setLayoutParams(l);
		txt.setPadding(0, 0, 0, 0);
		addView(txt);
		
		// The second bullet exists only in two-player mode, so p2 stays null when isSingle is
		// true.
		if (!isSingle) {
		vl = new LinearLayout.LayoutParams(Common.percentWidthToPixel(2),Common.percentWidthToPixel(2));

			vl.setMargins(Common.percentWidthToPixel(2), Common.percentHeightToPixel(.2f), Common.percentWidthToPixel(1), 0);
			p2 = new View(context);
			p2.setLayoutParams(vl);
			addView(p2);
		}
	}
	
	public void updateData(String s, boolean player1, boolean player2, int pos) {
		if (player1)
			p1.setBackgroundResource(R.drawable.answer_bullet_green);
		else
			p1.setBackgroundResource(R.drawable.answer_bullet_black);
		
		// The colour is set on every bind, because a recycled row may still carry the yellow of an
		// earlier position.
		if (activity.get().highlightPosition == pos)
			txt.setTextColor(Color.YELLOW);
		else
			txt.setTextColor(Color.WHITE);
		
		// Only the first letter is upper-cased and the rest is kept as given; s must be non-empty.
		txt.setText(s.substring(0, 1).toUpperCase() + s.substring(1));
		
		// Guarded by isSingle because p2 is never created for single-player rows.
		if (!isSingle) {
			if (player2)
				p2.setBackgroundResource(R.drawable.answer_bullet_green);
			else
				p2.setBackgroundResource(R.drawable.answer_bullet_black);
		}
	}
}
