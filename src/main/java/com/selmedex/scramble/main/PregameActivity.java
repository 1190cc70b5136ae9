/*
 * Lets the player choose a game mode, board size and time limit, shows a sentence that describes
 * the choice, and starts the game. onCreate reads the pnp extra and calls setup. setup sizes the
 * views as percentages of the screen and builds three ButtonGroups, each starting from the value
 * User stored last time. onStart and every click run onClick, which rebuilds the sentence from
 * each group's selected index. onStartClicked turns the indexes back into mode, size and seconds,
 * stores them with User and passes a GameLauncher to showLoading.
 */
package com.selmedex.scramble.main;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.ButtonGroup;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.game.GameLauncher;
import com.selmedex.scramble.game.ListGameActivity;

public class PregameActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Each group's selected field is a zero-based index: mode 0..2 maps to mode 1..3, size 0..1 to
	 * a board side of 4 or 5, and time 0..2 to 1..3 minutes.
	 */
	ButtonGroup mode;
	ButtonGroup size;
	ButtonGroup time;
	boolean isPNP;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the launching intent has no pnp extra.
		isPNP = getIntent().getBooleanExtra("pnp", false);
		setContentView(R.layout.pregame);
		// setup needs the inflated layout, and it must run before onStart, because onClick(null)
		// there reads the three groups.
		setup();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Fills the description from the current selections; onClick never reads its view
		// argument, so null is accepted.
		onClick(null);
	}
	public void setup(){
		int rowWidth = Common.percentWidthToPixel(92);
		int rowHeight = Common.percentHeightToPixel(12);
		int btnHeight = (int) (rowHeight * 0.55);
		int font = Common.getFontDp(20);
		
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(rowWidth, rowHeight);
		// Each of the three cells in a row gets a third of the row width and the full row height.
		LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(rowWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Keeps the header at 278/750 of the screen width, multiplying before dividing so integer
		// division loses less; a 1080 px width gives 1080*278/750 = 400 px.
		findViewById(R.id.pregameHeader).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Common.percentWidthToPixel(100)*278/750));
		findViewById(R.id.pregame1).setLayoutParams(new LinearLayout.LayoutParams(rowWidth, (int)(rowHeight * 0.75f)));
		findViewById(R.id.pregame2).setLayoutParams(l);
		findViewById(R.id.pregame3).setLayoutParams(l);
		findViewById(R.id.pregame4).setLayoutParams(l);
		
		
		findViewById(R.id.pregame11).setLayoutParams(l2);
		findViewById(R.id.pregame12).setLayoutParams(l2);
		findViewById(R.id.pregame13).setLayoutParams(l2);
		findViewById(R.id.pregame21).setLayoutParams(l2);
		findViewById(R.id.pregame22).setLayoutParams(l2);
		findViewById(R.id.pregame23).setLayoutParams(l2);
		
		findViewById(R.id.pregame31).setLayoutParams(l2);
		findViewById(R.id.pregame32).setLayoutParams(l2);
		findViewById(R.id.pregame33).setLayoutParams(l2);
		findViewById(R.id.pregame41).setLayoutParams(l2);
		// Only this cell is 55% of the row height instead of filling the row.
		findViewById(R.id.pregame42).setLayoutParams(new LinearLayout.LayoutParams(rowWidth / 3, btnHeight));
		findViewById(R.id.pregame43).setLayoutParams(l2);
		
		
		
		TextView t = (TextView)findViewById(R.id.pregame11);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t = (TextView)findViewById(R.id.pregame12);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t = (TextView)findViewById(R.id.pregame13);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t = (TextView)findViewById(R.id.pregame42);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		
		t = (TextView)findViewById(R.id.pregameConclusionText);
		// Builds new params from a copy of l, so this view does not share one params object with
		// the rows.
		t.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams)l));
		Common.setupTextFont(t);
		// Uses 70% of the shared font size, truncated to an int.
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(font * 0.7));
		t.setPadding(Common.percentWidthToPixel(6.7f), Common.percentHeightToPixel(2.8f), Common.percentWidthToPixel(6.0f), 0);
		
		
		int modeIndex = User.getGame_mode();
		// The stored mode starts at 1 but ButtonGroup indexes start at 0; onStartClicked adds the
		// 1 back.
		modeIndex--;
		mode = new ButtonGroup(modeIndex, this, findViewById(R.id.pregame21), findViewById(R.id.pregame31), findViewById(R.id.pregame41));
		// A board side of 4 or 5 becomes index 0 or 1, and stored minutes 1..3 become index 0..2.
		size = new ButtonGroup(User.getBoard_size() - 4, this, findViewById(R.id.pregame22), findViewById(R.id.pregame32));
		time = new ButtonGroup(User.getGame_time() - 1, this, findViewById(R.id.pregame23), findViewById(R.id.pregame33), findViewById(R.id.pregame43));
		
	}
	
	public void onStartClicked(View v) {
		SoundManager.playButtonPressed();
		int board_size = size.selected + 4;
		// Converts the index to seconds: index 2 gives (2+1)*60 = 180, which is saved below as 3
		// minutes.
		int game_time = (time.selected + 1) * 60;
		int game_mode = mode.selected + 1;
		Log.e("BaseActivity", "set = " + game_mode);
		// Stores the same 1-based mode, board side and minutes that setup reads back, so the next
		// visit opens on this choice.
		User.savePreference(game_mode, board_size, game_time / 60);
		
		// The guided mode opens ListGameActivity; every other mode opens GameActivity with the
		// chosen mode. The pnp flag is passed as 1 or 0.
		if(game_mode == GameActivity.GAME_MODE_GUIDED){
			showLoading(new GameLauncher(this, ListGameActivity.class, board_size, GameActivity.GAME_MODE_GUIDED, game_time, 
					false, isPNP ? 1 : 0));
		}else{
			showLoading(new GameLauncher(this, GameActivity.class, board_size, game_mode, game_time, 
					false, isPNP ? 1 : 0));
		}
	}
	
	/**
	 * Indexed by the zero-based mode; getExplanationString replaces the _SIZE_ and _TIME_
	 * placeholders.
	 */
	static final private String[] modeExplanation = new String[]{
		"Find as many given words as you can on a _SIZE_ board in _TIME_ minute",
		"Find as many words as you can with bonuses on a _SIZE_ board in _TIME_ minute",
		"Find as many words as you can with combos on a _SIZE_ board in _TIME_ minute",
	};


	@Override
	public void onClick(View v) {
		int board_size = size.selected + 4;
		int game_time = time.selected + 1;
		// Unlike in onStartClicked, the mode stays zero-based here because it indexes
		// modeExplanation.
		int game_mode = mode.selected ;
		((TextView)findViewById(R.id.pregameConclusionText)).setText(getExplanationString(board_size, game_time, game_mode));
		
	}
	/**
	 * Takes the board side, the minutes and the zero-based mode; a mode outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getExplanationString(int board_size, int game_time, int game_mode){
		String ex = modeExplanation[game_mode].replace("_TIME_", game_time + "").replace("_SIZE_", board_size + "x" + board_size);
		// Makes the trailing minute plural: side 5, 2 minutes and mode 1 give "...with bonuses on
		// a 5x5 board in 2 minutes".
		if(game_time > 1){
			ex += "s";
		}
		return ex;
	}
}
