/*
 * Tests GameSet under Robolectric against the Harness test server. The first setup creates "ann"
 * and "bob" and a pending game, puts one saved score for it in the queue, logs ann in through
 * Player and waits for the game list to load and the queue to empty. game() builds GameSet records
 * with fixed boards, so the status, total and result rules run on parsed records. The last three
 * tests use the server through the shared login for the score queue, acknowledgements and board
 * fetching.
 */
package com.selmedex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmedex.scramble.BoardManager;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the online screens rest on: game records, statuses, totals, results and the score queue. */
@RunWith(RobolectricTestRunner.class)
public class GameSetTest {
	/**
	 * Static because JUnit makes a new instance for each test, and the login must happen only
	 * once.
	 */
	private static String me, bob, pending;
	/**
	 * Increases with each record built, so every game() record has its own id.
	 */
	private static int nextId = 900000900;

	/** Logs ann in once, the way the login popup does; a score from an earlier run waits in the saved queue. */
	@Before
	public void login() throws Exception {
		if (me != null) return;
		Harness.server();
		User.init(RuntimeEnvironment.getApplication());
		// id pulls the numeric id out of the login reply.
		me = id(Harness.call("loginWithUsername", "username", "ann", "create", "true", "application", "x"));
		bob = id(Harness.call("loginWithUsername", "username", "bob", "create", "true", "application", "x"));
		// The invite reply starts with the new game's id, before the first ";".
		pending = Harness.call("invitePlayer", "inviter", me, "application", "x", "invitee", "bob", "type", "34").split(";", 2)[0];
		// Entry fields, separated by "%", follow queueScoreSubmission's arguments: game id, player
		// id, a number and the score.
		User.saveString("Queue", pending + "%" + me + "%1%50_3_4");
		Player.loginWithUsername("ann", true);
		// Waits up to 100 times 100 ms for the list to load and the queue to empty.
		for (int i = 0; i < 100 && !(GameSet.isGameSetLoaded() && "".equals(User.loadString("Queue"))); i++) Harness.idle(100);
	}

	static String id(String json) {
		// {"id":"42","name":"ann"} gives "42"; a reply with no such id comes back unchanged.
		return json.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
	}

	/** A record as the server writes it, the local player being player `mine`; rounds "p1r1 p1r2 p1r3 p2r1 p2r2 p2r3". */
	static GameSet game(int mine, int status, int forfeitwarn, String rounds) {
		// Six round scores in the order p1r1..p2r3, where -1 means not played.
		String[] r = rounds.split(" ");
		// The segment for player `mine` carries ann's id, so GameSet finds the local player in
		// that slot and bob in the other.
		String seg1 = (mine == 1 ? me : bob) + ";name,P1;shortname,P1;username,p1;fbid,null;level,3;rating,1;win,2;play,4;last_update,5";
		String seg2 = (mine == 1 ? bob : me) + ";name,P2;shortname,P2;username,p2;fbid,null;level,1;rating,0;win,0;play,0;last_update,5";
		// The record is "id;key,value...:segment1:segment2", with three boards in data.
		return new GameSet(nextId++ + ";data,40001,0100000020000100%40002,0000000000000012%40003,1000000000002001;p1r1," + r[0] + ";p1r2," + r[1]
				+ ";p1r3," + r[2] + ";p2r1," + r[3] + ";p2r2," + r[4] + ";p2r3," + r[5] + ";type,24;status," + status
				+ ";acknowledge,0;forfeitwarn," + forfeitwarn + ";last_update," + System.currentTimeMillis() + ":" + seg1 + ":" + seg2);
	}

	@Test
	public void recordIsParsedForEitherPlayer() {
		// "40_1_2" is a score with extra data; getScore reads the leading 40.
		GameSet g = game(2, 8, 0, "40_1_2 -1 -1 -1 -1 -1");
		assertEquals(2, g.getPlayerNumber());
		assertEquals("P1", g.getOpponent().getName());
		assertEquals(me, Player.getPlayer().getId());
		// type 24 gives mode 2 and a board size of 4.
		assertEquals(2, g.getGameMode());
		assertEquals(4, g.getGameSize());
		assertEquals(40, g.getScore(1, 1));
		assertEquals("40_1_2", g.getScoreData(1, 1));
		// getFile(1) returns the second board, "40002", so boards count from 0.
		assertEquals("40002", g.getFile(1));
		assertEquals(1, game(1, 8, 0, "-1 -1 -1 -1 -1 -1").getPlayerNumber());
		// the opponent's last finished round, none before the first
		assertEquals("1st", game(2, 8, 0, "40 -1 -1 -1 -1 -1").getOpponentRound());
		assertEquals(null, game(2, 1, 0, "-1 -1 -1 -1 -1 -1").getOpponentRound());
		// Player 1 has played but player 2 has not, so there is no opponent round yet.
		assertEquals(null, game(1, 8, 0, "40 -1 -1 -1 -1 -1").getOpponentRound());
	}

	@Test
	public void statusIsSeenFromTheLocalPlayer() {
		assertEquals(GameSet.STATUS_INVITE_PENDING_GAME, game(1, 1, 0, "-1 -1 -1 -1 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_OPPONENT_TURN, game(1, 1, 0, "9 -1 -1 -1 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_OPPONENT_TURN, game(2, 1, 0, "-1 -1 -1 -1 -1 -1").getGameStatus());
		// At status 64, player 2 has an invite waiting for an answer, while player 1 waits on
		// player 2.
		assertEquals(GameSet.STATUS_INVITE_PENDING_RESPONSE, game(2, 64, 0, "9 -1 -1 -1 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_OPPONENT_TURN, game(1, 64, 0, "9 -1 -1 -1 -1 -1").getGameStatus());
		// in progress the turns go p1r1, p2r1, p1r2, p2r2, p1r3, p2r3
		assertEquals(GameSet.STATUS_MY_TURN, game(1, 8, 0, "9 -1 -1 8 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_OPPONENT_TURN, game(1, 8, 0, "9 7 -1 8 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_MY_TURN, game(2, 8, 0, "9 7 -1 8 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_OPPONENT_TURN, game(2, 8, 0, "9 7 -1 8 6 -1").getGameStatus());
		// a closed game waits for its result popup until acknowledged
		assertEquals(GameSet.STATUS_ACKNOWLEDGE_PENDING, game(1, 16, 0, "1 2 3 4 5 6").getGameStatus());
		assertEquals(GameSet.STATUS_ACKNOWLEDGE_PENDING, game(2, 512, 11, "1 -1 -1 -1 -1 -1").getGameStatus());
		assertEquals(GameSet.STATUS_DECLINED, game(1, 128, 0, "1 -1 -1 -1 -1 -1").getGameStatus());
		String raw = game(1, 16, 0, "1 2 3 4 5 6").getRaw();
		assertEquals(GameSet.STATUS_COMPLETED, new GameSet(raw.replace(";acknowledge,0;", ";acknowledge,1;")).getGameStatus());
		// left unacknowledged for a day, it is acknowledged on the next parse
		raw = game(1, 16, 0, "1 2 3 4 5 6").getRaw().replaceFirst(";last_update,\\d+:", ";last_update,7:");
		assertEquals(GameSet.STATUS_COMPLETED, new GameSet(raw).getGameStatus());
	}

	@Test
	public void totalsCountRoundsBothPlayed() {
		// Only round 1 was played by both: p1 scores 120 and p2 scores 100, and p1's 90 in round 2
		// is left out.
		GameSet g = game(1, 8, 0, "120_0 90 -1 100_3 -1 -1");
		assertEquals(120, g.getP1TotalScore());
		assertEquals(100, g.getP2TotalScore());
		g = game(1, 16, 0, "10 20 30 1 2 3");
		assertEquals(60, g.getP1TotalScore());
		assertEquals(6, g.getP2TotalScore());
		// An invite still pending gives 0 even though player 1 has played.
		assertEquals(0, game(2, 64, 0, "50 -1 -1 -1 -1 -1").getP1TotalScore());
	}

	@Test
	public void resultsByScoreForfeitAndResign() {
		assertEquals(GameSet.RESULT_WIN, game(1, 16, 0, "10 20 30 1 2 3").getGameResult());
		assertEquals(GameSet.RESULT_LOSE, game(2, 16, 0, "10 20 30 1 2 3").getGameResult());
		assertEquals(GameSet.RESULT_TIE, game(2, 16, 0, "1 2 3 3 2 1").getGameResult());
		// forfeited: the first unplayed slot in turn order loses, whatever the scores
		assertEquals(GameSet.RESULT_LOSE, game(1, 32, 0, "5 -1 -1 90 -1 -1").getGameResult());
		assertEquals(GameSet.RESULT_WIN, game(2, 32, 0, "5 -1 -1 1 -1 -1").getGameResult());
		// p2r1 is the first unplayed slot here, so player 2 loses.
		assertEquals(GameSet.RESULT_WIN, game(1, 32, 0, "5 -1 -1 -1 -1 -1").getGameResult());
		// resigned: forfeitwarn 11 is player 1 losing, 12 player 2
		assertEquals(GameSet.RESULT_LOSE, game(1, 512, 11, "90 -1 -1 1 -1 -1").getGameResult());
		assertEquals(GameSet.RESULT_WIN, game(2, 512, 11, "90 -1 -1 1 -1 -1").getGameResult());
		assertEquals(GameSet.RESULT_WIN, game(1, 512, 12, "1 -1 -1 90 -1 -1").getGameResult());
		assertEquals(GameSet.RESULT_LOSE, game(2, 512, 12, "1 -1 -1 90 -1 -1").getGameResult());
	}

	@Test
	public void queuedScoreStaysUntilTheServerConfirms() throws Exception {
		// the score left in the queue by an earlier run went out when the list loaded after login
		assertTrue(Harness.call("getGameList", "id", me, "application", "x").contains(pending + ";data,"));
		assertTrue(Harness.call("getGameList", "id", me, "application", "x").contains(";p1r1,50_3_4;"));
		assertEquals("", User.loadString("Queue"));

		// An entry for this game id stays queued, while the score from submitScore leaves the
		// queue once the server confirms it.
		GameSet.queueScoreSubmission(999999999, me, 1, "10_0");
		GameSet.getGameWithId(Integer.parseInt(pending)).submitScore("20_1", 2);
		for (int i = 0; i < 50 && User.loadString("Queue").contains(pending); i++) Harness.idle(100);
		assertEquals("999999999%" + me + "%1%10_0", User.loadString("Queue"));
		assertTrue(Harness.call("getGameList", "id", me, "application", "x").contains(";p1r2,20_1;"));
		assertEquals(20, GameSet.getGameWithId(Integer.parseInt(pending)).getScore(1, 2));
	}

	@Test
	public void unconfirmedAcknowledgementIsSentAgainOnLoad() throws Exception {
		String gid = Harness.call("invitePlayer", "inviter", me, "application", "x", "invitee", "bob", "type", "34").split(";", 2)[0];
		// Marked 1 locally, then the load sends the acknowledgement again and the state becomes 2
		// once the server confirms.
		User.setGameAcknowledged(Integer.parseInt(gid), 1);
		GameSet.loadGames(true);
		for (int i = 0; i < 50 && User.getGameAcknowledged(Integer.parseInt(gid)) != 2; i++) Harness.idle(100);
		String record = Harness.call("getGameList", "id", me, "application", "x").split(gid + ";data,", 2)[1].split("#", 2)[0];
		assertTrue(record, record.contains(";acknowledge,1;"));
		assertEquals(2, User.getGameAcknowledged(Integer.parseInt(gid)));
	}

	@Test
	public void boardNotAskedForBeforeIsFetched() {
		// A board id not requested before is fetched from the server, and its data passes
		// checkdata.
		assertTrue(BoardManager.checkdata(BoardManager.getBoardDataSynchronous("41017")));
	}
}
