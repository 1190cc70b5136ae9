/*
 * Keeps one local player in memory and in storage, and turns server replies into its state. The
 * username and Facebook logins both end in authorize, which marks the account usable and hands the
 * player JSON to updatePlayerData; goOnline then fetches fresh data on its own thread, saves it
 * and loads the game list. Changes to the shared instance go through set, which copies fields into
 * it, then save, then notifyPlayer, which wakes threads waiting on it. Opponents and Facebook
 * friends are separate instances filled from "id;key,value" segments, and save skips them because
 * it writes only the shared instance.
 */
package com.selmedex.client;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.parse.PushService;
import com.selmedex.client.connection.WebServiceCallback;
import com.selmedex.client.connection.WebServiceRequest;
import com.selmedex.client.facebook.FacebookCallback;
import com.selmedex.client.facebook.FacebookHandler;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.notification.NotificationPanel;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local player (one instance, never replaced, also the monitor that is notified after every
 * change) and the opponents built from game records. The account is kept in User's preferences
 * as the player's JSON, so the id and the owned items are known offline.
 */
public class Player {
	private static final String TAG = "Player";
	/**
	 * Preference key for the shared instance's JSON; undefineAccount removes it.
	 */
	private static final String KEY = "player";
	/**
	 * Sent as "application" with login, player-data and friends requests.
	 */
	private static final String APPLICATION = "com.selmedex.scramble";
	/**
	 * getPlayerCompleteRankString indexes this by rating plus offset, clamped to 0..6, so any sum
	 * of 7 or more shows "Grandmaster".
	 */
	private static final String[] RANKS = {"Beginner", "Speller", "Wordsmith", "Scholar", "Lexicon", "Master", "Grandmaster"};

	/**
	 * Only ever changed through set, never reassigned, so references held by other classes stay
	 * valid across login and logout.
	 */
	private static final Player player = new Player();
	/**
	 * Volatile because the connect thread writes it while the UI reads it through isOnline.
	 */
	private static volatile boolean online = false;
	/**
	 * Checked and set under the Player.class lock, so only one connect thread gets past the check
	 * at a time.
	 */
	private static boolean connecting = false;

	/**
	 * True from the start of a login until its reply arrives or it fails; updateFacebookData goes
	 * on only while it is true.
	 */
	public static boolean isLoggingin = false;
	/** "md5 of the password,player json" while a password-protected login waits for its password */
	public static String verification;
	/** avatars by Facebook id; "null" holds the placeholder */
	public static Map<String, Drawable> avartarMap = new HashMap<String, Drawable>();

	/**
	 * Filled by Gson from the player JSON or by parseSegment; a null fbid means the account is not
	 * a Facebook one.
	 */
	private String id, name, shortname, username, fbid;
	private int level = 1, rating, win, play, coin;
	private long last_update;
	/**
	 * Owned items as bits; hasItem tests an item id's bits against it.
	 */
	private BigInteger item = BigInteger.ZERO;
	private boolean liked;
	/**
	 * Transient keeps the list out of Gson, so it is not stored and is not read from server
	 * replies.
	 */
	private transient List<Player> facebookFriends;

	private Player() {
	}

	/**
	 * Loads the stored account on first use; the id stays null when nothing is stored, and the
	 * same instance is returned either way.
	 */
	public static Player getPlayer() {
		if (player.id == null) defineAccount();
		return player;
	}

	public static boolean isOnline() {
		return online;
	}

	/**
	 * notifyAll needs the monitor held, so waiters must also synchronize on the instance that
	 * getPlayer returns.
	 */
	private static void notifyPlayer() {
		synchronized (player) {
			player.notifyAll();
		}
	}

	/**
	 * Connects on its own thread and notifies the monitor when it ends, connected or not.
	 */
	public static void goOnline() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (Player.class) {
					// A second goOnline while one is running returns here; when already online,
					// connecting stays false and the thread only notifies.
					if (connecting) return;
					connecting = !online;
				}
				// defineAccount is reached only if online play is allowed, and it loads the stored
				// id when needed; if any check fails, the request is skipped and waiters are still
				// notified.
				if (connecting && User.isAllowOnline() && defineAccount() && User.isAccountAuthorized()) {
					Object reply = new WebServiceRequest("getPlayerData", true, false, null,
							WebServiceRequest.buildProperty("id", player.id, String.class),
							WebServiceRequest.buildProperty("application", APPLICATION, String.class)).sendSynchronousRequest();
					// A failed request leaves online false, so waiters wake up and still see
					// isOnline() false.
					if (reply != null) {
						player.set(new Gson().fromJson(reply.toString(), Player.class));
						player.save();
						online = true;
						GameSet.loadGames(false);
					}
				}
				// Cleared on success and on failure, so a later goOnline can try again.
				connecting = false;
				notifyPlayer();
			}
		}).start();
	}

	public static void goOffline() {
		// The account stays stored, so goOnline can reconnect without a new login.
		online = false;
		GameSet.clearGames();
		notifyPlayer();
	}

	public static boolean defineAccount() {
		if (player.id == null) {
			Player stored = (Player) User.loadObject(KEY, Player.class);
			if (stored != null) player.set(stored);
		}
		return player.id != null;
	}

	public static void undefineAccount() {
		// forgotten in the store first: a getPlayer() meanwhile would load it back
		User.remove(KEY);
		player.set(new Player());
		// set does not copy facebookFriends, so it is cleared here on its own.
		player.facebookFriends = null;
		verification = null;
		User.setAccountAuthorized(false);
		notifyPlayer();
	}

	/**
	 * A reply of "md5,json" asks for the password first; a plain json logs in at once.
	 */
	public static void loginWithUsername(String username, boolean create) {
		isLoggingin = true;
		NotificationPanel.showPersistent("Logging in");
		new WebServiceRequest("loginWithUsername", true, true, new WebServiceCallback() {
			public void onResponseReceived(Object response) {
				// Cleared before the null check, so a failed request also ends the logging-in
				// state.
				isLoggingin = false;
				NotificationPanel.showPersistent(null);
				if (response == null) return;
				String reply = response.toString();
				// A JSON object starts with "{"; any other reply is taken as "md5,json" and kept
				// in verification for the password step.
				if (reply.startsWith("{")) {
					authorize(reply);
				} else {
					verification = reply;
					// The limit of 2 keeps commas inside the JSON in the second part; the player
					// is filled but is neither saved nor authorized until the password step.
					player.set(new Gson().fromJson(reply.split(",", 2)[1], Player.class));
					try {
						BaseActivity.getCurrentActivity().alterToPassword();
					} catch (Exception e) {
						Common.logError(TAG, e);
					}
				}
			}
		}, WebServiceRequest.buildProperty("username", username, String.class),
				WebServiceRequest.buildProperty("create", String.valueOf(create), String.class),
				WebServiceRequest.buildProperty("application", APPLICATION, String.class)).sendRequest();
	}

	public static void loginWithFacebook() {
		isLoggingin = true;
		NotificationPanel.showPersistent("Connecting to Facebook");
		try {
			// Only starts Facebook authorization; the login ends in updateFacebookData, which
			// needs isLoggingin to still be true.
			FacebookHandler.authorizeAndUpdate(BaseActivity.getCurrentActivity());
		} catch (Exception e) {
			// The flag and the notice are cleared here so the UI does not stay stuck logging in.
			isLoggingin = false;
			NotificationPanel.showPersistent(null);
		}
	}

	private static void authorize(String json) {
		// Both flags are set before updatePlayerData, because the goOnline it calls checks both
		// and would otherwise skip connecting.
		User.setAllowOnline(true);
		User.setAccountAuthorized(true);
		try {
			final BaseActivity activity = BaseActivity.getCurrentActivity();
			// hidePopup is posted to the activity's handler because authorize also runs on
			// updateFacebookData's worker thread.
			activity.handler.post(new Runnable() {
				public void run() {
					activity.hidePopup();
				}
			});
		} catch (Exception e) {
			Common.logError(TAG, e);
		}
		updatePlayerData(json);
	}

	/**
	 * Completes a pending Facebook login; does nothing when none is pending.
	 */
	public void updateFacebookData(final BaseActivity activity) {
		if (!isLoggingin || !FacebookHandler.isFacebookConnected()) return;
		new Thread(new Runnable() {
			public void run() {
				JSONObject me = FacebookHandler.sendSynchronousReqeust(activity, "me");
				Object reply = null;
				if (me != null) {
					User.saveString("usid", me.optString("id"));
					// Gender is saved as 1 for "male", 2 for "female" and 0 for anything else.
					User.saveInt("usg", "male".equals(me.optString("gender")) ? 1 : "female".equals(me.optString("gender")) ? 2 : 0);
					User.saveString("uslc", me.optString("locale"));
					String birthday = me.optString("birthday");
					// The birth year is the last four characters of the birthday, and the age is
					// the current year minus it; shorter values are skipped.
					if (birthday.length() >= 4)
						User.saveInt("usag", Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(birthday.length() - 4)));
					reply = new WebServiceRequest("loginWithFacebook", true, true, null,
							WebServiceRequest.buildProperty("fbid", me.optString("id"), String.class),
							WebServiceRequest.buildProperty("name", me.optString("name"), String.class),
							WebServiceRequest.buildProperty("application", APPLICATION, String.class)).sendSynchronousRequest();
				}
				// Cleared whether or not the profile or the server reply arrived.
				isLoggingin = false;
				NotificationPanel.showPersistent(null);
				if (reply != null) authorize(reply.toString());
			}
		}).start();
	}

	public static void setPassword(String password) {
		// Only the MD5 of the password is sent.
		new WebServiceRequest("setPassword", true, true, dataCallback,
				WebServiceRequest.buildProperty("id", player.id, String.class),
				WebServiceRequest.buildProperty("password", Common.getMD5(password), String.class)).sendRequest();
	}

	/**
	 * Used by setPassword, useCoin and submitLike: a reply replaces the local fields with the
	 * server's player JSON, then saves and notifies; a null reply keeps the local state.
	 */
	private static WebServiceCallback dataCallback = new WebServiceCallback() {
		public void onResponseReceived(Object response) {
			if (response == null) return;
			player.set(new Gson().fromJson(response.toString(), Player.class));
			player.save();
			notifyPlayer();
		}
	};

	/**
	 * Takes the player's JSON, keeps it and goes online.
	 */
	public static void updatePlayerData(String json) {
		// goOnline fetches getPlayerData afterwards and overwrites these fields once more with its
		// reply.
		player.set(new Gson().fromJson(json, Player.class));
		player.save();
		goOnline();
	}

	/**
	 * Merges the local player's segment of a game record.
	 */
	public void syncData(String segment, boolean notify) {
		parseSegment(segment);
		save();
		if (notify) notifyPlayer();
	}

	public static Player buildOpponent(String segment) {
		Player p = new Player();
		p.parseSegment(segment);
		return p;
	}

	/**
	 * "id;key,value;key,value..."
	 */
	private void parseSegment(String segment) {
		// For "7;name,Ann;level,3" the id is "7", the name "Ann" and the level 3; fields[0] has no
		// comma, so the loop skips it, and unknown keys are ignored.
		String[] fields = segment.split(";");
		id = fields[0];
		for (String field : fields) {
			// The limit of 2 keeps a value that holds a comma whole; keys that are absent keep
			// their current values, such as level 1 for a new opponent.
			String[] pair = field.split(",", 2);
			if (pair.length < 2) continue;
			if (pair[0].equals("name")) name = pair[1];
			else if (pair[0].equals("shortname")) shortname = pair[1];
			else if (pair[0].equals("username")) username = pair[1];
			else if (pair[0].equals("fbid")) fbid = pair[1].equals("null") ? null : pair[1];
			else if (pair[0].equals("level")) level = Integer.parseInt(pair[1]);
			else if (pair[0].equals("rating")) rating = Integer.parseInt(pair[1]);
			else if (pair[0].equals("win")) win = Integer.parseInt(pair[1]);
			else if (pair[0].equals("play")) play = Integer.parseInt(pair[1]);
			else if (pair[0].equals("last_update")) last_update = Long.parseLong(pair[1]);
		}
	}

	/**
	 * Copies every persisted field but not facebookFriends; a missing item becomes ZERO, so
	 * hasItem never meets null.
	 */
	private void set(Player p) {
		id = p.id;
		name = p.name;
		shortname = p.shortname;
		username = p.username;
		fbid = p.fbid;
		level = p.level;
		rating = p.rating;
		win = p.win;
		play = p.play;
		coin = p.coin;
		last_update = p.last_update;
		item = p.item == null ? BigInteger.ZERO : p.item;
		liked = p.liked;
	}

	private void save() {
		// Writes only the shared instance, and only once it has an id and User has been
		// initialized.
		if (this == player && id != null && User.inited) User.saveObject(KEY, this);
	}

	/**
	 * The local reward of a finished game, as the server gives it: a win adds 20 coins and a
	 * level (past 5 the rating rises and the level starts at 1 again), a loss 5 coins and takes a
	 * level (below 1 the rating falls, unless it is 0, and the level is 5 again).
	 */
	public static void adjustOffline(int result) {
		// play counts every result; a result that is neither a win nor a loss changes only play.
		player.play++;
		if (result == GameSet.RESULT_WIN) {
			player.win++;
			player.coin += GameSet.REWARD_COIN_WIN;
			player.level += GameSet.REWARD_LEVEL_WIN;
			// Winning at level 5 with rating 2 gives level 6, which becomes level 1 with rating 3.
			if (player.level > 5) {
				player.level = 1;
				player.rating++;
			}
		} else if (result == GameSet.RESULT_LOSE) {
			player.coin += GameSet.REWARD_COIN_LOSE;
			player.level += GameSet.REWARD_LEVEL_LOSE;
			// Losing at level 1 with rating 0 gives level 0, which goes back to 1 with the rating
			// kept at 0; with rating 2 it becomes level 5 with rating 1.
			if (player.level < 1) {
				player.level = player.rating > 0 ? 5 : 1;
				if (player.rating > 0) player.rating--;
			}
		}
		player.save();
		notifyPlayer();
	}

	/**
	 * Charges abilities of an online game.
	 */
	public static void useCoin(int amount) {
		// Zero or negative amounts and offline play are ignored; coins are taken locally first so
		// the UI updates at once, and dataCallback then sets the server's count.
		if (amount <= 0 || !online) return;
		player.coin -= amount;
		player.save();
		notifyPlayer();
		new WebServiceRequest("useCoin", true, false, dataCallback,
				WebServiceRequest.buildProperty("id", player.id, String.class),
				WebServiceRequest.buildProperty("amount", String.valueOf(amount), String.class)).sendRequest();
	}

	public static void submitLike() {
		player.liked = true;
		player.save();
		new WebServiceRequest("submitLike", true, false, dataCallback,
				WebServiceRequest.buildProperty("id", player.id, String.class)).sendPersistentRequest();
	}

	public static void parseSubscribe() {
		try {
			// Subscribes only when an account is known; failures such as having no current
			// activity are logged.
			if (defineAccount())
				PushService.subscribe(BaseActivity.getCurrentActivity(), Common.getChannel(player.username), MainActivity.class);
		} catch (Exception e) {
			Common.logError(TAG, e);
		}
	}

	/**
	 * Friends from Facebook who have a game account; null until loaded.
	 */
	public void loadFacebookFriends(BaseActivity activity) {
		FacebookHandler.sendReqeust(activity, "me/friends", new FacebookCallback() {
			public void onComplete(String response) {
				try {
					JSONArray data = new JSONObject(response).getJSONArray("data");
					String ids = "";
					// Friend ids are joined by commas, for example "11,12,13".
					for (int i = 0; i < data.length(); i++) ids += (i > 0 ? "," : "") + data.getJSONObject(i).getString("id");
					Object reply = new WebServiceRequest("getFacebookPlayers", true, false, null,
							WebServiceRequest.buildProperty("fbids", ids, String.class),
							WebServiceRequest.buildProperty("application", APPLICATION, String.class)).sendSynchronousRequest();
					// A failed request keeps the previous list, which is null if it was never
					// loaded.
					if (reply == null) return;
					List<Player> friends = new ArrayList<Player>();
					// "0" means no friend has an account and gives an empty list rather than null;
					// records are split on "#".
					if (!reply.toString().equals("0"))
						for (String segment : reply.toString().split("#")) friends.add(buildOpponent(segment));
					facebookFriends = friends;
				} catch (Exception e) {
					Common.logError(TAG, e);
				}
			}
		});
	}

	public List<Player> getFacebookFriends() {
		return facebookFriends;
	}

	public Drawable getAvatar(Context context) {
		synchronized (avartarMap) {
			// The placeholder is loaded on the first call; String.valueOf gives "null" for a
			// missing fbid, so such players and unknown ids get the placeholder.
			if (!avartarMap.containsKey("null"))
				avartarMap.put("null", context.getResources().getDrawable(R.drawable.profilepic_null));
			Drawable d = avartarMap.get(String.valueOf(fbid));
			return d != null ? d : avartarMap.get("null");
		}
	}

	public String getPlayerCompleteRankString(boolean shortForm, int offset) {
		// Rating 2 with offset 1 picks index 3, "Scholar", and at level 4 the long form is
		// "Scholar (Level 4)"; a negative sum clamps to "Beginner".
		String rank = RANKS[Math.min(Math.max(rating + offset, 0), RANKS.length - 1)];
		return shortForm ? rank : rank + " (Level " + level + ")";
	}

	public String getWinPlayRatioString() {
		return "Won " + win + " of " + play + " games";
	}

	public boolean hasItem(BigInteger id) {
		// True if any bit of the id is owned: id 4 with item 6 gives 4 & 6 = 4, so it is owned.
		return item.and(id).signum() != 0;
	}

	public boolean isFacebookAccount() {
		return fbid != null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortname() {
		return shortname;
	}

	/**
	 * The username is what other players invite by.
	 */
	public String getInviteId() {
		return username;
	}

	public long getLast_update() {
		return last_update;
	}

	public int getLevel() {
		return level;
	}

	public int getRating() {
		return rating;
	}

	public int getCoin() {
		return coin;
	}

	public boolean hasLiked() {
		return liked;
	}
}
