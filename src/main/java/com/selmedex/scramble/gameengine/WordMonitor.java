/*
 * Shows the word the player is building as a box at the bottom of the activity header, and plays a
 * coloured transition when that word is judged. append and delete edit the word buffer and copy it
 * into the text view. correct, existed and wrong each empty the buffer, tint the text, pick an
 * overlay drawable and start the transition. While the transition runs, append keeps adding to the
 * buffer without repainting, and the restorer listener repaints the buffered word when the starter
 * animation ends. The constructor also creates the activity's delta score label inside this box.
 */
package com.selmedex.scramble.gameengine;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;

/*
 * Box displaying letter selected
 */
public class WordMonitor extends RelativeLayout {
	/**
	 * IDENTIFY
	 */
	public final int ID = 500;

	/**
	 * VIEWS
	 */
	protected TextView wordText;
	protected View overlay;

	/**
	 * CACHES
	 */
	protected StringBuilder word;
	/**
	 * Set by startTransition and cleared by restorer when starterAnim ends. While it is set,
	 * append skips repainting, so letters typed during the transition appear only when the
	 * restorer runs.
	 */
	private boolean isAnimating = false;
	protected Drawable wrong, correct, existed, normal;
	protected Animation starterAnim, restoreAnim;
	protected Animation overlayFade, overlayAppear;
	AnimationSet scoreAnim;
	
	@SuppressWarnings("deprecation")
	public WordMonitor(final GameActivity activity, int headfootHeight) {
		super(activity);
		int font;
		// Text size in dip is 14 at or below 76800 screen pixels, 36 on small tablets and 22
		// otherwise. The delta score label uses 1.15 times this size.
		if (Common.pixels <= 76800f) font = 14;
		else if (Common.isSmallTablet) font = 36;
		else font = 22;

		// basic setup
		this.setId(ID);
		this.wordText = new TextView(activity);
		this.word = new StringBuilder();
		
		// prepare drawable
		wrong = activity.getResources().getDrawable(R.drawable.word_monitor_wrong);
		correct = activity.getResources().getDrawable(R.drawable.word_monitor_correct);
		existed = activity.getResources().getDrawable(R.drawable.word_monitor_exist);
		normal = activity.getResources().getDrawable(R.drawable.menu_button_background);
		this.setBackgroundDrawable(normal);

		// set layout of the word monitor
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams((int)(Common.display.getWidth() * 0.6), (int)(headfootHeight * 0.38));
		// The box is 60% of the display width and 38% of headfootHeight tall, with a bottom margin
		// of 8%. For headfootHeight 200 that is 76 px tall and 16 px above the header's bottom.
		r.addRule(RelativeLayout.CENTER_HORIZONTAL);
		r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		r.setMargins(0, 0, 0, (int)(headfootHeight * 0.08));
		this.setLayoutParams(r);
		// The constructor adds this view to the activity's header, so the header must exist before
		// construction.
		activity.header.addView(this);

		// set layout of the overlay
		r = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.overlay = new View(activity);
		overlay.setLayoutParams(r);
		overlay.setVisibility(View.INVISIBLE);
		this.addView(overlay);

		// set layout of the word text
		wordText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		wordText.setTextColor(Color.BLACK);
		wordText.setTypeface(Typeface.DEFAULT_BOLD);
		// The word text shares the overlay's fill-parent params object, so both cover the whole
		// box. Because the overlay is added first, it is drawn behind the text.
		wordText.setLayoutParams(r);
		wordText.setGravity(Gravity.CENTER);
		wordText.setTextScaleX(1.05f);
		this.addView(wordText);
		
		// prepare animations
		restoreAnim = AnimationUtils.loadAnimation(activity, R.anim.wordmonitorrestore);
		if (Common.isSlow) starterAnim = AnimationUtils.loadAnimation(activity, R.anim.wordmonitorstarter_lite);
		else starterAnim = AnimationUtils.loadAnimation(activity, R.anim.wordmonitorstarter);
		overlayFade = AnimationUtils.loadAnimation(activity, R.anim.overlayfade);
		overlayAppear = AnimationUtils.loadAnimation(activity, R.anim.overlayappear);
		starterAnim.setAnimationListener(restorer);
		
		// scoreAnim lifts its target by 0.11 of headfootHeight over 350 ms, which is 22 px for
		// 200. It fades in over the first 50 ms and out from 350 to 400 ms, and fill-after leaves
		// the target invisible at the end.
		TranslateAnimation trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0f, 0, 0.0f, 0, (float) -0.11 * headfootHeight );
		trans.setDuration(350);
		AlphaAnimation disappear = new AlphaAnimation(1, 0);
		disappear.setDuration(50);
		disappear.setStartOffset(350);
		AlphaAnimation appear = new AlphaAnimation(0, 1);
		appear.setDuration(50);
		scoreAnim = new AnimationSet(false);
		scoreAnim.addAnimation(trans);
		scoreAnim.addAnimation(appear);
		scoreAnim.addAnimation(disappear);
		scoreAnim.setFillAfter(true);
		scoreAnim.setFillEnabled(true);
		scoreAnim.setFillBefore(true);

		// setup the Delta Score display
		r = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		r.setMargins(0, 0, Common.percentWidthToPixel(2), 0);
		r.addRule(RelativeLayout.CENTER_VERTICAL);
		r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The label is stored on the activity and parented here, aligned to the right edge and
		// vertically centred.
		activity.deltaScoreText = new TextView(activity);
		Common.setupTextFont(activity.deltaScoreText);
		activity.deltaScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1.15f * font);
		activity.deltaScoreText.setLayoutParams(r);
		activity.deltaScoreText.setTextColor(Color.rgb(121, 207, 51));
		activity.deltaScoreText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		activity.deltaScoreText.setTextScaleX(1.25f);
		this.addView(activity.deltaScoreText);
		
		// hide and show affect only the word text; the box background and the delta score label
		// stay visible.
		hide();
	}

	/**
	 * get the word from this monitor
	 */
	@Override
	public String toString() {
		return this.word.toString();
	}

	public void append(CharSequence c) {
		word.append(c);
		if (!isAnimating) wordText.setText(word);
	}
	
	public int length() {
		return word.length();
	}

	/**
	 * Removes one character, then also removes a Q left at the end, so "SQU" becomes "S" in one
	 * call. An empty word is left untouched.
	 */
	public void delete() {
		if (word.length() != 0) {
			word.deleteCharAt(word.length() - 1);
			// if the last char is Q, it should be QU
			if (word.length() > 0 && word.charAt(word.length() - 1) == 'Q')
				word.deleteCharAt(word.length() - 1);
			wordText.setText(word);
		}
	}

	public int correct() {
		// The score is taken before the buffer is emptied, because calculateScore reads the
		// current word.
		int score = Score.calculateScore(word.toString());
		word.delete(0, word.length());
		// change the display
		wordText.setTextColor(Color.argb(180, 0, 180, 0));
		overlay.setBackgroundDrawable(correct);
		startTransition();
		return score;
	}

	public void existed() {
		word.delete(0, word.length());
		wordText.setTextColor(Color.argb(180, 239, 209, 0));
		overlay.setBackgroundDrawable(existed);
		startTransition();
	}

	public void wrong() {
		word.delete(0, word.length());
		wordText.setTextColor(Color.argb(180, 220, 0, 0));
		overlay.setBackgroundDrawable(wrong);
		startTransition();
	}

	protected Animation.AnimationListener restorer = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// The buffer was cleared when the transition started, so this shows only what was
			// appended during it. It then runs the restore and overlay fade animations and returns
			// the text to black.
			wordText.setText(word);
			wordText.startAnimation(restoreAnim);
			overlay.startAnimation(overlayFade);
			wordText.setTextColor(Color.BLACK);
			isAnimating = false;
		}
	};

	protected void startTransition() {
		isAnimating = true;
		wordText.startAnimation(starterAnim);
		overlay.startAnimation(overlayAppear);
	}
	
	public void clear() {
		this.wordText.setText("");
		this.word.delete(0, word.length());
	}

	public void hide()
	{
		wordText.setVisibility(View.INVISIBLE);
	}

	public void show()
	{
		wordText.setVisibility(View.VISIBLE);
	}
}
