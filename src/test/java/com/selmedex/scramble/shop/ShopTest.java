/*
 * Tests the store end to end: each test logs a new or returning username in through the login
 * popup, opens the shop list, taps an item row and buys with coins or money. It then checks the
 * shown texts, the local Player and the server's player data. The static helpers are shared by the
 * tests and must run in order (login, openStore, openItem), since each one waits for views that
 * the previous step opens. Money purchases go through PurchasingManager, whose answer arrives on
 * an observer registered by the test.
 */
package com.selmedex.scramble.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.selmedex.client.Player;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Harness;
import com.selmedex.scramble.R;
import com.selmedex.scramble.main.MainActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The store as a user reaches it from the main menu, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once for the class; login and serverPlayer talk to the server this prepares.
		Harness.server();
	}

	/** Launches the app and logs in through its login popup; a new username gets a new account. */
	public static MainActivity login(String username) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.waitFor(activity, R.id.menuLayout);
		Harness.idle(300);
		if (activity.findViewById(R.id.loginUsername) == null) { // not the first run: log out, then in
			// If a player is already logged in, the left bar button opens the account popup. Its
			// footer is tapped and the left button tapped again, so that the login popup with
			// loginUsername is showing.
			activity.findViewById(R.id.notificationLeft).performClick();
			Harness.idle(200);
			if (activity.findViewById(R.id.accountMoneyText) != null) {
				activity.findViewById(R.id.popupFooterText).performClick();
				Harness.idle(200);
				activity.findViewById(R.id.notificationLeft).performClick();
				Harness.idle(200);
			}
		}
		((TextView) activity.findViewById(R.id.loginUsername)).setText(username);
		activity.findViewById(R.id.loginUsernameSubmit).performClick();
		// Polls up to 50 times until the player is online under this username, and gives up
		// without failing.
		for (int i = 0; i < 50 && !(Player.isOnline() && username.equals(Player.getPlayer().getName())); i++) Harness.idle(100);
		Harness.idle(200);
		return activity;
	}

	static List<String> texts(BaseActivity activity) {
		return Harness.visibleTexts(activity.getWindow().getDecorView());
	}

	/** Idles until the text shows (notifications take turns of 2.7 s), at most about 10 s. */
	static void waitForText(BaseActivity activity, String text) throws Exception {
		// Returns without failing on a timeout; callers assert the text afterwards when it
		// matters.
		for (int i = 0; i < 100 && !texts(activity).contains(text); i++) Harness.idle(200);
	}

	static ListView openStore(BaseActivity activity) throws Exception {
		activity.findViewById(R.id.notificationStore).performClick();
		Harness.waitFor(activity, R.id.shopList);
		Harness.idle(200);
		return (ListView) activity.findViewById(R.id.shopList);
	}

	/** Taps the row of the item at position and returns the item info popup's texts. */
	static List<String> openItem(BaseActivity activity, ListView list, int position) throws Exception {
		// The row's position is passed as both the position and the id.
		list.performItemClick(list.getChildAt(position), position, position);
		Harness.waitFor(activity, R.id.itemPurchasePriceText);
		Harness.idle(200);
		return Harness.visibleTexts(activity.findViewById(R.id.itemInfoRoot));
	}

	static String serverPlayer() throws Exception {
		// The server's JSON for the logged-in player; tests check substrings such as the coin
		// count and item field.
		return Harness.call("getPlayerData", "id", Player.getPlayer().getId(), "application", "com.selmedex.scramble");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths: every coin price must fit its row
	public void offlinePopupOpensTheStoreWithServerItems() throws Exception {
		MainActivity activity = login("shopper");
		activity.findViewById(R.id.singlePlayerButton).performClick();
		Harness.waitFor(activity, R.id.offlineGoShop);
		activity.findViewById(R.id.offlineGoShop).performClick();
		Harness.waitFor(activity, R.id.shopList);
		Harness.idle(200);

		ListView list = (ListView) activity.findViewById(R.id.shopList);
		// The server's ten items fill the list, and the first ten visible texts are names followed
		// by dollar and coin prices.
		assertEquals(10, list.getCount());
		List<String> rows = Harness.visibleTexts(list);
		assertEquals(List.of("Touchcard", "$2.99", "Offline Pack", "$1.99", "Words for Time", "$0.99", "50", "Bonus Time", "$0.99", "60"),
				rows.subList(0, 10));
		for (int p = 0; p < list.getCount(); p++) { // scrolled down to the end, row by row
			list.setSelection(p);
			Harness.idle(100);
			// getChildAt needs the child index, so the visible position is subtracted; child 3 of
			// a row holds the prices, and its child 1 is the price text.
			ViewGroup prices = (ViewGroup) ((ViewGroup) list.getChildAt(p - list.getFirstVisiblePosition())).getChildAt(3);
			TextView price = (TextView) prices.getChildAt(1);
			// Only a visible price group is checked; the text must fit on one laid-out line.
			if (prices.getVisibility() == View.VISIBLE) assertEquals(price.getText().toString(), 1, price.getLayout().getLineCount());
		}
		list.setSelection(0);
		Harness.idle(100);

		List<String> info = openItem(activity, list, 2);
		assertTrue(texts(activity).contains("Words for Time"));
		// The item popup lists the description, the dollar price and the coin price.
		assertEquals(List.of("An ability that turns the words you find into extra time.", "$0.99", "50 coins"), info);
	}

	@Test
	public void buyingWithCoinsTakesCoinsAndAddsTheItem() throws Exception {
		MainActivity activity = login("coinbuyer");
		ListView list = openStore(activity);
		openItem(activity, list, 2);
		activity.findViewById(R.id.itemPurchasePriceText).performClick();
		waitForText(activity, "Purchased Words for Time");

		// The new account starts with 50 coins, and Words for Time costs 50, so 50 - 50 leaves 0
		// on the server.
		assertTrue(serverPlayer().contains("\"coin\":0,\"item\":\"4\""));
		assertTrue(Player.getPlayer().hasItem(Item.ID_WORDS_FOR_TIME));
		list = (ListView) activity.findViewById(R.id.shopList);
		// The reopened row shows "Purchased" in place of the prices.
		assertEquals(List.of("Words for Time", "Purchased"), Harness.visibleTexts(list.getChildAt(2)));
		assertFalse(texts(activity).contains("50 coins")); // back on the list, the item popup gone

		activity.findViewById(R.id.notificationLeft).performClick(); // closes the store
		Harness.idle(200);
		activity.findViewById(R.id.notificationLeft).performClick(); // the account popup
		Harness.waitFor(activity, R.id.accountMoneyText);
		// The account popup shows the same 0 coins as the server.
		assertEquals("0", ((TextView) activity.findViewById(R.id.accountMoneyText)).getText().toString());
	}

	@Test
	public void tooFewCoinsShowsTheServerMessageAndBuysNothing() throws Exception {
		MainActivity activity = login("poorbuyer");
		ListView list = openStore(activity);
		// 60 coins is more than the 50 a new account has.
		openItem(activity, list, 3); // Bonus Time, 60 coins
		View price = activity.findViewById(R.id.itemPurchasePriceText);
		price.performClick();
		waitForText(activity, "Not enough coins");

		assertTrue(texts(activity).contains("Not enough coins"));
		// The server still has 50 coins and no item, so nothing was bought.
		assertTrue(serverPlayer().contains("\"coin\":50,\"item\":\"0\""));
		assertEquals(50, Player.getPlayer().getCoin());
		assertFalse(Player.getPlayer().hasItem(Item.ID_BONUS_TIME));
		// The price stays tappable so the user can try again.
		assertTrue(price.isClickable());
	}

	@Test
	public void buyingWithMoneyIsAnsweredNotPaidAndGrantsNothing() throws Exception {
		MainActivity activity = login("cashbuyer");
		final PurchaseResponse[] answer = new PurchaseResponse[1];
		// The observer keeps the last answer so the test can check it after the background thread
		// delivers it.
		PurchasingManager.registerObserver(new BasePurchasingObserver(activity) {
			@Override
			public void onPurchaseResponse(PurchaseResponse response) {
				answer[0] = response;
			}
		});
		ListView list = openStore(activity);
		List<String> info = openItem(activity, list, 1);
		assertEquals(List.of("Unlocks all offline modes and removes the ads.", "$1.99"), info); // no coin price
		activity.findViewById(R.id.itemPurchaseDollarText).performClick();
		// Polls up to 20 times for the answer, since it arrives on another thread.
		for (int i = 0; i < 20 && answer[0] == null; i++) Harness.idle(100);

		assertEquals("2", answer[0].getSku());
		// Unless a test sets it otherwise, PurchasingManager answers every purchase request as
		// FAILED.
		assertEquals(PurchaseResponse.PurchaseRequestStatus.FAILED, answer[0].getPurchaseRequestStatus());
		Harness.idle(300);
		assertFalse(Player.getPlayer().hasItem(Item.ID_OFFLINE_PACK));
		assertTrue(serverPlayer().contains("\"item\":\"0\""));
		activity.hidePopup();
		Harness.idle(200);
		activity.findViewById(R.id.singlePlayerButton).performClick();
		Harness.idle(200);
		// Without the Offline Pack, single player shows the unavailable message.
		assertTrue(texts(activity).contains("Offline mode not available"));
	}

	@Test
	public void touchcardHalvesCoinPricesAndShowsCardPricesButMoneyOnlyStaysMoneyOnly() throws Exception {
		MainActivity activity = login("cardowner");
		// Gives the local player the Touchcard by changing the item field in its server data; the
		// server itself is not asked.
		Player.updatePlayerData(serverPlayer().replace("\"item\":\"0\"", "\"item\":\"1\"")); // set-up: owns the Touchcard
		ListView list = openStore(activity);
		// Prices are halved: $1.99 shows as $0.99, $0.99 as $0.49, and 50 coins as 25.
		assertEquals(List.of("Touchcard", "Purchased", "Offline Pack", "$0.99", "Words for Time", "$0.49", "25"),
				Harness.visibleTexts(list).subList(0, 7));
		// The owned Touchcard has no price and gives -1.
		assertEquals(-1, ((Item) list.getItemAtPosition(1)).getPrice());

		// Offline Pack had no coin price before and still has none; only its dollar price is
		// halved.
		assertEquals(List.of("Unlocks all offline modes and removes the ads.", "$0.99"), openItem(activity, list, 1));
	}
}
