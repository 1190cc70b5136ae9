/*
 * Shows the word being spelled in a bar at the bottom of the activity's header and plays a verdict
 * animation when the word is judged. Letters build up in the word buffer and are mirrored to
 * wordText. correct, existed and wrong clear the buffer, tint the text and overlay, and call
 * startTransition. While that transition runs, isAnimating stops append from redrawing, so the
 * judged word stays on screen. The restorer listener then shows whatever was typed meanwhile and
 * resets the colour.
 */
package com.selmedex.scramble.game;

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

public class WordMonitor extends RelativeLayout {
	public final int ID = 500;
	protected StringBuilder word;
	protected TextView wordText;
		
	protected Animation starterAnim;
	protected Animation restoreAnim;
	protected View overlay;	
	/**
	 * Overlay backgrounds, one per verdict; normal is the bar's own background.
	 */
	protected Drawable wrong, correct, existed, normal;		
	protected Animation overlayFade;
	protected Animation overlayAppear;
	
	/**
	 * Attached to starterAnim, so it runs when the verdict animation ends. It redraws the buffer,
	 * which may hold letters appended during the animation, starts the restore and overlay fade,
	 * and clears isAnimating.
	 */
	protected Animation.AnimationListener restorer = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
        	wordText.setText(word);
            wordText.startAnimation(restoreAnim);
            overlay.startAnimation(overlayFade);
            wordText.setTextColor(Color.BLACK);
            isAnimating = false;
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}            
	};
	private boolean isAnimating = false;
	
	public WordMonitor(GameActivity activity, int headerFooter){
		super(activity);
		int TEXT_SIZE;
		
		// 76800 pixels is a 320 by 240 screen; at or below it the base size is 18, otherwise 22,
		// before scaling by getFontDp.
		if(Common.pixels <= 76800) TEXT_SIZE = 18; // QVGA or smaller
		else TEXT_SIZE = 22;
		
		TEXT_SIZE = Common.getFontDp(TEXT_SIZE);		
		
		setId(ID);
		wordText = new TextView(activity);
		word = new StringBuilder();
		wrong = activity.getResources().getDrawable(R.drawable.word_monitor_wrong);
		correct = activity.getResources().getDrawable(R.drawable.word_monitor_correct);
		existed = activity.getResources().getDrawable(R.drawable.word_monitor_exist);
		normal = activity.getResources().getDrawable(R.drawable.menu_button_background);
		
		setBackgroundDrawable(normal);				
		
		// The bar is 60% of the display width and 38% of headerFooter high. For example,
		// headerFooter 100 gives a 38 px bar with an 8 px bottom margin.
		LayoutParams params = new LayoutParams(
				(int)(Common.display.getWidth()*0.6), (int)(headerFooter*0.38));
							
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.setMargins(0, 0, 0, (int)(headerFooter*0.08));
		setLayoutParams(params);		
		
		activity.header.addView(this);
		
		RelativeLayout.LayoutParams pm = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		// The overlay is added before wordText, so it sits beneath the text; both fill the bar.
		overlay = new View(activity);
		overlay.setLayoutParams(pm);		
		overlay.setVisibility(View.INVISIBLE);
		addView(overlay);
		
				
		wordText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
		wordText.setTextColor(Color.BLACK);
		wordText.setTypeface(Typeface.DEFAULT_BOLD);
		wordText.setLayoutParams(pm);
		wordText.setGravity(Gravity.CENTER);
		wordText.setTextScaleX(1.05f);
        addView(wordText);
        
        //init textView animation
        restoreAnim = AnimationUtils.loadAnimation(activity, R.anim.wordmonitorrestore);
        
        // The lite starter animation is used on devices flagged slow.
        if(Common.isSlow)
        	starterAnim = AnimationUtils.loadAnimation(activity, R.anim.wordmonitorstarter_lite);
        else
        	starterAnim = AnimationUtils.loadAnimation(activity, R.anim.wordmonitorstarter);        
        
        overlayFade = AnimationUtils.loadAnimation(activity, R.anim.overlayfade);
        overlayAppear = AnimationUtils.loadAnimation(activity, R.anim.overlayappear);
        
        starterAnim.setAnimationListener(restorer);
        
        //END
        
        //init score animation
        TranslateAnimation trans = new TranslateAnimation(
        		Animation.RELATIVE_TO_PARENT,0,
        		Animation.RELATIVE_TO_PARENT,0,
        		Animation.ABSOLUTE,0,
        		Animation.ABSOLUTE, -0.11f*headerFooter);        		
        
        trans.setDuration(350L);		
		
        AlphaAnimation alphaFadeout = new AlphaAnimation(1, 0);
        alphaFadeout.setDuration(50);
        alphaFadeout.setStartOffset(350);
		
		AlphaAnimation alphaFadein = new AlphaAnimation(0, 1);
		alphaFadein.setDuration(50);
		
		// false keeps each child animation's own interpolator.
		scoreAnim = new AnimationSet(false);
		scoreAnim.addAnimation(trans);
		scoreAnim.addAnimation(alphaFadein);
		scoreAnim.addAnimation(alphaFadeout);		
		
		// These fill settings hold the first and last frames, so the animated view stays faded out
		// after the set ends.
		scoreAnim.setFillAfter(true);
        scoreAnim.setFillEnabled(true);        
        scoreAnim.setFillBefore(true);
        
        //END ANIMATION 
		
        hide();
		
	}
	
	/**
	 * The animation used for scoreTextView.
	 */
	AnimationSet scoreAnim;
	
	public String toString(){
		return word.toString();
	}
	
	public void append(CharSequence ch){
		
		word.append(ch);
		if(!isAnimating)
			wordText.setText(word);
	}
	
	public int length() {
		return word.length();
	}
	
	/**
	 * Removes one tile's letters. For a Qu tile, "AQU" becomes "AQ", and the trailing Q is then
	 * dropped too, leaving "A". An empty buffer is left unchanged.
	 */
	public void delete() {
		if(word.length() != 0) {
			word.deleteCharAt(word.length()-1);
			
			// a "Qu" tile is two characters, drop the Q as well
			final char Q  = 'Q';
			if(word.length() > 0 && (word.charAt(word.length()-1) == Q)){
				word.deleteCharAt(word.length()-1);
			}		
			
			wordText.setText(word);
		}
	}	
	
	/**
	 * Returns the word before clearing it, so the caller receives the accepted text; existed and
	 * wrong simply discard it.
	 */
	public String correct() {	
		String ret = word.toString();
		word.delete(0, word.length());
		wordText.setTextColor(Color.argb(180, 0, 180, 0));
		overlay.setBackgroundDrawable(correct);
		startTransition();
		return ret;
	}
	
	public void existed(){
		word.delete(0, word.length());
		wordText.setTextColor(Color.argb(180, 239, 209, 0));
		overlay.setBackgroundDrawable(existed);
		startTransition();
		
	}
	
	public void wrong(){
		word.delete(0, word.length());
		wordText.setTextColor(Color.argb(180, 220, 0, 0));
		overlay.setBackgroundDrawable(wrong);
		startTransition();		
	}

	protected void startTransition() {
		isAnimating = true;
		wordText.startAnimation(starterAnim);					
		overlay.startAnimation(overlayAppear);		
	}
	
	/**
	 * Unlike the verdict methods, this empties the display at once, with no animation or colour
	 * change.
	 */
	public void clear() {
		wordText.setText("");
		word.delete(0, word.length());
	}	
	
	public void hide(){
		wordText.setVisibility(View.INVISIBLE);
	}
	
	public void show(){
		wordText.setVisibility(View.VISIBLE);
	} 
}
