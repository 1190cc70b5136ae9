/*
 * Shows the results screen after a game: it saves the high score, lays out every panel as a share
 * of the screen size, and lets the player pick found words from a list. The game settings and
 * results arrive in one "config" bundle taken from the launching intent, and setup() sizes the
 * views once after the layout is inflated. Picking a list row runs three steps in order: it
 * recolours the row text, presses the word's cells on the board, and fills the score breakdown and
 * dictionary panel. The fields answers, answerCode and bonuses are shared between these steps and
 * are read by position.
 */
package com.selmedex.scramble.answer;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.client.advertisement.AdvertisementHandler;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.DefinitionRunnable;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.game.Board;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.game.GameButton;
import com.selmedex.scramble.game.GameLauncher;
import com.selmedex.scramble.game.ListGameActivity;
import com.selmedex.scramble.game.Score;
import com.selmedex.scramble.shop.Item;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AnswerActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "AnswerActivity";
	
	Board board;
	Bundle config;
	RelativeLayout root;
	LinearLayout answerList;
	int mode;
	/**
	 * Parallel arrays: answerCode[i] holds the board path of answers[i], so the list position
	 * picks both.
	 */
	String[] answers, answerCode;
	/**
	 * Score multipliers, indexed by a word's position in player 1's answered list, not by its list
	 * position; null when the config carries none.
	 */
	double[] bonuses;
	/**
	 * Position of the selected list row, or -1 while none is selected; AnswerEntry reads it when a
	 * row is rebound so a recycled row keeps the yellow colour.
	 */
	int highlightPosition = -1;
	private WeakReference<TextView> highlighted;
	/**
	 * Always holds two entries after onCreate: player 1's list, which may be null, then player 2's
	 * list or an empty one.
	 */
	ArrayList<ArrayList<String>> answered;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = this.getIntent().getBundleExtra("config");

		// Save highscore.
		User.setHighScore(config.getInt("highscore" + (config.getInt("pnp")==0?"1":config.getInt("pnp")), 0), config.getInt("mode"), config.getInt("board_size"), config.getInt("game_time") / 60);

		answers = config.getStringArray("answers");
		answerCode = config.getStringArray("answerCode");
		mode = config.getInt("mode");
		bonuses = config.getDoubleArray("bonuses");

		// Together with the no-animation flag that AnswerIntent sets, this makes the screen appear
		// without a transition.
		this.overridePendingTransition(0, 0);

		setContentView(R.layout.answer);

		answered = new ArrayList<ArrayList<String>>();
		answered.add(config.getStringArrayList("answered1"));
		// The second slot is always filled so that code reading index 1 never goes out of range.
		if (config.getStringArrayList("answered2") != null)
			answered.add(config.getStringArrayList("answered2"));
		else
			answered.add(new ArrayList<String>());

		// Runs after setContentView, because setup() looks up views from the inflated layout.
		setup();
		
		// The fullscreen ad is skipped only for players who own the offline pack item.
		if (!Player.getPlayer().hasItem(Item.ID_OFFLINE_PACK))
			AdvertisementHandler.showFullscreenAd();
	}

	@Override
	protected void setup() {
		int topPadding = Common.percentHeightToPixel(8);
		int hpadding = Common.percentWidthToPixel(18);
		int vpad = Common.percentHeightToPixel(1);
		int font = Common.getFontDp(15);
		int midMargin = Common.percentWidthToPixel(2);

		findViewById(R.id.rootinner).setPadding(hpadding, topPadding, hpadding, 0);

		int size;

		// Screens with at most 320 x 240 pixels get narrower header columns, 25 percent of the
		// width instead of 30.
		if (Common.pixels <= 320 * 240)
			size = Common.percentWidthToPixel(25);
		else
			size = Common.percentWidthToPixel(30);

		int profsize = Common.percentWidthToPixel(18);

		// -------------------------------------------------------------------------
		// Header.
		findViewById(R.id.buttonLayout).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		findViewById(R.id.buttonLayout).setPadding(0, 0, 0, vpad);

		Button newGameButton = (Button) findViewById(R.id.newGameButton);
		Common.setupTextFont(newGameButton);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, Common.percentHeightToPixel(6));
		params.rightMargin = midMargin;
		newGameButton.setLayoutParams(params);
		newGameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * .8f);

		Button backButton = (Button) findViewById(R.id.backButton);
		Common.setupTextFont(backButton);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * .8f);
		backButton.setLayoutParams(new LinearLayout.LayoutParams(size, Common.percentHeightToPixel(6)));

		// Profile Photo
		ImageView iv = (ImageView) findViewById(R.id.profile1View);
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(size, profsize);
		imageLayoutParams.rightMargin = midMargin * 4;
		iv.setLayoutParams(imageLayoutParams);
		iv.setScaleType(ScaleType.FIT_CENTER);

		iv = (ImageView) findViewById(R.id.profile2View);
		iv.setLayoutParams(new LinearLayout.LayoutParams(size, profsize));
		iv.setScaleType(ScaleType.FIT_CENTER);

		// Names
		TextView tv = (TextView) findViewById(R.id.profile1Name);
		LinearLayout.LayoutParams linparams = new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(linparams);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * .9f);
		Common.setupTextFont(tv);

		tv = (TextView) findViewById(R.id.profile2Name);
		tv.setLayoutParams(new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * .9f);
		Common.setupTextFont(tv);

		findViewById(R.id.nameLayout).setPadding(0, 0, 0, vpad);

		// Scores
		int scw = (int)(size / 2.2f);
		tv = (TextView) findViewById(R.id.score1Text);
		tv.setLayoutParams(new LinearLayout.LayoutParams(scw, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		tv = (TextView) findViewById(R.id.scoreText);
		tv.setLayoutParams(new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		tv = (TextView) findViewById(R.id.score2Text);
		tv.setLayoutParams(new LinearLayout.LayoutParams(scw, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		findViewById(R.id.scoreLayout).setPadding(0, 0, 0, vpad);

		// Words
		tv = (TextView) findViewById(R.id.word1Text);
		tv.setLayoutParams(new LinearLayout.LayoutParams(scw, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		tv = (TextView) findViewById(R.id.wordText);
		tv.setLayoutParams(new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		tv = (TextView) findViewById(R.id.word2Text);
		tv.setLayoutParams(new LinearLayout.LayoutParams(scw, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		findViewById(R.id.wordLayout).setPadding(0, 0, 0, vpad);

		// Word List.
		int bsize = Common.percentHeightToPixel(18);
		// Small tablets get a taller word list, 25 percent of the height instead of 18.
		if (Common.isSmallTablet)
			bsize = Common.percentHeightToPixel(25);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bsize);

		// The negative bottom margin pulls the next section up by 2.5 percent of the height, so
		// the two panels overlap.
		lp.bottomMargin = Common.percentHeightToPixel(-2.5f);
		(findViewById(R.id.wordListLayout)).setLayoutParams(lp);
		int padding = Common.percentWidthToPixel(2);
		(findViewById(R.id.wordListLayout)).setPadding(padding, padding, padding, padding);
		ListView lv = (ListView) findViewById(R.id.wordList);
		lv.setDividerHeight(0);
		lv.setSoundEffectsEnabled(false);
		// Row clicks go to listClicked, which drives the board highlight and the detail panel.
		lv.setOnItemClickListener(listClicked);
		lv.setLayoutParams(new LinearLayout.LayoutParams(Common.percentWidthToPixel(31), LayoutParams.MATCH_PARENT));

		findViewById(R.id.answerDetailHeaderLayout).setLayoutParams(new LinearLayout.LayoutParams(Common.percentWidthToPixel(20), LayoutParams.MATCH_PARENT));
		int margin = Common.percentWidthToPixel(1.5f);
		findViewById(R.id.answerDetailHeaderLayout).setPadding(margin*2, margin, margin, margin);

		tv = (TextView) findViewById(R.id.scoreLengthText);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		tv = (TextView) findViewById(R.id.scoreLetterText);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		tv = (TextView) findViewById(R.id.scoreBonusText);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		tv = (TextView) findViewById(R.id.scoreTotalText);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);


		findViewById(R.id.answerDetailLayout).setLayoutParams(new LinearLayout.LayoutParams(Common.percentWidthToPixel(9), LayoutParams.MATCH_PARENT));
		tv = (TextView) findViewById(R.id.scoreLength);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		tv = (TextView) findViewById(R.id.scoreLetter);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		tv = (TextView) findViewById(R.id.scoreBonus);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		tv = (TextView) findViewById(R.id.scoreTotal);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);

		int boardSize = Common.percentWidthToPixel(30);
		// The board panel is 480/400 of the board width and the dictionary panel 450/400; with
		// boardSize 300 px these are 360 and 337 px.
		int bheight = boardSize * 480 / 400;
		int difinitionHeight = boardSize * 450 / 400;
		ViewGroup.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bheight);
		ViewGroup wv = (ViewGroup) findViewById(R.id.boardLayout);
		wv.setLayoutParams(lparam);
		wv.setPadding(0, vpad, 0, 0);

		// Add board.
		board = new Board(this, config, Common.percentWidthToPixel(27), true);
		board.setLayoutParams(new LinearLayout.LayoutParams(Common.percentWidthToPixel(27), Common.percentWidthToPixel(27)));

		params = new LinearLayout.LayoutParams(boardSize, boardSize);
		params.leftMargin = midMargin;
		params.topMargin = Common.percentHeightToPixel(1.05f);
		findViewById(R.id.gameBoardLayout).setLayoutParams(params);
		findViewById(R.id.gameBoardLayout).setPadding(Common.percentWidthToPixel(1), 0, 0, 0);

		((ViewGroup)findViewById(R.id.gameBoardLayout)).addView(board);

		// Dictionary.
		int dm = (Common.pixels <= 320 * 240) ? Common.percentHeightToPixel(3.2f) : Common.percentHeightToPixel(2.7f);
		params = new LinearLayout.LayoutParams(boardSize, difinitionHeight);
		params.rightMargin = midMargin;
		findViewById(R.id.dictionaryLayout).setLayoutParams(params);
		margin = Common.percentWidthToPixel(2);
		findViewById(R.id.dictionaryLayout).setPadding(margin, dm, margin, margin);

		tv = (TextView) findViewById(R.id.dictSubjectText);
		Common.setupTextFont(tv);
		findViewById(R.id.dictDefinitionScroll).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(13)));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.85f);

		tv = (TextView) findViewById(R.id.dictDefinitionText);
		Common.setupTextFont(tv);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * .75f);
	}

	public void onMainMenuClicked(View v) {
		SoundManager.playButtonPressed();
		// The teardown runs inside showLoading, which unloads the shared GameButton resources
		// before the activity finishes.
		this.showLoading(new Runnable() {
			@Override
			public void run() {
				GameButton.unloadResource();
				finish();
				// Without this call, finish() would play the default closing animation.
				overridePendingTransition(0, 0); 
			}
		});
	}

	public void onNewGameClicked(View v) {
		SoundManager.playButtonPressed();
		// Button resources are released before the next game screen is built.
		GameButton.unloadResource();
		GameLauncher launcher;
		// Guided mode opens the list-based game screen; every other mode opens the standard one,
		// with the same board size, mode and time as the game just played.
		if (config.getInt("mode") == GameActivity.GAME_MODE_GUIDED) {
			launcher = new GameLauncher(this, ListGameActivity.class, config.getInt("board_size"), config.getInt("mode"), config.getInt("game_time"), true, 0);
		}
		else {
			launcher = new GameLauncher(this, GameActivity.class, config.getInt("board_size"), config.getInt("mode"), config.getInt("game_time"), true, 0);
		}
		showLoading(launcher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the references to the board and the highlighted row once the activity is
		// destroyed.
		board = null;
		highlighted = null;
	}

	@Override
	public boolean backPressed() {
		// Back is handled the same way as the main-menu button; returning true marks the event as
		// consumed.
		onMainMenuClicked(null);
		
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------------
	// Code for setting the button background.
	ArrayList<GameButton> pressed = new ArrayList<GameButton>();

	private void highlightAnswerWithCode(final String code) {
		// Every previously pressed button is reset before the new path is pressed, so only one
		// word shows on the board at a time.
		for (int j=0; j<pressed.size(); j++) {
			pressed.get(j).setPressed(false, GameButton.STATE_NORMAL);
		}

		int size = config.getInt("board_size");
		char []codeArray = code.toCharArray();
		StringBuilder s = new StringBuilder();

		// Each letter of the code encodes a board cell index, starting at 'A'.
		for (char c: codeArray) {
			// Cells are numbered row by row, so on a 4 x 4 board 'G' gives 6, which is row 1,
			// column 2; a letter outside the board's range would index past the button array.
			int ind = c - 'A';
			int row = ind / size;
			int col = ind % size;
			board.buttons[row][col].setPressed(true, GameButton.STATE_NORMAL);
			pressed.add(board.buttons[row][col]);
			s.append(board.buttons[row][col]);
		}
	}

	private void updateDetail(final int index) {
		final String answer = answers[index];

		// The bonus multiplier is found through the word's position in player 1's answered list,
		// so a word player 1 did not find gets no bonus.
		int answeredIndex = getAnsweredIndex(answer);
		int base = Score.getBaseScore(answer);
		int length = Score.getLengthScore(answer);
		// The bonus is the extra part of the multiplier, cut to an int: base 10 with multiplier
		// 1.5 gives (int)(10 * 0.5) = 5, and the total shown is base + length + 5.
		int bonus = bonuses != null && answeredIndex >= 0 && answeredIndex < bonuses.length ? (int)(base * (bonuses[answeredIndex] - 1)) : 0;

		((TextView) findViewById(R.id.scoreLetter)).setText(base + "");
		((TextView) findViewById(R.id.scoreLength)).setText(length + "");
		((TextView) findViewById(R.id.scoreBonus)).setText(bonus + "");
		((TextView) findViewById(R.id.scoreTotal)).setText((base + length + bonus) + "");
		((TextView) findViewById(R.id.dictSubjectText)).setText(answer.substring(0, 1).toUpperCase() + answer.substring(1).toLowerCase());
		((TextView) findViewById(R.id.dictDefinitionText)).setText("");

		// The definition is fetched off the UI thread; the panel was cleared first so the previous
		// word's text does not show while this one loads. The answer must be non-empty because of
		// the substring calls above.
		new Thread(new DefinitionRunnable(this, 
				(TextView) findViewById(R.id.dictSubjectText), 
				(TextView) findViewById(R.id.dictDefinitionText),
				answer)).start();
	}

	/**
	 * Only player 1's list is searched. The result is the first matching position, or -1, also
	 * when player 1 has no list.
	 */
	private int getAnsweredIndex(String answer) {
		for (int j=0; answered.get(0) != null && j<answered.get(0).size(); ++j) {
			if (answered.get(0).get(j).equals(answer))
				return j;
		}
		return -1;
	}

	OnItemClickListener listClicked = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SoundManager.playClick(1);
			// Child 1 is the text view because AnswerEntry adds its first bullet before the text.
			TextView t = (TextView)((ViewGroup)view).getChildAt(1);
			// The last selected row goes back to white before the new row turns yellow.
			if (highlighted != null)
				highlighted.get().setTextColor(Color.WHITE);
			// Stored so rows rebound later by the adapter show the same selection.
			highlightPosition = position;
			highlighted = new WeakReference<TextView>(t);
			t.setTextColor(Color.YELLOW);

			// Board highlight and detail update both read the same position, so answerCode and
			// answers must stay aligned.
			highlightAnswerWithCode(answerCode[position]);
			updateDetail(position);
		}
	};
}
