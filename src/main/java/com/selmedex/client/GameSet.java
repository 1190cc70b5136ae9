/*
 * Keeps the client's list of three-round, two-sided games in step with a web service, and turns
 * each game's server record into a view from the local player's side. Records arrive as text.
 * syncData parses them into round scores, board file names and both players, and they are held in
 * the shared static games list, which callers lock and wait on for changes. Score submissions
 * first go into a persisted queue keyed by game id. pushQueue flushes that queue, and its replies
 * resync each game and clear the game's entry. Acknowledging, resigning, answering invitations and
 * matchmaking each send one request whose reply resyncs or adds the affected game.
 */
package com.selmedex.client;

import android.content.Context;
import android.util.Log;

import com.facebook.android.R;
import com.selmedex.client.connection.PushReceiver;
import com.selmedex.client.connection.WebServiceCallback;
import com.selmedex.client.connection.WebServiceRequest;
import com.selmedex.scramble.BoardManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.notification.LaunchableNotification;
import com.selmedex.scramble.notification.Notificable;
import com.selmedex.scramble.notification.NotificationPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GameSet extends Notificable implements Comparable<GameSet>{
	private static final String TAG = "GameSet";
	
	/**
	 * Status values are distinct bits, so they can be combined into a mask:
	 * getGameSetWithStatus(STATUS_MY_TURN | STATUS_OPPONENT_TURN), that is 6, matches games in
	 * either state.
	 */
	public static final int STATUS_INVITE_PENDING_GAME = 1;
	public static final int STATUS_MY_TURN = 2;
	public static final int STATUS_OPPONENT_TURN = 4;
	public static final int STATUS_IN_PROGRESS = 8;
	public static final int STATUS_COMPLETED = 16;
	public static final int STATUS_FORFEITED = 32;
	public static final int STATUS_INVITE_PENDING_RESPONSE = 64;
	public static final int STATUS_DECLINED = 128;
	public static final int STATUS_ACKNOWLEDGE_PENDING = 256;
	public static final int STATUS_RESIGNED = 512;
	
	public static final int RESULT_WIN = 0;
	public static final int RESULT_TIE = 1;
	public static final int RESULT_LOSE = 2;
	
	public static final int REWARD_COIN_WIN = 20;
	public static final int REWARD_COIN_LOSE = 5;
	public static final int REWARD_LEVEL_WIN = 1;
	public static final int REWARD_LEVEL_LOSE = -1;
	
	/**
	 * 24 hours in milliseconds (1000*60*60*24 = 86,400,000); syncData automatically acknowledges a
	 * finished, unacknowledged game whose last update is older than this.
	 */
	public static final int ACKNOWLEDGE_TIMEOUT = 1000*60*60*24;
	
	/**
	 * Shared list of loaded games, sorted newest update first; code that reads or changes it locks
	 * on it, and changes end with notifyAll so threads waiting on the list wake up.
	 */
	public static ArrayList<GameSet> games = new ArrayList<GameSet>();
	/**
	 * Set once a non-null game-list reply has been processed; updateGameSet uses it to trigger a
	 * first load.
	 */
	private static boolean gameSetLoaded = false;
	
	/**
	 * Board section of the record: entries separated by '%', each starting with a board file name
	 * before the first comma.
	 */
	private String data;
	/**
	 * Per-round records whose text before the first '_' is the score; the string -1 marks a round
	 * not yet played.
	 */
	private String p1r1, p1r2, p1r3, p2r1, p2r2, p2r3, p1win, p1lose;
	private String[] dataFiles = new String[3];
	/**
	 * type packs time in the tens digit and size in the units digit; acknowledge is a bitmask
	 * tested against playerNumber, so bit 1 belongs to player 1 and bit 2 to player 2.
	 */
	private int id, type, status, acknowledge, forfeitwarn;
	private long lastUpdate;
	
	/**
	 * True while an acknowledge request is outstanding, so isAcknowledged reports true before the
	 * server confirms.
	 */
	boolean isAcknowledging = false;
	private boolean resigning = false;
	private GameSetActivity resigner;
	
	/**
	 * Full server record last parsed; updateGameSet replays it to resync the list's copy.
	 */
	private String raw;
	private Player opponent;
	/**
	 * 1 or 2 depending on which player segment holds the local player's id; 0 until syncData runs.
	 */
	private int playerNumber = 0;
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public static boolean isGameSetLoaded() {
		return gameSetLoaded;
	}

	public static void clearGames() {
		games.clear();
		gameSetLoaded = false;
	}

	public static GameSet getGameWithId(int id) {
		synchronized (GameSet.games) {
			for(GameSet g : GameSet.games) {
				if (g.id == id) return g;
			}
			return null;
		}
	}
	
	/**
	 * Matches by bitwise AND on the viewer-relative status from getGameStatus, so status may
	 * combine several flags; the result is a new list, which later adds to or removals from games
	 * do not affect.
	 */
	public static ArrayList<GameSet> getGameSetWithStatus(int status) {
		ArrayList<GameSet> found = new ArrayList<GameSet>();
		synchronized (games) {
			for(GameSet g : games) {
				if ((g.getGameStatus() & status) > 0) found.add(g);
			}
			return found;
		}
	}

	public String getRaw() {
		return raw;
	}
	
	public Player getOpponent() {
		return opponent;
	}

	public int getId() {
		return id;
	}
	
	public int getType() {
		return type;
	}

	public int getGameMode() {
		// Tens digit of the type
		return type / 10;
	}
	
	public int getGameTime() {
		// Derived from the size digit: size 4 gives 2, size 5 gives 3, and any other size gives 0.
		return (getGameSize() == 4) ? 2 : (getGameSize() == 5) ? 3 : 0;
	}
	
	public int getGameSize() {
		// Units digit of the type
		return type % 10;
	}

	public int getPlayerNumber() {
		return playerNumber;
	}

	public String getData() {
		return data;
	}

	public String getP1r1() {
		return p1r1;
	}

	public String getP1r2() {
		return p1r2;
	}

	public String getP1r3() {
		return p1r3;
	}

	public String getP2r1() {
		return p2r1;
	}

	public String getP2r2() {
		return p2r2;
	}

	public String getP2r3() {
		return p2r3;
	}

	public String getFile(int index) {
		// Returns null past the three slots; slots for boards not named in the data also stay
		// null.
		if (index >= dataFiles.length) return null;
		return dataFiles[index];
	}

	public int getP1r1Score() {
		// The score is the text before the first '_', so "120_..." gives 120 and the unplayed
		// marker "-1" gives -1.
		return Integer.parseInt(p1r1.split("_", 2)[0]);
	}
	
	public int getP1r2Score() {
		return Integer.parseInt(p1r2.split("_", 2)[0]);
	}
	
	public int getP1r3Score() {
		return Integer.parseInt(p1r3.split("_", 2)[0]);
	}
	
	public int getP2r1Score() {
		return Integer.parseInt(p2r1.split("_", 2)[0]);
	}
	
	public int getP2r2Score() {
		return Integer.parseInt(p2r2.split("_", 2)[0]);
	}
	
	public int getP2r3Score() {
		return Integer.parseInt(p2r3.split("_", 2)[0]);
	}
	
	/**
	 * Counts a player 1 round only if player 2 has also played it, and stops at the first round
	 * player 2 has not played; negative scores count as 0. Example: p1 scores 30, 40, -1 and p2
	 * scores 25, -1, -1 give 30, because p2r2 is -1 and cuts off round 2.
	 */
	public int getP1TotalScore() {
		int p1t = 0;
		int r1 = getP1r1Score();
		int r2 = getP1r2Score();
		int r3 = getP1r3Score();
		r1 = r1 < 0 ? 0 : r1;
		r2 = r2 < 0 ? 0 : r2;
		r3 = r3 < 0 ? 0 : r3;
		
		if (this.getP2r1Score() == -1) {
			return 0;
		} else {
			p1t += r1;
		}
		if (this.getP2r2Score() == -1) {
			return p1t;
		} else {
			p1t += r2;
		}
		if (this.getP2r3Score() == -1) {
			return p1t;
		} else {
			p1t += r3;
		}
		
		return p1t;
	}
	
	/**
	 * Mirror of getP1TotalScore with the players swapped. For the same example it gives 25: round
	 * 2 is counted because p1 played it, but p2r2 is clamped to 0, and round 3 is cut off by p1r3.
	 */
	public int getP2TotalScore() {
		int p2t = 0;
		int r1 = getP2r1Score();
		int r2 = getP2r2Score();
		int r3 = getP2r3Score();
		r1 = r1 < 0 ? 0 : r1;
		r2 = r2 < 0 ? 0 : r2;
		r3 = r3 < 0 ? 0 : r3;
		
		if (this.getP1r1Score() == -1) {
			return 0;
		} else {
			p2t += r1;
		}
		if (this.getP1r2Score() == -1) {
			return p2t;
		} else {
			p2t += r2;
		}
		if (this.getP1r3Score() == -1) {
			return p2t;
		} else {
			p2t += r3;
		}
		
		return p2t;
	}
	
	/**
	 * Returns true only when the list holds games after the call; with an asynchronous request the
	 * reply has not arrived yet, so the count reflects the list as it was before.
	 */
	public static boolean loadGames(boolean synchronous) {
		// Offline and asynchronous: only starts going online and returns false without requesting
		// the list.
		if (!Player.isOnline() && !synchronous) {
			Player.goOnline();
		} else {			
			WebServiceRequest req = new WebServiceRequest("getGameList", true, false, loadDataReceivedCallback,
					WebServiceRequest.buildProperty("id", Player.getPlayer().getId(), String.class), 
					WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class));
			
			if (synchronous) {
				if (Player.isOnline()) {
					loadDataReceivedCallback.onResponseReceived(req.sendSynchronousRequest());
				} else {
					// Blocks until another thread notifies the player object's monitor; if the
					// player is still offline after waking, no request is sent.
					synchronized (Player.getPlayer()) {
						Player.goOnline();
						try {
							Player.getPlayer().wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (Player.isOnline()) {
						loadDataReceivedCallback.onResponseReceived(req.sendSynchronousRequest());
					}
				}
			} else {
				req.sendRequest();
			}
				
			if (games.size() > 0) return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces the whole list with a reply of '#'-separated game records; a reply of "0" means no
	 * games. A null reply also leaves the list emptied, but does not set gameSetLoaded or wake
	 * waiters.
	 */
	private static WebServiceCallback loadDataReceivedCallback = new WebServiceCallback() {
		@Override
		public void onResponseReceived(Object response) {
			synchronized (GameSet.games) {
				games.clear();
				if (response != null) {
					if (!response.toString().equals("0")) {
						for (String gameString : response.toString().split("#")) {
							GameSet g = new GameSet(gameString);
							games.add(g);
							// Local flag 1 means an acknowledge was started but never confirmed;
							// resetting it to 0 lets acknowledge pass its isAcknowledged check and
							// resend.
							if (User.getGameAcknowledged(g.getId()) == 1) {
								User.setGameAcknowledged(g.getId(), 0);
								g.acknowledge();
							}
						}
						Collections.sort(games);
					}
					
					// Queued score submissions are flushed after the list is rebuilt, so the
					// replies to them can find their games by id.
					GameSet.pushQueue();
					gameSetLoaded = true;
					games.notifyAll();
				}
			}
		}
	};
	
	public GameSet(String data) {
		this.syncData(data);
	}
	
	/**
	 * Parses a record of ':'-separated segments. Segment 0 is the game as ';'-separated key,value
	 * pairs beginning with the id, and segments 1 and 2 are the two players; calling it again on
	 * an existing game updates that game in place.
	 */
	private void syncData(String data) {
		if (!Player.isOnline()) {
			Player.goOnline();
		}
		
		this.raw = data;
		String[] segments = data.split(":");
		String[] gameData = segments[0].split(";");
		// The id is the first field itself, with no key in front of it.
		id = Integer.parseInt(gameData[0]);
		for (String s : gameData) {
			String[] pair = s.split(",", 2);
			// Round fields are filled only while null or "-1", so a score already set locally by
			// submitScore survives a re-parse of an older record; other keys always take the new
			// value, and unknown keys are ignored.
			if (pair[0].equals("data")) this.data = pair[1];
			else if	(pair[0].equals("p1r1") && (p1r1 == null || p1r1.equals("-1"))) p1r1 = pair[1];
			else if	(pair[0].equals("p1r2") && (p1r2 == null || p1r2.equals("-1"))) p1r2 = pair[1];
			else if	(pair[0].equals("p1r3") && (p1r3 == null || p1r3.equals("-1"))) p1r3 = pair[1];
			else if	(pair[0].equals("p2r1") && (p2r1 == null || p2r1.equals("-1"))) p2r1 = pair[1];
			else if	(pair[0].equals("p2r2") && (p2r2 == null || p2r2.equals("-1"))) p2r2 = pair[1];
			else if	(pair[0].equals("p2r3") && (p2r3 == null || p2r3.equals("-1"))) p2r3 = pair[1];
			else if	(pair[0].equals("p1win")) p1win = pair[1];
			else if	(pair[0].equals("p1lose")) p1lose = pair[1];
			else if	(pair[0].equals("type")) type = Integer.parseInt(pair[1]);
			else if	(pair[0].equals("acknowledge")) acknowledge = Integer.parseInt(pair[1]);
			else if	(pair[0].equals("last_update")) lastUpdate = Long.parseLong(pair[1]);
			else if	(pair[0].equals("status")) status = Integer.parseInt(pair[1]);
			else if	(pair[0].equals("forfeitwarn")) forfeitwarn = Integer.parseInt(pair[1]);
		}
		
		if (segments.length <= 1) FlurryHandler.logError(TAG, "syncData", null, data);
		
		// The player segment that carries the local player's id syncs the local player and sets
		// playerNumber; the other segment builds the opponent.
		String[] p1 = segments[1].split(";");
		if (Player.getPlayer().getId().equals(p1[0])) {
			Player.getPlayer().syncData(segments[1], true);
			opponent = Player.buildOpponent(segments[2]);
			playerNumber = 1;
		} else {
			opponent = Player.buildOpponent(segments[1]);
			Player.getPlayer().syncData(segments[2], true);
			playerNumber = 2;
		}
		
		// Each non-empty '%'-separated board entry adds its name before the first comma, loaded
		// through BoardManager and stored in order; an empty entry ends the scan.
		int i = 0;
		for (String s : this.data.split("%")) {
			if (s.length() == 0) break;
			String fileName = s.split(",", 2)[0];
			BoardManager.loadBoardData(fileName);
			dataFiles[i++] = fileName;
		}
		
		if (this.getGameStatus() == STATUS_ACKNOWLEDGE_PENDING) {
			if (System.currentTimeMillis() >= lastUpdate + ACKNOWLEDGE_TIMEOUT) {
				this.acknowledge();
			}
		}
		
		// If the server's acknowledge bitmask already holds this player's bit, the local flag is
		// marked confirmed (2), unless this client still has a request in flight.
		if (User.getGameAcknowledged(id) != 2 && !isAcknowledging && (acknowledge & getPlayerNumber()) > 0) {
			User.setGameAcknowledged(id, 2);
		}
		
		// Wakes waiters even though the list itself is unchanged, since this game's state may have
		// changed.
		synchronized (GameSet.games) {
			games.notifyAll();
		}
	}

	public String getP1win() {
		return p1win;
	}

	public String getP1lose() {
		return p1lose;
	}

	/**
	 * Gives the result from the local player's side. For forfeits, rounds are checked in play
	 * order p1r1, p2r1, p1r2, p2r2, p1r3, p2r3, and the player who owed the first unplayed round
	 * loses. For resignations, forfeitwarn 11 gives player 1 the loss and 12 gives player 2 the
	 * loss; the viewer wins otherwise. In all other cases totals decide: 70 against 55 is
	 * RESULT_WIN for player 1 and RESULT_LOSE for player 2.
	 */
	public int getGameResult() {		
		if (status == STATUS_FORFEITED) {
			if (playerNumber == 1) {
				if (p1r1.equals("-1")) return RESULT_LOSE;
				if (p2r1.equals("-1")) return RESULT_WIN;
				if (p1r2.equals("-1")) return RESULT_LOSE;
				if (p2r2.equals("-1")) return RESULT_WIN;
				if (p1r3.equals("-1")) return RESULT_LOSE;
				if (p2r3.equals("-1")) return RESULT_WIN;
			} if (playerNumber == 2) {
				if (p1r1.equals("-1")) return RESULT_WIN;
				if (p2r1.equals("-1")) return RESULT_LOSE;
				if (p1r2.equals("-1")) return RESULT_WIN;
				if (p2r2.equals("-1")) return RESULT_LOSE;
				if (p1r3.equals("-1")) return RESULT_WIN;
				if (p2r3.equals("-1")) return RESULT_LOSE;
			}
		} else if (status == STATUS_RESIGNED) {
			if (playerNumber == 1) {
				return forfeitwarn == 11 ? RESULT_LOSE : RESULT_WIN;
			} else if (playerNumber == 2) {
				return forfeitwarn == 12 ? RESULT_LOSE : RESULT_WIN;
			}
		}
		
		if (getP1TotalScore() > getP2TotalScore()) {
			return getPlayerNumber() == 1 ? RESULT_WIN : RESULT_LOSE;
		} else if (getP1TotalScore() < getP2TotalScore()) {
			return getPlayerNumber() == 2 ? RESULT_WIN : RESULT_LOSE;
		} else {
			return RESULT_TIE;
		}
	}

	/**
	 * Converts the stored server status into the local player's view. An invite-pending game stays
	 * an invite for player 1 until round 1 is played, then shows as the opponent's turn. A pending
	 * response stays an invite for player 2 until their round 1 is played. Finished games not yet
	 * acknowledged show as STATUS_ACKNOWLEDGE_PENDING.
	 */
	public int getGameStatus() {
		if (status == STATUS_INVITE_PENDING_GAME && this.getPlayerNumber() == 1 && this.getScore(1,1) == -1) {
			return STATUS_INVITE_PENDING_GAME;
		} else if (status == STATUS_INVITE_PENDING_GAME && this.getPlayerNumber() == 1) {
			return STATUS_OPPONENT_TURN;
		} else if (status == STATUS_INVITE_PENDING_GAME) {
			return STATUS_OPPONENT_TURN;
		} else if (status == STATUS_INVITE_PENDING_RESPONSE && this.getPlayerNumber() == 2 && this.getScore(2,1) == -1) {
			return STATUS_INVITE_PENDING_RESPONSE;
		} else if (status == STATUS_INVITE_PENDING_RESPONSE) {
			return STATUS_OPPONENT_TURN;
		} else if ((status == STATUS_COMPLETED || status == STATUS_FORFEITED || status == STATUS_RESIGNED) && !isAcknowledged()) {
			return STATUS_ACKNOWLEDGE_PENDING;
		}
		
		// For games in progress, the first unplayed round in play order decides the turn: for
		// player 1, p1r1 "-1" means my turn and p2r1 "-1" means the opponent's.
		if (status == STATUS_IN_PROGRESS) {
			switch (playerNumber) {
				case 1:
					if (p1r1.equals("-1")) return STATUS_MY_TURN;
					if (p2r1.equals("-1")) return STATUS_OPPONENT_TURN;
					if (p1r2.equals("-1")) return STATUS_MY_TURN;
					if (p2r2.equals("-1")) return STATUS_OPPONENT_TURN;
					if (p1r3.equals("-1")) return STATUS_MY_TURN;
					if (p2r3.equals("-1")) return STATUS_OPPONENT_TURN;
				case 2:
					if (p1r1.equals("-1")) return STATUS_OPPONENT_TURN;
					if (p2r1.equals("-1")) return STATUS_MY_TURN;
					if (p1r2.equals("-1")) return STATUS_OPPONENT_TURN;
					if (p2r2.equals("-1")) return STATUS_MY_TURN;
					if (p1r3.equals("-1")) return STATUS_OPPONENT_TURN;
					if (p2r3.equals("-1")) return STATUS_MY_TURN;
			}
		}
		
		// Any status not remapped above is returned unchanged.
		return status;
	}
	
	/**
	 * Queues the submission first, so it is saved and kept for later pushes until a reply confirms
	 * it; the local round is filled only when it is still unplayed.
	 */
	public void submitScore(String data, int round) {
		queueScoreSubmission(this.id, Player.getPlayer().getId(), round, data);
		
		switch (playerNumber) {
			case 1:
				if (round == 1 && p1r1.equals("-1")) p1r1 = data;
				if (round == 2 && p1r2.equals("-1")) p1r2 = data;
				if (round == 3 && p1r3.equals("-1")) p1r3 = data;
				break;
			case 2:
				if (round == 1 && p2r1.equals("-1")) p2r1 = data;
				if (round == 2 && p2r2.equals("-1")) p2r2 = data;
				if (round == 3 && p2r3.equals("-1")) p2r3 = data;
				break;
		}
		
		lastUpdate = System.currentTimeMillis();
		
		GameSet.updateGameSet(this);
	}
	
	/**
	 * An entry equal by id is resynced from the given game's raw record; otherwise the game is
	 * added. The list is then resorted and waiters woken. Resyncing keeps rounds the entry already
	 * holds, because syncData only fills unplayed rounds.
	 */
	public static void updateGameSet(GameSet ins) {
		synchronized (GameSet.games) {
			// On first use this starts an asynchronous full load, whose reply later replaces the
			// list.
			if (!gameSetLoaded) loadGames(false);
			if (games.contains(ins)) {
				getGameWithId(ins.getId()).syncData(ins.getRaw());
			} else {
				games.add(ins);
			}
			
			Collections.sort(GameSet.games);
			Log.e(TAG, String.valueOf(games.size()));
			games.notifyAll();
		}
	}
	
	/**
	 * Also stores the type as the lobby preference. Returns the new game only in synchronous mode;
	 * asynchronously it returns null, and the callback adds the game and notifies. A reply
	 * starting with __TOUCHAPPNOEXIST carries the unmatched name after that prefix.
	 */
	public static GameSet invitePlayer(String id, String name, int type, boolean synchronous) {
		GameSet g = null;
		User.setLobbyGamePreference(type);
		WebServiceRequest req = new WebServiceRequest("invitePlayer", true, false, new WebServiceCallback() {
			@Override
			public void onResponseReceived(Object response) {
				if (response != null) {
					if (response.toString().startsWith("__TOUCHAPPNOEXIST")) {
						NotificationPanel.showNotification(new com.selmedex.scramble.notification.Notification("Player " + response.toString().substring("__TOUCHAPPNOEXIST".length()) + " not found"));
					} else {
						GameSet g = new GameSet(response.toString());
						GameSet.updateGameSet(g);
						NotificationPanel.showNotification(new LaunchableNotification(g, "Game with " + g.getOpponent().getName() + " started", "Play your first turn!", R.drawable.notification_icon_plus));
					}
				}
			}
		}, WebServiceRequest.buildProperty("inviter", Player.getPlayer().getId(), String.class), 
				WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class),
				WebServiceRequest.buildProperty("invitee", id, String.class),
				WebServiceRequest.buildProperty("type", String.valueOf(type), String.class));
		if (synchronous) {
			Object response = req.sendSynchronousRequest();
			if (response != null) {
				if (response.toString().startsWith("__TOUCHAPPNOEXIST")) {
					NotificationPanel.showNotification(new com.selmedex.scramble.notification.Notification("Player " + response.toString().substring("__TOUCHAPPNOEXIST".length()) + " not found"));
				} else {
					g = new GameSet(response.toString());
					GameSet.updateGameSet(g);
					NotificationPanel.showNotification(new LaunchableNotification(g, "Game with " + g.getOpponent().getName() + " started", "Play your first turn!", R.drawable.notification_icon_plus));
				}
			}
		} else {
			NotificationPanel.showNotification(new com.selmedex.scramble.notification.Notification("Inviting " + name + " for a new game"));
			req.sendRequest();
		}
		
		return g;
	}

	/**
	 * Number of matchmaking requests still waiting for a result; findNewGame raises it and
	 * newGameFound lowers it.
	 */
	private static int findingCount = 0;
	private static void updatePersistent() {
		// 0 clears the persistent message, 1 shows the singular text, and 2 or more shows the
		// count, such as "Finding 3 games".
		if (findingCount == 0) {
			NotificationPanel.showPersistent(null);
		} else if (findingCount > 1) {
			NotificationPanel.showPersistent("Finding " + findingCount + " games");
		} else {
			NotificationPanel.showPersistent("Finding a new game");
		}
	}
	
	/**
	 * Does nothing when offline. The type sent is time*10 + size, so time 2 and size 4 give 24,
	 * which getGameMode and getGameSize split back into 2 and 4.
	 */
	public static void findNewGame(Context context, int time, int size) {
		if (Player.isOnline()) {
			findingCount++;
			updatePersistent();
			int pref = time*10 + size;
			User.setLobbyGamePreference(pref);
			WebServiceRequest req = new WebServiceRequest("findMatch", false, false, new GameFoundCallback(context), 
					WebServiceRequest.buildProperty("id", Player.getPlayer().getId(), String.class), 
					WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class),
					WebServiceRequest.buildProperty("type", String.valueOf(pref), String.class));
			req.sendRequest();
		}
	}

	/**
	 * Pending score submissions keyed by game id, so a newer submission for the same game replaces
	 * the older one; loaded lazily from storage and saved after each change.
	 */
	private static HashMap<Integer, String> submissionQueue;
	public static void queueScoreSubmission(int id, String pid, int round, String data) {
		if (submissionQueue == null) loadQueue();
		synchronized (submissionQueue) {
			// Entry format is id%player id%round%data; loadQueue reads the key back from the text
			// before the first '%'.
			submissionQueue.put(id, id + "%" + pid + "%" + round + "%" + data);
		}
		saveQueue();
		pushQueue();
	}
	
	/**
	 * Sends every queued submission in one request. The reply is a list of '#'-separated game
	 * records; each record resyncs its game, and that game is then dropped from the queue. With a
	 * null reply the queue is kept for the next push.
	 */
	public static void pushQueue() {
		if (submissionQueue == null) loadQueue();
		if (submissionQueue.size() == 0) return;

		new WebServiceRequest("submitScore", true, false, new WebServiceCallback() {

			@Override
			public void onResponseReceived(Object response) {
				if (response != null) {
					ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
					synchronized (games) {
						for (String gdata : response.toString().split("#")) {
							// Each record's id is its text before the first ';', as in syncData.
							int id = Integer.parseInt(gdata.split(";", 2)[0]);
							GameSet g = getGameWithId(id);
							g.syncData(gdata);
							toBeRemoved.add(id);
						}
						games.notifyAll();
					}
					GameSet.removeQueue(toBeRemoved);
				}
			}
		}, WebServiceRequest.buildProperty("submissionData", GameSet.getQueueString(), String.class)).sendRequest();
	}
	
	/**
	 * Sets the local status at once, 0 declining and any other value accepting, before the server
	 * reply resyncs the game.
	 */
	public void rsvpInvitation(int rsvp) {
		if (rsvp == 0) {
			status = STATUS_DECLINED;
		} else {
			status = STATUS_IN_PROGRESS;
		}
		
		WebServiceRequest req = new WebServiceRequest("rsvpGameInvitation", false, false, new WebServiceCallback() {
			@Override
			public void onResponseReceived(Object response) {
				if (response != null) {
					String gdata = response.toString();
					int id = Integer.parseInt(gdata.split(";", 2)[0]);
					GameSet g = getGameWithId(id);
					g.syncData(gdata);
				}
			}
		}, WebServiceRequest.buildProperty("id", Player.getPlayer().getId(), String.class), 
				WebServiceRequest.buildProperty("gid", getId(), String.class),
				WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class), 
				WebServiceRequest.buildProperty("rsvp", String.valueOf(rsvp), String.class));
		req.sendRequest();
	}

	private static void removeQueue(ArrayList<Integer> toBeRemoved) {
		if (submissionQueue == null) loadQueue();
		synchronized (submissionQueue) {
			for ( int id : toBeRemoved) {
				submissionQueue.remove(id);
			}
		}
		saveQueue();
	}

	/**
	 * Joins entries with '#' and drops the trailing separator, so entries A and B give "A#B" and
	 * an empty queue gives an empty string; HashMap iteration order decides the entry order.
	 */
	private static String getQueueString() {
		String s = "";
		if (submissionQueue == null) loadQueue();
		synchronized (submissionQueue) {
			for ( Map.Entry<Integer, String> data : submissionQueue.entrySet()) {
				s += data.getValue() + "#";
			}
			
			if (s.length() > 0) s = s.substring(0, s.length()-1);
			
			return s;
		}
	}
	
	private static void saveQueue() {
		User.saveString("Queue", getQueueString());
	}

	/**
	 * Always replaces the map, so entries not yet saved are discarded; a missing or empty stored
	 * string leaves the queue empty.
	 */
	private static void loadQueue() {
		submissionQueue = new HashMap<Integer, String>();
		String s = User.loadString("Queue");
		if (s == null || s.length() == 0) return;
		for (String data : s.split("#")) {
			submissionQueue.put(Integer.parseInt(data.split("%", 2)[0]), data);
		}
	}

	/**
	 * Two games are equal when their ids match; updateGameSet relies on this for contains to find
	 * the list's copy of a game.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean flag = false;
		if(obj == null)
			flag = false;
		else
		if(obj == this)
			flag = true;
		else
		if(obj.getClass() == getClass())
		{
			GameSet gs = (GameSet)obj;
			flag = id == gs.getId();
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Unknown player or round numbers give -1, the same as an unplayed round.
	 */
	public int getScore(int player, int round) {
		if (player == 1) {
			if (round == 1) return this.getP1r1Score();
			if (round == 2) return this.getP1r2Score();
			if (round == 3) return this.getP1r3Score();
		}
		if (player == 2) {
			if (round == 1) return this.getP2r1Score();
			if (round == 2) return this.getP2r2Score();
			if (round == 3) return this.getP2r3Score();
		}
		
		return -1;
	}

	public String getScoreData(int player, int round) {
		if (player == 1) {
			if (round == 1) return this.getP1r1();
			if (round == 2) return this.getP1r2();
			if (round == 3) return this.getP1r3();
		}
		if (player == 2) {
			if (round == 1) return this.getP2r1();
			if (round == 2) return this.getP2r2();
			if (round == 3) return this.getP2r3();
		}
		
		return null;
	}

	/**
	 * lastUpdate 200 against 100 gives Long.compare(100, 200) = -1, so the game updated at 200
	 * sorts ahead.
	 */
	@Override
	public int compareTo(GameSet another) {
		// Most recently updated first
		return Long.compare(another.lastUpdate, this.lastUpdate);
	}

	/**
	 * Player 1 is told to play first and player 2 that the opponent is playing; when the panel
	 * cannot show notifications, a local push is raised instead. Every call, found or not, lowers
	 * findingCount.
	 */
	public static void newGameFound(Context context, GameSet g) {
		if (g != null) {
			LaunchableNotification n;
			if (g.getPlayerNumber() == 1) n = new LaunchableNotification(g, "Game with " + g.getOpponent().getName() + " started", "Play your first turn!", R.drawable.notification_icon_plus);
			else n = new LaunchableNotification(g, "Game with " + g.getOpponent().getName() + " started", g.getOpponent().getName() + " is playing the first turn.", R.drawable.notification_icon_plus);
			if (!NotificationPanel.isNotifiable()) {
				updateGameSet(g);
				PushReceiver.pushLocal(context, n);
			} else {
				updateGameSet(g);
				NotificationPanel.showNotification(n);
			}
		} else {
			NotificationPanel.showNotification(new com.selmedex.scramble.notification.Notification("Game not found"));
		}
		
		findingCount--;
		updatePersistent();
	}

	/**
	 * Next round the local player must play, or null when all three are played.
	 */
	public String getPlayerRound() {
		if (this.getPlayerNumber() == 1) {
			if (p1r1.equals("-1")) return "1st";
			if (p1r2.equals("-1")) return "2nd";
			if (p1r3.equals("-1")) return "3rd";
		}
		if (this.getPlayerNumber() == 2) {
			if (p2r1.equals("-1")) return "1st";
			if (p2r2.equals("-1")) return "2nd";
			if (p2r3.equals("-1")) return "3rd";
		}
		
		return null;
	}

	/**
	 * Last round the opponent has completed: null when none, "1st" when only round 1 is done, and
	 * "3rd" when all three are, which is also the result while playerNumber is 0.
	 */
	public String getOpponentRound() {
		if (this.getPlayerNumber() == 1) {
			if (p2r1.equals("-1")) return null;
			if (p2r2.equals("-1")) return "1st";
			if (p2r3.equals("-1")) return "2nd";
		}
		if (this.getPlayerNumber() == 2) {
			if (p1r1.equals("-1")) return null;
			if (p1r2.equals("-1")) return "1st";
			if (p1r3.equals("-1")) return "2nd";
		}
		
		return "3rd";
	}

	@Override
	public int getNotificationId() {
		// Offsets the game id by a fixed base, so each game gets its own notification id.
		return 100000000 + this.id;
	}

	/**
	 * Local flag values are 0 for none, 1 for sent but unconfirmed, and 2 for confirmed.
	 */
	public boolean isAcknowledged() {
		return User.getGameAcknowledged(id) > 0 || isAcknowledging;
	}
	
	/**
	 * Sends at most one request at a time per game. The flag is set to 1 before sending, so an
	 * unfinished acknowledgement is resent after the next full load.
	 */
	public void acknowledge() {
		if (!isAcknowledged()) {
			isAcknowledging  = true;
			User.setGameAcknowledged(id, 1);
			WebServiceRequest req = new WebServiceRequest("acknowledgeGame", false, false, new WebServiceCallback() {
				@Override
				public void onResponseReceived(Object response) {
					isAcknowledging = false;
					if (response != null) {
						String gdata = response.toString();
						int id = Integer.parseInt(gdata.split(";", 2)[0]);
						User.setGameAcknowledged(id, 2);
						GameSet g = getGameWithId(id);
						g.syncData(gdata);
					}
				}
				}, WebServiceRequest.buildProperty("id", Player.getPlayer().getId(), String.class),
					WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class), 
					WebServiceRequest.buildProperty("gid", getId(), String.class));

			req.sendRequest();
		}
	}

	public boolean isResigning() {
		return resigning;
	}

	/**
	 * A second call while a resignation is in flight is ignored. Any reply clears the persistent
	 * message, and a non-null reply shows the actor's acknowledge view through its handler, so
	 * that view runs on the handler's thread rather than the callback's.
	 */
	public void resign(GameSetActivity actor) {
		if (!resigning) {
			resigning = true;
			resigner = actor;
			NotificationPanel.showPersistent("Resigning...");
			WebServiceRequest req = new WebServiceRequest("resignGame", true, true, new WebServiceCallback() {
				@Override
				public void onResponseReceived(Object response) {
					resigning = false;
					NotificationPanel.showPersistent(null);
					if (response != null) {
						String gdata = response.toString();
						int id = Integer.parseInt(gdata.split(";", 2)[0]);
						GameSet g = getGameWithId(id);
						g.syncData(gdata);
						resigner.handler.post(new Runnable() {
							@Override
							public void run() {
								resigner.showAcknowledge();
							}
						});
					}
				}
				}, WebServiceRequest.buildProperty("id", Player.getPlayer().getId(), String.class),
					WebServiceRequest.buildProperty("gid", getId(), String.class));

			req.sendRequest();
		}
	}
}
