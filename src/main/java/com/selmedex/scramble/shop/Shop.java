/*
 * Opens the store on whichever activity is current. show checks the connection on the UI thread,
 * asks the server for the item list, turns each "#"-separated record into an Item and posts
 * showStore. showStore fills a list popup, and tapping a row opens showItemInfo in its place; that
 * popup's Back button shows the list again. A coin purchase sends buyItem and passes the returned
 * player JSON to Player.updatePlayerData, which updates the owned items; a money purchase is only
 * started here.
 */
package com.selmedex.scramble.shop;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selmedex.client.Player;
import com.selmedex.client.connection.WebServiceCallback;
import com.selmedex.client.connection.WebServiceRequest;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.BaseActivityNotAvaialbeException;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PopupDialog;
import com.selmedex.scramble.R;
import com.selmedex.scramble.ResourceNotAvailableException;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * The store popup on the current activity: the item list from the server, and per item a popup
 * to buy it with coins (server) or money (in-app purchasing, answered to AIAPObserver).
 */
public class Shop {

	private static final String TAG = "Shop";
	/**
	 * Used in the popup title and in the notices.
	 */
	private static final String STORE_NAME = "Lexora Store";
	private static final String APPLICATION = "com.selmedex.scramble";

	/**
	 * Opens the store when online. Otherwise asks for a login, or starts connecting, like the
	 * store button of the notification panel.
	 */
	public static void show() {
		final BaseActivity activity;
		try {
			activity = BaseActivity.getCurrentActivity();
		} catch (BaseActivityNotAvaialbeException e) {
			return;
		}

		// Notifications, dialogs and popups are touched only on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (!Player.isOnline()) {
					// Either way the call returns without opening the store, so the user taps the
					// store again once logged in or connected.
					if (!User.isAccountAuthorized()) {
						NotificationPanel.showNotification(new Notification("Please login to enter " + STORE_NAME));
						activity.showAccountDialog();
					} else {
						NotificationPanel.showNotification(new Notification("Connecting to " + STORE_NAME));
						Player.goOnline();
					}
					return;
				}

				new WebServiceRequest("getItemList", true, true, new WebServiceCallback() {
					public void onResponseReceived(Object response) {
						// A failed request opens nothing.
						if (response == null)
							return;
						final List<Item> items = new ArrayList<Item>();
						// A record that fails to parse is logged and drops only that item.
						for (String record : response.toString().split("#")) {
							try {
								items.add(new Item(record));
							} catch (Exception e) {
								Common.logError(TAG, e);
							}
						}
						// The store opens on whichever activity is current when the list arrives.
						final BaseActivity current;
						try {
							current = BaseActivity.getCurrentActivity();
						} catch (BaseActivityNotAvaialbeException e) {
							return;
						}
						current.handler.post(new Runnable() {
							public void run() {
								showStore(current, items);
							}
						});
					}
				}, WebServiceRequest.buildProperty("application", APPLICATION, String.class)).sendRequest();
			}
		});
	}

	private static void showStore(final BaseActivity activity, List<Item> items) {
		int font = Common.getFontDp(15);
		// The popup's content is a fresh inflate on each opening.
		ViewGroup shop = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.shop, null);
		final ShopEntryAdapter adapter = new ShopEntryAdapter(activity);
		for (Item item : items) {
			adapter.add(item);
		}

		final PopupDialog store = new PopupDialog(activity.getLayoutInflater(), Common.percentWidthToPixel(90), Common.percentWidthToPixel(78), font, STORE_NAME, shop,
				"Close", new OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						activity.hidePopup();
					}
				});

		ListView list = (ListView) shop.findViewById(R.id.shopList);
		ViewGroup.LayoutParams listParams = list.getLayoutParams();
		// The list takes half the screen height so it fits inside the popup.
		listParams.height = Common.percentHeightToPixel(50);
		list.setLayoutParams(listParams);
		list.setAdapter(adapter);
		list.setSoundEffectsEnabled(false);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SoundManager.playButtonPressed();
				// The item comes from the tapped row's tag, not from the adapter position.
				showItemInfo(activity, store, adapter, (Item) view.getTag());
			}
		});

		activity.showPopup(store, true);
	}

	private static void showItemInfo(final BaseActivity activity, final PopupDialog store, final ShopEntryAdapter adapter, final Item item) {
		int font = Common.getFontDp(15);
		ViewGroup info = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.iteminfo, null);

		OnClickListener back = new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.playButtonPressed();
				// Shows the list again only when its layout has no parent, that is, when it is not
				// already on screen.
				if (store.getLayout().getParent() == null)
					activity.showPopup(store, true);
			}
		};
		final PopupDialog infoDialog = new PopupDialog(activity.getLayoutInflater(), Common.percentWidthToPixel(83), Common.percentWidthToPixel(71), font,
				item.getName(), info, "Back", back, back);

		ImageView icon = (ImageView) info.findViewById(R.id.itemIcon);
		try {
			// An item with no drawable gets an empty icon instead of failing.
			icon.setImageResource(item.getDrawableResource());
		} catch (ResourceNotAvailableException e) {
			icon.setImageDrawable(null);
		}

		TextView t = (TextView) info.findViewById(R.id.itemDescriptionText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t.setText(item.getDescription());

		// Read once when the popup opens; an owned item hides both purchase options.
		boolean owned = Player.getPlayer().hasItem(item.getId());

		// real money: the answer goes to AIAPObserver, nothing is granted here
		t = (TextView) info.findViewById(R.id.itemPurchaseDollarText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t.setText(item.getCashText());
		if (owned) {
			t.setVisibility(View.INVISIBLE);
			t.setClickable(false);
		} else {
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SoundManager.playButtonPressed();
					// The item id, as a string, is the SKU of the purchase request.
					PurchasingManager.initiatePurchaseRequest(item.getId().toString());
				}
			});
		}

		// coins: bought through the server
		t = (TextView) info.findViewById(R.id.itemPurchasePriceText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		// A negative price marks an item that is not sold for coins.
		if (owned || item.getPrice() < 0) {
			t.setVisibility(View.INVISIBLE);
			t.setClickable(false);
		} else {
			t.setText(Common.numberWithComma(item.getPrice()) + " coins");
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// one request at a time
					if (!v.isClickable())
						return;
					SoundManager.playButtonPressed();
					// Disabled until the reply arrives; a failed request enables it again, and a
					// successful one leaves it disabled because the item is now owned.
					v.setClickable(false);
					new WebServiceRequest("buyItem", true, true, new WebServiceCallback() {
						public void onResponseReceived(final Object response) {
							if (response != null) {
								// The reply is the player's JSON; updatePlayerData saves it, so
								// hasItem sees the new item, and goes online again.
								Player.updatePlayerData(response.toString());
								NotificationPanel.showNotification(new Notification("Purchased " + item.getName()));
							}
							// View changes are posted to the activity's handler.
							activity.handler.post(new Runnable() {
								public void run() {
									if (response == null) {
										v.setClickable(true);
										return;
									}
									// back to the list if the item popup is still showing; a detached list misses the change
									if (infoDialog.getLayout().getParent() != null && store.getLayout().getParent() == null)
										activity.showPopup(store, true);
									// Rebinds the list rows to the changed data.
									adapter.notifyDataSetChanged();
								}
							});
						}
					}, WebServiceRequest.buildProperty("id", Player.getPlayer().getId(), String.class),
							WebServiceRequest.buildProperty("item", item.getId().toString(), String.class),
							WebServiceRequest.buildProperty("application", APPLICATION, String.class)).sendRequest();
				}
			});
		}

		activity.showPopup(infoDialog, true);
	}

	/**
	 * Adapter creating a ShopEntry for each item
	 */
	private static class ShopEntryAdapter extends ArrayAdapter<Item> {

		public ShopEntryAdapter(Context ctx) {
			// getView below builds its own rows and never inflates this layout.
			super(ctx, android.R.layout.simple_list_item_1, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are rebound to the new item instead of being rebuilt.
			if (convertView == null) {
				// The row is built with its item, which its click handler reads back from the
				// view's tag.
				convertView = new ShopEntry(this.getContext(), this.getItem(position));
			} else {
				((ShopEntry)convertView).refreshData(this.getItem(position));
			}
			return convertView;
		}
	}
}
