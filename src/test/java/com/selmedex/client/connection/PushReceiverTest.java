/*
 * Drives the app's push receiver by sending the broadcast that the manifest declares, with a
 * "type,record" string whose record comes from the server that Harness.server starts. Helpers
 * create players, invite and play rounds through Harness.call, then push and idle so the
 * receiver's work lands before asserting. Name order runs the status-bar test first, with no
 * activity open yet. The second test checks that pushes fill the in-app bar while MainActivity is
 * shown and go to the status bar once it stops, and how each push type sets the game's status.
 */
package com.selmedex.client.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.lobby.LobbyActivity;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.notification.LaunchableNotification;
import com.selmedex.scramble.notification.NotificationPanelTest;
import com.selmedex.scramble.notification.NotificationStack;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Pushes as the push service delivers them: the broadcast declared in the manifest, with the game
 * record made by the game server stand-in. The first test runs before any activity of this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushReceiverTest {
	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	/** Creates a player as another phone would; returns its id. */
	private static String player(String username) throws Exception {
		// create true makes the account when the name is new; the reply is player JSON whose id
		// field is returned.
		return new JSONObject(Harness.call("loginWithUsername", "username", username, "create", "true", "application", "x")).getString("id");
	}

	private static String invite(String inviter, String invitee) throws Exception {
		return Harness.call("invitePlayer", "inviter", inviter, "application", "x", "invitee", invitee, "type", "24");
	}

	private static int gid(String record) {
		// A record starts with the game id before its first ';', so "12;..." gives 12.
		return Integer.parseInt(record.split(";", 2)[0]);
	}

	/** Plays a round of that game for that player; returns the record. */
	private static String play(String record, String pid, int round) throws Exception {
		// submissionData joins game id, player id, round and score with '%'; the score is round*10
		// plus the id's length, so round 2 for player "15" scores 22.
		return Harness.call("submitScore", "submissionData", gid(record) + "%" + pid + "%" + round + "%" + (round * 10 + pid.length()));
	}

	private static void push(int type, String record) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.selmedex.scramble.PUSH").putExtra("com.parse.Data", new JSONObject().put("data", type + "," + record).toString()));
		Harness.idle(300);
	}

	private static LaunchableNotification newest() {
		NotificationStack stack = NotificationStack.getStack();
		// Entries are appended, so the last index holds the newest push.
		return stack.get(stack.size() - 1);
	}

	private static java.util.List<Notification> statusBar() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Covers User.init taking the receiver's context when no activity has run yet. */
	@Test
	public void appNeverStartedGetsStatusBarNotificationUnlessDeclinedOrPushOff() throws Exception {
		// what an earlier run of the app left in its preferences: the logged in player
		String me = Harness.call("loginWithUsername", "username", "dave3", "create", "true", "application", "x");
		// Writing the logged-in player JSON straight into tchppref under Key_player mimics an
		// earlier run, so the receiver must load the account itself through User.init on its own
		// context.
		RuntimeEnvironment.getApplication().getSharedPreferences("tchppref", Context.MODE_PRIVATE).edit().putString("Key_player", me).commit();
		String bob = player("bob3");
		String record = play(invite(bob, "dave3"), bob, 1);
		// Type 2 is an invite; with no activity running it becomes exactly one status bar
		// notification whose intent opens GameSetActivity for that game id.
		push(2, record);
		assertEquals(1, statusBar().size());
		Notification n = statusBar().get(0);
		assertEquals("Scramble Touch", shadowOf(n).getContentTitle());
		assertEquals("bob3 invited you to a new game! Play your first turn!", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(GameSetActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(gid(record), open.getIntExtra("id", 0));
		assertEquals(GameSet.STATUS_INVITE_PENDING_RESPONSE, GameSet.getGameWithId(gid(record)).getGameStatus());

		String dave = new JSONObject(me).getString("id");
		// rsvp 0 declines; that push sets the game to declined but adds no status bar entry, and
		// with push toggled off the resign push still changes the status while the count stays 1.
		String declined = Harness.call("rsvpGameInvitation", "id", bob, "gid", "" + gid(invite(dave, "bob3")), "application", "x", "rsvp", "0");
		push(3, declined);
		assertEquals(GameSet.STATUS_DECLINED, GameSet.getGameWithId(gid(declined)).getGameStatus());
		User.togglePush();
		push(7, Harness.call("resignGame", "id", bob, "gid", "" + gid(record)));
		assertEquals(GameSet.STATUS_ACKNOWLEDGE_PENDING, GameSet.getGameWithId(gid(record)).getGameStatus());
		assertEquals(1, statusBar().size());
		User.togglePush(); // User's statics outlive the test
	}

	@Test
	public void pushTypesShowInBarWhileOpenAndInStatusBarOnceClosed() throws Exception {
		String bob = player("bob4"), carol = player("carol4");
		// With MainActivity set up and the player online, pushes go to the in-app bar and its
		// stack, and the status bar stays empty until the activity is paused and stopped below.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		NotificationPanelTest.until(() -> main.get().findViewById(R.id.menuLayout) != null);
		Player.loginWithUsername("erin4", true);
		NotificationPanelTest.until(() -> Player.isOnline());
		String erin = Player.getPlayer().getId();

		int stacked = NotificationStack.getStack().size();
		String g1 = play(invite(bob, "erin4"), bob, 1);
		push(2, g1);
		assertPushed("bob4 invited you to a new game!", g1, GameSet.STATUS_INVITE_PENDING_RESPONSE);
		TextView strip = (TextView) main.get().findViewById(R.id.notificationSlideUp);
		NotificationPanelTest.until(() -> strip.getText().toString().equals("bob4 invited you to a new game!"));
		assertEquals("bob4 invited you to a new game!", strip.getText().toString());
		play(g1, erin, 1);
		g1 = play(g1, bob, 2);
		push(1, g1);
		// The inviter's second round makes this the 2nd turn; the texts below show type 1 as a
		// turn, 5 a forfeit warning, 4 game end, 3 a decline, and 6 and 7 forfeit and resign
		// entries that open the lobby.
		assertPushed("Your 2nd turn with bob4", g1, GameSet.STATUS_MY_TURN);
		push(5, g1);
		assertPushed("Game with bob4 will be forfeited soon", g1, GameSet.STATUS_MY_TURN);
		play(g1, erin, 2);
		play(g1, bob, 3);
		g1 = play(g1, erin, 3);
		push(4, g1);
		assertPushed("Game with bob4 ended", g1, GameSet.STATUS_ACKNOWLEDGE_PENDING);
		String g2 = Harness.call("rsvpGameInvitation", "id", carol, "gid", "" + gid(invite(erin, "carol4")), "application", "x", "rsvp", "0");
		push(3, g2);
		assertPushed("carol4 declined your invitation", g2, GameSet.STATUS_DECLINED);
		String g3 = play(invite(carol, "erin4"), carol, 1);
		push(6, g3);
		assertPushed("Game with carol4 has been forfeited", null, 0);
		g3 = Harness.call("resignGame", "id", carol, "gid", "" + gid(g3));
		push(7, g3);
		assertPushed("carol4 has resigned the game", null, 0);
		// A resign push leaves the game waiting to be acknowledged even though its bar entry opens
		// the lobby.
		assertEquals(GameSet.STATUS_ACKNOWLEDGE_PENDING, GameSet.getGameWithId(gid(g3)).getGameStatus());
		assertEquals(stacked + 3, NotificationStack.getStack().size()); // one entry per game, one for the lobby
		assertEquals(0, statusBar().size());

		main.pause().stop();
		push(2, play(invite(carol, "erin4"), carol, 1));
		// Once stopped, the same invite type goes to the status bar with the longer text that adds
		// the first-turn prompt.
		assertEquals(1, statusBar().size());
		assertEquals("carol4 invited you to a new game! Play your first turn!", shadowOf(statusBar().get(0)).getContentText());
	}

	/** The newest entry of the bar's stack has that text and opens that game (null: the lobby). */
	private static void assertPushed(String text, String record, int status) {
		LaunchableNotification n = newest();
		assertEquals(text, n.getSlideText());
		Intent open = n.getLauchIntent(RuntimeEnvironment.getApplication(), true);
		// A null record means the entry must open LobbyActivity and status is ignored; otherwise
		// the intent's id extra must equal the record's game id.
		assertEquals((record == null ? LobbyActivity.class : GameSetActivity.class).getName(), open.getComponent().getClassName());
		if (record != null) {
			assertEquals(gid(record), open.getIntExtra("id", 0));
			assertEquals(status, GameSet.getGameWithId(gid(record)).getGameStatus());
		}
	}
}
