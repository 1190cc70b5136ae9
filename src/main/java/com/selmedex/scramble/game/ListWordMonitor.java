/*
 * Keeps the letters typed so far in a StringBuilder while the header text shows the list's current
 * target word. correct, existed and wrong each empty the buffer, tint the text and overlay, then
 * start the transition. When the starter animation ends, restorer shows the current word again,
 * resets the colour to black and plays the restore and overlay-fade animations.
 */
package com.selmedex.scramble.game;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;

public class ListWordMonitor extends WordMonitor {

	private static final String TAG = "ListWordMonitor";

	protected Animation.AnimationListener restorer = new Animation.AnimationListener(){

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The word is read when the animation ends, so a pointer advanced by checkAnswer in
			// the meantime already shows the next word.
			wordText.setText(answerManager.getCurrentWord());
			wordText.startAnimation(restoreAnim);
			overlay.startAnimation(overlayFade);
			wordText.setTextColor(Color.BLACK);
		}};
			
	ListAnswerManager answerManager;

	private StringBuilder monitor;

	public ListWordMonitor(ListGameActivity context, RelativeLayout header, int headfootHeight) {
		super(context, headfootHeight);
		answerManager = (ListAnswerManager) context.answerManager;
		wordText.setText(answerManager.getCurrentWord());
		monitor = new StringBuilder();
		
		if (Common.isSlow){
			starterAnim = AnimationUtils.loadAnimation(context,
					R.anim.wordmonitorstarterlist_lite);
		} else {
			starterAnim = AnimationUtils.loadAnimation(context,
					R.anim.wordmonitorstarterlist);
		}
		starterAnim.setAnimationListener(restorer);
		restoreAnim = AnimationUtils.loadAnimation(context,
				R.anim.wordmonitorrestorelist);
	}

	@Override
	public void append(CharSequence c) {
		monitor.append(c);
	}

	@Override
	public void delete() {
		// Expects at least one letter; on an empty buffer the index is -1 and StringBuilder
		// throws.
		monitor.deleteCharAt(monitor.length() - 1);
	}

	@Override
	public int length() {
		return monitor.length();
	}

	@Override
	public String toString() {
		return monitor.toString();
	}

	@Override
	public String correct() {
		String s = monitor.toString();
		monitor.delete(0, monitor.length());
		// Green at alpha 180; existed and wrong use red at the same alpha, and restorer sets black
		// again.
		wordText.setTextColor(Color.argb(180, 0, 180, 0));
		super.overlay.setBackgroundDrawable(correct);
		super.startTransition();
		return s;
	}

	@Override
	public void existed() {
		monitor.delete(0, monitor.length());
		wordText.setTextColor(Color.argb(180, 180, 0, 0));
		overlay.setBackgroundResource(R.drawable.word_monitor_exist);
		startTransition();
	}

	@Override
	public void wrong() {
		monitor.delete(0, monitor.length());
		wordText.setTextColor(Color.argb(180, 180, 0, 0));
		overlay.setBackgroundResource(R.drawable.word_monitor_wrong);
		startTransition();
	}

	@Override
	public void clear() {
		monitor.delete(0, monitor.length());
	}

}
