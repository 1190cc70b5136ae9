/*
 * Shows the answer list for a two-player game looked up by the "id" in config, filling each
 * player's found words from that game's stored score data. It also places the local player and the
 * opponent in the profile slots chosen by the player number. onCreate builds the screen once
 * through postCreateAdjust. onStart then starts a thread that waits on GameSet.games and, whenever
 * it wakes while game sets are loaded, posts postCreateAdjust back through handler so the views
 * are rebuilt. onStop clears contentRunning and interrupts that thread. When no game has the id,
 * the activity finishes instead.
 */
package com.selmedex.scramble.answer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.client.FlurryHandler;
import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.notification.NotificationStack;

import java.util.ArrayList;

public class MultiplayerAnswerActivity extends AnswerActivity {
	private static final String TAG = "MultiplayerAnswerActivity"; 
	private Thread contentMonitorThread;
	private GameSet gameSet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postCreateAdjust();
	}
    
	@Override
	public void onStart() {
		super.onStart();
		// A monitor is started only for a found game set and only while contentRunning is false,
		// which the monitor sets to true when it begins running.
		if(gameSet != null && !contentRunning) {
			contentMonitorThread = new Thread(contentMonitorRunnable);
			contentMonitorThread.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag ends the loop; the interrupt ends this thread even when a new one has
		// already set the flag again.
		contentRunning = false;
		if(contentMonitorThread != null)
			contentMonitorThread.interrupt();
	}
	
	private void postCreateAdjust() {
		int level = config.getInt("level");
		// getGameWithId can return null, which sends control to the finish() branch below.
		gameSet = GameSet.getGameWithId(config.getInt("id"));
		
		if(gameSet != null) {
			// Opening this game's answers removes its pending notification from the stack.
			NotificationStack.getStack().removeNotification(gameSet.getNotificationId());
			// Modes 2 and 3 replace bonuses with the list stored under "sgmst" + id + "_s", when
			// this phone has stored one.
			if(mode == GameActivity.GAME_MODE_BONUS || mode == GameActivity.GAME_MODE_COMBO) {
				String prefix = "sgmst" + gameSet.getId();
				@SuppressWarnings("unchecked")
				ArrayList<Double> bonuses = (ArrayList<Double>)User.loadObject(prefix+"_s", ArrayList.class);
				if(bonuses != null) {
					this.bonuses = new double[bonuses.size()];
					for(int i = 0; i < bonuses.size(); i++) {
						this.bonuses[i] = bonuses.get(i);
					}
				}
			}
			
			// answered is rebuilt on every call, so each rerun from the monitor replaces both
			// lists; index 0 belongs to player 1 and index 1 to player 2.
			answered = new ArrayList<ArrayList<String>>();
			answered.add(buildAnswerList(gameSet.getScoreData(1, level)));
			answered.add(buildAnswerList(gameSet.getScoreData(2, level)));
			
			AnswerEntryAdapter adapter = new AnswerEntryAdapter(this,answered, false);
			// The adapter receives every answer, and in guided mode the last answer is taken out
			// again.
			for(String s: answers) adapter.add(s);
			if(mode == GameActivity.GAME_MODE_GUIDED)
				adapter.remove(answers[answers.length-1]);
			ListView listView = (ListView) findViewById(R.id.wordList);
			listView.setAdapter(adapter);

			this.findViewById(R.id.newGameButton).setVisibility(View.GONE);
			
			// Player number 1 puts the local player in slot 1 and the opponent in slot 2, and
			// number 2 swaps them; only the opponent's picture is clickable, and any other number
			// leaves the profile views unchanged.
			if(gameSet.getPlayerNumber() == 1) {
				((TextView)findViewById(R.id.profile1Name)).setText(Player.getPlayer().getName());
				((ImageView)findViewById(R.id.profile1View)).setImageDrawable(Player.getPlayer().getAvatar(getBaseContext()));
				((TextView)findViewById(R.id.profile2Name)).setText(gameSet.getOpponent().getName());
				((ImageView)findViewById(R.id.profile2View)).setImageDrawable(gameSet.getOpponent().getAvatar(getBaseContext()));
				findViewById(R.id.profile2View).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						showPlayerInformation(gameSet.getOpponent());
					}});
				// System click sounds are turned off because the listener plays its own sound
				// through SoundManager.
				findViewById(R.id.profile2View).setSoundEffectsEnabled(false);
			}
			else if(gameSet.getPlayerNumber() == 2) {
				((TextView)findViewById(R.id.profile2Name)).setText(Player.getPlayer().getName());
				((ImageView)findViewById(R.id.profile2View)).setImageDrawable(Player.getPlayer().getAvatar(getBaseContext()));

				((TextView)findViewById(R.id.profile1Name)).setText(gameSet.getOpponent().getName());
				((ImageView)findViewById(R.id.profile1View)).setImageDrawable(gameSet.getOpponent().getAvatar(getBaseContext()));
				findViewById(R.id.profile1View).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						showPlayerInformation(gameSet.getOpponent());
					}});
				findViewById(R.id.profile1View).setSoundEffectsEnabled(false);
			}
			((TextView)findViewById(R.id.score1Text)).setText(""+(answered.get(0) == null ? "---" : gameSet.getScore(1,level)));
			((TextView)findViewById(R.id.score2Text)).setText(""+(answered.get(1) == null ? "---" : gameSet.getScore(2,level)));
			((TextView)findViewById(R.id.word1Text)).setText(answered.get(0) == null ? "---" :answered.get(0).size()+"");
			((TextView)findViewById(R.id.word2Text)).setText(answered.get(1) == null ? "---" : answered.get(1).size()+"");
			
	    	
	    	// Each profile view is 30% of the screen width wide and 18% of it high, and both views
	    	// share one params object.
	    	int size = Common.percentWidthToPixel(30.f);
	    	int profsize = Common.percentWidthToPixel(18.f);
	    	LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(size, profsize);
			findViewById(R.id.profile1View).setLayoutParams(l);
			findViewById(R.id.profile2View).setLayoutParams(l);
		}
		else
			finish();
	}
	
	/**
	 * Score data of "-1" gives null, which the score and word-count fields show as "---".
	 * Otherwise the string is split on "_" and field 0 is skipped. For example, "a_0_3_9" with
	 * five answers gives answers[0] and answers[3], and 9 is dropped.
	 */
	private ArrayList<String> buildAnswerList(String ansData) {
		ArrayList<String> words;
		if(ansData.equals("-1"))
			words = null;
		else {
			words = new ArrayList<String>();
			
			if(mode != GameActivity.GAME_MODE_GUIDED) {
				String[] s = ansData.split("_");
				for(int i = 1; i < s.length; i++) {
					int ind = -1;
					
					try {
			            ind = Integer.parseInt(s[i]);
			        } catch (Throwable t) { 
						FlurryHandler.logError(TAG, "buildAnswerList", t, ansData); 
					}
					
					if(ind >= 0 && ind < this.answers.length)
						words.add(this.answers[ind]);
				}
			}
			else {
				// In guided mode field 1 is a count of leading answers, capped at answers.length,
				// so "a_4" gives the first four. No catch surrounds this parse, so a non-numeric
				// count or a string without "_" throws here.
				int count = Integer.parseInt(ansData.split("_")[1]);
				
				for(int i = 0; i < count && i < this.answers.length; i++)
					words.add(this.answers[i]);
			}
		}
		
		return words;
	}
	
	/**
	 * volatile because onStop writes this flag on the UI thread while the monitor thread reads it.
	 */
	volatile boolean contentRunning = false;
	private Runnable contentMonitorRunnable = new Runnable() {
		public void run() {
			contentRunning = true;
			while(contentRunning && !(Thread.interrupted())) {
				// wait() requires holding the monitor of GameSet.games, so the check and the wait
				// share this block.
				synchronized(GameSet.games) {
					if(GameSet.isGameSetLoaded()) {
						handler.post(new Runnable() {
							public void run() { 
								// The flag is checked again on the UI thread because onStop may
								// have run between the post and this run.
								if(contentRunning && (MultiplayerAnswerActivity.this.findViewById(R.id.newGameButton) != null))
									MultiplayerAnswerActivity.this.postCreateAdjust(); 
							} 
						});
					}
					
					try {
						// wait() releases the lock until GameSet.games is notified or the thread
						// is interrupted, which ends it.
						GameSet.games.wait();
					} catch (InterruptedException e) { return; }
				}				
			}
		}
	};
	
}
