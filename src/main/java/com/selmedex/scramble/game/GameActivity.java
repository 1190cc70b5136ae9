/*
 * Runs one timed round of a letter-board word game. onCreate reads a config bundle from the
 * launching intent and builds the board, a touch layer over it, a header with timer, score and
 * submit/clear buttons, a hidden pause menu and a times-up overlay. It then shows a pregame mask
 * where abilities can be picked before start. gameState moves from not started to running through
 * startGame, between running and paused through pauseGame and resumeGame, and to ended through
 * timesup or endGame, which hands the results to an answer activity inside the same config bundle.
 * Online games (pnp -1) write progress under keys built from the game id on every pause and
 * restore it on create. The synchronized methods share the activity's lock with the save worker
 * thread.
 */
package com.selmedex.scramble.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.selmedex.client.FlurryHandler;
import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.answer.AnswerIntent;
import com.selmedex.scramble.answer.MultiplayerAnswerActivity;
import com.selmedex.scramble.answer.PlayAndPassAnswerActivity;
import com.selmedex.scramble.answer.SingleAnswerActivity;
import com.selmedex.scramble.game.ability.Ability;
import com.selmedex.scramble.game.ability.AbilityManager;
import com.selmedex.scramble.notification.NotificationStack;
import com.selmedex.scramble.shop.Item;

import java.math.BigInteger;
import java.util.ArrayList;

@SuppressLint("ParserError")
public class GameActivity extends BaseActivity
{
	//	Game State controller values
	public static final int GAME_STATE_NOT_STARTED = 1;
	public static final int GAME_STATE_RUNNING = 2;
	public static final int GAME_STATE_PAUSED = 3;
	public static final int GAME_STATE_ENDED = 4;
	
	//	Different modes of the game
	public static final int GAME_MODE_CLASSIC = 0;
	public static final int GAME_MODE_GUIDED = 1;
	public static final int GAME_MODE_BONUS = 2;
	public static final int GAME_MODE_COMBO = 3;
	
	//	Display names of the game modes, indexed by mode
	public static final String[] gameModeName = {
		"Classic",
		"Guided",
		"Bonus",
		"Combo"
	};
	
	/**
	 * Drawables indexed by mode constant, parallel to gameModeName; setupPregameMask indexes it
	 * with config "mode", so that value must be 0 to 3.
	 */
	public static final int[] gameModeRes = {
		R.drawable.mode_classic_button,
		R.drawable.mode_guided_button,
		R.drawable.mode_bonus_button,
		R.drawable.mode_combo_button
	};
	
	//	Combo mode values
	public static final int COMBO_MULTIPLIER_MAX = 9;
	/**
	 * submitAnswer indexes this with level, so level must be 0 to 3; at level 2 each chained
	 * answer raises the combo multiplier by 1.0.
	 */
	public static final float[] COMBO_STEP = { 0.5f, 0.5f, 1.0f, 1.5f };	//	how much to step for a combo based on board level
	public static final int COMBO_INTERVAL = 2000;	//	correct answer within 2 seconds
	
	RelativeLayout header;
	RelativeLayout footer;
	RelativeLayout root;
	WordMonitor wordMonitor;
	RelativeLayout timeInfoBar;
	private View touchLayer;
	private TouchPanel touchPanel;
	RelativeLayout pauseMenu;
	Board board;
	Timer timer;
	Score score;
	AnswerManager answerManager;
	/**
	 * Length of the current streak: set to 1 by a correct answer outside COMBO_INTERVAL, then
	 * raised by one per chained answer up to COMBO_MULTIPLIER_MAX; in combo mode it also picks the
	 * pitch of the correct sound.
	 */
	public int comboCount;
	/**
	 * Starts at 1 on a new streak and gains COMBO_STEP[level] per chained answer; with at most 8
	 * steps it peaks at 1 + 8 * 0.5 = 5.0 at level 0 and at 1 + 8 * 1.5 = 13.0 at level 3.
	 */
	float currentComboMultiplier;
	/**
	 * Time in milliseconds of the last correct answer; it starts at 0, so the first correct answer
	 * of a game begins a new streak.
	 */
	long lastCorrect;
	
	public AbilityManager abilityManager;
	
	GameSet game;
	Button soundButton;
	
	Bundle config;
	public int mode;
	public int level;
	
	//	Header/footer menu
	
	TextView totalscoreText;
	TextView scoreText;
	TextView timeText;
	TextView timeTextHighlight;	//	a second TextView that stays
	//	behind timeText
	TextView deltaScoreText;
	
	Animation scorerAnim;

	//	Parameter - pnp:
	//	-1: online game
	//	0: solo play
	//	greater than 0: number of the play-and-pass player
	public int pnp;
	/**
	 * Height in pixels of the band above the board, returned by setupLayouts; header boxes,
	 * buttons and the word monitor are sized from it.
	 */
	int headfootHeight;
	/**
	 * Set to null by cleanup, which is why onPause and onResume check it before use.
	 */
	OrientationEventListener orient;

	@Override
	public void onCreate(Bundle data)
	{
		super.onCreate(data);
		killpageWhenStop = false;

		// The bundle must carry pnp, level and mode here, and later game_time, board_size and
		// board; online games also need id.
		config = getIntent().getBundleExtra("config");
		pnp = config.getInt("pnp");
		level = config.getInt("level");
		mode = config.getInt("mode");

		// An online game whose id is not found ends the activity before any view, timer or
		// listener is built.
		if(pnp == -1){
			game = GameSet.getGameWithId(config.getInt("id"));
			if(game == null){
				finish();
				return;
			}
			
			FlurryHandler.logGameplay(game);

			NotificationStack.getStack().removeNotification(game.getNotificationId());
		}

		setContentView(R.layout.game);
		
		// setup must run before loadGame, since the restore writes into the answer manager, score,
		// timer and ability manager created there.
		setup();
		
		// A saved online game skips the pregame mask and is restored straight into the paused
		// state.
		if(pnp == -1 && User.gameSaveAvailable(game.getId())){
			try{
			loadGame();

			} catch(Throwable t){
				Common.logError(TAG, t);

				// A partly applied restore is discarded: the saved keys are removed, the
				// answer, score and timer state starts fresh and the pregame mask is built.
				clearSavedGame();
				timer.stop(false);
				score.scoreThread.interrupt();
				answerManager = new AnswerManager(this);
				score = new Score(this);
				timer = new Timer(	this,
						config.getInt("game_time"));
				// setupPregameMask checks save availability again, so the mask is built only if
				// that check now reports no save.
				setupPregameMask();
			}
		}
	}
	
	@Override
	protected void setup()
	{
		root = (RelativeLayout) findViewById(R.id.root);
		// The board is square, sized to the display width.
		board = new Board(	this,
				config,
				Common.display.getWidth(),
				false);
		touchLayer = new View(this);
		// A plain view covering the board carries the TouchPanel listener; it stays disabled until
		// startGame, so touches before start are ignored.
		touchLayer.setOnTouchListener(touchPanel = new TouchPanel(this));

		// setupLayouts runs first because WordMonitor needs headfootHeight, and setupHeader runs
		// after initComponents because it reads wordMonitor's id and the timer's total time.
		headfootHeight = setupLayouts();
		initComponents();

		touchLayer.setEnabled(false);
		setupHeader();
		setupPauseMenu();
		setupTimesup();
		setupOrientationSensor();
		
		// The mask is added last, so it sits above the board and touch layer in root.
		setupPregameMask();
	}

	private void setupOrientationSensor(){
		orient = new OrientationEventListener(this)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				// An orientation of -1 means the device is lying flat; board is null once cleanup
				// has run.
				if(User.isRotateLocked() || orientation == -1 || board == null)
					return;
				//	Map the device orientation to a board rotation
				if(orientation < 315 && orientation >= 45) {
					if(orientation >= 45 && orientation < 135)
						board.changeOrientation(Common.isCompatibilityMode ? 0 : 90);
					else if(orientation >= 135 && orientation < 225)
						board.changeOrientation(Common.isCompatibilityMode ? 90 : 180);
					else if(orientation >= 225 && orientation < 315)
						board.changeOrientation(Common.isCompatibilityMode ? 180 : 270);
				} else
					board.changeOrientation(Common.isCompatibilityMode ? 270 : 0);
			}
		};

		orient.enable();
	}
	
	/**
	 * The mask is built for solo and play-and-pass games every time, and for online games only
	 * when no save exists; startGame removes it under the same condition.
	 */
	private void setupPregameMask(){
		if(pnp != -1 || !User.gameSaveAvailable(game.getId())){

			int menuWidth = Common.percentWidthToPixel(80);
			RelativeLayout pregamemask = (RelativeLayout) getLayoutInflater().inflate(R.layout.pregamemask, null);
			root.addView(pregamemask);
			LinearLayout pregamemaskUpper = (LinearLayout) pregamemask.findViewById(R.id.pregamemaskUpper);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					Common.percentWidthToPixel(60),
					Common.percentWidthToPixel(60) * 280 / 680);
			lp.bottomMargin = Common.percentHeightToPixel(2);

			View mode = pregamemaskUpper.findViewById(R.id.pregamemaskMode);
			mode.setBackgroundResource(gameModeRes[config.getInt("mode")]);
			mode.setLayoutParams(lp);

			pregamemaskUpper.bringToFront();
			TextView pregamemaskText = (TextView) pregamemaskUpper.findViewById(R.id.pregamemaskText);
			Common.setupTextFont(pregamemaskText);
			pregamemaskText.setGravity(Gravity.CENTER_HORIZONTAL);

			if(pnp > 0)
				pregamemaskText.setText("Please pass to player " + pnp);
			else if(pnp == 0)
				pregamemaskText.setText("Your high score is:\n" +
						Common.numberWithComma(User.getHighScore(
								config.getInt("mode"),
								config.getInt("board_size"),
								config.getInt("game_time") / 60)));
			else
				pregamemaskText.setText("VS\n" + game.getOpponent().getName());

			pregamemaskText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Common.getFontDp(18));
			pregamemaskText.setPadding(0, 0, 0, Common.percentHeightToPixel(1));

			Button start = (Button) pregamemask.findViewById(R.id.pregamemaskStartButton);
			Common.setupTextFont(start);
			start.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Common.getFontDp(24));

			int upperHeight;
			// Pixel-count tiers: 153600 is 320 x 480 and 76800 is 320 x 240; smaller screens give
			// the upper part 60% or 55% of the height, others 47%.
			if(Common.pixels <= 153600){	//	320x480 res
				if(Common.pixels <= 76800){
					upperHeight = Common.percentHeightToPixel(60);
				}
				else{
					upperHeight = Common.percentHeightToPixel(55);
				}
			}
			else{
				upperHeight = Common.percentHeightToPixel(47);
			}
			RelativeLayout.LayoutParams upperParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, upperHeight);
			upperParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			upperParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			pregamemaskUpper.setLayoutParams(upperParams);
			pregamemaskUpper.setPadding(Common.percentWidthToPixel(7),
					Common.percentHeightToPixel(3),
					Common.percentWidthToPixel(7),
					Common.percentHeightToPixel(2));

			RelativeLayout pregamemaskLower = (RelativeLayout) pregamemask.findViewById(R.id.pregamemaskLower);
			RelativeLayout.LayoutParams lowerParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(18));
			lowerParams.addRule(RelativeLayout.BELOW, R.id.pregamemaskUpper);
			lowerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The negative top margin pulls the lower part up over the bottom of the upper part.
			lowerParams.topMargin = Common.percentHeightToPixel(-5);
			pregamemaskLower.setLayoutParams(lowerParams);
			pregamemaskLower.setPadding(Common.percentWidthToPixel(4),
					Common.percentHeightToPixel(3.5f),
					Common.percentWidthToPixel(6),
					0);

			TextView selectText = (TextView) pregamemaskLower.findViewById(R.id.pregamemaskSelectText);
			RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			selectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			Common.setupTextFont(selectText);
			selectText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(10));
			selectText.setTextScaleX(1.05f);
			selectText.setLayoutParams(selectParams);

			TextView coinText = (TextView) pregamemaskLower.findViewById(R.id.pregamemaskCostText);
			RelativeLayout.LayoutParams coinParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			coinParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			coinParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			Common.setupTextFont(coinText);
			coinText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(10));
			coinText.setTextScaleX(1.05f);
			coinText.setLayoutParams(coinParams);

			// The cost note appears only in online games, but onStartGameClicked charges
			// getTotalCost in every mode.
			if(pnp < 0){
				coinText.setText("(5 coins per ability)");
			}

			// Must be set before addAbilityToMask runs, since each icon is sized from it.
			abilityIconSize = Common.percentHeightToPixel(9.5f);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, abilityIconSize);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.pregamemaskSelectText);
			pregamemaskLower.findViewById(R.id.pregamemaskScroller)
					.setLayoutParams(layoutParams);

			LinearLayout itemList = (LinearLayout) pregamemaskLower.findViewById(R.id.pregamemaskItemList);

			int itemCount = 0;
			// Checks item bits 2^2 to 2^5, that is 4, 8, 16 and 32; for i = 3 the player is asked
			// about "8" and the icon receives id 3.
			for(int i=2;i<=5;i++)
			{
				if(Player.getPlayer().hasItem(new BigInteger(""+(int) Math.pow(2, i))))
				{
					addAbilityToMask(i);
					itemCount++;
				}
			}

			// When none of the four items is owned, a placeholder text fills the list.
			if(itemCount == 0){
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.CENTER;
				TextView noAbilityText = new TextView(this);
				noAbilityText.setText("No ability available");
				Common.setupTextFont(noAbilityText);
				noAbilityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						Common.getFontDp(20));
				noAbilityText.setTextColor(Color.WHITE);
				noAbilityText.setLayoutParams(lp2);

				itemList.addView(noAbilityText);
			}

			RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(
					menuWidth,
					LayoutParams.WRAP_CONTENT);
			maskParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			maskParams.addRule(RelativeLayout.BELOW, R.id.gameHeader);
			maskParams.topMargin = Common.percentHeightToPixel(-0.5f);
			pregamemask.setLayoutParams(maskParams);
		}
	}
	
	private int abilityIconSize;
	
	/**
	 * Appends an ability icon whose view id is the item index; the click handler passes that id to
	 * addAbility. It looks the list up through root, so the mask must already be attached, which
	 * setupPregameMask does before its loop.
	 */
	public void addAbilityToMask(int itemId)
	{
		View ability = new View(this);
		ability.setBackgroundResource(Item.itemResourceMap[itemId]);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				abilityIconSize,
				abilityIconSize);
		lp.leftMargin = Common.percentWidthToPixel(1);
		lp.rightMargin = Common.percentWidthToPixel(1);
		ability.setLayoutParams(lp);

		ability.setId(itemId);
		ability.setSoundEffectsEnabled(false);
		ability.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				SoundManager.playButtonPressed();
				if(abilityManager.addAbility(v.getId()))
				{
					// After a successful pick the icon is hidden unless the player owns the cloner
					// item, in which case it stays for further picks.
					if(!Player.getPlayer().hasItem(Item.ID_ABILITY_CLONER))
						v.setVisibility(View.GONE);
				}
			}
		});

		((LinearLayout) root.findViewById(R.id.pregamemaskItemList)).addView(ability);
	}

	/**
	 * Coins are charged after the game has started, for whatever the ability manager totals at
	 * that moment.
	 */
	public void onStartGameClicked(View v)
	{
		startGame(true);

		Player.useCoin(abilityManager.getTotalCost());
	}

	/**
	 * Also called by loadGame with no sound, which then pauses at once so a restored game opens on
	 * the pause menu.
	 */
	protected void startGame(boolean playsound){
		if(playsound)
			SoundManager.playSound(SoundManager.GAME_START);

		if(pnp != -1 || !User.gameSaveAvailable(game.getId()))
		{
			root.removeView(root.findViewById(R.id.pregamemaskRoot));
		}

		timer.start();
		gameState = GAME_STATE_RUNNING;
		board.show();
		wordMonitor.show();
		touchLayer.setEnabled(true);		
	}

	protected void initComponents(){
		answerManager = new AnswerManager(this);
		score = new Score(this);
		timer = new Timer(	this,
				config.getInt("game_time"));
		wordMonitor = new WordMonitor(this, headfootHeight);
	}

	/**
	 * The board takes a width-by-width square and the header gets half of the remaining height: on
	 * 480 x 800, h = (800 - 480) / 2 = 160. The touch layer reuses boardParams, so it covers
	 * exactly the board.
	 */
	private int setupLayouts(){
		int boardheight = Common.display.getWidth();
		int offset = Common.percentHeightToPixel(3f);
		int h = (Common.display.getHeight() - boardheight) / 2;

		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(Common.display.getWidth(), h);
		r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		r.addRule(RelativeLayout.CENTER_HORIZONTAL);
		r.setMargins(0, 0, 0, 0);
		header = (RelativeLayout) root.findViewById(R.id.gameHeader);
		header.setPadding(0, 0, 0, Common.pixels <= 76800 ? offset / 2 : offset);
		header.setLayoutParams(r);

		RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams(
				Common.display.getWidth(), Common.display.getWidth());
		boardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		boardParams.addRule(RelativeLayout.BELOW, R.id.gameHeader);
		board.setLayoutParams(boardParams);
		touchLayer.setLayoutParams(boardParams);
		root.addView(board);
		root.addView(touchLayer);
		return h;
	}

	/**
	 * Builds the header; with headfootHeight 160 on a large screen, boxsize = 160 * 0.3 = 48 px.
	 * The ability manager is created here, so it exists before any mask click, backPressed or
	 * loadGame call.
	 */
	private void setupHeader(){
		int textSize;

		if(Common.pixels <= 153600){
			textSize = 18;
		}
		else if(Common.isSmallTablet)
			textSize = 40;
		else
			textSize = 30;

		int boxsize = (int)(headfootHeight * (Common.pixels <= 76800 ? 0.4 : 0.3));

		abilityManager = new AbilityManager(this, headfootHeight, boxsize);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(18), 
				boxsize);
		lp.setMargins((int)((Common.isTall ? 0.05f : 0.1f) * headfootHeight),
				0,
				0,
				0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		timeText = new TextView(this);
		timeText.setId(201);
		Common.setupTextFont(timeText);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		timeText.setLayoutParams(lp);
		timeText.setTextColor(Color.BLACK);
		timeText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		RelativeLayout.LayoutParams layoutparams2 = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(18), 
				boxsize - Common.percentHeightToPixel(0.75f));
		layoutparams2.setMargins((int)((Common.isTall ? 0.025f : 0.05f) * headfootHeight),
				Common.percentHeightToPixel(0.5f),
				0,
				0);
		layoutparams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutparams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int padding = (int)(headfootHeight * 0.1f);

		float textSize2 = textSize * 0.9f;

		// A slightly smaller, padded copy of the time text, added before timeText so it draws
		// behind it; it starts invisible.
		timeTextHighlight = new TextView(this);
		timeTextHighlight.setId(201);
		Common.setupTextFont(timeTextHighlight);
		timeTextHighlight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize2);
		timeTextHighlight.setLayoutParams(layoutparams2);
		timeTextHighlight.setTextColor(Color.BLACK);
		timeTextHighlight.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		timeTextHighlight.setPadding(padding, padding, padding, padding);
		timeTextHighlight.setVisibility(View.INVISIBLE);
		header.addView(timeTextHighlight);
		header.addView(timeText);

		RelativeLayout.LayoutParams scoreLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				boxsize);
		scoreLayoutParams.setMargins(	0, 
				0, 
				(int)((Common.isTall ? 0.05f : 0.1f) * headfootHeight), 
				0);
		scoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		scoreText = new TextView(this);
		scoreText.setId(202);
		Common.setupTextFont(scoreText);
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		scoreText.setLayoutParams(scoreLayoutParams);
		scoreText.setTextColor(Color.BLACK);
		scoreText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		header.addView(scoreText);

		// Submit and clear buttons are 42% of the header height and sit either side of the word
		// monitor, aligned to its bottom edge.
		int buttonsize = (int)(headfootHeight * 0.42);

		Button correct = new Button(this);
		correct.setBackgroundResource(R.drawable.game_correct);
		RelativeLayout.LayoutParams layoutcorrect = new RelativeLayout.LayoutParams(
				buttonsize,
				buttonsize);
		layoutcorrect.addRule(RelativeLayout.ALIGN_BOTTOM, wordMonitor.getId());
		layoutcorrect.addRule(RelativeLayout.LEFT_OF, wordMonitor.getId());
		layoutcorrect.setMargins(0, 0, (int)(headfootHeight * 0.1f), 0);
		correct.setLayoutParams(layoutcorrect);
		correct.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Submission goes through TouchPanel, which holds the current selection.
				touchPanel.submitAnswer();
			}
		});
		header.addView(correct);

		Button wrong = new Button(this);
		wrong.setBackgroundResource(R.drawable.game_wrong);
		RelativeLayout.LayoutParams layoutwrong = new RelativeLayout.LayoutParams(
				buttonsize,
				buttonsize);
		layoutwrong.addRule(RelativeLayout.ALIGN_BOTTOM, wordMonitor.getId());
		layoutwrong.addRule(RelativeLayout.RIGHT_OF, wordMonitor.getId());
		layoutwrong.setMargins((int)(headfootHeight * 0.1f), 0, 0, 0);
		wrong.setLayoutParams(layoutwrong);
		wrong.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SoundManager.playSound(SoundManager.WRONG);
				touchPanel.clearAnswer();
			}
		});
		header.addView(wrong);

		timeText.setText(Common.timeToString(timer.getTotalTime()));
		scoreText.setText("0");

		RelativeLayout.LayoutParams deltaScoreLayout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		deltaScoreLayout.setMargins(0, 0, Common.percentWidthToPixel(15), 
				Common.percentHeightToPixel(1));
		deltaScoreLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		deltaScoreLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		deltaScoreText = new TextView(this);
		Common.setupTextFont(deltaScoreText);
		deltaScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
				Common.getFontDp(20));
		deltaScoreText.setLayoutParams(deltaScoreLayout);
		// Score gains are shown in green.
		deltaScoreText.setTextColor(Color.rgb(	121,
												207,
				51));
		deltaScoreText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		deltaScoreText.setTextScaleX(1.25f);

		header.addView(deltaScoreText);
	}

	/**
	 * showAnim is shared by the pause menu and the times-up overlay; hideAnim's listener hides the
	 * menu once the fade ends. The menu is 85% of the width and 53% or 42% of the height depending
	 * on pixel count.
	 */
	private void setupPauseMenu(){
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.pausemenufade);
		showAnim = AnimationUtils.loadAnimation(this, R.anim.pausemenuappear);
		scorerAnim = AnimationUtils.loadAnimation(this, R.anim.scoreranimate);
		hideAnim.setAnimationListener(pauseMenuHider);

		int pad = Common.percentHeightToPixel(2);
		pauseMenu = (RelativeLayout) getLayoutInflater().inflate(R.layout.pause_menu, null);
		LayoutParams layoutRules = new LayoutParams(
				(int)(0.85 * Common.display.getWidth()),
				Common.percentHeightToPixel(Common.pixels <= 153600 ? 53 : 42));
		layoutRules.addRule(RelativeLayout.CENTER_IN_PARENT);
		pauseMenu.setLayoutParams(layoutRules);

		LayoutParams layout = new LayoutParams(
				(int)(0.35 * Common.display.getWidth()),
				(int)(0.2 * Common.display.getWidth()));
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.bottomMargin = pad;
		TextView highScoreText = (TextView) pauseMenu.findViewById(R.id.highScoreText);
		Common.setupTextFont(highScoreText);
		highScoreText.setLayoutParams(layout);
		highScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
				Common.getFontDp(16));

		// Solo and play-and-pass games show the stored high score; online games show the
		// opponent's name.
		if(config.getInt("pnp") != -1)
		{
			highScoreText.setText("High Score\n" + 
					Common.numberWithComma(User.getHighScore(
							config.getInt("mode"), 
							config.getInt("board_size"), 
							config.getInt("game_time") / 60)));
		}
		else
		{
			highScoreText.setText("VS\n" + game.getOpponent().getName());
		}


		int pad2 = Common.percentWidthToPixel(5);
		LayoutParams layout2 = new LayoutParams(
				(int)(0.5 * Common.display.getWidth()),
				(int)(0.14 * Common.display.getWidth()));
		layout2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout2.setMargins(0, pad2, 0, 0);
		TextView mainMenuButton = (TextView) pauseMenu.findViewById(R.id.mainMenuButton);
		Common.setupTextFont(mainMenuButton);
		mainMenuButton.setLayoutParams(layout2);
		mainMenuButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(18));
		if(pnp == -1)
			mainMenuButton.setText("Back");

		LayoutParams layout3 = new LayoutParams(
				(int)(0.5 * Common.display.getWidth()),
				(int)(0.14 * Common.display.getWidth()));
		layout3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout3.addRule(RelativeLayout.BELOW, mainMenuButton.getId());
		layout3.setMargins(0, pad2, 0, 0);
		TextView endGameButton = (TextView) pauseMenu.findViewById(R.id.endGameButton);
		Common.setupTextFont(endGameButton);
		endGameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(18));
		endGameButton.setLayoutParams(layout3);

		LayoutParams layout4 = new LayoutParams(
				(int)(0.18 * Common.display.getWidth()),
				(int)(0.18 * Common.display.getWidth()));
		layout4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layout4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout4.setMargins(pad2,0,0,pad);
		pauseMenu.findViewById(R.id.rotateToggle).setLayoutParams(layout4);
		pauseMenu.findViewById(R.id.rotateToggle).setSelected(User.isRotateLocked());

		LayoutParams layout5 = new LayoutParams(
				(int)(0.18 * Common.display.getWidth()),
				(int)(0.18 * Common.display.getWidth()));
		layout5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout5.setMargins(0,0,pad2,pad);
		pauseMenu.findViewById(R.id.soundToggle).setLayoutParams(layout5);
		// Selected here means sound is off, matching toggleSound, which selects the view when the
		// new state is off.
		pauseMenu.findViewById(R.id.soundToggle).setSelected(!User.isSoundOn());

		// Added last and GONE, so when shown it draws above the board.
		pauseMenu.setVisibility(View.GONE);


		root.addView(pauseMenu);
	}

	private void setupTimesup(){
		timesup = new View(this);
		timesup.setBackgroundResource(R.drawable.timesup);
		LayoutParams timesupParam = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(75), 
				Common.percentWidthToPixel(75));
		timesupParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		timesup.setLayoutParams(timesupParam);
		root.addView(timesup);
		timesup.setVisibility(View.GONE);		
	}

	/**
	 * Leaves without a results screen and without touching saved data.
	 */
	public void onMainMenuClicked(View v){
		SoundManager.playButtonPressed();
		killGame();
	}

	/**
	 * The timer is stopped before endGame builds the results.
	 */
	public void onEndGameClicked(View v){
		SoundManager.playButtonPressed();
		timer.stop(false);
		endGame();
	}

	public void onPauseClicked(View v)
	{
		SoundManager.playButtonPressed();
		if(gameState == GAME_STATE_PAUSED)
			resumeGame();
		else
			pauseGame(true);

	}

	public void toggleSound(View v){
		v.setSelected(!User.toggleSound());
		SoundManager.playButtonPressed();
	}

	public void toggleRotate(View v){
		SoundManager.playButtonPressed();
		v.setSelected(User.toggleRotate());
	}

	/**
	 * Inside the loading runnable the timer stops and references are released before the state
	 * turns ended and the activity finishes; no answer activity is opened.
	 */
	public void killGame(){
		showLoading(new Runnable()
		{
			@Override
			public void run()
			{
				timer.stop(false);
				cleanup();
				gameState = GAME_STATE_ENDED;
				finish();
			}
		});
	}

	/**
	 * Solo and play-and-pass games put the answered list under "answered1" (solo) or "answered"
	 * plus the player number, along with the bonus array. Online games clear the save keys, submit
	 * the score and store the answered list under the game's own player number.
	 */
	public void endGame(){
		gameState = GAME_STATE_ENDED;
		
		if(pnp != -1){	//	solo or play-and-pass game
			config.putStringArrayList(	"answered"+(pnp==0 ? 1 : pnp), 
										answerManager.answered);
			
			// Bundle needs a primitive double array, so the List of Doubles is copied element by
			// element.
			double[] bonusT = new double[score.getBonusArray().size()];

			for(int idx = 0; idx < score.getBonusArray().size(); idx++)
				bonusT[idx] = score.getBonusArray().get(idx);

			config.putDoubleArray("bonuses", bonusT);
		}
		else{	//	online game
			// In bonus and combo modes clearSavedGame keeps the "_s" key, which is then rewritten
			// with the final bonus array below.
			clearSavedGame();
			game.submitScore(buildAnswerData(), config.getInt("level"));

			config.putStringArrayList(	"answered"+game.getPlayerNumber(), 
										answerManager.answered);
			
			String key = "sgmst" + game.getId();
			
			//	In bonus or combo mode store the score bonus array
			if(config.getInt("mode") == GAME_MODE_BONUS || 
					config.getInt("mode") == GAME_MODE_COMBO)
				User.saveObject(key + "_s", score.getBonusArray());
		}

		//	player number: 1 for solo play, otherwise pnp
		config.putInt(	"highscore" + (pnp == 0 ? 1 : pnp), 
						score.getScore());

		Intent answer;

		if(pnp == 0)
			answer = new AnswerIntent(	this, 
										SingleAnswerActivity.class, 
										config);
		else if(pnp > 0)
			answer = new AnswerIntent(	this, 
										PlayAndPassAnswerActivity.class, 
										config);
		else
			answer = new AnswerIntent(	this, 
										MultiplayerAnswerActivity.class, 
										config);
		
		// References are released before the next activity loads; gameState is already ended, so a
		// later onPause does not pause or save.
		cleanup();
		loadActivity(	answer, 
						null);
		
		finish();
	}

	/**
	 * Stops the score thread and the orientation listener and nulls every view and component;
	 * anything called afterwards must check state or null first, as saveGame and the orientation
	 * callback do.
	 */
	private synchronized void cleanup(){
		GameButton.unloadResource();
		score.scoreThread.interrupt();
		orient.disable();
		orient = null;
		answerManager = null;
		timesup = null;
		touchLayer = null;
		touchPanel = null;
		wordMonitor = null;
		pauseMenu = null;
		footer = null;
		header = null;
		timeInfoBar = null;
		root = null;
		soundButton = null;
		board = null;
		score = null;
		timer = null;
		totalscoreText = null;
		deltaScoreText = null;
		timeTextHighlight = null;
		scoreText = null;
		timeText = null;
		scorerAnim = null;
		showAnim = null;
		hideAnim = null;
	}

	/**
	 * Ends play at once, shows the times-up overlay, then calls endGame 1500 ms later through a
	 * Handler bound to the calling thread's looper.
	 */
	void timesup(){
		SoundManager.playSound(SoundManager.TIMES_UP);

		gameState = GAME_STATE_ENDED;

		board.hide();
		wordMonitor.hide();
		touchLayer.setEnabled(false);

		timesup.startAnimation(showAnim);
		timesup.setVisibility(View.VISIBLE);

		final Handler h = new Handler();
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				endGame();
			}
		},
				1500);
	}
	
	/**
	 * Answers are checked in upper case. A correct word takes the largest tile multiplier among
	 * the pressed buttons, at least 1.0. The caller's button list is emptied in every case.
	 */
	synchronized void submitAnswer(	String a, 
			ArrayList<GameButton> buttons){
		int answerID = answerManager.checkAnswer(a.toUpperCase());

		float bonusmultiplier;
		
		switch(answerID){
		case AnswerManager.ANSWER_CORRECT:
			//correct answer
			bonusmultiplier = 1.0f;
			for(GameButton b : buttons){
				bonusmultiplier = StrictMath.max(
											bonusmultiplier, 
											GameButton.TYPE_MULTIPLIER[b.type]);

				b.setPressed(	false, 
								GameButton.STATE_CORRECT);
			}
			
			//	Check for combo
			if(System.currentTimeMillis() <= lastCorrect+COMBO_INTERVAL)
			{
				if(comboCount < COMBO_MULTIPLIER_MAX)
				{
					currentComboMultiplier += COMBO_STEP[level];
					comboCount++;
				}
				
				abilityManager.renewAbility(Ability.ID_THE_SHOW_MUST_GO_ON);
			}
			else
			{
				comboCount = 1;
				currentComboMultiplier = 1;
			}
			
			// Combo mode replaces the tile bonus with the streak multiplier and pitches the sound
			// by streak length; other modes pitch it by word length.
			if(mode == GAME_MODE_COMBO)
			{
				bonusmultiplier = currentComboMultiplier;
				SoundManager.playCorrect(comboCount + 2);
			}
			else
				SoundManager.playCorrect(a.length());

			// Updated after the combo check, so the interval is always measured from the previous
			// correct answer.
			lastCorrect = System.currentTimeMillis();
			
			doCorrect(	wordMonitor.correct(), 
						bonusmultiplier);
			break;

		case AnswerManager.ANSWER_WRONG:
			//wrong answer that doesn't seem to exist
			SoundManager.playSound(SoundManager.WRONG);

			for(GameButton button : buttons)
				button.setPressed(	false, 
						GameButton.STATE_WRONG);
			
			wordMonitor.wrong();
			break;
		case AnswerManager.ANSWER_EXISTED:
			//repeat answer
			SoundManager.playSound(SoundManager.WRONG);

			for(GameButton button : buttons)
				button.setPressed(	false, 
						GameButton.STATE_EXISTED);
			
			wordMonitor.existed();
			break;
		}

		buttons.clear();

	}

	/**
	 * Takes the word accepted by the word monitor and the chosen multiplier. With the
	 * words-for-time ability active, words of 3 or more letters add 2^(length - 3) seconds: 3
	 * letters add 1, 4 add 2, 6 add 8.
	 */
	private void doCorrect(String a, 
			float bonus){
		//	Add time bonus when the ability is on
		if(abilityManager.abilityIsActive(Ability.ID_WORDS_FOR_TIME) && a.length() >= 3)
		{
			int timeToAdd = (int)StrictMath.pow(2, a.length() - 3);

			timer.addSecond(timeToAdd);
		}

		// The delta shown is the value returned by addScore; combo mode adds a line with the
		// multiplier.
		if(mode == GAME_MODE_COMBO)
			deltaScoreText.setText("x" + bonus + "!\n+" + score.addScore(	a, 
					bonus));
		else
			deltaScoreText.setText("+" + score.addScore(	a, 
					bonus));

		deltaScoreText.startAnimation(wordMonitor.scoreAnim);
	}

	public int getGameState(){
		return gameState;
	}

	/**
	 * Acts only while running, so repeated calls and calls before start or after the end do
	 * nothing. Each pause saves on a new thread; saveGame itself skips non-online games.
	 */
	public void pauseGame(boolean animate)
	{
		if(gameState == GAME_STATE_RUNNING)
		{
			timer.pause();
			gameState = GAME_STATE_PAUSED;
			board.hide();
			wordMonitor.hide();
			touchLayer.setEnabled(false);

			if(animate)
				pauseMenu.startAnimation(showAnim);

			// The rotate toggle is refreshed from the stored setting every time the menu opens.
			pauseMenu.findViewById(R.id.rotateToggle).setSelected(User.isRotateLocked());

			pauseMenu.setVisibility(View.VISIBLE);
			(new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					saveGame();
				}
			})).start();
		}
	}

	/**
	 * Resumes from any state but ended; the menu disappears only when hideAnim ends and the game
	 * is still running.
	 */
	public void resumeGame()
	{
		if(gameState != GAME_STATE_ENDED)
		{
			timer.resume();
			gameState = GAME_STATE_RUNNING;

			board.show();
			wordMonitor.show();
			touchLayer.setEnabled(true);

			pauseMenu.startAnimation(hideAnim);		
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The game always pauses when the activity goes to the background, with no animation,
		// and stops listening to the orientation sensor until it resumes.
		pauseGame(false);
		if(orient != null)
			orient.disable();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(orient != null)
			orient.enable();

		// Kills the game when the button resources for the board's first letter are not loaded.
		if(!(	GameButton.resourceIsLoaded(config.getCharArray("board")[0])))
			killGame();
	}

	@Override
	public boolean backPressed()
	{
		// Before start, back removes a picked ability through the ability manager; afterwards it
		// toggles pause like the pause button.
		if(gameState == GAME_STATE_NOT_STARTED)
		{
			SoundManager.playButtonPressed();
			abilityManager.removeAbility();
		}
		else onPauseClicked(null);

		return true;
	}
Animation showAnim;
	Animation hideAnim;
	private View timesup;
	/**
	 * Every game begins not started; startGame is the only move to running.
	 */
	private int gameState = GAME_STATE_NOT_STARTED;

	Animation.AnimationListener pauseMenuHider = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation a)
		{

		}

		// The check stops a pause that arrives during the fade from leaving the menu hidden.
		@Override
		public void onAnimationEnd(Animation a)
		{
			if(gameState == GAME_STATE_RUNNING)
			{
				pauseMenu.setEnabled(false);
				pauseMenu.setVisibility(View.GONE);
			}			
		}

		@Override
		public void onAnimationRepeat(Animation a)
		{

		}
	};

	/**
	 * Guided mode sends score and answer count, so 120 points with 7 answers gives "120_7"; other
	 * modes append the index string directly to the score.
	 */
	private String buildAnswerData()
	{
		return config.getInt("mode") == GAME_MODE_GUIDED ? 	
				(score.getScore() + "_" + answerManager.answered.size())
				:
				score.getScore() + answerManager.indexStr.toString();
	}

	/**
	 * Reads the five keys written by saveGame, replays answers and bonuses into the score,
	 * restores the timer second and abilities, then starts silently and pauses. Any failure is
	 * logged and rethrown so onCreate can discard the partial restore.
	 */
	protected void loadGame() throws Throwable
	{
		try
		{
			final String key = "sgmst" + game.getId();
			ArrayList<String> answered = (ArrayList<String>) User.loadObject(key + "_a1", ArrayList.class);
			ArrayList<Double> bonuses = (ArrayList<Double>) User.loadObject(key + "_s", ArrayList.class);
			
			answerManager.loadWithData(	answered, 
										User.loadString(key + "_a2"));
			score.updateWithBatch(	answered, 
									bonuses);
			timer.setSecond(User.loadInt(key + "_t"));
			abilityManager.loadFromString(User.loadString(key + "_b"));
			
			startGame(false);
			pauseGame(false);
		}
		catch(Throwable t)
		{
			Common.logError(TAG, t);

			throw t;
		}
	}

	/**
	 * This runs on the worker thread started by pauseGame. Nothing is saved once the game has
	 * ended or been cleaned up, so a finished game's save is not written again.
	 */
	protected synchronized void saveGame()
	{
		// Only online games that are still live are written; score is null after cleanup.
		if(pnp == -1 && score != null && gameState != GAME_STATE_ENDED)
		{
			final String key = "sgmst" + game.getId();
			User.saveObject(key + "_s", score.getBonusArray());
			User.saveObject(key + "_a1", answerManager.getAnswered());
			User.saveString(key + "_a2", answerManager.getIndexStr().toString());
			User.saveInt(key + "_t", timer.getSecond());
			User.saveString(key + "_b", abilityManager.getItemString());
		}
	}

	/**
	 * The bonus key "_s" is kept in bonus and combo modes because endGame writes the final bonus
	 * array there.
	 */
	protected synchronized void clearSavedGame()
	{
		if(pnp == -1)
		{
			final String key = "sgmst" + game.getId(); 
			
			if(config.getInt("mode") != GAME_MODE_BONUS && 
					config.getInt("mode") != GAME_MODE_COMBO)
				User.remove(key + "_s");
			
			User.remove(key + "_a1");
			User.remove(key + "_a2");
			User.remove(key + "_t");
			User.remove(key + "_b");
		}		
	}

	/**
	 * Both popups pause the game with the menu animation; pauseGame does nothing unless the game
	 * is running.
	 */
	@Override
	public void onNotificationPopup()
	{
		pauseGame(true);
	}

	@Override
	public void onPopup()
	{
		pauseGame(true);
	}
	private static final String TAG = "GameActivity";
	
	static final int READY_COUNT = 3;
}
