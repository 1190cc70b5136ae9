/*
 * Runs the login, password, Facebook, logout and lobby flows through MainActivity and the screens
 * it starts. Tests click views and idle until Player or the notification bar reaches the expected
 * state, while Harness.call sets up or checks accounts on the server that Harness.server starts.
 * Player and User keep static state across tests, so start() resets it before each new
 * MainActivity. Helpers find the topmost popup's footer, collect visible texts and poll conditions
 * with bounded waits.
 */
package com.selmedex.scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.lobby.LobbyActivity;
import com.selmedex.scramble.main.MainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The account jobs as a user runs them from the launcher, against the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Passed as the application parameter of the direct server calls that take one.
	 */
	private static final String APP = "com.selmedex.scramble";

	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	/** Launches the app as on a first start with online play allowed and no account. */
	private static MainActivity start() throws Exception {
		// Once an earlier test has initialized User, its statics and Player's would carry that
		// test's login and online setting into this one, so they are reset after pending replies
		// land.
		if (User.inited) {
			Harness.idle(500); // the last test's replies land first
			Player.goOffline();
			Player.undefineAccount();
			User.setAllowOnline(true);
		}
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu layout appearing marks the start as done; on a first start the login popup
		// shows over it.
		Harness.waitFor(a, R.id.menuLayout);
		Harness.idle(300);
		return a;
	}

	private static List<String> texts(BaseActivity a) {
		return Harness.visibleTexts(a.getWindow().getDecorView());
	}

	/** Idles until the notification bar has shown the text, at most 15 seconds. */
	private static void waitNotification(BaseActivity a, String text) throws Exception {
		TextView bar = (TextView) a.findViewById(R.id.notificationSlideUp);
		for (int i = 0; i < 150 && !text.contentEquals(bar.getText()); i++)
			Harness.idle(100);
		assertEquals(text, bar.getText().toString());
	}

	/** Idles until the condition holds, at most 10 seconds, and a little more. */
	private static void until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Harness.idle(100);
		Harness.idle(300);
	}

	/** Types the username in the login popup and connects; waits for the server's answer. */
	private static void login(BaseActivity a, String username) throws Exception {
		((TextView) a.findViewById(R.id.loginUsername)).setText(username);
		a.findViewById(R.id.loginUsernameSubmit).performClick();
		// Waiting on isLoggingin rather than isOnline lets failed logins return as well.
		until(() -> !Player.isLoggingin);
	}

	private static void click(BaseActivity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Harness.idle(200);
	}

	/** Clicks the footer button of the popup on top. */
	private static void clickFooter(BaseActivity a) throws Exception {
		ViewGroup root = (ViewGroup) a.findViewById(R.id.root);
		// Children are scanned from the end because the popup added last lies on top; only the
		// first popupMasker found that way gets the click.
		for (int i = root.getChildCount() - 1; i >= 0; i--)
			if (root.getChildAt(i).getId() == R.id.popupMasker) {
				root.getChildAt(i).findViewById(R.id.popupFooterText).performClick();
				break;
			}
		Harness.idle(300);
	}

	private static String id(String playerJson) {
		// Keeps only the digits of the id field; text without such a field comes back whole, since
		// replaceAll finds no match.
		return playerJson.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
	}

	private static void assertShows(BaseActivity a, String... expected) {
		List<String> t = texts(a);
		for (String s : expected)
			assertTrue(s + " in " + t, t.contains(s));
	}

	@Test
	public void firstStartAsksForAccountAndCloseTurnsOnlineOff() throws Exception {
		MainActivity a = start();
		assertShows(a, "Connect to Scramble Online !", "Username:", "Login with Facebook");
		clickFooter(a);
		// Closing the first-start popup with its footer removes the login form and turns online
		// play off.
		assertNull(a.findViewById(R.id.loginUsername));
		assertFalse(User.isAllowOnline());
	}

	@Test
	public void usernameLogsInAndGoesOnline() throws Exception {
		MainActivity a = start();
		// An empty username only brings a bar message: no account is defined and the popup stays
		// open.
		login(a, "");
		waitNotification(a, "Please enter a username");
		assertFalse(Player.defineAccount());
		assertNotNull(a.findViewById(R.id.loginUsername));

		login(a, "uma");
		until(Player::isOnline);
		assertEquals("uma", Player.getPlayer().getName());
		assertNull(a.findViewById(R.id.loginUsername));
		waitNotification(a, "Welcome uma !");
		assertShows(a, "uma", "Beginner");
	}

	@Test
	public void passwordAccountAsksForPassword() throws Exception {
		String id = id(Harness.call("loginWithUsername", "username", "pia", "create", "true", "application", APP));
		// The server is given the password as an MD5 hash, the same form the app sends when the
		// dialog sets one below.
		Harness.call("setPassword", "id", id, "password", Common.getMD5("secret"));

		MainActivity a = start();
		login(a, "pia");
		assertShows(a, "pia", "Password:", "Connect!");
		((TextView) a.findViewById(R.id.accountPassword)).setText("wrong");
		click(a, R.id.accountPasswordSubmit);
		waitNotification(a, "Incorrect password");
		assertFalse(Player.defineAccount());
		assertFalse(Player.isOnline());

		// The bar's left button reopens the login popup after the failed attempt.
		click(a, R.id.notificationLeft);
		login(a, "pia");
		((TextView) a.findViewById(R.id.accountPassword)).setText("secret");
		click(a, R.id.accountPasswordSubmit);
		until(Player::isOnline);
		assertTrue(User.isAccountAuthorized());
		assertEquals(id, Player.getPlayer().getId());
		assertNull(a.findViewById(R.id.popupMasker));
	}

	@Test
	public void accountDialogSetsPasswordAndLogsOut() throws Exception {
		MainActivity a = start();
		login(a, "ada");
		until(Player::isOnline);
		click(a, R.id.notificationLeft);
		// At level 1 with no games, the account dialog shows one selected rank star, 50 coins and
		// the avatar map's "null" entry for a player without an fbid.
		assertShows(a, "ada", "50", "Beginner (Level 1)\nWon 0 of 0 games", "Set password", "Your username is:\nada", "Logout");
		assertTrue(a.findViewById(R.id.accountUserRankStar1).isSelected());
		assertFalse(a.findViewById(R.id.accountUserRankStar2).isSelected());
		assertTrue(((ImageView) a.findViewById(R.id.accountAvartar)).getDrawable() == Player.avartarMap.get("null"));

		click(a, R.id.accountPasswordButton);
		((TextView) a.findViewById(R.id.accountPassword)).setText("pw");
		click(a, R.id.accountPasswordSubmit);
		Harness.idle(2000);
		// The server's reply for a password account starts with the stored hash and a comma, so
		// this proves the app sent the MD5 of the typed password.
		assertTrue(Harness.call("loginWithUsername", "username", "ada", "create", "false", "application", APP).startsWith(Common.getMD5("pw") + ","));

		// The account dialog's footer is Logout: it goes offline, forgets the account and turns
		// online play off, so the next login must ask for the password.
		clickFooter(a);
		assertFalse(Player.isOnline());
		assertFalse(Player.defineAccount());
		assertFalse(User.isAllowOnline());
		assertNull(a.findViewById(R.id.popupMasker));

		click(a, R.id.notificationLeft);
		login(a, "ada");
		assertShows(a, "Password:", "Connect!");
	}

	@Test
	public void facebookLoginCreatesOrFindsThePlayer() throws Exception {
		MainActivity a = start();
		click(a, R.id.facebookLoginButton);
		until(Player::isOnline);
		assertTrue(Player.getPlayer().isFacebookAccount());
		// The new player takes its name from Facebook.USER_NAME, and the server's lookup by
		// Facebook.USER_ID lists this player's id first.
		assertEquals(Facebook.USER_NAME, Player.getPlayer().getName());
		String id = Player.getPlayer().getId();
		assertTrue(Harness.call("getFacebookPlayers", "fbids", Facebook.USER_ID, "application", APP).startsWith(id + ";"));

		click(a, R.id.notificationLeft);
		// Logging out and logging in with Facebook again must find the same player rather than
		// create another.
		clickFooter(a);
		click(a, R.id.notificationLeft);
		click(a, R.id.facebookLoginButton);
		until(Player::isOnline);
		assertEquals(id, Player.getPlayer().getId());
	}

	@Test
	public void multiplayerConnectsAndOpensLobby() throws Exception {
		MainActivity a = start();
		// Closing the popup turns online play off; the multiplayer button turns it back on and
		// asks for an account.
		clickFooter(a);
		click(a, R.id.multiplayerButton);
		assertTrue(User.isAllowOnline());
		login(a, "max");
		until(Player::isOnline);
		// With an account defined, the multiplayer button reconnects by itself before it starts
		// LobbyActivity.
		Player.goOffline();
		click(a, R.id.multiplayerButton);
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertTrue(Player.isOnline());
		assertEquals(LobbyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutLeavesOnlineOnlyScreens() throws Exception {
		MainActivity a = start();
		login(a, "lea");
		until(Player::isOnline);
		LobbyActivity lobby = openLobby(a);
		click(lobby, R.id.notificationLeft);
		clickFooter(lobby);
		assertLeftForMenuAlone(lobby);

		// a game set opened from the lobby: the menu, the first screen of the task, clears both
		String leo = id(Harness.call("loginWithUsername", "username", "leo", "create", "true", "application", APP));
		// The invite reply is a game record, so its text before the first ';' is the new game's
		// id.
		String game = Harness.call("invitePlayer", "inviter", leo, "application", APP, "invitee", "lea", "type", "24").split(";", 2)[0];
		a = start();
		login(a, "lea");
		// Logging in fetches the game list, and the game set screen is opened only once the
		// invited game is known.
		until(() -> GameSet.getGameWithId(Integer.parseInt(game)) != null);
		lobby = openLobby(a);
		GameSetActivity set = Robolectric.buildActivity(GameSetActivity.class,
				new Intent(lobby, GameSetActivity.class).putExtra("id", Integer.parseInt(game))).setup().get();
		Harness.idle(500);
		assertTrue(texts(set).contains("It's currently leo's turn. "));
		click(set, R.id.notificationLeft); // the bar's account button first closes the turn popup
		click(set, R.id.notificationLeft);
		clickFooter(set);
		assertLeftForMenuAlone(set);
	}

	/**
	 * A logout from a screen that needs the server must finish that screen and start MainActivity
	 * with the nostack extra and CLEAR_TOP, so only the menu is left on the back stack.
	 */
	private static void assertLeftForMenuAlone(BaseActivity screen) {
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("nostack", false));
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void playerInformationInvitesAFacebookFriend() throws Exception {
		// Creating the friend's account by Facebook id first makes it appear in the friend list
		// fetched below.
		String sam = id(Harness.call("loginWithFacebook", "fbid", "100002", "name", "Sam Friend", "application", APP));
		MainActivity a = start();
		click(a, R.id.facebookLoginButton);
		until(Player::isOnline);
		LobbyActivity lobby = openLobby(a);
		click(lobby, R.id.newGameButton);
		click(lobby, R.id.lobbyGameInviteButton);
		click(lobby, R.id.facebookInviteButton);
		// The first invite click loads the friend list; the second, once the list is loaded, shows
		// it.
		until(() -> Player.getPlayer().getFacebookFriends() != null);
		click(lobby, R.id.facebookInviteButton);
		until(() -> lobby.findViewById(500) != null);
		click(lobby, 500);
		assertShows(lobby, "Sam Friend", "Beginner (Level 1)\nWon 0 of 0 games", "Invite");
		assertTrue(texts(lobby).stream().anyMatch(t -> t.startsWith("Last played: ")));
		assertTrue(lobby.findViewById(R.id.playerUserRankStar1).isSelected());
		assertFalse(lobby.findViewById(R.id.playerUserRankStar2).isSelected());
		click(lobby, R.id.playerInviteButton);
		Harness.idle(2000);
		String games = Harness.call("getGameList", "id", sam, "application", APP);
		// The invite is checked on the server: the friend's game list must hold a record naming
		// this player and carrying status 1.
		assertTrue(games, games.contains(":" + Player.getPlayer().getId() + ";") && games.contains("status,1;"));
	}

	private static LobbyActivity openLobby(MainActivity a) throws Exception {
		click(a, R.id.multiplayerButton);
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The lobby is built from the intent that MainActivity started, as the system would build
		// it.
		LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Harness.idle(500);
		// A beta notice may cover the lobby; its footer closes it.
		if (texts(lobby).contains("Server under beta test"))
			clickFooter(lobby);
		return lobby;
	}
}

