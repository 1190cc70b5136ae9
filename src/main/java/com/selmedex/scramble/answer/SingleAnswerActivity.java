/*
 * Shows the answer list after a single-player game, using found-word lists taken from config under
 * "answered1" and "answered2". Only the local player's profile is shown, and the score and word
 * count appear in the second-column fields under "Score: " and "Word: " labels.
 */
package com.selmedex.scramble.answer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.game.GameActivity;

import java.util.ArrayList;

public class SingleAnswerActivity extends AnswerActivity {
	private static final String TAG = "SingleAnswerActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both lists are loaded, but only index 0 feeds the word count shown below.
		answered = new ArrayList<ArrayList<String>>();
		answered.add(config.getStringArrayList("answered1"));
		answered.add(config.getStringArrayList("answered2"));
		postCreateAdjust();
	}
	
	protected void postCreateAdjust() {
		// This adapter is built with true, while the multiplayer and pass-and-play screens pass
		// false.
		AnswerEntryAdapter adapter = new AnswerEntryAdapter(this,answered, true);
		
		for(String s: answers) adapter.add(s);
		
		// In guided mode the last answer is left out of the list.
		if(mode == GameActivity.GAME_MODE_GUIDED)
			adapter.remove(answers[answers.length-1]);
	
		ListView listView = (ListView) this.findViewById(R.id.wordList);
		listView.setAdapter(adapter);
		
    	int size = Common.percentWidthToPixel(30.f);
    	int profsize = Common.percentWidthToPixel(18.f);

		// Player 2's profile and the first score and word fields are hidden, so the single
		// player's values go into score2Text and word2Text.
		this.findViewById(R.id.profile2Name).setVisibility(View.GONE);
		this.findViewById(R.id.profile2View).setVisibility(View.GONE);
		this.findViewById(R.id.score1Text).setVisibility(View.GONE);
		this.findViewById(R.id.word1Text).setVisibility(View.GONE);
		//user profile
		((TextView)findViewById(R.id.profile1Name)).setText(Player.getPlayer().getName() == null ? "Player 1" : Player.getPlayer().getName());
		// Player 1's picture is sized to 30% of the screen width wide and 18% high.
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(size, profsize);
		findViewById(R.id.profile1View).setLayoutParams(l);
		((ImageView)findViewById(R.id.profile1View)).setImageDrawable(Player.getPlayer().getAvatar(getBaseContext()));
		//score/word
		((TextView)findViewById(R.id.scoreText)).setText("Score: ");		
		((TextView)findViewById(R.id.score2Text)).setText(config.getInt("highscore1") +"");
		((TextView)findViewById(R.id.wordText)).setText("Word: ");
		((TextView)findViewById(R.id.word2Text)).setText(answered.get(0).size()+"");
		
	}
}
