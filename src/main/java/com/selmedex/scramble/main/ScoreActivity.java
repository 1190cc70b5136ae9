/*
 * Shows the stored high scores for one chosen time limit as six panels, one for each game mode
 * 1..3 on board side 4 or 5. setup builds the panels and fills them for the stored time. onStart
 * creates a ButtonGroup of three minute buttons, and each click refills all six scores for the
 * selected minutes through updateScores. Score views are found again by their tag, mode*10 + board
 * side.
 */
package com.selmedex.scramble.main;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.ButtonGroup;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.game.GameActivity;

public class ScoreActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Set only between onStart and onStop; onClick reads it, so clicks depend on that window.
	 */
	ButtonGroup time;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score);
		setup();
	}
	@Override
	public void onStart(){
		super.onStart();
		ViewGroup rootView = (ViewGroup) findViewById(R.id.root);
		// The starting index is the stored minutes minus 1, so 2 minutes selects the second
		// button.
		time = new ButtonGroup(User.getGame_time() - 1, this, (Button)rootView.findViewById(R.id.min1Button), 
				(Button)rootView.findViewById(R.id.min2Button), (Button)rootView.findViewById(R.id.min3Button));
	}
	public void setup(){

		RelativeLayout scoreView = (RelativeLayout)findViewById(R.id.scoreRoot);
		scoreView.setPadding(Common.percentWidthToPixel(7), 0, Common.percentWidthToPixel(7), 0);
		// Side-4 panels sit in the left column and side-5 panels in the right; the BELOW rules,
		// not the order of addView, stack each mode under the previous one.
		scoreView.addView(getHighScorePanel(1, 4));
		scoreView.addView(getHighScorePanel(3, 4));
		scoreView.addView(getHighScorePanel(2, 4));
		
		scoreView.addView(getHighScorePanel(1, 5));
		scoreView.addView(getHighScorePanel(3, 5));
		scoreView.addView(getHighScorePanel(2, 5));
		
		// The minute-button panel takes half the screen height at the bottom, raised by a margin
		// of 12.5% of the height.
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(50));
		r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		r.bottomMargin = Common.percentHeightToPixel(12.5f);
		((LinearLayout)scoreView.findViewById(R.id.scoreTimePanel)).setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		scoreView.findViewById(R.id.scoreTimePanel).setLayoutParams(r);
		
		updateScores(scoreView, User.getGame_time());
	}
	
	private View getHighScorePanel(int mode, int board_size){
		TextView t;
		int font = Common.getFontDp(17);
		
		int margin,height;
		if(Common.pixels <= 800 * 192){
			margin = Common.percentHeightToPixel(1);
			height = Common.percentHeightToPixel(16);
		}else{
			margin = Common.percentHeightToPixel(1);
			height = Common.percentHeightToPixel(16);
		}
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(Common.percentWidthToPixel(42), height);
		// Side-5 panels align to the right edge; side-4 panels stay on the left.
		if(board_size == 5)
			r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		// Places the panel below the previous mode's panel in the same column, so mode 3 on side 4
		// sits below id 24.
		if(mode != 1)	r.addRule(RelativeLayout.BELOW, (mode - 1) * 10 + board_size);
		
		
		
		r.setMargins(0, 0, 0, margin);
		if(mode == 1){
			// The first mode's panel has no panel above it, so it gets a top margin of 25% of the
			// height instead.
			r.setMargins(0, Common.percentHeightToPixel(25), 0, margin);
		}
		RelativeLayout v = new RelativeLayout(this);
		// The id mode*10 + side (25 for mode 2 on 5x5) is what the next mode's BELOW rule points
		// at.
		v.setId(mode * 10 + board_size);
		v.setBackgroundResource(R.drawable.scorepage_score_background);
		v.setLayoutParams(r);
		v.setPadding(Common.percentWidthToPixel(2), Common.percentHeightToPixel(2), Common.percentWidthToPixel(2), 0);
		
		r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		r.addRule(RelativeLayout.CENTER_HORIZONTAL);
		r.setMargins(0, 0, 0, margin / 2);
	
		t = new TextView(this);	
		Common.setupTextFont(t);
		t.setText(GameActivity.gameModeName[mode] + " Mode");
		
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t.setTextColor(Color.BLACK);
		t.setLayoutParams(r);
		// Id 100 repeats in every panel, but each BELOW rule is resolved inside its own panel.
		t.setId(100);
		v.addView(t);
		
		r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		r.addRule(RelativeLayout.CENTER_HORIZONTAL);
		r.addRule(RelativeLayout.BELOW, t.getId());
		
		t = new TextView(this);	
		Common.setupTextFontWithoutFont(t);
		t.setTextColor(Color.BLACK);
 
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(24));
		t.setLayoutParams(r);
		// Tags the score view with the same mode*10 + side number so that updateScores can find
		// it.
		t.setTag(mode * 10 + board_size);
		v.addView(t);
		
		return v;
	}
	
	
	@Override
	public void onStop(){
		super.onStop();
		time = null;
	}
	
	private void updateScores(ViewGroup scoreView, int game_time){
		if(scoreView != null){
			// Visits exactly the six tags the panels carry: modes 1..3 by sides 4 and 5.
			for(int i=1;i<4;i++)
				for(int j=4;j<=5;j++){
					TextView t = (TextView) scoreView.findViewWithTag(i * 10 + j);
					t.setText(User.getHighScore(i, j, game_time) + "");
				}
		}
	}
	@Override
	public void onClick(View v) {
		// Selected index 0..2 means 1..3 minutes.
		updateScores((ViewGroup)findViewById(R.id.root), time.selected + 1);
		
	}
}
