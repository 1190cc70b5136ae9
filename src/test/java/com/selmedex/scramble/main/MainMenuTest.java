/*
 * Exercises the launcher's main menu under Robolectric and the preference rules of User behind it.
 * main() starts the shared server, makes User re-read this test's preferences, opens MainActivity
 * and sets a player whose item value decides whether single player is open; helpers follow started
 * intents into new activities. Tests cover the offline gate, the pregame choices and how they are
 * stored, the high-score pages, the rate button and settings toggles, and how preferences and high
 * scores are kept in the "tchppref" shared preferences.
 */
package com.selmedex.scramble.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.game.ListGameActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main menu's jobs, each begun from the launcher, and the preference rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	static MainActivity main(boolean owner) throws Exception {
		Harness.server();
		User.inited = false; // a fresh start reads this test's preferences
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.waitFor(m, R.id.menuLayout);
		// An item value of 2 opens single player; 0 leaves it locked, as the first test shows.
		Player.updatePlayerData("{\"id\":\"menu1\",\"name\":\"Bo\",\"item\":" + (owner ? 2 : 0) + "}");
		return m;
	}

	static Intent started(Activity from) throws Exception {
		Intent i = null;
		// Polls up to 100 times, 50 ms each; returns null if nothing was started.
		for (int k = 0; k < 100 && (i = shadowOf(from).getNextStartedActivity()) == null; k++) Harness.idle(50);
		return i;
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		Intent i = started(from);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Unlike the lobby tests, no idle follows, so callers see the activity right after setup.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static List<String> texts(Activity a) {
		return Harness.visibleTexts(a.getWindow().getDecorView());
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("tchppref", Context.MODE_PRIVATE);
	}

	@Test
	public void singlePlayerNeedsTheOfflinePackAndThePopupLeadsToTheShop() throws Exception {
		MainActivity m = main(false);
		m.findViewById(R.id.singlePlayerButton).performClick();
		Harness.idle(300);
		assertTrue(texts(m).contains("Offline mode not available"));
		// While locked, the button only shows a popup and starts no activity.
		assertNull(shadowOf(m).getNextStartedActivity());

		m.findViewById(R.id.offlineGoShop).performClick();
		Harness.idle(300);
		// Without a login, the shop button only shows the login prompt and again starts nothing.
		assertTrue(texts(m).contains("Please login to enter Lexora Store"));
		assertTrue(texts(m).contains("Connect to Scramble Online !"));
		assertNull(shadowOf(m).getNextStartedActivity());

		// Granting item 2 lifts the gate, and the button opens the single-player pregame.
		Player.updatePlayerData("{\"id\":\"menu1\",\"name\":\"Bo\",\"item\":2}");
		m.findViewById(R.id.singlePlayerButton).performClick();
		PregameActivity p = next(m, PregameActivity.class);
		assertFalse(p.isPNP);
	}

	@Test
	public void pregameChoicesAreExplainedStoredAndStartTheGame() throws Exception {
		MainActivity m = main(true);
		m.findViewById(R.id.singlePlayerButton).performClick();
		PregameActivity p = next(m, PregameActivity.class);
		TextView explanation = (TextView) p.findViewById(R.id.pregameConclusionText);
		p.findViewById(R.id.pregame41).performClick();
		p.findViewById(R.id.pregame32).performClick();
		p.findViewById(R.id.pregame43).performClick();
		// Each choice rewrites the explanation text at once.
		assertEquals("Find as many words as you can with combos on a 5x5 board in 3 minutes", explanation.getText().toString());
		p.findViewById(R.id.pregame31).performClick();
		p.findViewById(R.id.pregame23).performClick();
		assertEquals("Find as many words as you can with bonuses on a 5x5 board in 1 minute", explanation.getText().toString());
		p.findViewById(R.id.pregame21).performClick();
		p.findViewById(R.id.pregame22).performClick();
		assertEquals("Find as many given words as you can on a 4x4 board in 1 minute", explanation.getText().toString());

		// This button starts the game with the choices made.
		p.findViewById(R.id.pregame42).performClick();
		Intent game = started(p);
		assertEquals(ListGameActivity.class.getName(), game.getComponent().getClassName());
		// Given words on 4x4 for 1 minute opens the list game with mode 1 and 60 seconds.
		assertBoardFromFiles(game.getBundleExtra("config"), 4, 1, 60);
		// Those choices are stored as the offsets 0, 0, 0.
		assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(prefs().getInt("Key_ModeT", -1), prefs().getInt("Key_SizeT", -1), prefs().getInt("Key_TimeT", -1)));

		// The choices come back on the next visit; Start then opens the plain game.
		m.findViewById(R.id.singlePlayerButton).performClick();
		p = next(m, PregameActivity.class);
		// The stored choices come back selected on the next visit.
		assertTrue(p.findViewById(R.id.pregame21).isSelected() && p.findViewById(R.id.pregame22).isSelected() && p.findViewById(R.id.pregame23).isSelected());
		p.findViewById(R.id.pregame31).performClick();
		p.findViewById(R.id.pregame32).performClick();
		p.findViewById(R.id.pregame33).performClick();
		p.findViewById(R.id.pregame42).performClick();
		game = started(p);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// These choices open the plain game on 5x5 with mode 2 for 120 seconds.
		assertBoardFromFiles(game.getBundleExtra("config"), 5, 2, 120);
		assertEquals(25, game.getBundleExtra("config").getIntArray("item").length);
		assertEquals(Arrays.asList(2, 5, 2), Arrays.asList(User.getGame_mode(), User.getBoard_size(), User.getGame_time()));
	}

	/** The board and its answers are one line of the board files of that size. */
	static void assertBoardFromFiles(Bundle config, int size, int mode, int seconds) throws Exception {
		// pnp is 0 for a single-player game.
		assertEquals(Arrays.asList(size, mode, seconds, 0), Arrays.asList(config.getInt("board_size"), config.getInt("mode"), config.getInt("game_time"), config.getInt("pnp")));
		String board = new String(config.getCharArray("board"));
		// 4x4 boards come from ten raw files, 5x5 boards from four.
		int[] files = size == 4 ? new int[] { R.raw.b40, R.raw.b41, R.raw.b42, R.raw.b43, R.raw.b44, R.raw.b45, R.raw.b46, R.raw.b47, R.raw.b48, R.raw.b49 }
				: new int[] { R.raw.b50, R.raw.b51, R.raw.b52, R.raw.b53 };
		for (int file : files) {
			BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getResources().openRawResource(file)));
			for (String line; (line = in.readLine()) != null;)
				if (line.startsWith(board + ",")) {
					assertEquals(line.split(",").length - 1, config.getStringArray("answers").length);
					return;
				}
		}
		throw new AssertionError(board + " is in no board file");
	}

	@Test
	public void highScoresShowForEachModeAndSizeByTheMinuteButtons() throws Exception {
		MainActivity m = main(false);
		// The arguments are score, mode, board size and minutes.
		User.setHighScore(110, 1, 4, 1);
		User.setHighScore(320, 3, 5, 2);
		User.setHighScore(230, 2, 4, 3);
		// Preferring 3 minutes makes that page show first.
		User.savePreference(2, 4, 3);
		m.findViewById(R.id.scoreButton).performClick();
		ScoreActivity s = next(m, ScoreActivity.class);
		// Each page lists guided, bonus and combo on 4x4 and then on 5x5; only the bonus 4x4 score
		// was set for 3 minutes.
		assertEquals(Arrays.asList("0", "230", "0", "0", "0", "0"), scores(s));
		s.findViewById(R.id.min1Button).performClick();
		assertEquals(Arrays.asList("110", "0", "0", "0", "0", "0"), scores(s));
		s.findViewById(R.id.min2Button).performClick();
		assertEquals(Arrays.asList("0", "0", "0", "0", "0", "320"), scores(s));
		assertTrue(texts(s).containsAll(Arrays.asList("Guided Mode", "Bonus Mode", "Combo Mode")));
	}

	/** Guided, bonus and combo scores, on 4x4 then 5x5. */
	static List<String> scores(ScoreActivity s) {
		String[] r = new String[6];
		for (int i = 0; i < 6; i++)
			r[i] = ((TextView) s.findViewById(R.id.root).findViewWithTag((i % 3 + 1) * 10 + 4 + i / 3)).getText().toString();
		return Arrays.asList(r);
	}

	@Test
	public void rateOpensTheMarketAndTheSettingTogglesAreKept() throws Exception {
		MainActivity m = main(false);
		m.findViewById(R.id.rateButton).performClick();
		Intent market = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.selmedex.scramble", market.getDataString());

		boolean soundOn = User.isSoundOn(), locked = User.isRotateLocked();
		m.findViewById(R.id.notificationSetting).performClick();
		Harness.idle(300);
		m.findViewById(R.id.settingSound).performClick();
		m.findViewById(R.id.settingRotate).performClick();
		assertEquals(!soundOn, User.isSoundOn());
		// The sound toggle is selected when sound is off, while the rotate toggle is selected when
		// rotation is locked.
		assertEquals(soundOn, m.findViewById(R.id.settingSoundToggle).isSelected());
		assertEquals(!locked, User.isRotateLocked());
		assertEquals(!locked, m.findViewById(R.id.settingRotateToggle).isSelected());
		assertEquals(!soundOn, prefs().getBoolean("Key_SoundT", soundOn));
		assertEquals(!locked, prefs().getBoolean("Key_RotateT", locked));
	}

	@Test
	public void preferencesAreStoredAsOffsetsAndReadBack() throws Exception {
		main(false);
		User.savePreference(3, 5, 2);
		// Mode, size and time are stored less 1, 4 and 1, so 3, 5, 2 becomes 2, 1, 1.
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(prefs().getInt("Key_ModeT", -1), prefs().getInt("Key_SizeT", -1), prefs().getInt("Key_TimeT", -1)));
		User.inited = false;
		User.init(RuntimeEnvironment.getApplication());
		assertEquals(Arrays.asList(3, 5, 2), Arrays.asList(User.getGame_mode(), User.getBoard_size(), User.getGame_time()));

		// With nothing stored, the defaults are mode 2, 4x4, 2 minutes, sound on and rotation
		// unlocked.
		prefs().edit().clear().commit();
		User.inited = false;
		User.init(RuntimeEnvironment.getApplication());
		assertEquals(Arrays.asList(2, 4, 2), Arrays.asList(User.getGame_mode(), User.getBoard_size(), User.getGame_time()));
		assertTrue(User.isSoundOn());
		assertFalse(User.isRotateLocked());
	}

	@Test
	public void aHighScoreIsKeptOnlyWhenBeaten() throws Exception {
		main(false);
		assertTrue(User.setHighScore(50, 2, 4, 2));
		// An equal score is not kept; only a higher one replaces it.
		assertFalse(User.setHighScore(50, 2, 4, 2));
		assertFalse(User.setHighScore(49, 2, 4, 2));
		assertTrue(User.setHighScore(51, 2, 4, 2));
		assertEquals(0, User.getHighScore(3, 4, 2));
		assertEquals(0, User.getHighScore(2, 4, 1));
		// Mode 2, 4x4 and 2 minutes are kept under "Key_Score201".
		assertEquals(51, prefs().getInt("Key_Score201", 0));

		// Read back; a two-minute slot never saved falls back to the older score of its mode and size.
		prefs().edit().putInt("Key_Score11", 30).commit();
		User.inited = false;
		User.init(RuntimeEnvironment.getApplication());
		assertEquals(51, User.getHighScore(2, 4, 2));
		assertEquals(30, User.getHighScore(1, 5, 2));
		// Only the two-minute slot falls back to the older key; the one-minute slot stays 0.
		assertEquals(0, User.getHighScore(1, 5, 1));
	}
}
