/*
 * Drives the game screens under Robolectric against the shared server from Harness, with static
 * helpers that the tests chain together. main resets the User and Player statics and waits for the
 * menu. play clicks through the pregame screen, while build skips the menu and opens a game on the
 * fixed BOARD. trace turns a cell code into touch events on the layer above the board, and
 * waitScore polls the shown score. Each game must have its Start button clicked before tracing,
 * because the touch layer stays disabled until then. The later tests pin exact values on BOARD,
 * and the earlier ones work with whatever board the pregame choices produce.
 */
package com.selmedex.scramble.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.DefinitionRunnable;
import com.selmedex.scramble.Dictionary;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.answer.AnswerEntry;
import com.selmedex.scramble.answer.PlayAndPassAnswerActivity;
import com.selmedex.scramble.answer.SingleAnswerActivity;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.main.PregameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

/** Playing, the answer screens and pass and play, each begun from the main menu; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/** A 4x4 board whose answers are CAT (ABC), CATS (ABCD) and QUIT (FGH: the Q cell reads QU). */
	static final String BOARD = "CATSXQITEEEEEEEE,ABCD,FGH,ABC";

	static MainActivity main(boolean owner) throws Exception {
		Harness.server();
		// User keeps its preferences in statics across tests, so without this reset a test would
		// see toggles and high scores left over from an earlier test.
		User.inited = false; // a fresh start reads this test's preferences
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.waitFor(m, R.id.menuLayout);
		// Polls for up to 100 rounds of idle(100); if loading never finishes, the loop just ends
		// and the test carries on.
		for (int i = 0; i < 100 && !GameButton.isLoaded(); i++) Harness.idle(100);
		// The item field is 2 for an owner and 0 otherwise; the pass-and-play test shows that with
		// 0 the menu refuses with "Offline mode not available", and with 2 it proceeds.
		Player.updatePlayerData("{\"id\":\"solo1\",\"name\":\"Ann\",\"item\":" + (owner ? 2 : 0) + "}");
		return m;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = null;
		for (int k = 0; k < 200 && (i = shadowOf(from).getNextStartedActivity()) == null; k++) Harness.idle(50);
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Menu button, then the pregame choices and Start. */
	static GameActivity play(MainActivity m, int menuButton, int... choices) throws Exception {
		m.findViewById(menuButton).performClick();
		PregameActivity p = next(m);
		for (int id : choices) p.findViewById(id).performClick();
		// pregame42 is the pregame Start button; it opens the game activity that the final next
		// call builds.
		p.findViewById(R.id.pregame42).performClick();
		return next(p);
	}

	static GameActivity build(MainActivity m, Class<? extends GameActivity> cls, int mode, int pnp, int[] item) {
		// The round uses BOARD at size 4 and a game time of 60. When item is given, it replaces
		// the per-cell bonus array in the config before the activity is created.
		GameIntent i = new GameIntent(m, cls, BOARD, 4, mode, 60, pnp);
		if (item != null) i.getBundleExtra("config").putIntArray("item", item);
		GameActivity g = Robolectric.buildActivity(cls, i).setup().get();
		// Clicking Start here means every game returned by build is already running.
		g.findViewById(R.id.pregamemaskStartButton).performClick();
		return g;
	}

	static View touchLayer(GameActivity g) {
		// Touches go to the view placed directly after the board in root, not to the board itself.
		return g.root.getChildAt(g.root.indexOfChild(g.board) + 1);
	}

	/** Drags a finger over the centres of the code's cells and lifts it. */
	static void trace(GameActivity g, String code) {
		int w = g.board.btn_width, n = g.board.buttons.length;
		// The loop runs code.length() + 1 times: DOWN on the first cell, MOVE on each later cell,
		// then UP. For example, "ABC" gives DOWN at A, MOVE at B, MOVE at C and UP. The UP uses
		// cell 0's coordinates because k has passed the end of the code.
		for (int k = 0; k <= code.length(); k++) {
			int cell = k < code.length() ? code.charAt(k) - 'A' : 0;
			long t = SystemClock.uptimeMillis();
			// A cell index maps to column index % n and row index / n, and the event lands at that
			// cell's centre. With n = 4, 'F' is cell 5, so it lands at (1.5w, 1.5w).
			MotionEvent e = MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : k < code.length() ? MotionEvent.ACTION_MOVE
					: MotionEvent.ACTION_UP, cell % n * w + w / 2, cell / n * w + w / 2, 0);
			touchLayer(g).dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static GameButton cell(GameActivity g, char c) {
		int n = g.board.buttons.length;
		// Uses the same row and column split as trace, so cell(g, 'F') is the button at row 1,
		// column 1 on a 4x4 board.
		return g.board.buttons[(c - 'A') / n][(c - 'A') % n];
	}

	/** The points a word brings at the given multiplier. */
	static int points(String word, double multiplier) {
		// Only the letter score is multiplied and then truncated to an int; the length score is
		// added unscaled. The restore check below implies that QUIT at 1.5 is worth 21.
		return (int) (Score.getBaseScore(word) * multiplier) + Score.getLengthScore(word);
	}

	static void waitScore(GameActivity g, int score) throws Exception {
		// The shown score catches up after a word is found rather than at once, so this polls for
		// up to 100 rounds of idle(100) before asserting. A timeout therefore reports the last
		// score reached.
		for (int i = 0; i < 100 && g.score.getScore() != score; i++) Harness.idle(100);
		assertEquals(score, g.score.getScore());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static View pauseButton(GameActivity g) {
		for (int i = 0; i < g.root.getChildCount(); i++)
			if (g.root.getChildAt(i) instanceof TextView && "Pause".equals(((TextView) g.root.getChildAt(i)).getText().toString()))
				return g.root.getChildAt(i);
		// Returns null when no direct child of root reads "Pause", and the caller's performClick
		// then throws.
		return null;
	}

	static void endGame(GameActivity g) throws Exception {
		pauseButton(g).performClick();
		// The idle lets the pause take effect before the end game button in the pause menu is
		// clicked.
		Harness.idle(300);
		g.findViewById(R.id.endGameButton).performClick();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the clock must fit its box in the header font
	public void playingTracesWordsOnTheBoardAndPauses() throws Exception {
		GameActivity g = play(main(true), R.id.singlePlayerButton, R.id.pregame31, R.id.pregame22, R.id.pregame23);
		assertTrue(Harness.visibleTexts(g.findViewById(R.id.pregamemaskRoot)).contains("Your high score is:\n0"));
		// Before Start, the touch layer is disabled, so the board can't be traced behind the
		// pregame mask.
		assertFalse(touchLayer(g).isEnabled());
		g.findViewById(R.id.pregamemaskStartButton).performClick();
		// Start removes the pregame mask from the view tree rather than only hiding it.
		assertNull(g.findViewById(R.id.pregamemaskRoot));
		assertEquals(GameActivity.GAME_STATE_RUNNING, g.getGameState());
		Harness.idle(1500);
		assertTrue(g.timeText.getText().toString().matches("\\d:\\d\\d"));
		assertEquals(1, g.timeText.getLayout().getLineCount());

		// A word over a bonus cell if the board has one: its multiplier is the cell's.
		String[] answers = g.config.getStringArray("answers"), codes = g.config.getStringArray("answerCode");
		int[] item = g.config.getIntArray("item");
		int k = 0, multiplier = 1;
		// The outer loop stops at the first answer whose code touches a bonus cell, and the
		// multiplier is the largest value of item + 1 among its cells. A cell with item 1
		// therefore doubles the word. On a board with no bonus cell, k stays 0 and the multiplier
		// stays 1.
		for (int i = 0; i < codes.length && multiplier == 1; i++)
			for (char c : codes[i].toCharArray())
				if (item[c - 'A'] > 0) {
					k = i;
					multiplier = Math.max(multiplier, item[c - 'A'] + 1);
				}
		trace(g, codes[k]);
		assertEquals(Arrays.asList(answers[k]), g.answerManager.getAnswered());
		assertEquals("+" + points(answers[k], multiplier), g.deltaScoreText.getText().toString());
		assertEquals(GameButton.STATE_CORRECT, cell(g, codes[k].charAt(0)).state);
		// Tracing a word already found marks its cells EXISTED and adds nothing to the answered
		// list.
		trace(g, codes[k]);
		assertEquals(GameButton.STATE_EXISTED, cell(g, codes[k].charAt(0)).state);
		trace(g, "AB");
		assertEquals(GameButton.STATE_WRONG, cell(g, 'A').state);
		assertEquals(1, g.answerManager.getAnswered().size());
		waitScore(g, points(answers[k], multiplier));
		assertEquals(points(answers[k], multiplier) + "", g.scoreText.getText().toString());

		pauseButton(g).performClick();
		assertEquals(GameActivity.GAME_STATE_PAUSED, g.getGameState());
		assertEquals(View.VISIBLE, g.pauseMenu.getVisibility());
		assertFalse(touchLayer(g).isEnabled());
		View rotate = g.findViewById(R.id.rotateToggle), sound = g.findViewById(R.id.soundToggle);
		// The rotate toggle's selected state follows the new lock state, while the sound toggle's
		// selected state is the opposite of the sound-on setting.
		boolean locked = User.isRotateLocked(), soundOn = User.isSoundOn();
		rotate.performClick();
		sound.performClick();
		assertEquals(!locked, User.isRotateLocked());
		assertEquals(!locked, rotate.isSelected());
		assertEquals(!soundOn, User.isSoundOn());
		assertEquals(soundOn, sound.isSelected());

		// The same Pause button resumes the game; the idle gives the resume time to re-enable
		// touches and hide the pause menu.
		pauseButton(g).performClick();
		Harness.idle(500);
		assertEquals(GameActivity.GAME_STATE_RUNNING, g.getGameState());
		assertEquals(View.GONE, g.pauseMenu.getVisibility());
		assertTrue(touchLayer(g).isEnabled());

		pauseButton(g).performClick();
		g.findViewById(R.id.mainMenuButton).performClick();
		for (int i = 0; i < 50 && !g.isFinishing(); i++) Harness.idle(100);
		assertTrue(g.isFinishing());
		// Going to the main menu finishes the game without starting any other activity.
		assertNull(shadowOf(g).getNextStartedActivity());
	}

	@Test
	public void answerScreenAfterTheTimeRunsOut() throws Exception {
		GameActivity g = play(main(true), R.id.singlePlayerButton, R.id.pregame41, R.id.pregame22, R.id.pregame33);
		assertTrue(Harness.visibleTexts(g.findViewById(R.id.pregamemaskRoot)).contains("Your high score is:\n0"));
		g.findViewById(R.id.pregamemaskStartButton).performClick();
		String[] answers = g.config.getStringArray("answers"), codes = g.config.getStringArray("answerCode");
		int second = 1;
		while (answers[second].equals(answers[0])) second++;
		trace(g, codes[0]);
		trace(g, codes[second]);
		// The second consecutive word scores at 1.5, as in the combo scoring test below.
		int total = points(answers[0], 1) + points(answers[second], 1.5);
		// Setting the clock to two seconds makes the round end on its own, and next then waits for
		// the answer screen.
		g.timer.setSecond(2);
		SingleAnswerActivity a = next(g);
		assertEquals(GameActivity.GAME_STATE_ENDED, g.getGameState());

		assertEquals(total + "", text(a, R.id.score2Text));
		assertEquals("2", text(a, R.id.word2Text));
		assertEquals(total, User.getHighScore(3, 4, 2));
		ListView list = (ListView) a.findViewById(R.id.wordList);
		assertEquals(answers.length, list.getCount());
		int missed = 1;
		while (answers[missed].equals(answers[0]) || answers[missed].equals(answers[second])) missed++;
		assertEquals(R.drawable.answer_bullet_green, bullet(list, second));
		assertEquals(R.drawable.answer_bullet_black, bullet(list, missed));

		list.performItemClick(list.getChildAt(second), second, second);
		String word = answers[second];
		// The breakdown shows the bonus as half the letter score, truncated: a letter score of 5
		// gives a bonus of 2, for a total of 5 + length + 2.
		int base = Score.getBaseScore(word), bonus = (int) (base * 0.5);
		assertEquals(Arrays.asList(base + "", Score.getLengthScore(word) + "", bonus + "", (base + Score.getLengthScore(word) + bonus) + ""),
				Arrays.asList(text(a, R.id.scoreLetter), text(a, R.id.scoreLength), text(a, R.id.scoreBonus), text(a, R.id.scoreTotal)));
		for (char c : codes[second].toCharArray()) assertTrue(pressed(a, c));
		// The definition arrives after a delay, so this polls for up to 50 rounds of idle(100).
		// Only the part after the "!_!" separator is shown.
		for (int i = 0; i < 50 && text(a, R.id.dictDefinitionText).isEmpty(); i++) Harness.idle(100);
		assertEquals(Dictionary.getDefinition(word).split("!_!")[1], text(a, R.id.dictDefinitionText));
		// A word the dictionary lacks, shown the way the list shows a chosen word.
		TextView subject = (TextView) a.findViewById(R.id.dictSubjectText), definition = (TextView) a.findViewById(R.id.dictDefinitionText);
		subject.setText("Zzxq");
		new DefinitionRunnable(a, subject, definition, "ZZXQ").run();
		Harness.idle(100);
		assertEquals("Definition not found.", definition.getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// After choosing the first row, a cell of the second word stays pressed only if the first
		// word uses it too.
		for (char c : codes[second].toCharArray()) assertEquals(codes[0].indexOf(c) >= 0, pressed(a, c));

		a.findViewById(R.id.newGameButton).performClick();
		GameActivity again = next(a);
		assertTrue(a.isFinishing());
		// The new game keeps the mode, size and time chosen before, and its mask now shows the
		// stored high score.
		assertEquals(Arrays.asList(3, 4, 120), Arrays.asList(again.mode, again.config.getInt("board_size"), again.config.getInt("game_time")));
		assertTrue(Harness.visibleTexts(again.findViewById(R.id.pregamemaskRoot)).contains("Your high score is:\n" + total));
	}

	static int bullet(ListView list, int position) {
		// Building the row through the adapter with no recycled view works for any position, even
		// one that is not on screen.
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(((AnswerEntry) row).getChildAt(0).getBackground()).getCreatedFromResId();
	}

	static boolean pressed(Activity a, char c) {
		Board board = (Board) ((ViewGroup) a.findViewById(R.id.gameBoardLayout)).getChildAt(0);
		// The index is split with a fixed row length of 4, so this only holds for 4x4 boards.
		return board.buttons[(c - 'A') / 4][(c - 'A') % 4].isPressed();
	}

	@Test
	public void passAndPlayHandsTheBoardToPlayerTwoAndComparesResults() throws Exception {
		MainActivity m = main(false);
		m.findViewById(R.id.playAndPassButton).performClick();
		Harness.idle(300);
		assertTrue(Harness.visibleTexts(m.findViewById(R.id.root)).contains("Offline mode not available"));
		assertNull(shadowOf(m).getNextStartedActivity());

		Player.updatePlayerData("{\"id\":\"solo1\",\"name\":\"Ann\",\"item\":2}");
		GameActivity g = play(m, R.id.playAndPassButton, R.id.pregame41, R.id.pregame22, R.id.pregame23);
		assertTrue(Harness.visibleTexts(g.findViewById(R.id.pregamemaskRoot)).contains("Please pass to player 1"));
		g.findViewById(R.id.pregamemaskStartButton).performClick();
		String[] answers = g.config.getStringArray("answers"), codes = g.config.getStringArray("answerCode");
		trace(g, codes[0]);
		int score1 = points(answers[0], 1);
		waitScore(g, score1);
		// The score thread is captured before the round ends so the test can check that it stops
		// within two seconds once the answer screen is up.
		Thread scorer = g.score.scoreThread;
		endGame(g);
		PlayAndPassAnswerActivity first = next(g);
		scorer.join(2000);
		assertFalse(scorer.isAlive());
		// After player 1, player 2's score and word count show "---", and the button offers the
		// next player.
		assertEquals(Arrays.asList("Next Player", score1 + "", "---", "1", "---"), Arrays.asList(text(first, R.id.newGameButton),
				text(first, R.id.score1Text), text(first, R.id.score2Text), text(first, R.id.word1Text), text(first, R.id.word2Text)));

		first.findViewById(R.id.newGameButton).performClick();
		GameActivity g2 = next(first);
		// Player 2 gets the same letters as player 1, so both players' answers come from the same
		// list.
		assertEquals(new String(g.config.getCharArray("board")), new String(g2.config.getCharArray("board")));
		assertTrue(Harness.visibleTexts(g2.findViewById(R.id.pregamemaskRoot)).contains("Please pass to player 2"));
		g2.findViewById(R.id.pregamemaskStartButton).performClick();
		int other = 1;
		while (answers[other].equals(answers[0])) other++;
		trace(g2, codes[0]);
		trace(g2, codes[other]);
		int score2 = score1 + points(answers[other], 1.5);
		waitScore(g2, score2);
		endGame(g2);
		PlayAndPassAnswerActivity both = next(g2);
		assertEquals(Arrays.asList("New Game", score1 + "", score2 + "", "1", "2"), Arrays.asList(text(both, R.id.newGameButton),
				text(both, R.id.score1Text), text(both, R.id.score2Text), text(both, R.id.word1Text), text(both, R.id.word2Text)));
		both.findViewById(R.id.backButton).performClick();
		for (int i = 0; i < 50 && !both.isFinishing(); i++) Harness.idle(100);
		assertTrue(both.isFinishing());
	}

	@Test
	public void answersAreCheckedAgainstTheSortedListAndGuidedOrder() throws Exception {
		MainActivity m = main(true);
		GameActivity g = build(m, GameActivity.class, GameActivity.GAME_MODE_COMBO, 0, null);
		// On BOARD, answers come back in sorted order, with each cell code at the same index as
		// its word.
		assertEquals(Arrays.asList("CAT", "CATS", "QUIT"), Arrays.asList(g.config.getStringArray("answers")));
		assertEquals(Arrays.asList("ABC", "ABCD", "FGH"), Arrays.asList(g.config.getStringArray("answerCode")));
		AnswerManager check = g.answerManager;
		assertEquals(AnswerManager.ANSWER_CORRECT, check.checkAnswer("QUIT"));
		assertEquals(AnswerManager.ANSWER_EXISTED, check.checkAnswer("QUIT"));
		assertEquals(AnswerManager.ANSWER_WRONG, check.checkAnswer("TACS"));
		assertEquals(AnswerManager.ANSWER_CORRECT, check.checkAnswer("CAT"));
		// The index string records found answers in the order they were found, each with a leading
		// underscore: QUIT is index 2, then CAT is index 0. Repeats and wrong words are not
		// recorded.
		assertEquals("_2_0", check.getIndexStr().toString());

		ListAnswerManager guided = (ListAnswerManager) build(m, ListGameActivity.class, GameActivity.GAME_MODE_GUIDED, 2, null).answerManager;
		// In guided mode, words must come in list order, so CATS is refused until CAT is found,
		// and then the current word moves on to QUIT.
		assertEquals(AnswerManager.ANSWER_WRONG, guided.checkAnswer("CATS"));
		assertEquals(AnswerManager.ANSWER_CORRECT, guided.checkAnswer("CAT"));
		assertEquals(AnswerManager.ANSWER_CORRECT, guided.checkAnswer("CATS"));
		assertEquals("QUIT", guided.getCurrentWord());
	}

	@Test
	public void scoringCountsLettersLengthBonusCellsAndCombos() throws Exception {
		MainActivity m = main(true);
		GameActivity combo = build(m, GameActivity.class, GameActivity.GAME_MODE_COMBO, 0, null);
		trace(combo, "ABC");
		// In combo mode, consecutive words raise the multiplier from 1.0 to 1.5 to 2.0, so 6 + 11
		// + 28 gives the 45 awaited below.
		assertEquals("x1.0!\n+6", combo.deltaScoreText.getText().toString());
		trace(combo, "ABCD");
		assertEquals("x1.5!\n+11", combo.deltaScoreText.getText().toString());
		trace(combo, "FGH");
		assertEquals("x2.0!\n+28", combo.deltaScoreText.getText().toString());
		assertEquals(3, combo.comboCount);
		waitScore(combo, 45);

		int[] item = new int[16];
		// Cell 3 is D, so only CATS crosses the bonus cell: CAT keeps its plain +6, while CATS
		// rises to +20, for a total of 26.
		item[3] = GameButton.TYPE_TRIPPLE_WORD;
		GameActivity bonus = build(m, GameActivity.class, GameActivity.GAME_MODE_BONUS, 0, item);
		trace(bonus, "ABC");
		assertEquals("+6", bonus.deltaScoreText.getText().toString());
		trace(bonus, "ABCD");
		assertEquals("+20", bonus.deltaScoreText.getText().toString());
		waitScore(bonus, 26);
		// Restored words add their points at once, shown with the separators the animated score uses.
		bonus.score.updateWithBatch(new ArrayList<String>(Collections.nCopies(50, "QUIT")), new ArrayList<Double>(Collections.nCopies(50, 1.5)));
		// Fifty restored QUITs at 1.5 add 50 x 21 = 1050 to the 26 already scored, giving 1076,
		// shown as "1,076".
		assertEquals("1,076", bonus.scoreText.getText().toString());
	}

	@Test
	public void theBoardTurnsWithTheDeviceUnlessRotationIsLocked() throws Exception {
		MainActivity m = main(true);
		SensorManager sensors = (SensorManager) m.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, new GameIntent(m, GameActivity.class, BOARD, 4, GameActivity.GAME_MODE_COMBO, 60, 0)).setup();
		GameActivity g = c.get();
		g.findViewById(R.id.pregamemaskStartButton).performClick();
		// The accelerometer listener is checked once the game is running, and it is dropped on
		// pause and registered again on resume.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		c.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty()); // no sensor use while in the background
		c.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// The readings map to board turns of 100 to 90, 200 to 180 and 10 to 0. After the rotate
		// toggle is flipped, a reading of 100 leaves the board at 0.
		g.orient.onOrientationChanged(100);
		assertEquals(90, g.board.orientation);
		g.orient.onOrientationChanged(200);
		assertEquals(180, g.board.orientation);
		g.orient.onOrientationChanged(10);
		assertEquals(0, g.board.orientation);
		User.toggleRotate();
		g.orient.onOrientationChanged(100);
		assertEquals(0, g.board.orientation);

		cell(g, 'A').transformTo(GameButton.STATE_CORRECT);
		// transformTo animates the change, so the idle lets it finish before the final state is
		// checked.
		Harness.idle(500);
		assertEquals(GameButton.STATE_CORRECT, cell(g, 'A').state);
	}

	@Test
	public void theOlderEngineSizesItsClockAndTakesAMoveAfterASecondTap() throws Exception {
		Class<com.selmedex.scramble.gameengine.GameActivity> cls = com.selmedex.scramble.gameengine.GameActivity.class;
		com.selmedex.scramble.gameengine.GameActivity g = Robolectric.buildActivity(cls, new GameIntent(main(true), cls, BOARD, 4, GameActivity.GAME_MODE_CLASSIC, 60, 0)).setup().get();
		ViewGroup header = (ViewGroup) g.findViewById(R.id.gameHeader);
		ArrayList<TextView> clock = new ArrayList<TextView>(); // the highlight, then the time over it
		for (int i = 0; i < header.getChildCount(); i++)
			if (header.getChildAt(i).getId() == 201) clock.add((TextView) header.getChildAt(i));
		// Both clock views share the id 201: the first, the highlight, must be 0.9 times the text
		// size of the second, give or take 0.5.
		assertEquals(clock.get(1).getTextSize() * 0.9f, clock.get(0).getTextSize(), 0.5f);

		((ViewGroup) g.findViewById(3001)).getChildAt(2).performClick(); // Start!
		ViewGroup root = (ViewGroup) g.findViewById(R.id.root);
		int b = 0;
		while (!(root.getChildAt(b) instanceof com.selmedex.scramble.gameengine.GameView)) b++;
		com.selmedex.scramble.gameengine.GameView board = (com.selmedex.scramble.gameengine.GameView) root.getChildAt(b);
		int w = board.btn_width;
		// A full tap followed by a second press and move on cell 0's centre leaves the top-left
		// button pressed.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE }) {
			long t = SystemClock.uptimeMillis();
			root.getChildAt(b + 1).dispatchTouchEvent(MotionEvent.obtain(t, t, action, w / 2, w / 2, 0));
		}
		assertTrue(board.buttons[0][0].isPressed());
	}

	@Test
	public void aStoppedClockKeepsTheTimeItShows() throws Exception {
		GameActivity g = build(main(true), GameActivity.class, GameActivity.GAME_MODE_COMBO, 0, null);
		Harness.idle(500);
		// stop(false) freezes the clock. A real-time sleep and a looper idle afterwards must
		// change neither the second count nor the shown text.
		g.timer.stop(false);
		int second = g.timer.getSecond();
		Thread.sleep(1500); // the clock ticks in real time
		Harness.idle(200);
		assertEquals(second, g.timer.getSecond());
		assertEquals(Common.timeToString(second), g.timeText.getText().toString());
	}
}
