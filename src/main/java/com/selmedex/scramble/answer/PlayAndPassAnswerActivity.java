/*
 * Shows the answers after a pass-and-play round on one device, where both slots are generic
 * "Player 1" and "Player 2" and their scores come from config. The "pnp" value in config tells
 * which player's turn has just ended. After player 1 the new-game button reads "Next Player" and
 * relaunches with this config carrying pnp 2. Otherwise the button starts a new game from the
 * board size, mode and time in config.
 */
package com.selmedex.scramble.answer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.game.GameLauncher;
import com.selmedex.scramble.game.ListGameActivity;

public class PlayAndPassAnswerActivity extends AnswerActivity {
	private static final String TAG = "MultiplayerAnswerActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postCreateAdjust();
	}
    
	private void postCreateAdjust() {
		// A pnp of 1 means only player 1 has played, so player 2's score and word count show
		// "---"; values above 1 show highscore2 and the size of answered.get(1).
		int pnp = config.getInt("pnp");
		
		AnswerEntryAdapter adapter = new AnswerEntryAdapter(this,answered, false);
		for(String s: answers) adapter.add(s);
		if(mode == GameActivity.GAME_MODE_GUIDED)
			adapter.remove(answers[answers.length-1]);
		
		if(pnp == 1) ((TextView)findViewById(R.id.newGameButton)).setText("Next Player");
		
		ListView listView = (ListView) this.findViewById(R.id.wordList);
		listView.setAdapter(adapter);
		
		((TextView)findViewById(R.id.profile1Name)).setText("Player 1");
		((ImageView)findViewById(R.id.profile1View)).setImageResource(R.drawable.profilepic_null);
		((TextView)findViewById(R.id.profile2Name)).setText("Player 2");
		((ImageView)findViewById(R.id.profile2View)).setImageResource(R.drawable.profilepic_null);
		
		((TextView)findViewById(R.id.score1Text)).setText(""+config.getInt("highscore1"));
		((TextView)findViewById(R.id.score2Text)).setText(pnp > 1 ? ""+config.getInt("highscore2") : "---");
		
		((TextView)findViewById(R.id.word1Text)).setText(answered.get(0).size()+"");
		((TextView)findViewById(R.id.word2Text)).setText(pnp > 1 ? answered.get(1).size()+"" : "---");
    	
    	// Both profile views get the same size: 30% of screen width wide and 18% high.
    	int size = Common.percentWidthToPixel(30.f);
    	int profsize = Common.percentWidthToPixel(18.f);
    	LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(size, profsize);
		findViewById(R.id.profile1View).setLayoutParams(l);
		findViewById(R.id.profile2View).setLayoutParams(l);
	}
	
	@Override
	public void onNewGameClicked(View v) {
		int pnp = this.config.getInt("pnp");

		GameLauncher launcher;
		SoundManager.playButtonPressed();
		
		// For pnp 1 the value is raised to 2 and written back into the same config that is handed
		// to the launcher.
		if(pnp == 1) {
			pnp += 1;
			this.config.putInt("pnp", pnp);
			// Guided mode launches ListGameActivity and every other mode launches GameActivity, in
			// both branches.
			if(this.config.getInt("mode") == GameActivity.GAME_MODE_GUIDED)
				launcher = new GameLauncher(this, ListGameActivity.class, this.config, true);
			else
				launcher = new GameLauncher(this, GameActivity.class, this.config, true);
		}
		else {
			// pnp 2 wraps back to 1; any other value is passed to the launcher unchanged.
			if(pnp == 2)
				pnp = 1;
			if(this.config.getInt("mode") == GameActivity.GAME_MODE_GUIDED)
				launcher = new GameLauncher(this, ListGameActivity.class, this.config.getInt("board_size"), this.config.getInt("mode"), this.config.getInt("game_time"), true, pnp);
			else
				launcher = new GameLauncher(this, GameActivity.class, this.config.getInt("board_size"), this.config.getInt("mode"), this.config.getInt("game_time"), true, pnp);
		}
		
		showLoading(launcher);
	}
}
