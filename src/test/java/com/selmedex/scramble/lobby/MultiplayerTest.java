/*
 * Drives the multiplayer screens end to end under Robolectric against one local server shared by
 * the whole class. Helpers create accounts, invites and scores by calling the server directly, as
 * a second phone would, then log the local player in through the launcher and follow each started
 * intent into the next activity. Player, GameSet and User state is static and outlives a single
 * screen, so lobbyOf logs out any earlier account before logging in. Account names carry a number
 * per test, which keeps games on the shared server apart.
 */
package com.selmedex.scramble.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.answer.MultiplayerAnswerActivity;
import com.selmedex.scramble.game.Board;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.game.ListGameActivity;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.notification.LaunchableNotification;
import com.selmedex.scramble.notification.NotificationStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The online jobs as a player runs them from the launcher, the other player being a second client. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
	/**
	 * Runs once for the class, so every test meets the same server and the accounts and games made
	 * by earlier tests.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	/** Creates an account as another phone would; returns its id. */
	static String account(String name) throws Exception {
		// The reply is JSON; the regex keeps only the digits of its "id" field, so a reply
		// containing "id":"42" yields "42". If no such field matches, replaceAll changes nothing
		// and the whole reply comes back.
		String json = Harness.call("loginWithUsername", "username", name, "create", "true", "application", "com.selmedex.scramble");
		return json.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
	}

	/** Logs out whoever is logged in, logs in through the launcher's popup (by Facebook when name is null), opens the lobby. */
	static LobbyActivity lobbyOf(String name) throws Exception {
		// Player state is static, so without this the launcher would reuse the account of an
		// earlier test instead of showing the login popup.
		if (Player.defineAccount()) {
			Player.goOffline();
			Player.undefineAccount();
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The login popup appears asynchronously; the username field must exist before it can be
		// filled or the Facebook button found.
		Harness.waitFor(main, R.id.loginUsername);
		if (name == null) {
			main.findViewById(R.id.facebookLoginButton).performClick();
		} else {
			((TextView) main.findViewById(R.id.loginUsername)).setText(name);
			main.findViewById(R.id.loginUsernameSubmit).performClick();
		}
		// Polls at most 100 times, 100 ms each, until the player is online and the game set has
		// loaded; it does not fail on timeout, and a later step fails instead.
		for (int i = 0; i < 100 && !(Player.isOnline() && GameSet.isGameSetLoaded()); i++) Harness.idle(100);
		main.findViewById(R.id.multiplayerButton).performClick();
		return next(main, LobbyActivity.class);
	}

	/**
	 * Polls up to 50 times for an activity started from the given screen, builds that activity
	 * from the same intent so its extras carry over, and idles 500 ms for its loads. If nothing
	 * was started, intent stays null and the class-name check throws before any assertion message.
	 */
	static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		Intent intent = null;
		for (int i = 0; i < 50 && intent == null; i++) {
			Harness.idle(100);
			intent = shadowOf(from).getNextStartedActivity();
		}
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		Harness.idle(500);
		return activity;
	}

	/**
	 * Reads each row's GameSet straight from the adapter, so names come in the order the list
	 * shows them, without needing row views.
	 */
	static List<String> opponents(Activity a, int listId) {
		ListAdapter adapter = ((ListView) a.findViewById(listId)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) names.add(((GameSet) adapter.getItem(i)).getOpponent().getName());
		return names;
	}

	/** Waits up to 20 s for a notification with the text, in the stack or on the panel strip (2.7 s each). */
	static boolean notified(Activity a, String text) throws Exception {
		// Each pass checks the queued notifications first and then the slide-up strip's text;
		// false comes only after all 800 passes miss.
		for (int i = 0; i < 800; i++) {
			for (LaunchableNotification n : NotificationStack.getStack()) if (n.getSlideText().equals(text)) return true;
			// The strip is null on screens whose layout does not contain it.
			TextView strip = (TextView) a.findViewById(R.id.notificationSlideUp);
			if (strip != null && strip.getText().toString().equals(text)) return true;
			Harness.idle(50);
		}
		return false;
	}

	/**
	 * The first ';'-separated field is the game id; the limit of 2 stops splitting there, so
	 * "17;abc;def" gives "17".
	 */
	static String gid(String record) {
		return record.split(";", 2)[0];
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** bob<n> invites amy<n> to a game of the given type and plays round 1; amy<n> accepts it on her game set screen. */
	static GameSetActivity accepted(String n, String type, String round1) throws Exception {
		String bob = account("bob" + n);
		account("amy" + n);
		// invitePlayer answers with a record whose first field is the new game's id.
		String gid = gid(Harness.call("invitePlayer", "inviter", bob, "application", "x", "invitee", "amy" + n, "type", type));
		// The submission joins game id, player id, round number and score text with '%'; gid 17,
		// bob 42 and "30" give "17%42%1%30".
		Harness.call("submitScore", "submissionData", gid + "%" + bob + "%1%" + round1);
		// Amy logs in through the launcher, so she is the local player when her game set screen
		// opens.
		GameSetActivity set = gameSet(lobbyOf("amy" + n), gid);
		set.findViewById(R.id.rsvpYes).performClick();
		return set;
	}

	/** Opens a game set with the intent a lobby row gives. */
	static GameSetActivity gameSet(Activity from, String gid) throws Exception {
		// The id extra is an int; parseInt throws if the record's first field is not a number.
		GameSetActivity set = Robolectric.buildActivity(GameSetActivity.class,
				new Intent(from, GameSetActivity.class).putExtra("id", Integer.parseInt(gid))).setup().get();
		Harness.idle(500);
		return set;
	}

	static List<String> texts(Activity a) {
		return Harness.visibleTexts(a.getWindow().getDecorView());
	}

	/** Taps the cells of an answer code on the board's touch layer, then its last cell again to submit it. */
	static void tapWord(GameActivity game, String code) {
		// The board's touch layer is the root child right after the Board, so the Board's index is
		// found first.
		ViewGroup root = (ViewGroup) game.findViewById(R.id.root);
		int b = 0;
		while (!(root.getChildAt(b) instanceof Board)) b++;
		Board board = (Board) root.getChildAt(b);
		int size = board.buttons.length, w = board.btn_width;
		// Letters map to cells row by row from 'A', and the last letter is repeated so a second
		// tap on the final cell submits. With size 4 and width 100, "AF" taps (50,50), then cell 5
		// at (150,150) twice.
		for (char c : (code + code.charAt(code.length() - 1)).toCharArray()) {
			int cell = c - 'A';
			// Only ACTION_DOWN events are sent, each at a cell's centre.
			root.getChildAt(b + 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
					cell % size * w + w / 2, cell / size * w + w / 2, 0));
		}
	}

	@Test
	public void lobbyTabsFromGameList() throws Exception {
		// Amy ends up with three games: one for each lobby tab.
		String amy = account("amy1");
		String bob = account("bob1"), carl = account("carl1"), dora = account("dora1");
		// Bob invites without playing a round, so this game waits on the opponent.
		Harness.call("invitePlayer", "inviter", bob, "application", "x", "invitee", "amy1", "type", "24");
		String g = Harness.call("invitePlayer", "inviter", carl, "application", "x", "invitee", "amy1", "type", "34");
		// Carl plays round 1, which makes it Amy's turn.
		Harness.call("submitScore", "submissionData", gid(g) + "%" + carl + "%1%40_0_1");
		g = Harness.call("invitePlayer", "inviter", amy, "application", "x", "invitee", "dora1", "type", "25");
		// An rsvp of "0" declines, which moves the game to the previous tab.
		Harness.call("rsvpGameInvitation", "id", dora, "gid", gid(g), "application", "x", "rsvp", "0");

		LobbyActivity lobby = lobbyOf("amy1");
		assertEquals(List.of("carl1"), opponents(lobby, R.id.lobbyMyTurnContent));
		assertEquals(List.of("bob1"), opponents(lobby, R.id.lobbyOpponentContent));
		assertEquals(List.of("dora1"), opponents(lobby, R.id.lobbyPreviousContent));

		ListView list = (ListView) lobby.findViewById(R.id.lobbyMyTurnContent);
		// A row view is built through the adapter because the list is never laid out; the click
		// turns it into the game set intent.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		GameSetActivity set = next(lobby, GameSetActivity.class);
		assertEquals("carl1", text(set, R.id.gameSetP1Name));
	}

	@Test
	public void newGamePanel() throws Exception {
		account("bob2");
		// A null name takes the Facebook login path.
		LobbyActivity lobby = lobbyOf(null);
		assertEquals("You currently have no game.\nClick new game to create more games!", text(lobby, R.id.lobbyMyTurnNogameText));

		// Guided mode on 5x5; the footer sends the new game, and the server's chosen opponent is
		// read back from the my-turn list.
		lobby.findViewById(R.id.newGameButton).performClick();
		lobby.findViewById(R.id.gameModeGuided).performClick();
		lobby.findViewById(R.id.size5Button).performClick();
		assertEquals("Find as many given words as you can on a 5x5 board in 3 minutes", text(lobby, R.id.lobbyGameConclusionText));
		lobby.findViewById(R.id.lobbyGameFooter).performClick();
		Harness.idle(1000);
		List<String> mine = opponents(lobby, R.id.lobbyMyTurnContent);
		assertEquals(1, mine.size());
		assertTrue(notified(lobby, "Game with " + mine.get(0) + " started"));
		// Guided on 5x5 is stored as game type 15.
		assertEquals(15, GameSet.getGameSetWithStatus(GameSet.STATUS_MY_TURN).get(0).getType());

		lobby.findViewById(R.id.newGameButton).performClick();
		lobby.findViewById(R.id.lobbyGameInviteButton).performClick();
		((TextView) lobby.findViewById(R.id.inviteUsername)).setText("nobody2");
		lobby.findViewById(R.id.inviteUsernameSubmit).performClick();
		assertTrue(notified(lobby, "Player nobody2 not found"));

		// Creates the friend's account on the server so the friends list has one entry.
		Harness.call("loginWithFacebook", "fbid", "100002", "name", "Sam Friend", "application", "x");
		lobby.findViewById(R.id.newGameButton).performClick();
		lobby.findViewById(R.id.lobbyGameInviteButton).performClick();
		lobby.findViewById(R.id.facebookInviteButton).performClick();
		// The first tap only starts loading friends and shows this notice; the second tap opens
		// the list.
		assertTrue(notified(lobby, "Facebook friends loading..."));
		lobby.findViewById(R.id.facebookInviteButton).performClick();
		ListView friends = (ListView) lobby.findViewById(R.id.fbiList);
		assertEquals(1, friends.getAdapter().getCount());
		FacebookEntry sam = (FacebookEntry) friends.getAdapter().getView(0, null, friends);
		assertTrue(Harness.visibleTexts(sam).get(0).startsWith("Sam Friend\n"));
		// The entry's third child is the invite control.
		sam.getChildAt(2).performClick();
		assertTrue(notified(lobby, "Game with Sam Friend started"));
		Harness.idle(300);
		// The newer game is listed before the older one.
		assertEquals(List.of("Sam Friend", mine.get(0)), opponents(lobby, R.id.lobbyMyTurnContent));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: the main button's label must fit it
	public void gameSetScreen() throws Exception {
		// Sets up four games: an invite with bob's round 1 played, an invite with no round yet, a
		// game dora declines and a game carl resigns.
		String amy = account("amy3"), bob = account("bob3"), carl = account("carl3"), dora = account("dora3");
		String invited = gid(Harness.call("invitePlayer", "inviter", bob, "application", "x", "invitee", "amy3", "type", "24"));
		Harness.call("submitScore", "submissionData", invited + "%" + bob + "%1%40_0_1");
		String waiting = gid(Harness.call("invitePlayer", "inviter", bob, "application", "x", "invitee", "amy3", "type", "14"));
		String declined = gid(Harness.call("invitePlayer", "inviter", amy, "application", "x", "invitee", "dora3", "type", "25"));
		Harness.call("rsvpGameInvitation", "id", dora, "gid", declined, "application", "x", "rsvp", "0");
		String resigned = gid(Harness.call("invitePlayer", "inviter", carl, "application", "x", "invitee", "amy3", "type", "35"));
		Harness.call("resignGame", "id", carl, "gid", resigned);
		LobbyActivity lobby = lobbyOf("amy3");

		GameSetActivity set = gameSet(lobby, resigned);
		// Carl's resignation is Amy's first win; the acknowledgement popup shows it and raises her
		// to level 2.
		assertTrue(texts(set).contains("You win the game !"));
		assertTrue(set.findViewById(R.id.acknowledgeUserRankStar2).isSelected());
		assertEquals("Beginner (Level 2)\nWon 1 of 1 games", text(set, R.id.acknowledgeUserRankText));
		String server = Harness.call("getPlayerData", "id", amy, "application", "x");
		// The coins shown on the popup must equal the server's coin field, which the regex-free
		// contains check finds just before "item".
		assertTrue(server, server.contains("\"coin\":" + text(set, R.id.acknowledgeMoneyText) + ",\"item\"")
				&& server.contains("\"level\":2,"));
		// Rematch opens a new game set with the same opponent and game type.
		set.findViewById(R.id.acknowledgeRematch).performClick();
		GameSetActivity rematch = next(set, GameSetActivity.class);
		assertEquals(List.of("carl3", "Play"), List.of(text(rematch, R.id.gameSetP2Name), text(rematch, R.id.gameSetWinner)));
		assertEquals(35, GameSet.getGameWithId(rematch.getIntent().getIntExtra("id", 0)).getType());

		set = gameSet(lobby, invited);
		assertEquals(List.of("bob3", "Beginner (Level 1)", "amy3", "Beginner (Level 2)"), List.of(text(set, R.id.gameSetP1Name),
				text(set, R.id.gameSetP1Rank), text(set, R.id.gameSetP2Name), text(set, R.id.gameSetP2Rank)));
		assertNotNull(((ImageView) set.findViewById(R.id.gameSetP1Avartar)).getDrawable());
		// The opponent's played round shows "?" until Amy plays it, unplayed rounds show "---",
		// and both totals start at 0.
		assertEquals(List.of("?", "---", "---", "---", "0", "0"), List.of(text(set, R.id.gameSetp1r1), text(set, R.id.gameSetp2r1),
				text(set, R.id.gameSetp1r2), text(set, R.id.gameSetp2r3), text(set, R.id.gameSetp1t), text(set, R.id.gameSetp2t)));
		assertTrue(texts(set).containsAll(List.of("Would you like to accept this game invitation?", "Accept", "Decline")));
		set.findViewById(R.id.rsvpYes).performClick();
		Harness.idle(500);
		assertEquals(GameSet.STATUS_MY_TURN, GameSet.getGameWithId(Integer.parseInt(invited)).getGameStatus());
		// Resigning asks for confirmation first; only resignYes ends the game.
		set.findViewById(R.id.gameSetResignButton).performClick();
		assertTrue(texts(set).contains("Are you sure you want to resign the game?"));
		set.findViewById(R.id.resignYes).performClick();
		Harness.idle(1000);
		assertTrue(texts(set).containsAll(List.of("bob3 win the game !", "Rematch")));
		assertEquals(1, ((TextView) set.findViewById(R.id.gameSetWinner)).getLayout().getLineCount());
		assertEquals(View.INVISIBLE, set.findViewById(R.id.gameSetResignButton).getVisibility());
		// a loss at rating 0: the popup, the local player and the server keep level 2 and the coins
		assertTrue(text(set, R.id.acknowledgeUserRankText).startsWith("Beginner (Level 2)\n"));
		// Polls until the server counts two plays, so the loss is recorded before coins and level
		// are compared.
		for (int i = 0; i < 50 && !Harness.call("getPlayerData", "id", amy, "application", "x").contains("\"play\":2"); i++) Harness.idle(100);
		server = Harness.call("getPlayerData", "id", amy, "application", "x");
		assertTrue(server, server.contains("\"level\":2,\"rating\":0,") && server.contains("\"coin\":"
				+ text(set, R.id.acknowledgeMoneyText) + ",\"item\"") && server.contains("\"coin\":" + Player.getPlayer().getCoin() + ","));
		assertEquals(2, Player.getPlayer().getLevel());

		// A game where it is bob's turn offers only Back.
		set = gameSet(lobby, waiting);
		assertTrue(texts(set).containsAll(List.of("It's currently bob3's turn. ", "Back")));
		set = gameSet(lobby, declined);
		assertTrue(texts(set).containsAll(List.of("dora3 has declined the game", "Rematch")));
	}

	@Test
	public void gameSetScreenLeftWhileLoadingOrOffline() throws Exception {
		String bob = account("bob7");
		account("amy7");
		LobbyActivity lobby = lobbyOf("amy7");
		String gid = gid(Harness.call("invitePlayer", "inviter", bob, "application", "x", "invitee", "amy7", "type", "14"));
		// The delay makes the game list, which does not yet hold the new invite, arrive after the
		// screen has stopped.
		System.setProperty("scramble.server.latency", "500"); // the screen loads the list, which lacks the new game
		ActivityController<GameSetActivity> controller = Robolectric.buildActivity(GameSetActivity.class,
				new Intent(lobby, GameSetActivity.class).putExtra("id", Integer.parseInt(gid))).setup();
		controller.pause().stop(); // left before the list has come
		GameSetActivity set = controller.get();
		Harness.waitFor(set, R.id.gameSetP1Name);
		System.clearProperty("scramble.server.latency");
		Harness.idle(300);
		// A stopped screen must not run its refresh thread; restarting it must.
		assertFalse(set.contentRunning); // no refresh thread for a stopped screen
		controller.start();
		assertTrue(set.contentRunning);
		assertEquals("bob7", text(set, R.id.gameSetP1Name));
		controller.stop();
		// Going offline clears the game list; on restart the screen must reload it and still show
		// bob7.
		Player.goOffline(); // away long enough to go offline: the game list is cleared
		controller.start();
		Harness.idle(300);
		assertEquals("bob7", text(set, R.id.gameSetP1Name));
	}

	@Test
	public void onlineRound() throws Exception {
		String amy = account("amy4"), bob = account("bob4");
		String gid = gid(Harness.call("invitePlayer", "inviter", bob, "application", "x", "invitee", "amy4", "type", "24"));
		Harness.call("submitScore", "submissionData", gid + "%" + bob + "%1%40_0_1");
		LobbyActivity lobby = lobbyOf("amy4");
		GameSetActivity set = gameSet(lobby, gid);
		set.findViewById(R.id.rsvpYes).performClick();
		// The main button plays the round once the invite is accepted.
		set.findViewById(R.id.gameSetWinner).performClick();
		GameActivity game = next(set, GameActivity.class);

		Bundle config = game.getIntent().getBundleExtra("config");
		// The first '%' part of the game data is level 1: a board file number, then the item
		// cells.
		String[] level1 = GameSet.getGameWithId(Integer.parseInt(gid)).getData().split("%")[0].split(",");
		String board = Harness.call("getDataFromFile", "application", "x", "file", "b" + level1[0] + ".trf");
		// The first comma field of the board file is its letter grid, which the game must receive
		// unchanged.
		assertEquals(board.split(",")[0], new String(config.getCharArray("board")));
		StringBuilder cells = new StringBuilder();
		// The item ints, joined as digits, must equal level 1's second field.
		for (int i : config.getIntArray("item")) cells.append(i);
		assertEquals(level1[1], cells.toString());

		game.findViewById(R.id.pregamemaskStartButton).performClick();
		tapWord(game, config.getStringArray("answerCode")[0]);
		Harness.idle(3000);
		// Counts full-screen ads shown before the round ends, so exactly one more can be checked.
		int ads = MobclixFullScreenAdView.getDisplayCount();
		game.onPauseClicked(null);
		Harness.idle(300);
		game.findViewById(R.id.endGameButton).performClick();
		MultiplayerAnswerActivity answers = next(game, MultiplayerAnswerActivity.class);
		Harness.idle(500);
		// Amy's round-1 score is the text after ";p2r1," up to the next ';', such as "12_0".
		String round = Harness.call("getGameList", "id", amy, "application", "x").split(";p2r1,")[1].split(";")[0];
		assertTrue(round, round.matches("[1-9][0-9]*_0"));
		// An empty queue means the score reached the server rather than waiting to be resent.
		assertEquals("", User.loadString("Queue"));
		assertEquals(List.of("bob4", "amy4", "40", round.split("_")[0], "2", "1"), List.of(text(answers, R.id.profile1Name),
				text(answers, R.id.profile2Name), text(answers, R.id.score1Text), text(answers, R.id.score2Text),
				text(answers, R.id.word1Text), text(answers, R.id.word2Text)));
		assertEquals(ads + 1, MobclixFullScreenAdView.getDisplayCount());

		set = gameSet(lobby, gid);
		assertEquals(List.of("40", round.split("_")[0]), List.of(text(set, R.id.gameSetp1r1), text(set, R.id.gameSetp2r1)));
		User.remove("sgmst" + gid + "_s"); // the round's bonuses are kept only by the phone that played it
		set.findViewById(R.id.gameSetClassicIcon).performClick();
		answers = next(set, MultiplayerAnswerActivity.class);
		assertEquals("40", text(answers, R.id.score1Text));

		// Round 2, played by player 2 before player 1: player 1's side shows "---" and a chosen word its points.
		Harness.call("submitScore", "submissionData", gid + "%" + amy + "%2%9_0");
		// Forces a reload so the new round appears in the set.
		GameSet.loadGames(true);
		set = gameSet(lobby, gid);
		set.findViewById(R.id.gameSetGuidedIcon).performClick();
		answers = next(set, MultiplayerAnswerActivity.class);
		assertEquals(List.of("---", "9"), List.of(text(answers, R.id.score1Text), text(answers, R.id.score2Text)));
		ListView words = (ListView) answers.findViewById(R.id.wordList);
		words.performItemClick(words.getAdapter().getView(0, null, words), 0, 0);
		assertEquals("0", text(answers, R.id.scoreBonus));
	}

	@Test
	public void aSaveCutShortStartsTheRoundAfresh() throws Exception {
		GameSetActivity set = accepted("6", "34", "30");
		String gid = "" + set.getIntent().getIntExtra("id", 0);
		// A saved time with no saved words must not be restored as a paused round.
		User.saveInt("sgmst" + gid + "_t", 50); // the time of a save whose words were never written
		set.findViewById(R.id.gameSetWinner).performClick();
		GameActivity game = next(set, GameActivity.class);
		assertTrue(texts(game).contains("VS\nbob6"));
		game.findViewById(R.id.pregamemaskStartButton).performClick();
		// Start runs a fresh round instead of restoring the broken save.
		assertEquals(GameActivity.GAME_STATE_RUNNING, game.getGameState());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: Resume must fit the main button
	public void pausedRoundResumes() throws Exception {
		// Type 14 opens the list game, with "30_2" as bob's round 1.
		GameSetActivity set = accepted("5", "14", "30_2");
		String gid = "" + set.getIntent().getIntExtra("id", 0);
		set.findViewById(R.id.gameSetWinner).performClick();
		ListGameActivity game = next(set, ListGameActivity.class);

		String[] level1 = GameSet.getGameWithId(Integer.parseInt(gid)).getData().split("%")[0].split(",");
		String[] board = Harness.call("getDataFromFile", "application", "x", "file", "b" + level1[0] + ".trf").split(",");
		List<String> sorted = new ArrayList<String>();
		for (int i = 1; i < board.length; i++) {
			String word = "";
			// Builds each answer word from its cell code, showing Q as QU, then appends "0" and
			// the code, so a board starting "QAB" with code "AB" gives "QUA0AB".
			for (char c : board[i].toCharArray()) word += board[0].charAt(c - 'A') == 'Q' ? "QU" : board[0].charAt(c - 'A');
			sorted.add(word + "0" + board[i]);
		}
		Collections.sort(sorted);
		assertEquals(level1.length - 1, game.wordList.length);
		// Level 1's second field is a hex index into the sorted answers and picks the first given
		// word.
		assertEquals(sorted.get(Integer.parseInt(level1[1], 16)).split("0")[0], game.wordList[0]);

		game.findViewById(R.id.pregamemaskStartButton).performClick();
		tapWord(game, game.answerCode[0]);
		Harness.idle(3000);
		game.onPauseClicked(null);
		Harness.idle(300);
		// Leaving mid-round through the menu keeps the round saved, so the set's main button
		// offers Resume.
		game.findViewById(R.id.mainMenuButton).performClick();
		Harness.idle(500);

		set = gameSet(set, gid);
		assertEquals("Resume", text(set, R.id.gameSetWinner));
		assertEquals(1, ((TextView) set.findViewById(R.id.gameSetWinner)).getLayout().getLineCount());
		set.findViewById(R.id.gameSetWinner).performClick();
		game = next(set, ListGameActivity.class);
		// Pausing shows the word list, where the second word must be visible after resuming.
		game.onPauseClicked(null);
		Harness.idle(300);
		assertTrue(texts(game).contains(game.wordList[1]));
		tapWord(game, game.answerCode[1]);
		Harness.idle(3000);
		game.onPauseClicked(null);
		Harness.idle(300);
		game.findViewById(R.id.endGameButton).performClick();
		next(game, MultiplayerAnswerActivity.class);
		String round = Harness.call("getGameList", "id", Player.getPlayer().getId(), "application", "x").split(";p2r1,")[1].split(";")[0];
		// The "_2" suffix matches bob's round-1 result, and the score must be positive.
		assertTrue(round, round.matches("[1-9][0-9]*_2"));
	}
}
