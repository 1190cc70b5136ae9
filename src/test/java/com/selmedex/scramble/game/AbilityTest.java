package com.selmedex.scramble.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selmedex.client.Player;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.game.ability.Ability;
import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.shop.ShopTest;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Abilities in an online round: a game set from the server, opened through GameSetActivity and Play. */
@RunWith(RobolectricTestRunner.class)
public class AbilityTest {
	private static final String APP = "com.selmedex.scramble";
	private GameActivity game;

	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	@After
	public void stopClock() {
		if (game != null && game.timer != null) game.timer.stop(false);
	}

	/**
	 * Logs the app's player in, sets up its items and coins (a test's own set-up, behind the
	 * purchase check), lets a rival invite it to a combo 4x4 game and play round 1, and opens
	 * round 1 as a user does.
	 */
	private GameActivity openRound(String me, String rival, int items, int coins) throws Exception {
		String rivalId = Harness.call("loginWithUsername", "username", rival, "create", "true", "application", APP).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		MainActivity main = ShopTest.login(me);
		Player.updatePlayerData(Harness.call("getPlayerData", "id", Player.getPlayer().getId(), "application", APP)
				.replace("\"coin\":50,\"item\":\"0\"", "\"coin\":" + coins + ",\"item\":\"" + items + "\""));
		String gid = Harness.call("invitePlayer", "inviter", rivalId, "application", APP, "invitee", me, "type", "34").split(";", 2)[0];
		Harness.call("submitScore", "submissionData", gid + "%" + rivalId + "%1%10");

		GameSetActivity set = Robolectric.buildActivity(GameSetActivity.class,
				new Intent(main, GameSetActivity.class).putExtra("id", Integer.parseInt(gid))).setup().get();
		Harness.waitFor(set, R.id.gameSetWinner);
		Harness.idle(300);
		set.findViewById(R.id.gameSetWinner).performClick(); // Play
		Intent next = null;
		for (int i = 0; i < 50 && (next = shadowOf(set).getNextStartedActivity()) == null; i++) Harness.idle(100);
		game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		Harness.idle(300);
		return game;
	}

	private View maskIcon(int abilityId) {
		return game.findViewById(R.id.pregamemaskItemList).findViewById(abilityId);
	}

	private View slot(int index) {
		return game.findViewById(R.id.itemPanel).findViewById(200 + index);
	}

	/** Taps a not yet found answer of at least minLength letters on the board, cell by cell, and submits it. */
	private String tapWord(int minLength) {
		String[] answers = game.config.getStringArray("answers"), codes = game.config.getStringArray("answerCode");
		int i = 0;
		while (answers[i].length() < minLength || game.answerManager.answered.contains(answers[i])) i++;
		ViewGroup root = (ViewGroup) game.board.getParent();
		View touchLayer = root.getChildAt(root.indexOfChild(game.board) + 1);
		int size = game.board.buttons.length, w = game.board.btn_width;
		String code = codes[i] + codes[i].charAt(codes[i].length() - 1); // tapping the last cell again submits
		for (char c : code.toCharArray()) {
			int cell = c - 'A';
			long t = SystemClock.uptimeMillis();
			touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (cell % size) * w + w / 2, (cell / size) * w + w / 2, 0));
			touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (cell % size) * w + w / 2, (cell / size) * w + w / 2, 0));
		}
		assertTrue(game.answerManager.answered.contains(answers[i]));
		return answers[i];
	}

	private static String serverCoins() throws Exception {
		return Harness.call("getPlayerData", "id", Player.getPlayer().getId(), "application", APP).replaceAll(".*\"coin\":(\\d+).*", "$1");
	}

	@Test
	public void ownedAbilitiesAreOfferedChargedAtStartAndWorkInAnOnlineRound() throws Exception {
		openRound("ace", "rival1", 4 | 8 | 16 | 32 | 128, 50); // four abilities, double slot
		List<String> texts = Harness.visibleTexts(game.getWindow().getDecorView());
		assertTrue(texts.contains("(5 coins per ability)") && texts.contains("VS\nrival1"));
		for (int id = Ability.ID_WORDS_FOR_TIME; id <= Ability.ID_THE_SHOW_MUST_GO_ON; id++)
			assertEquals(View.VISIBLE, maskIcon(id).getVisibility());

		maskIcon(Ability.ID_WORDS_FOR_TIME).performClick();
		maskIcon(Ability.ID_REVERSE_TICK).performClick();
		maskIcon(Ability.ID_BONUS_TIME).performClick(); // both slots are full
		assertEquals("2,4", game.abilityManager.getItemString());
		assertEquals(View.GONE, maskIcon(Ability.ID_WORDS_FOR_TIME).getVisibility());
		assertEquals(View.VISIBLE, maskIcon(Ability.ID_BONUS_TIME).getVisibility());

		game.findViewById(R.id.pregamemaskStartButton).performClick();
		Harness.idle(500);
		assertEquals(40, Player.getPlayer().getCoin());
		assertEquals("40", serverCoins());

		// No idling from here: an active ability's animation loops until the ability ends (in real
		// time), and idling the main looper runs it frame by frame. The countdown ticks in real time
		// on its own thread.
		slot(0).performClick(); // words for time: a word of n letters adds 2^(n-3) seconds
		int before = game.timer.getSecond();
		String word = tapWord(5);
		assertTrue(game.timer.getSecond() - before >= (1 << (word.length() - 3)) - 1);

		slot(1).performClick(); // reverse ticking: the clock counts up
		before = game.timer.getSecond();
		Thread.sleep(2500);
		assertTrue(game.timer.getSecond() > before);
	}

	@Test
	public void tripleSlotAndClonerTakeOneAbilityTwiceAndBonusTimeAndTheShowMustGoOnWork() throws Exception {
		openRound("bea", "rival2", 8 | 32 | 256 | 512, 50); // bonus time, the show must go on, triple slot, cloner
		assertEquals(null, maskIcon(Ability.ID_WORDS_FOR_TIME));
		maskIcon(Ability.ID_BONUS_TIME).performClick();
		maskIcon(Ability.ID_BONUS_TIME).performClick(); // the cloner keeps it on offer
		maskIcon(Ability.ID_THE_SHOW_MUST_GO_ON).performClick();
		maskIcon(Ability.ID_THE_SHOW_MUST_GO_ON).performClick(); // three slots are full
		assertEquals("3,3,5", game.abilityManager.getItemString());

		game.findViewById(R.id.pregamemaskStartButton).performClick();
		Harness.idle(500);
		assertEquals("35", serverCoins());

		slot(0).performClick(); // bonus time doubles the word's multiplier (1 for a first word)
		tapWord(4);
		assertEquals(2.0, game.score.getBonusArray().get(0), 0);

		slot(2).performClick(); // the show must go on lasts 3 s, renewed by every combo hit
		Thread.sleep(2000); // abilities time themselves in real time
		tapWord(4);
		tapWord(4); // within 2 s of the last: a combo hit
		Thread.sleep(1500);
		assertTrue(game.abilityManager.abilityIsActive(Ability.ID_THE_SHOW_MUST_GO_ON));
	}

	@Test
	public void tooFewCoinsOrAFullSlotRefuseAnAbilityAndBackReturnsIt() throws Exception {
		openRound("cy", "rival3", 4 | 16, 4);
		maskIcon(Ability.ID_WORDS_FOR_TIME).performClick();
		assertEquals("0", game.abilityManager.getItemString());
		for (int i = 0; i < 30 && !Harness.visibleTexts(game.getWindow().getDecorView()).contains("You don't have enough coins"); i++) Harness.idle(300);
		assertTrue(Harness.visibleTexts(game.getWindow().getDecorView()).contains("You don't have enough coins"));

		Player.updatePlayerData(Harness.call("getPlayerData", "id", Player.getPlayer().getId(), "application", APP)
				.replace("\"coin\":50,\"item\":\"0\"", "\"coin\":5,\"item\":\"20\""));
		maskIcon(Ability.ID_WORDS_FOR_TIME).performClick();
		maskIcon(Ability.ID_REVERSE_TICK).performClick(); // one slot without a slot item
		assertEquals("2", game.abilityManager.getItemString());

		game.backPressed(); // before the start, Back takes the ability out of the slot and offers it again
		assertEquals("0", game.abilityManager.getItemString());
		View offered = ((ViewGroup) game.findViewById(R.id.pregamemaskItemList)).getChildAt(2);
		assertEquals(Ability.ID_WORDS_FOR_TIME, offered.getId());
		assertEquals(View.VISIBLE, offered.getVisibility());
	}
}
