/*
 * Drives the app's bottom bar under Robolectric against a server that Harness runs for the class.
 * Each test launches MainActivity and logs in through Player. It then reads the bar's texts, its
 * notification count and stack popup, its store and settings buttons, or the lobby's news, and
 * checks them against the server's data. Tests share the app's static state (User, Player,
 * NotificationStack, GameSet, News), so freshStart undoes the previous test's login and stack.
 * Because the UI updates arrive asynchronously, every check waits through the until, slide or
 * shownNews polling helpers first.
 */
package com.selmedex.scramble.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.client.GameSet;
import com.selmedex.client.News;
import com.selmedex.client.Player;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.lobby.LobbyActivity;
import com.selmedex.scramble.main.MainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The bar at the bottom of every screen, its settings popup and the lobby's news, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPanelTest {
	/**
	 * Runs Harness.server once before any test in the class; the Harness.call requests in the
	 * tests below depend on it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	/**
	 * Each test starts logged out, with an empty stack and with User reading the preferences of
	 * this test's application (Robolectric gives every test fresh ones; the app's statics stay).
	 */
	@Before
	public void freshStart() {
		// A session and a stack only exist to tear down if a previous test initialized User.
		if (User.inited) {
			Player.goOffline();
			Player.undefineAccount();
			NotificationStack.getStack().clearStack();
		}
		User.inited = false;
	}

	/** Idles until the condition holds, at most about 20 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each Harness.idle(100), and the loop gives up after 400
		// rounds without failing, so a caller that needs the condition must assert it afterwards,
		// as slide does.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) Harness.idle(100);
	}

	/** Launches the app and logs in through the app's own login, unless username is null. */
	public static MainActivity start(String username) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the wait for the menu layout.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> activity.findViewById(R.id.menuLayout) != null);
		if (username != null) {
			Player.loginWithUsername(username, true);
			// The bar showing the username is taken as the sign that the login has finished.
			until(() -> username.equals(text(activity, R.id.notificationPlayerName)));
		}
		return activity;
	}

	/**
	 * Throws NullPointerException if the view is not in the hierarchy, and ClassCastException if
	 * it is not a TextView.
	 */
	private static String text(BaseActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Idles until the bar's strip shows the text. */
	private static void slide(BaseActivity a, String expected) throws Exception {
		until(() -> expected.equals(text(a, R.id.notificationSlideUp)));
		// The wait may end without a match; asserting afterwards turns that timeout into a failure
		// that shows both texts.
		assertEquals(expected, text(a, R.id.notificationSlideUp));
	}

	private static List<String> screen(BaseActivity a) {
		return Harness.visibleTexts(a.getWindow().getDecorView());
	}

	@Test
	public void barShowsPlayerTextsAndOpensGamesFromItsStackNewestFirst() throws Exception {
		// Creates the accounts bob1 and carol1 on the server, so that alice1 has players to be
		// matched with and to invite.
		Harness.call("loginWithUsername", "username", "bob1", "create", "true", "application", "x");
		Harness.call("loginWithUsername", "username", "carol1", "create", "true", "application", "x");
		// Starting logged out lets the test check the bar's logged-out texts before the login.
		MainActivity activity = start(null);
		assertEquals("Player", text(activity, R.id.notificationPlayerName));
		assertEquals("Offline", text(activity, R.id.notificationPlayerRank));
		Player.loginWithUsername("alice1", true);
		slide(activity, "Welcome alice1 !");
		assertEquals("alice1", text(activity, R.id.notificationPlayerName));
		assertEquals("Beginner", text(activity, R.id.notificationPlayerRank));
		// Eight seconds covers about three 2.7 s turns, enough for the welcome text and anything
		// queued behind it to pass before the search text is checked.
		Harness.idle(8000); // the strip shows each queued text for 2.7 s

		synchronized (GameSet.games) { // keeps the found game from ending the search before the check
			GameSet.findNewGame(activity, 1, 4);
			// Runs the main looper's pending work while the lock is still held, so the strip
			// already shows the search text.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Finding a new game", text(activity, R.id.notificationSlideUp));
		}
		until(() -> !NotificationStack.getStack().isEmpty());
		// The matched opponent is not fixed, so the test reads the entry's own text and expects it
		// in the strip and in the popup.
		String found = NotificationStack.getStack().get(0).getSlideText(); // any other player
		slide(activity, found);
		GameSet.invitePlayer("carol1", "carol1", 14, false);
		slide(activity, "Inviting carol1 for a new game");
		slide(activity, "Game with carol1 started");
		// Two entries, one for the matched game and one for carol1's game.
		assertEquals("2", text(activity, R.id.notificationBubbleNumber));

		activity.findViewById(R.id.notificationBubble).performClick();
		ListView list = (ListView) activity.findViewById(R.id.NotificationPopupList);
		until(() -> list.getChildCount() == 2);
		// carol1's game was added last and is listed first, which is the newest-first order.
		assertEquals("[Game with carol1 started. Play your first turn!, " + found + ". Play your first turn!]", Harness.visibleTexts(list).toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameSetActivity.class.getName(), open.getComponent().getClassName());
		// The intent's "id" extra is resolved back through GameSet to show that the tapped row
		// opens carol1's game.
		assertEquals("carol1", GameSet.getGameWithId(open.getIntExtra("id", 0)).getOpponent().getName());
		GameSetActivity gameSet = Robolectric.buildActivity(GameSetActivity.class, open).setup().get();
		until(() -> screen(gameSet).contains("carol1"));
		assertTrue(screen(gameSet).contains("carol1"));
		assertEquals(1, NotificationStack.getStack().size()); // the open game's entry is gone
	}

	@Test
	public void openingTheStackHidesTheCountAndClosingItMarksAllRead() throws Exception {
		// bob5 is the invitee for the three invites below.
		Harness.call("loginWithUsername", "username", "bob5", "create", "true", "application", "x");
		MainActivity activity = start("alice5");
		GameSet.invitePlayer("bob5", "bob5", 14, true);
		GameSet.invitePlayer("bob5", "bob5", 25, true);
		Harness.idle(200);
		// One unread entry for each of the two invites.
		assertEquals("2", text(activity, R.id.notificationBubbleNumber));
		View bubble = activity.findViewById(R.id.notificationBubble);
		bubble.performClick();
		Harness.idle(200);
		assertEquals(View.GONE, activity.findViewById(R.id.notificationBubbleNumber).getVisibility());
		// Opening the stack only hides the count; the entries stay unread until the stack is
		// closed.
		assertEquals(2, NotificationStack.getStack().getUnreadCount());
		bubble.performClick();
		// The second tap closes the stack and the third reopens it during the closing slide. The
		// popup must still be visible afterwards, and the close must still have marked everything
		// read.
		bubble.performClick(); // opened again before the closing slide ends
		Harness.idle(200);
		assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.NotificationPopupList).getParent()).getVisibility());
		assertEquals(0, NotificationStack.getStack().getUnreadCount());
		bubble.performClick();
		Harness.idle(300);
		// After the final close and 300 ms, the popup has left the view hierarchy rather than just
		// being hidden.
		assertNull(activity.findViewById(R.id.NotificationPopupList));
		GameSet.invitePlayer("bob5", "bob5", 34, true);
		Harness.idle(200);
		// Only the new invite counts, because the earlier two were marked read; the count is shown
		// again.
		assertEquals("1", text(activity, R.id.notificationBubbleNumber));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationBubbleNumber).getVisibility());
	}

	@Test
	public void storeButtonAsksLoginOrConnectsAndOpensShopOnlyOnline() throws Exception {
		MainActivity activity = start(null);
		// With no account, the store button shows a strip text and brings up the login popup
		// instead of the store.
		activity.findViewById(R.id.notificationStore).performClick();
		slide(activity, "Please login to enter Lexora Store");
		assertNotNull(activity.findViewById(R.id.loginUsername));
		Player.loginWithUsername("alice2", true);
		until(() -> Player.isOnline());
		// Going offline with the account kept is the case where the store button should reconnect.
		Player.goOffline();
		until(() -> "Offline".equals(text(activity, R.id.notificationPlayerRank)));
		activity.findViewById(R.id.notificationStore).performClick();
		slide(activity, "Connecting to Lexora Store");
		until(() -> "alice2".equals(text(activity, R.id.notificationPlayerName)));
		assertTrue(Player.isOnline());
		activity.findViewById(R.id.notificationStore).performClick();
		// Now online, the same button opens the shop list.
		until(() -> activity.findViewById(R.id.shopList) != null);
		assertTrue(screen(activity).contains("Lexora Store"));
	}

	@Test
	public void settingsPopupTogglesSoundRotateAndPushAndKeepsThemInPreferences() throws Exception {
		MainActivity activity = start("alice3");
		// All three settings start on because freshStart gives this test fresh preferences.
		activity.findViewById(R.id.notificationSetting).performClick();
		List<String> texts = screen(activity);
		assertTrue(texts.contains("Sound effect is on"));
		assertTrue(texts.contains("Rotation is on"));
		assertTrue(texts.contains("Push notification is on"));
		activity.findViewById(R.id.settingSound).performClick();
		activity.findViewById(R.id.settingRotate).performClick();
		activity.findViewById(R.id.settingPush).performClick();
		assertEquals("Sound effect is off", text(activity, R.id.settingSoundHeadText));
		assertEquals("Letters in the game will not rotate", text(activity, R.id.settingRotateBodyText));
		assertEquals("Push notification is off", text(activity, R.id.settingPushHeadText));
		// For each toggle, selected marks the off or locked state, not on.
		assertTrue(activity.findViewById(R.id.settingSoundToggle).isSelected()); // selected: off
		assertTrue(activity.findViewById(R.id.settingRotateToggle).isSelected()); // selected: locked
		assertTrue(activity.findViewById(R.id.settingPushToggle).isSelected());
		SharedPreferences prefs = activity.getSharedPreferences("tchppref", Context.MODE_PRIVATE);
		// Each getBoolean default is the opposite of the expected value, so an assertion fails if
		// the key was never written.
		assertFalse(prefs.getBoolean("Key_SoundT", true));
		assertTrue(prefs.getBoolean("Key_RotateT", false));
		assertFalse(prefs.getBoolean("Key__Push", true));

		activity.findViewById(R.id.popupFooterText).performClick();
		Harness.idle(100);
		assertNull(activity.findViewById(R.id.settingSound));
		// Forces User to read the preferences again, so the checks below show the values survived
		// a reload and not just the in-memory state.
		User.inited = false;
		User.init(activity);
		assertFalse(User.isSoundOn());
		assertTrue(User.isRotateLocked());
		assertFalse(User.isPushAllowed());
		activity.findViewById(R.id.notificationSetting).performClick();
		texts = screen(activity);
		assertTrue(texts.contains("Sound effect is off"));
		assertTrue(texts.contains("Rotation is off"));
		assertTrue(texts.contains("You will not be notified for any progress or game invitation if the game is not running"));
	}

	@Test
	public void lobbyNewsShowsItemsOpensTheirLinksAndDropsTheLikedItem() throws Exception {
		MainActivity activity = start("alice4");
		activity.findViewById(R.id.multiplayerButton).performClick();
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// Keeping the controller lets the test pause, stop and restart the lobby later.
		ActivityController<LobbyActivity> controller = Robolectric.buildActivity(LobbyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		LobbyActivity lobby = controller.get();
		// Three news items are expected from the server at first.
		until(() -> "3".equals(text(lobby, R.id.newsCount)));
		for (News n : News.getNewsList()) n.setType(News.TYPE_PHOTO); // items that are only a picture
		synchronized (News.getNewsList()) {
			// notifyAll needs the list's monitor; it wakes any thread waiting on the list so the
			// changed types take effect.
			News.getNewsList().notifyAll();
		}
		Harness.idle(300);
		// With only picture items, the text banner has zero width.
		assertEquals(0, lobby.findViewById(R.id.newsBannerText).getWidth());
		News.loadNews(); // text items again
		Harness.idle(500);
		News help = shownNews(lobby, "Welcome! Invite a friend or find a match");
		assertTrue(lobby.findViewById(R.id.newsBannerText).getWidth() > 0);
		assertEquals("3", text(lobby, R.id.newsCount));
		assertEquals(help.getHeadline(), text(lobby, R.id.newsTickerText));
		assertEquals(help.getHeadline(), text(lobby, R.id.newsBannerText));
		lobby.findViewById(R.id.newsTogglerTop).performClick();
		lobby.findViewById(R.id.newsBannerLayout).performClick();
		Intent open = shadowOf(lobby).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// Tapping the banner opens the shown item's link as an ACTION_VIEW intent.
		assertEquals("https://example.com/wordgame/help", open.getDataString());

		shownNews(lobby, "Like our page for news and tips");
		lobby.findViewById(R.id.newsBannerLayout).performClick();
		assertEquals("https://www.facebook.com/example.wordgame", shadowOf(lobby).getNextStartedActivity().getDataString());
		String id = Player.getPlayer().getId();
		// BooleanSupplier cannot throw checked exceptions, so a failed call counts as not yet
		// liked and the poll tries again.
		until(() -> {
			try {
				return Harness.call("getPlayerData", "id", id, "application", "x").contains("\"liked\":true");
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(Player.getPlayer().hasLiked());
		// Pausing and stopping stands for the user leaving to the opened page.
		controller.pause().stop();
		Harness.idle(1000); // on the page a while
		System.setProperty("scramble.server.latency", "100"); // a reply after the lobby's first refresh
		controller.start(); // back from the page: the lobby reloads its news
		until(() -> "2".equals(text(lobby, R.id.newsCount)));
		// System properties are JVM-wide, so the latency is cleared before later tests run.
		System.clearProperty("scramble.server.latency");
		assertEquals("2", text(lobby, R.id.newsCount));
		// The liked item is the one dropped, which leaves 2 of the 3.
		for (News n : News.getNewsList()) assertFalse(n.getHeadline().startsWith("Like"));
	}

	/** Reloads the news, as the lobby does on every start, until its banner shows that headline. */
	private static News shownNews(LobbyActivity lobby, String headline) throws Exception {
		View banner = lobby.findViewById(R.id.newsBannerLayout);
		// Up to 100 reloads, 300 ms apart, until the banner's tag is a News with that headline.
		for (int i = 0; i < 100 && !(banner.getTag() instanceof News && ((News) banner.getTag()).getHeadline().equals(headline)); i++) {
			News.loadNews();
			Harness.idle(300);
		}
		// After a timeout this fails, or the cast throws if the tag is not a News.
		assertEquals(headline, ((News) banner.getTag()).getHeadline());
		return (News) banner.getTag();
	}
}
