/*
 * Counts a game clock down one second at a time on a background thread and mirrors it to the
 * activity's time text. start() launches countDown, which calls addSecond(modifier) once a second.
 * addSecond changes the shared volatile second and posts UI work through handler. When second
 * reaches zero the loop ends, and runTimesUp calls activity.timesup(). pause, resume and stop only
 * flip volatile flags that the loop reads.
 */
package com.selmedex.scramble.game;

import android.graphics.Color;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.game.ability.Ability;

public class Timer extends RelativeLayout {
	private static final String TAG = "Timer";
	
	GameActivity activity;
	private int totalTime;
	private volatile int second = 0;
	/**
	 * Amount a regular tick adds; addSecond treats a call whose argument equals it as a clock tick
	 * rather than a bonus.
	 */
	private int modifier = -1;
	volatile boolean isPaused = false;
	volatile boolean isStopped = false;
	volatile boolean triggerEnd = true;
	/**
	 * Bound to the looper of the thread that builds the timer, so runnables posted from the
	 * countdown thread run back on that thread.
	 */
	Handler handler = new Handler();
	private Animation timeBonusAnim;
	
	Runnable runTimesUp = new Runnable() {
		@Override
		public void run() {
			activity.timesup();
		}
	};
	
	Runnable countDown = new Runnable() {		
		@Override
		public void run() {						
			// Each pass checks for a stop, ticks, then sleeps one second. While paused, addSecond
			// leaves second unchanged and returns true, so the loop keeps idling.
			while(!isStopped && addSecond(modifier)){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}			
			// stop(false) leaves this false, so the loop exits without calling timesup(). For
			// example, second 2 ticks to 1, then to 0; addSecond returns false, and with
			// triggerEnd true runTimesUp is posted.
			if(triggerEnd) handler.post(runTimesUp);					
		}		
	};
	
	Runnable updateBars = new Runnable() {
		public void run() { 
			updateUI();
		}
	};	
	
	public Timer(GameActivity activity, int time) {
		super(activity);
		this.activity = activity;
		totalTime = time;
		second = time;
		setId(202);
		
		this.activity.timeTextHighlight = new TextView(activity);
		this.activity.timeTextHighlight.setBackgroundResource(R.drawable.time_warn);
		timeBonusAnim = AnimationUtils.loadAnimation(activity, R.anim.timebonusanimate);				
	}
	
	public int getSecond(){
		return second;
	}
	
	public int getTotalTime(){
		return totalTime;
	}

	public void setSecond(int second) {
		this.second = second;
	}
	
	public void start(){		
		new Thread(countDown).start();
	}
	
	public void resume(){
		isPaused = false;		
	}
	
	public void pause(){
		isPaused = true;
	}
	
	public void stop(boolean endGame){
		// triggerEnd is written before isStopped, so the loop already reads the chosen end
		// behaviour when it sees the stop.
		triggerEnd = endGame;
		isStopped = true;
	}
	
	/**
	 * Returns false only once an unpaused change leaves second at or below zero, which ends the
	 * countdown loop. Bonus callers may pass any positive amount, and a paused call changes
	 * nothing and posts nothing.
	 */
	public boolean addSecond(int sec){
		boolean result = true;
		if(!isPaused) {		
			// regular countdown tick: ability 4 turns the tick into a gain
			if(sec == modifier){
				if(activity.abilityManager.abilitiesAreActive())
					SoundManager.playSound(SoundManager.ITEM_TICK);
				if(activity.abilityManager.abilityIsActive(Ability.ID_REVERSE_TICK)){
					sec = 1;
				}	
			}	
			
			second += sec;
			
			// Only gains, including a reversed tick, flash the highlight green.
			if(sec > 0) {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						activity.timeTextHighlight.setTextColor(Color.GREEN);
						activity.timeTextHighlight.setBackgroundResource(R.drawable.time_bonus);
						activity.timeTextHighlight.startAnimation(timeBonusAnim);						
					}
				});				
			}
			handler.post(updateBars);
			if (second <= 0) result = false;				
		}

		return result;
	}
	
	private void updateUI(){
		// Runs on the handler's thread and reads second then, so it shows the latest value; the
		// warnings fire only at exactly 60, 30 and 10.
		activity.timeText.setText(Common.timeToString(second));
		
		if(second==60 || second==30 || second==10) {
			SoundManager.playSound(SoundManager.TIME_WARN);
			activity.timeTextHighlight.setTextColor(Color.RED);
			activity.timeTextHighlight.startAnimation(timeBonusAnim);
		}
		if(second == 1) {
			activity.abilityManager.activateAbilityId(Ability.ID_WORDS_FOR_TIME);
		}
	}
}
