/*
 * Counts game seconds on a background thread and hands display work back through a Handler. start
 * launches a thread running countDown, which adds modifier (-1, or +1 when the total time is 0)
 * once per second through addSecond. addSecond posts updateBars, so updateUI runs on the Handler's
 * thread. pause, resume and stop only flip volatile flags that the loop reads. When the loop ends
 * with triggerEnd set, runTimesUp calls activity.timesup on the Handler's thread.
 */
package com.selmedex.scramble.gameengine;

import android.graphics.Color;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;

public class Timer extends RelativeLayout {
	private static final String TAG = "Timer";
	private int totalTime;
	/**
	 * Volatile because the counting thread writes it while the Handler's thread reads it in
	 * updateUI.
	 */
	private volatile int second = 0;
	private int modifier = -1;
	GameActivity activity;
	volatile boolean isPaused = false;
	volatile boolean isStopped = false;
	volatile boolean triggerEnd = true;
	/**
	 * Created in the constructor, so posted runnables run on the looper of the thread that builds
	 * the timer.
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
			// Ticks once per second until second reaches 0 or stop is called; a stop is checked
			// before the tick. While paused, addSecond returns true without changing second, so
			// the thread keeps sleeping.
			while (!isStopped && addSecond(modifier)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// stop(false) ends the loop without calling timesup.
			if (triggerEnd)				
				handler.post(runTimesUp);
		}
	};
	Runnable updateBars = new Runnable() {
		@Override
		public void run() {
			updateUI();
		}
	};

	public Timer(GameActivity activity, int totalTime) {
		super(activity);
		this.activity = activity;
		this.totalTime = totalTime;
		// In count-up mode second starts at 0 and only grows, so the loop ends only through stop.
		second = totalTime;
		// A total time of zero makes the timer count up instead of down
		if (totalTime == 0)
			modifier = 1;
		setId(202);
		activity.timeTextHighlight = new TextView(activity);
		activity.timeTextHighlight.setBackgroundResource(R.drawable.time_warn);
		timeBonusAnim = AnimationUtils.loadAnimation(activity, R.anim.timebonusanimate);
	}


	public int getSecond() {
		return this.second;
	}

	public int getTotalTime() {
		return this.totalTime;
	}

	/**
	 * The new value takes effect on the next tick, which adds modifier to it.
	 */
	public void setSecond(int s) {
		this.second = s;
	}

	public void start() {
		(new Thread(countDown)).start();
	}
	

	public void resume() {
		isPaused = false;
	}

	public void pause() {
		isPaused = true;
	}

	public void stop(boolean triggerEnd) {
		this.triggerEnd = triggerEnd;
		isStopped = true;
	}

	/**
	 * Returns false once second reaches zero or below, e.g. second 1 with amount -1 becomes 0 and
	 * ends the loop; while paused it returns true and changes nothing.
	 */
	public boolean addSecond(int amount) {
		if (!isPaused) {
			second += amount;
			handler.post(updateBars);
			if (second <= 0)
				return false;
		}
		return true;
	}

	private void updateUI() {
		activity.timeText.setText(Common.timeToString(second));
		// The warning fires only on these exact values, so it also fires when a count-up timer
		// passes them.
		if (second == 60 || second == 30 || second == 10) {
			SoundManager.playSound(SoundManager.TIME_WARN);
			activity.timeTextHighlight.setTextColor(Color.RED);
			activity.timeTextHighlight.startAnimation(timeBonusAnim);
		}		
	}
}
