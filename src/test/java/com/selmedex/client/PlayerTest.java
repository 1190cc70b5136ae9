/*
 * Checks Player's account rules under Robolectric, with the service root pointed where no server
 * replies. It covers parsing the server's player JSON and keeping it in User's preferences,
 * merging a game record's player segment into the current player, and building opponents. It also
 * covers the offline level, rating and coin changes, and goOnline notifying threads that wait on
 * the player monitor when it cannot connect.
 */
package com.selmedex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmedex.scramble.User;
import com.selmedex.scramble.shop.Item;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the account rests on: the player's JSON and game record segments, the offline reward,
 * the kept item mask and goOnline waking its waiters. No game server answers here.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@BeforeClass
	public static void noServer() {
		// Set once before any test so that goOnline's requests get no answer; the last test
		// depends on that failure.
		System.setProperty("scramble.service.root", "http://127.0.0.1:1/services/");
	}

	@Before
	public void prefs() {
		// Player saves and loads itself through User's preferences under "player", so they must be
		// set up before each test's first save or load.
		User.init(RuntimeEnvironment.getApplication());
	}

	/** A player as the server sends it. */
	private static String json(int level, int rating, String item) {
		// Only level, rating and the item mask vary; fbid null makes a non-Facebook account, and
		// win 3 of play 7 gives the ratio text asserted below.
		return "{\"id\":\"7\",\"name\":\"Ann Lee\",\"shortname\":\"Ann\",\"username\":\"ann\",\"fbid\":null,\"level\":" + level + ",\"rating\":" + rating
				+ ",\"win\":3,\"play\":7,\"last_update\":1700000000000,\"coin\":50,\"item\":\"" + item + "\",\"liked\":true}";
	}

	@Test
	public void playerJsonIsReadAndKept() {
		Player.updatePlayerData(json(3, 2, "514"));
		Player p = Player.getPlayer();
		assertEquals("7", p.getId());
		assertEquals("Ann Lee", p.getName());
		assertEquals("Ann", p.getShortname());
		assertEquals("ann", p.getInviteId());
		assertFalse(p.isFacebookAccount());
		assertEquals("Wordsmith (Level 3)", p.getPlayerCompleteRankString(false, 0));
		assertEquals("Won 3 of 7 games", p.getWinPlayRatioString());
		assertEquals(50, p.getCoin());
		assertEquals(1700000000000L, p.getLast_update());
		assertTrue(p.hasLiked());
		assertTrue(p.hasItem(Item.ID_OFFLINE_PACK));
		assertTrue(p.hasItem(Item.ID_ABILITY_CLONER));
		assertFalse(p.hasItem(Item.ID_TOUCHCARD));

		// the account is kept: forgotten, then found again where the last run left it
		String kept = User.loadString("player");
		Player.undefineAccount();
		assertFalse(Player.getPlayer().hasItem(Item.ID_OFFLINE_PACK));
		User.saveString("player", kept);
		assertTrue(Player.defineAccount());
		assertTrue(Player.getPlayer().hasItem(Item.ID_OFFLINE_PACK));
		assertEquals("Ann Lee", Player.getPlayer().getName());
	}

	@Test
	public void gameRecordSegmentsUpdateThePlayerAndBuildOpponents() {
		Player.updatePlayerData(json(1, 0, "2"));
		// as GameSet hands on the two segments of "<game>:<player 1>:<player 2>"
		Player.getPlayer().syncData("7;name,Ann Lee-Park;shortname,Ann;username,ann;fbid,100009;level,4;rating,1;win,5;play,9;last_update,1700000000999", true);
		Player opponent = Player.buildOpponent("8;name,Bo, Jr;shortname,Bo;username,bo;fbid,null;level,2;rating,3;win,0;play,1;last_update,1600000000000");

		Player p = Player.getPlayer();
		assertEquals("Ann Lee-Park", p.getName());
		assertTrue(p.isFacebookAccount());
		assertEquals("Speller (Level 4)", p.getPlayerCompleteRankString(false, 0));
		assertEquals("Won 5 of 9 games", p.getWinPlayRatioString());
		assertEquals(1700000000999L, p.getLast_update());
		// what a segment does not carry stays
		assertEquals(50, p.getCoin());
		assertTrue(p.hasItem(Item.ID_OFFLINE_PACK));
		assertEquals(4, ((Player) User.loadObject("player", Player.class)).getLevel());

		assertEquals("8", opponent.getId());
		assertEquals("Bo, Jr", opponent.getName());
		assertEquals("bo", opponent.getInviteId());
		assertFalse(opponent.isFacebookAccount());
		assertEquals("Scholar (Level 2)", opponent.getPlayerCompleteRankString(false, 0));
		assertEquals(1600000000000L, opponent.getLast_update());
		// Building an opponent gives it no items and leaves the current player untouched.
		assertFalse(opponent.hasItem(Item.ID_OFFLINE_PACK));
		assertEquals("7", Player.getPlayer().getId());
	}

	@Test
	public void offlineRewardWrapsLevelAndRating() {
		Player.updatePlayerData(json(5, 1, "0"));
		Player p = Player.getPlayer();
		// p reflects each change, so adjustOffline edits the current player in place: a win at
		// level 5 wraps to level 1, raises rating 1 to 2, adds 20 coins and a won play.
		Player.adjustOffline(GameSet.RESULT_WIN);
		assertEquals(1, p.getLevel());
		assertEquals(2, p.getRating());
		assertEquals(70, p.getCoin());
		assertEquals("Won 4 of 8 games", p.getWinPlayRatioString());

		// A loss at level 1 wraps back to level 5 and lowers rating 2 to 1, still adding 5 coins;
		// the tie below adds only a play.
		Player.adjustOffline(GameSet.RESULT_LOSE);
		assertEquals(5, p.getLevel());
		assertEquals(1, p.getRating());
		assertEquals(75, p.getCoin());

		Player.adjustOffline(GameSet.RESULT_TIE);
		assertEquals(5, p.getLevel());
		assertEquals(75, p.getCoin());
		assertEquals("Won 4 of 10 games", p.getWinPlayRatioString());

		// the lowest rank has no level below 1
		Player.updatePlayerData(json(1, 0, "0"));
		// At level 1, rating 0 a loss cannot wrap, so both stay and the saved copy agrees; p still
		// reads the values that updatePlayerData wrote.
		Player.adjustOffline(GameSet.RESULT_LOSE);
		assertEquals(1, p.getLevel());
		assertEquals(0, p.getRating());
		assertEquals(1, ((Player) User.loadObject("player", Player.class)).getLevel());
	}

	/** Waits on the player as the menu, the lobby and the game screens do; returns the ms waited. */
	private static long waitForGoOnline() throws InterruptedException {
		long start = System.currentTimeMillis();
		// Calling goOnline while holding the player's monitor means any notify from its work on
		// another thread cannot be sent before wait releases the monitor.
		synchronized (Player.getPlayer()) {
			Player.goOnline();
			Player.getPlayer().wait(30000);
		}
		return System.currentTimeMillis() - start;
	}

	@Test
	public void goOnlineWakesItsWaitersWhenItFails() throws Exception {
		User.setAllowOnline(true);
		Player.undefineAccount();
		// Returning well under the 30 s wait proves a notify woke the waiter; the three setups are
		// no account, an unauthorized account, and an authorized one with no reply.
		assertTrue(waitForGoOnline() < 20000);
		assertFalse(Player.isOnline());

		Player.updatePlayerData(json(1, 0, "0"));
		assertTrue(waitForGoOnline() < 20000);
		assertFalse(Player.isOnline());

		// authorized, but the server does not answer
		User.setAccountAuthorized(true);
		assertTrue(waitForGoOnline() < 20000);
		assertFalse(Player.isOnline());
	}
}
