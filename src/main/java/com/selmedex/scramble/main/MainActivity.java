/*
 * Runs the start menu: on a normal launch it shows a splash layout while a background thread
 * initializes shared state, then posts the switch to the main menu so it happens no earlier than
 * SPLASH_DURATION after the thread began. When the launching intent carries the "nostack" extra
 * the splash is skipped and the menu is built at once. setup() sizes the header and five stacked
 * menu buttons from screen percentages and is rerun whenever the menu layout is set again. Button
 * handlers play the click sound and open pregame, score, lobby or store screens, gating offline
 * modes on an owned item and the lobby on an online connection that a cancellable loading thread
 * waits for.
 */
package com.selmedex.scramble.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.client.advertisement.AdvertisementHandler;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.ButtonGroup;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PopupDialog;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.game.GameButton;
import com.selmedex.scramble.lobby.LobbyActivity;
import com.selmedex.scramble.shop.Item;
import com.selmedex.scramble.shop.Shop;

/**
 * The main activity.
 * 
 */
public class MainActivity extends BaseActivity {

	/**
	 * Upper bound in milliseconds for the wait after goOnline; a notify or an interrupt ends it
	 * sooner.
	 */
	private static final int MULTIPLAYER_WAIT_TIMEOUT = 5000;

	public static final int SPLASH_DURATION = 1500;

	protected static final String TAG = "MainActivity";

	/**
	 * Holds the loading thread only while a connection attempt runs; backPressed uses it to cancel
	 * the wait.
	 */
	Thread multiplayerConnectingThread;

	ButtonGroup size;

	ButtonGroup time;

	@Override
	public void onCreate(Bundle bundle) {
		// Cleared here, so the first-run check after the splash still calls User.isFirstRun but
		// never reaches onFirstRun.
		autoFirstRun = false;
		User.init(this);
		super.onCreate(bundle);
		if (getIntent().getBooleanExtra("nostack", false)) {
			setContentView(R.layout.main);
			setup();
		} else {
			setContentView(R.layout.splash);
			new Thread(new Runnable() {

				@Override
				public void run() {
					long startTime = System.currentTimeMillis();
					if (!Common.inited) {
						Common.init();
					}
					// The delay subtracts the time spent in Common.init: 400 ms of init leaves
					// 1100 ms; 2000 ms would give -500, which becomes 1.
					long sleepTime = SPLASH_DURATION + startTime - System.currentTimeMillis();
					if (sleepTime < 0) {
						sleepTime = 1;
					}
					// The layout swap is posted to handler rather than done on this background
					// thread.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Fullscreen is set for a ratio above 0.65 or one exact pixel count,
							// before the main layout is applied.
							if (Common.ratio > 0.65 || Common.pixels == 614400.0F) {
								getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
							if (User.isFirstRun(TAG) && autoFirstRun)
								onFirstRun();
							setContentView(R.layout.main);
							setup();
							AdvertisementHandler.init(MainActivity.this);
							// Prompts for an account when online play is allowed but defineAccount
							// returns false.
							if (User.isAllowOnline() && !Player.defineAccount())
								showAccountDialog();
						}

					}, sleepTime);
					// Runs on this background thread after the menu callback is posted, and only
					// when Common.isOld is false; onDestroy unloads the resources.
					if (!Common.isOld)
						GameButton.loadResources(MainActivity.this.getBaseContext());
				}

			}).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GameButton.unloadResource();
	}

	@Override
	protected void setup() {
		ViewGroup root = (ViewGroup) findViewById(R.id.root);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(100), Common.percentWidthToPixel(100) * 424 / 719); // keeps a 719x424 header ratio
		root.findViewById(R.id.mainHeader).setLayoutParams(rp);

		final int font = Common.getFontDp(20);
		// Buttons are 67% wide and 8.5% high; m is the gap under each (1% on tall screens, else 0)
		// and m2 the vertical text padding.
		int w = Common.percentWidthToPixel(67);
		int h = Common.percentHeightToPixel(8.5F);
		int m = Common.percentHeightToPixel(Common.isTall ? 1 : 0);
		int m2 = Common.percentHeightToPixel(Common.isTall ? 1.5F : 1.2F);

		// Buttons are chained with BELOW rules in the order multiplayer, single player,
		// play-and-pass, score, rate; each rule names the button above by id.
		Button button = (Button) root.findViewById(R.id.multiplayerButton);
		Common.setupTextFont(button);
		rp = new RelativeLayout.LayoutParams(w, h);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.setMargins(0, 0, 0, m);
		button.setLayoutParams(rp);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
		button.setPadding(0, m2, 0, m2);
		
		button = (Button) root.findViewById(R.id.singlePlayerButton);
		Common.setupTextFont(button);
		rp = new RelativeLayout.LayoutParams(w, h);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.BELOW, R.id.multiplayerButton);
		rp.setMargins(0, 0, 0, m);
		button.setLayoutParams(rp);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
		button.setPadding(0, m2, 0, m2);

		button = (Button) root.findViewById(R.id.playAndPassButton);
		Common.setupTextFont(button);
		rp = new RelativeLayout.LayoutParams(w, h);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.BELOW, R.id.singlePlayerButton);
		rp.setMargins(0, 0, 0, m);
		button.setLayoutParams(rp);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
		button.setPadding(0, m2, 0, m2);

		button = (Button) root.findViewById(R.id.scoreButton);
		Common.setupTextFont(button);
		rp = new RelativeLayout.LayoutParams(w, h);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.BELOW, R.id.playAndPassButton);
		rp.setMargins(0, 0, 0, m);
		button.setLayoutParams(rp);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
		button.setPadding(0, m2, 0, m2);

		button = (Button) root.findViewById(R.id.rateButton);
		Common.setupTextFont(button);
		rp = new RelativeLayout.LayoutParams(w, h);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rp.addRule(RelativeLayout.BELOW, R.id.scoreButton);
		rp.setMargins(0, 0, 0, m);
		button.setLayoutParams(rp);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
		button.setPadding(0, m2, 0, m2);
		
		findViewById(R.id.menuLayout).setPadding(0, 0, 0, Common.percentHeightToPixel(15));
	}

	public void toggleSound(View view) {
		// The selected state mirrors the value that User.toggleSound returns.
		view.setSelected(User.toggleSound());
		SoundManager.playButtonPressed();
	}

	public void onSinglePlayerClicked(View view) {
		SoundManager.playButtonPressed();
		// Single player needs the offline pack item; without it a popup is shown instead.
		if (Player.getPlayer().hasItem(Item.ID_OFFLINE_PACK))
			loadActivity(new Intent(getBaseContext(), PregameActivity.class), null);
		else
			showOfflinePackPopup();
	}
	
	public void goToShop(View view){
		SoundManager.playButtonPressed();
		Shop.show();
	}
	
	private void showOfflinePackPopup() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Common.percentWidthToPixel(36),
				Common.percentHeightToPixel(8));

		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.offline, null);
		TextView tv = (TextView) ll.findViewById(R.id.offlineText);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.getFontDp(16));
		Common.setupTextFont(tv);
		tv = (TextView) ll.findViewById(R.id.offlineGoShop);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Common.getFontDp(16));
		tv.setLayoutParams(lp);
		Common.setupTextFont(tv);
		
		// Dialog 80% by 70% of screen width with a Close button that only plays the sound and
		// hides the popup.
		showPopup(new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(80), Common.percentWidthToPixel(70), Common.getFontDp(14), "Offline mode not available", ll, "Close",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						hidePopup();
					}
				}), true);
	}

	public void onScoreClicked(View view) {
		SoundManager.playButtonPressed();
		Intent intent = new Intent(getBaseContext(), ScoreActivity.class);
		loadActivity(intent, null);
	}

	public void onMultiplayerClicked(View view) {
		SoundManager.playButtonPressed();
		// Three branches: already online opens the lobby at once; online allowed with a defined,
		// authorized account starts a connection attempt; otherwise online play is enabled and the
		// account dialog shown. defineAccount is called only when online play is allowed.
		if (Player.isOnline())
			loadActivity(new Intent(this, LobbyActivity.class), null);
		else if (User.isAllowOnline() && Player.defineAccount() && User.isAccountAuthorized()) {
			multiplayerConnectingThread = showLoading(new Runnable() {

				@Override
				public void run() {
					// goOnline is called while holding the player's monitor, and wait releases it
					// atomically, so a notify from another thread, which must hold the same
					// monitor, cannot slip in before the wait starts.
					synchronized (Player.getPlayer()) {
						Player.goOnline();
						try {
							Player.getPlayer().wait(MULTIPLAYER_WAIT_TIMEOUT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					multiplayerConnectingThread = null;
					if (Player.isOnline())
						startActivity(new Intent(getBaseContext(), LobbyActivity.class));
					// On old devices a failed attempt sets the main layout again and reruns setup
					// on the handler.
					if (!Player.isOnline() && Common.isOld)
						handler.post(new Runnable() {

							@Override
							public void run() {
								setContentView(R.layout.main);
								setup();
							}

						});
				}

			});
		} else {
			User.setAllowOnline(true);
			showAccountDialog();
		}
	}

	public void onRateClicked(View view) {
		SoundManager.playButtonPressed();
		redirectToMarket();
	}

	public void onPNPClicked(View view) {
		SoundManager.playButtonPressed();
		// Same offline pack gate as single player, with the "pnp" extra set on the pregame intent.
		if (Player.getPlayer().hasItem(Item.ID_OFFLINE_PACK)) {
			Intent intent = new Intent(getBaseContext(), PregameActivity.class);
			intent.putExtra("pnp", true);
			loadActivity(intent, null);
		} else
			showOfflinePackPopup();
	}

	@Override
	public boolean backPressed() {
		boolean status;
		if (multiplayerConnectingThread != null) {
			SoundManager.playButtonPressed();
			multiplayerConnectingThread.interrupt();
			status = true;
		} else
			status = super.backPressed();
		return status;
	}

	private void redirectToMarket() {
		// Opens the app's store listing through a browsable VIEW intent; if no installed app
		// handles the market URI, startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse("market://details?id=com.selmedex.scramble"));
		startActivity(intent);
	}

}
