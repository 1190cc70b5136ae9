/*
 * Runs one round of the word game on a square letter board, driven by a "config" bundle from the
 * starting intent. onCreate builds the header, board, touch layer, pause menu and time's-up view,
 * then shows a pre-game panel until the player presses Start. The pnp value picks the path: -1 is
 * an online game tied to a GameSet, which is saved on each pause, restored on launch when a save
 * exists and has its score submitted at the end; 0 and positive values are local games. Words flow
 * from the TouchPanel into submitAnswer, which consults the AnswerManager and updates the buttons,
 * WordMonitor and Score. A round ends through timesup, the End Game button or killGame; endGame
 * packs answers, bonuses and score into config and opens the answer screen that matches pnp.
 */
package com.selmedex.scramble.gameengine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.GameSet;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.answer.AnswerIntent;
import com.selmedex.scramble.answer.MultiplayerAnswerActivity;
import com.selmedex.scramble.answer.PlayAndPassAnswerActivity;
import com.selmedex.scramble.answer.SingleAnswerActivity;
import com.selmedex.scramble.notification.NotificationStack;

import java.util.ArrayList;

public class GameActivity extends BaseActivity {
    
    
    /**
     * Mode codes stored under config "mode"; they index gameModeName and gameModeRes, so all three
     * must keep the same order, and endGame submits mode + 1 for online games.
     */
    public static final int GAME_MODE_CLASSIC = 0, GAME_MODE_GUIDED = 1,
            GAME_MODE_BONUS = 2;
    
    
    /**
     * Values of gameState: it moves from NOT_STARTED to RUNNING in startGame, between RUNNING and
     * PAUSED via pauseGame and resumeGame, and to ENDED in timesup, killGame or endGame.
     */
    public static final int GAME_STATE_NOT_STARTED = 1,
            GAME_STATE_RUNNING = 2, GAME_STATE_PAUSED = 3,
            GAME_STATE_ENDED = 4;

    // readable name
    public static final String gameModeName[] = {
            "Classic", "Guided", "Bonus"
    };
    
    
    static final int READY_COUNT = 3;
    
    
    /**
     * Icon shown on the pre-game panel, picked by config "mode".
     */
    public static final int gameModeRes[] = {
            R.drawable.mode_classic_button,
            R.drawable.mode_guided_button,
            R.drawable.mode_bonus_button
    };
    
    
    private static final String TAG = "GameActivity";
    
    
    /**
     * The layout object that contains all visual elements
     */
    RelativeLayout root, pauseMenu, header, footer, timeInfoBar;
    
    
    /**
     * The board that projects to the users
     */
    GameView board;
    
    
    /**
     * Hosted by pauseMenu
     */
    Button soundButton;

    
    /**
     * Panel that detects touch on game board that is attached to the game board
     */
    private View touchLayer;
    
    
    /**
     * Play-and-pass player number; -1 for an online game, 0 for a single player game
     */
    int pnp;
    
    
    /**
     * View shown when the time is up
     */
    private View timesup;
    
    
    /**
     * Orientation listener, currently not set up
     */
    OrientationEventListener orient;
    
    
    /**
     * Translated touch events to object
     */
    private TouchPanel touchPanel;
    
    
    /**
     * List of correct, wrong, existed
     */
    WordMonitor wordMonitor;
    
    
    /**
     * Handles score counting and displaying
     */
    Score score;
    
    
    /**
     * Checks submitted words and keeps the answered list and index string that are saved for
     * online games and copied into config when the game ends.
     */
    AnswerManager answerManager;
    
    
    /**
     * Realization of time process
     */
    Timer timer;
    
    
    /**
     * Game's configurations
     */
    Bundle config;
    
    
    /**
     * The record by online scoring system
     */
    GameSet game;
    
    
    /**
     * Gates pausing, resuming, hiding the pause menu and saving; read from other classes through
     * getGameState.
     */
    private int gameState = GAME_STATE_NOT_STARTED;
    
    
    public int getGameState() { return gameState; }
    
    
    TextView totalscoreText, scoreText, timeText, deltaScoreText, timeTextHighlight;
    

    /**
     * Animations for the pause menu, the time's up view and the score
     */
    Animation hideAnim, showAnim, scorerAnim;
    
    
    /**
     * Height of header or footer
     */
    int headfootHeight;
    
    
    /**
     * Hides pause menu when hideAnim finishes
     */
    Animation.AnimationListener pauseMenuHider = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        
        @Override
        public void onAnimationEnd(Animation animation) {
            // If the player paused again before the fade finished, the state is no longer RUNNING
            // and the menu stays visible.
            if (gameState == GAME_STATE_RUNNING) {
                pauseMenu.setEnabled(false);
                pauseMenu.setVisibility(View.GONE);
            }            
        }
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        killpageWhenStop = false;
        
        // config must carry "pnp", "board", "mode", "board_size", "game_time" and "total_score",
        // plus "id" for an online game.
        config = getIntent().getBundleExtra("config");
        pnp = config.getInt("pnp");
        
        // An unknown online game id finishes the activity before any layout is built; the return
        // keeps setup from reaching the null game.
        if (pnp == -1) {
            game = GameSet.getGameWithId(config.getInt("id"));
            if (game == null) {
                finish();
                return;
            }
            NotificationStack.getStack().markRead(game.getNotificationId());
        }
        
        // setup must run before loadGame, which needs the answer manager, score and timer that
        // setup creates.
        setContentView(R.layout.game);
        setup();
        
        // A saved online game is restored instead of showing the pre-game panel, which
        // setupPregameMask skips under the same condition.
        if (pnp == -1 && User.gameSaveAvailable(game.getId())) {
            loadGame();
        }
    }
    
    
    /**
     * Initialize with config
     */
    @Override
    protected void setup() {
        root = (RelativeLayout)findViewById(R.id.root);
        
        board = new GameView(this, config.getCharArray("board"));
        
        touchLayer = new View(this);
        // The TouchPanel is kept in a field so the header's correct and wrong buttons can submit
        // or clear the traced word.
        touchLayer.setOnTouchListener(touchPanel = new TouchPanel(this));
        
        // Order matters: WordMonitor needs the header height from setupLayouts, and setupHeader
        // needs wordMonitor's id and the timer's total time from initComponents.
        headfootHeight = setupLayouts();
        initComponents();
        // Touches stay off until startGame enables them.
        touchLayer.setEnabled(false);
        setupHeader();
        setupPauseMenu();
        setupTimesup();
        setupOrientationSensor();
        setupPregameMask();
    }
    
    
    private void setupOrientationSensor() {
    }
    
    
    /**
     * Builds the centred Start panel; it is skipped for an online game with a save, and startGame
     * checks the same condition before removing it.
     */
    private void setupPregameMask() {
        if (pnp == -1) {
            if (User.gameSaveAvailable(game.getId())) return;
        }
        
        LinearLayout container = new LinearLayout(this);
        container.setBackgroundResource(R.drawable.pregame_background);
        // startGame finds and removes this panel by id 3001.
        container.setId(3001);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        
        
        // The icon is 65% of the screen width with a 680:280 aspect ratio; if 65% is 468 px, its
        // height is 468 * 280 / 680 = 192 px after integer division.
        LinearLayout.LayoutParams gameIconParam = new LinearLayout.LayoutParams(
                Common.percentWidthToPixel(65), Common.percentWidthToPixel(65) * 280 / 680);
        gameIconParam.bottomMargin = Common.percentHeightToPixel(2);
        
        View icon = new View(this);
        icon.setBackgroundResource(gameModeRes[config.getInt("mode")]);
        
        icon.setLayoutParams(gameIconParam);
        container.addView(icon);
        
        
        TextView text = new TextView(this);
        Common.setupTextFont(text);
        text.setTextColor(Color.BLACK);
        text.setId(3002);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        
        container.addView(text);
        
        // Play-and-pass asks to pass the device, single player shows the stored high score for
        // this mode, board size and minutes (game_time 180 gives 3), and online shows the
        // opponent.
        if (pnp > 0) {
            text.setText("Please pass to player " + pnp);
        } else if (pnp == 0) {
            text.setText("Your high score is:\n"
                    + Common.numberWithComma(User.getHighScore(config.getInt("mode"),
                            config.getInt("board_size"), config.getInt("game_time") / 60)));
        } else {
            text.setText("VS\n" + game.getOpponent().getName());
        }
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        text.setPadding(0, 0, 0, Common.percentHeightToPixel(2));
        
        
        Button ok = new Button(this);
        Common.setupTextFont(ok);
        ok.setBackgroundResource(R.drawable.pregame_button_background);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        ok.setTextColor(Color.WHITE);
        ok.setText("Start!");
        ok.setGravity(Gravity.CENTER);
        
        ok.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startGame(true);
            }
        });
        container.addView(ok);
        
        RelativeLayout.LayoutParams containerParam = new RelativeLayout.LayoutParams(
                Common.percentWidthToPixel(80), Common.percentHeightToPixel(48));
        containerParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        container.setLayoutParams(containerParam);
        container.setPadding(Common.percentWidthToPixel(7), Common.percentWidthToPixel(7),
                Common.percentWidthToPixel(7), Common.percentWidthToPixel(7));
        
        root.addView(container);
    }

    
    /**
     * Precondition: setup has run. play is false when restoring a save, so the start sound is not
     * played.
     */
    protected void startGame(boolean play) {
        if (play) SoundManager.playSound(SoundManager.GAME_START);
        
        // Short-circuit keeps game from being read in local games; the panel only exists when
        // setupPregameMask built it.
        if (pnp != -1 || !User.gameSaveAvailable(game.getId()))
            root.removeView(root.findViewById(3001));
        
        timer.start();
        gameState = GAME_STATE_RUNNING;
        wordMonitor.show();
        touchLayer.setEnabled(true);
    }


    /**
     * Creates the game logic objects; Score starts from config "total_score" and Timer from
     * "game_time".
     */
    protected void initComponents() {
        answerManager = new AnswerManager(this);
        score = new Score(this, config.getInt("total_score"));
        timer = new Timer(this, config.getInt("game_time"));
        wordMonitor = new WordMonitor(this, headfootHeight);
    }


    /**
     *Calculates the sizes for the layout according to the screen size. Uses percentage relative to screen
     *to determine size of everything
     *@return The header and footer height in pixel
     */
    private int setupLayouts() {
        // The board is a square as wide as the screen, and the header takes half of the remaining
        // height; on 480 x 800 the board is 480 px and the header (800 - 480) / 2 = 160 px.
        int boardheight = Common.display.getWidth();
        
        int offset = Common.percentHeightToPixel(3);
        
        int headerHeight = (Common.display.getHeight()  - boardheight) / 2;
        
                
        RelativeLayout.LayoutParams headerParam 
                = new RelativeLayout.LayoutParams(
                        Common.display.getWidth(), headerHeight);
        headerParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerParam.setMargins(0, 0, 0, 0);

        
        header = (RelativeLayout)root.findViewById(R.id.gameHeader);
        // Larger screens get the full bottom padding of 3% of the height, smaller ones half of it.
        header.setPadding(0, 0, 0, (Common.pixels > 76800.0F ? offset : offset / 2));
        header.setLayoutParams(headerParam);
        
        
        RelativeLayout.LayoutParams boardParam = 
                new RelativeLayout.LayoutParams(
                        Common.display.getWidth(), Common.display.getWidth());
        boardParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The touch layer shares the board's params so it lies exactly over the board, and it is
        // added after the board so it sits on top and receives the touches.
        boardParam.addRule(RelativeLayout.BELOW, R.id.gameHeader);
        
        board.setLayoutParams(boardParam);
        touchLayer.setLayoutParams(boardParam);


        root.addView(board);
        root.addView(touchLayer);
        
        return headerHeight;
    }
    

    /**
     * Creates info bar, score display and information
     */
    private void setupHeader() {
        int font;
        
        // Font size in dip: 18 up to the pixel-count threshold, otherwise 40 on small tablets and
        // 30 on others.
        if (Common.pixels <= 153600.0F) { 
            font = 18;
        } else {
            font = Common.isSmallTablet ? 40 : 30;
        }
        
        // Time and score labels take 40% of the header height on the smallest screens and 30%
        // otherwise; a 160 px header gives 64 or 48 px.
        int h = (int)(headfootHeight * (Common.pixels <= 76800.0F ? 0.4 : 0.3));
        RelativeLayout.LayoutParams timeDisplayParam =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        h);
        timeDisplayParam.setMargins((int)(headfootHeight * (Common.isTall ? 0.05f : 0.1f)), 
                0, 0, 0);
        timeDisplayParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        timeDisplayParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        timeText = new TextView(this);
        timeText.setId(201);
        Common.setupTextFont(timeText);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
        timeText.setLayoutParams(timeDisplayParam);
        timeText.setTextColor(Color.BLACK);
        timeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        int padding = (int)(headfootHeight * 0.1f);
        
        timeTextHighlight.setId(201);
        Common.setupTextFont(timeTextHighlight);
        timeTextHighlight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.9f * font);
        timeTextHighlight.setLayoutParams(timeDisplayParam);
        timeTextHighlight.setTextColor(Color.BLACK);
        timeTextHighlight.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        timeTextHighlight.setPadding(padding, padding, padding, padding);
        timeTextHighlight.setVisibility(View.INVISIBLE);
        
        
        // The highlight is added first so timeText draws over it.
        header.addView(timeTextHighlight);
        header.addView(timeText);
        
        RelativeLayout.LayoutParams scoreParam 
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                        h);
        
        scoreParam.setMargins(0, 0, 
                (int)(headfootHeight * (Common.isTall ? 0.05f : 0.1f)), 0);
        scoreParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        scoreParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        scoreText = new TextView(this);
        scoreText.setId(202);
        Common.setupTextFont(scoreText);
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
        scoreText.setLayoutParams(scoreParam);
        scoreText.setTextColor(Color.BLACK);
        scoreText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        header.addView(scoreText);
        
        
        
        // The correct and wrong buttons are 42% of the header height and sit on either side of the
        // WordMonitor view, bottom-aligned with it.
        int buttonsize = (int)(headfootHeight * 0.42);
        
        Button correct = new Button(this);
        correct.setBackgroundResource(R.drawable.game_correct);
        RelativeLayout.LayoutParams cparam = new RelativeLayout.LayoutParams(buttonsize, buttonsize);
        cparam.addRule(RelativeLayout.ALIGN_BOTTOM, wordMonitor.getId());
        cparam.addRule(RelativeLayout.LEFT_OF, wordMonitor.getId());
        cparam.setMargins(0, 0, (int)(headfootHeight * 0.1f), 0);
        
        correct.setLayoutParams(cparam);
        correct.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                touchPanel.submitAnswer();
            }
        });
        header.addView(correct);
        
        
        Button wrong = new Button(this);
        wrong.setBackgroundResource(R.drawable.game_wrong);
        RelativeLayout.LayoutParams wparam = new RelativeLayout.LayoutParams(buttonsize, buttonsize);
        wparam.addRule(RelativeLayout.ALIGN_BOTTOM, wordMonitor.getId());
        wparam.addRule(RelativeLayout.RIGHT_OF, wordMonitor.getId());
        wparam.setMargins((int)(headfootHeight * 0.1f), 0, 0, 0);
        
        wrong.setLayoutParams(wparam);
        wrong.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                touchPanel.clearAnswer();
            }
        });
        header.addView(wrong);
       
        
        // The clock starts showing the full game time and the score starts at zero.
        timeText.setText(Common.timeToString(timer.getTotalTime()));
        scoreText.setText("0");
    }
    
    
    
    
    /**
     * Creates pause menu
     */
    private void setupPauseMenu() {
        // hideAnim's listener removes the pause menu once the fade ends.
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.pausemenufade);
        showAnim = AnimationUtils.loadAnimation(this, R.anim.pausemenuappear);
        scorerAnim = AnimationUtils.loadAnimation(this, R.anim.scoreranimate);
        hideAnim.setAnimationListener(pauseMenuHider);
        
        // The menu is 85% by 70% of the screen width and centred over the board.
        pauseMenu = (RelativeLayout)getLayoutInflater().inflate(R.layout.pause_menu, null);
        RelativeLayout.LayoutParams param 
                = new RelativeLayout.LayoutParams(
                        (int)(0.85 * Common.display.getWidth()),
                        (int)(0.7 * Common.display.getWidth()));
        
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        pauseMenu.setLayoutParams(param);
        
        param = new RelativeLayout.LayoutParams(
                (int)(0.35 * Common.display.getWidth()),
                (int)(0.2 * Common.display.getWidth()));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        TextView highScore = (TextView)pauseMenu.findViewById(R.id.highScoreText);
        Common.setupTextFont(highScore);
        highScore.setLayoutParams(param);
        // Local games show the high score for this mode, board size and minutes; online games show
        // the opponent.
        if (config.getInt("pnp") != -1) {
            highScore.setText("High Score\n" 
                    + Common.numberWithComma(User.getHighScore(config.getInt("mode"),
                            config.getInt("board_size"), config.getInt("game_time") / 60)));
        } else {
            highScore.setText("VS\n" + game.getOpponent().getName());
        }
        
        
        int padding = Common.percentWidthToPixel(5);
        param = new RelativeLayout.LayoutParams(
                (int)(0.5 * Common.display.getWidth()),
                (int)(0.14 * Common.display.getWidth()));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.setMargins(0, padding, 0, 0);
        TextView mmButton = (TextView)pauseMenu.findViewById(R.id.mainMenuButton);
        Common.setupTextFont(mmButton);
        mmButton.setLayoutParams(param);
        if (pnp == -1) mmButton.setText("Back");
        
        
        param = new RelativeLayout.LayoutParams(
                (int)(0.5 * Common.display.getWidth()),
                (int)(0.14 * Common.display.getWidth()));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.BELOW, mmButton.getId());
        param.setMargins(0, padding, 0, 0);
        
        TextView egButton = (TextView)pauseMenu.findViewById(R.id.endGameButton);
        Common.setupTextFont(egButton);
        egButton.setLayoutParams(param);
        
        
        param = new RelativeLayout.LayoutParams(
                (int)(0.18 * Common.display.getWidth()),
                (int)(0.18 * Common.display.getWidth()));
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.setMargins(padding, 0, 0, 0);
        
        pauseMenu.findViewById(R.id.rotateToggle).setLayoutParams(param);
        // Toggles start from the stored settings; the sound toggle is selected when sound is off.
        pauseMenu.findViewById(R.id.rotateToggle).setSelected(User.isRotateLocked());
        
        
        param = new RelativeLayout.LayoutParams(
                (int)(0.18 * Common.display.getWidth()),
                (int)(0.18 * Common.display.getWidth()));
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.setMargins(0, 0, padding, 0);

        pauseMenu.findViewById(R.id.soundToggle).setLayoutParams(param);
        pauseMenu.findViewById(R.id.soundToggle).setSelected(!User.isSoundOn());
        
        // Hidden until pauseGame shows it.
        pauseMenu.setVisibility(View.GONE);
        

        root.addView(pauseMenu);
    }

    
    /**
     * Time's-up image, a square 75% of the screen width, hidden until timesup.
     */
    private void setupTimesup() {
        timesup = new View(this);
        timesup.setBackgroundResource(R.drawable.timesup);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                Common.percentWidthToPixel(75), Common.percentWidthToPixel(75));
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        timesup.setLayoutParams(param);
        root.addView(timesup);
        timesup.setVisibility(View.GONE);
    }

    
    /**
     * Leaves without endGame, so no score is submitted and an online game's save is left in place.
     */
    public void onMainMenuClicked(View v) {
        SoundManager.playButtonPressed();
        killGame();
    }
    
    
    public void onEndGameClicked(View v) {
        SoundManager.playButtonPressed();
        timer.stop(false);
        endGame();
    }
    
    
    /**
     * Pause button toggles between pause and resume; back presses route here too.
     */
    public void onPauseClicked(View v) {
        SoundManager.playButtonPressed();
        if (gameState == GAME_STATE_PAUSED) { 
            resumeGame();
        }
        else
            pauseGame(true);
    }
    
    
    public void toggleSound(View v) {
        // Selected marks sound as off, matching setupPauseMenu.
        v.setSelected(!User.toggleSound());
        SoundManager.playButtonPressed();
    }
    
    
    public void toggleRotate(View v) {
        SoundManager.playButtonPressed();
        v.setSelected(User.toggleRotate());
    }
    
    
    /**
     * Runs inside showLoading, releases the game button resources and finishes without opening an
     * answer screen.
     */
    public void killGame() {
        showLoading(new Runnable() {
            
            @Override
            public void run() {
                timer.stop(false);
                cleanup();
                GameButton.unloadResource();
                gameState = GAME_STATE_ENDED;
                finish();
            }
        });
    }
    

    /**
     * Ends the current game, submits the score of an online game and opens the answer activity
     */
    public void endGame() {
        // Set first so a save still running on a pause thread, and any later save, writes nothing
        // for this finished game.
        gameState = GAME_STATE_ENDED;
        
        // Answers go under "answered1" for single player (pnp 0 maps to 1) or "answeredN" for
        // play-and-pass player N; online games clear the save, submit the score and use the
        // player's number.
        if (pnp != -1) {
            config.putStringArrayList("answered" + (pnp == 0 ? 1 : pnp), answerManager.answered);
        }
        else {
            clearSavedGame();
            game.submitScore(buildAnswerData(), config.getInt("mode") + 1);
            config.putStringArrayList("answered" + game.getPlayerNumber(), answerManager.answered);
        }
        
        // Bundle needs a primitive double array, so the bonus list is copied element by element.
        double[] bonuses = new double[score.getBonusArray().size()];
        for (int i = 0; i < bonuses.length; ++i) {
            bonuses[i] = score.getBonusArray().get(i);
        }
        config.putDoubleArray("bonuses", bonuses);
        // Same key mapping as the answers, so online games write "highscore-1" because pnp is -1.
        config.putInt("highscore" + (pnp != 0 ? pnp : 1), score.getScore());
        Intent i;
        if (pnp == 0)
            i = new AnswerIntent(this, SingleAnswerActivity.class, config);
        else if (pnp > 0)
            i = new AnswerIntent(this, PlayAndPassAnswerActivity.class, config);
        else
            i = new AnswerIntent(this, MultiplayerAnswerActivity.class, config);
        
        // After cleanup every view and game object field is null, so nothing below may touch them.
        cleanup();
        
        loadActivity(i, null);
        finish();
    }

    
    /**
     * Synchronized with saveGame so a save in progress finishes before fields are nulled; a later
     * save then sees score as null and skips.
     */
    private synchronized void cleanup() {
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
     * Plays the sound, locks input, shows the time's-up image and calls endGame 1500 ms later
     * through a Handler on the calling thread's looper.
     */
    void timesup() {
        SoundManager.playSound(SoundManager.TIMES_UP);
        gameState = GAME_STATE_ENDED;
        wordMonitor.hide();
        touchLayer.setEnabled(false);
        timesup.startAnimation(showAnim);
        timesup.setVisibility(View.VISIBLE);
        
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                endGame();
            }
        }, 1500);
    }
    
    
    synchronized void submitAnswer(String answer, ArrayList<GameButton> l) {
        // These local codes must match the values AnswerManager.checkAnswer returns.
        final int CHECK_ANSWER_CORRECT = 0, CHECK_ANSWER_WRONG = 1,
                CHECK_ANSWER_EXISTED = 2;
        
        switch (answerManager.checkAnswer(answer.toUpperCase())) {
        case CHECK_ANSWER_CORRECT:
            SoundManager.playCorrect(answer.length());
            // The bonus is the largest multiplier among the word's letters, at least 1;
            // multipliers 1, 3 and 2 give 3, not their product.
            int bonus = 1;
            for (GameButton b : l) {
                bonus = Math.max(bonus, GameButton.TYPE_MULTIPLIER[b.getType()]);
                b.setPressed(false, GameButton.STATE_CORRECT);
            }
            // wordMonitor.correct() supplies the word's base score.
            doCorrect(wordMonitor.correct(), bonus);
            break;
        case CHECK_ANSWER_EXISTED:
            SoundManager.playSound(SoundManager.WRONG);
            for (GameButton b : l)
                b.setPressed(false, GameButton.STATE_EXISTED);
            wordMonitor.existed();
            break;
            
        case CHECK_ANSWER_WRONG:
            SoundManager.playSound(SoundManager.WRONG);
            for (GameButton b : l)
                b.setPressed(false, GameButton.STATE_WRONG);
            wordMonitor.wrong();
            break;
        }
        // Empties the caller's list so the next word starts fresh.
        l.clear();
    }


    /**
     * 
     * @param deltaScore The score of the word
     * @param bonus The multiplier applied to the score
     */
    private void doCorrect(int deltaScore, int bonus) {
        // Score gets the base score and multiplier; the floating text shows their product, so 5
        // with bonus 3 shows "+15".
        score.addScore(deltaScore, bonus);
        deltaScoreText.setText("+" + (deltaScore * bonus));
        deltaScoreText.startAnimation(wordMonitor.scoreAnim);
    }
    
    
    /**
     * Only acts on a running game; anim is false when leaving the screen or restoring a save.
     * Online games are saved on a background thread, serialized with cleanup by synchronization.
     */
    public void pauseGame(boolean anim) {
        if (gameState == GAME_STATE_RUNNING) {
            timer.pause();
            gameState = GAME_STATE_PAUSED;
            wordMonitor.hide();
            touchLayer.setEnabled(false);
            if (anim)
                pauseMenu.startAnimation(showAnim);
            // Refreshed in case the rotate setting changed since the menu was built.
            pauseMenu.findViewById(R.id.rotateToggle).setSelected(User.isRotateLocked());
            pauseMenu.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    saveGame();
                }
                
            }).start();
        }
    }
    
    
    /**
     * The menu stays visible until hideAnim ends, when pauseMenuHider hides it if the game is
     * still running.
     */
    public void resumeGame() {
        if (gameState != GAME_STATE_ENDED) {
            timer.resume();
            gameState = GAME_STATE_RUNNING;
            wordMonitor.show();
            touchLayer.setEnabled(true);
            pauseMenu.startAnimation(hideAnim);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();    
        // Leaving the screen pauses without animation, which also saves an online game.
        pauseGame(false);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        // If the button resources for the board are not loaded, the game is killed rather than
        // shown.
        if (!GameButton.resourceIsLoaded(config.getCharArray("board")[0])){
            killGame();
        }
    }

    
    @Override
    public boolean backPressed() {
        // Back toggles pause instead of leaving and reports the press as handled.
        onPauseClicked(null);
        return true;
    }

    
    private String buildAnswerData() {
        // Guided mode sends score and answer count, so 1200 points and 7 words give "1200_7";
        // other modes send the score followed directly by the index string.
        return config.getInt("mode") == GAME_MODE_GUIDED ? score.getScore() + "_" + answerManager.answered.size() 
                : score.getScore() + answerManager.indexStr.toString();
    }
    
   
    protected void loadGame() {
        // Save keys are "sgmst" plus the game id with suffixes _s (bonuses), _a1 (answered words),
        // _a2 (index string) and _t (seconds); saveGame and clearSavedGame use the same four.
        String prefix = "sgmst" + String.valueOf(game.getId());
        Log.e(TAG, "loading game " + prefix + "_a2");
        
        ArrayList<String> answered = (ArrayList<String>) User.loadObject(prefix + "_a1", ArrayList.class);
        ArrayList<Double> bonuses = (ArrayList<Double>) User.loadObject(prefix + "_s", ArrayList.class);
        
        answerManager.loadWithData(answered, User.loadString(prefix + "_a2"));
        // The score is rebuilt from the saved answers and their bonuses.
        score.updateWithBatch(answered, bonuses);
        timer.setSecond(User.loadInt(prefix + "_t"));
        // Starting then pausing leaves the restored game paused with the menu showing and no start
        // sound; the pause also writes the save again.
        startGame(false);
        pauseGame(false);
    }
    
    
    protected synchronized void saveGame() {
        // Nothing is saved once the game has ended or been cleaned up, so a finished game's save
        // is not written again.
        if (pnp == -1 && score != null && gameState != GAME_STATE_ENDED) {
            String prefix = "sgmst" + String.valueOf(game.getId());
            Log.e(TAG, "Saving game..." + prefix);
            User.saveObject(prefix + "_s", score.getBonusArray());
            User.saveObject(prefix + "_a1", answerManager.getAnswered());
            User.saveString(prefix + "_a2", answerManager.getIndexStr().toString());
            // The timer's current seconds, restored later through setSecond.
            User.saveInt(prefix + "_t", timer.getSecond());
        }
    }
    
    
    /**
     * Called from endGame so a finished online game cannot be restored.
     */
    protected synchronized void clearSavedGame() {
        if (pnp == -1) {
            String prefix = "sgmst" + game.getId();
            Log.e(TAG, "Removing..." + prefix);
            User.remove(prefix + "_s");
            User.remove(prefix + "_a1");
            User.remove(prefix + "_a2");
            User.remove(prefix + "_t");
        }
    }

    
    @Override
    public void onNotificationPopup() {
        pauseGame(true);
    }

    
    @Override
    public void onPopup() {
        pauseGame(true);
    }
    
}
