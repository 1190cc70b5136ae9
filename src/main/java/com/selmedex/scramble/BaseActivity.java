/*
 * Base screen for the game: it tracks the foreground activity and a started-activity count that
 * drives Player.goOnline and a delayed Player.goOffline, swaps layouts under a loading overlay,
 * and builds the login, account, player and password popups. showLoading and loadActivity run work
 * through LoadRunnable on worker threads that meet on the shared loadNotifier monitor, and each
 * activity's onStart calls notifyAll on it to release them. On devices flagged Common.isOld, the
 * full loading layout replaces the overlay, and onStart rebuilds the saved rootId layout through
 * setup. Popups are added under the view with id root, tracked in currentPopup and closed first by
 * the back key in onKeyDown.
 */
package com.selmedex.scramble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selmedex.client.FlurryHandler;
import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.client.advertisement.AdvertisementHandler;
import com.selmedex.client.facebook.FacebookHandler;
import com.selmedex.graphics.BitmapImplementer;
import com.selmedex.scramble.answer.MultiplayerAnswerActivity;
import com.selmedex.scramble.game.GameButton;
import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.lobby.LobbyActivity;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationListener;
import com.selmedex.scramble.notification.NotificationPanel;
import com.selmedex.scramble.shop.AIAPObserver;

import java.lang.ref.WeakReference;

/**
 * Base activity handle back and basic loading procedure
 */
public class BaseActivity extends Activity implements NotificationListener {

	/**
	 * Class reference
	 */
	protected static final String TAG = "BaseActivity";

	/**
	 * Activity launched on back when this activity was started without a stack
	 */
	protected Class fallbackActivity = null;

	/**
	 * Activities that require an online account; they are left on logout
	 */
	private static final Class[] onlineOnlyActivity = { LobbyActivity.class, GameSetActivity.class, MultiplayerAnswerActivity.class };

	/**
	 * Automatically Handle BaseActivtyNotAvailable.
	 * 
	 * @return Current Activity in foreground, throw if not available
	 * @throws BaseActivityNotAvaialbeException
	 */
	public static BaseActivity getCurrentActivity() throws BaseActivityNotAvaialbeException {

		// throw if null
		if ((currentForegroundActivity == null) || (currentForegroundActivity.get() == null)) {
			// Thrown both when nothing has been registered yet and when the weakly held activity
			// has been collected; onStop also clears the reference once the started count drops to
			// zero, so callers between screens can reach this.
			throw new BaseActivityNotAvaialbeException();
		}

		return currentForegroundActivity.get();
	}

	/**
	 * Activity currently foreground. Null when inactive.
	 */
	private static WeakReference<BaseActivity> currentForegroundActivity = null;

	/**
	 * Reference to UI thread, allow conventient UI thread testing
	 */
	public static WeakReference<Thread> uiThread = null;

	/**
	 * For loading use
	 */
	private static Object loadNotifier = new Object();

	/**
	 * Number of started activities; the player stays online while above zero.
	 */
	private static int applicationLive = 0;

	/**
	 * Wait before we go offline if no application is live
	 */
	private static final int OFFLINE_DELAY = 10000;

	/**
	 * True if screen is on
	 */
	private static boolean screenOn = true;

	/**
	 * Unload the page when stopped on old devices
	 */
	protected boolean killpageWhenStop = true;

	/**
	 * Call onFirstRun automatically on the first launch
	 */
	protected boolean autoFirstRun = true;

	/**
	 * True when the content view is attached.
	 */
	private boolean viewAttached = false;

	/**
	 * Layout resource restored when the activity restarts.
	 */
	private int rootId;

	/**
	 * Handler connected to the user interface.
	 */
	public Handler handler = new Handler();

	/**
	 * True at startup and show loading
	 */
	private boolean isLoading = true;

	/**
	 * Current Popup
	 */
	public WeakReference<PopupDialog> currentPopup;

	/**
	 * True to close popups when back pressed
	 */
	protected boolean backToClose;

	/**
	 * Check if any activity is alive AKA user still playing game.
	 * 
	 * @return true if application is online
	 */
	public static boolean isAlive() {
		// applicationLive is incremented in onStart and decremented in onStop, so this stays true
		// while any subclass is between those calls, including the moment when a new screen has
		// started but the previous one has not yet stopped.
		return applicationLive > 0;
	}

	/**
	 * @return true if screen is on and display is required.
	 */
	public static boolean screenIsOn() {
		return screenOn;
	}

	/**
	 * Registers the activity and loads shared resources
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both statics are set before the MainActivity early return below, so every screen,
		// including MainActivity, registers its UI thread and itself as foreground.
		uiThread = new WeakReference<Thread>(Thread.currentThread());
		currentForegroundActivity = new WeakReference<BaseActivity>(this);

		// adjust sound on volume key press
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// MainActivity returns here and so skips Common initialisation, the fullscreen flag,
		// button preloading and the first-run hook; only other subclasses run them.
		if (this instanceof MainActivity) // first activity
			return;

		// initialise common resources if the main activity did not
		if (!Common.inited) {
			// Runs the advertisement setup before Common.init whenever a screen is created while
			// Common.inited is still false.
			AdvertisementHandler.init(this);
			Common.init();
		}

		// adjust game screen
		if (Common.ratio > .65 || Common.pixels == 614400.0F) {
			// Fullscreen is applied when Common.ratio is above 0.65 or when Common.pixels equals
			// exactly 614400; both values come from Common.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// asynchronic loading of global game button loading
		if (!Common.isOld && !GameButton.isLoaded()) {
			// The game button resources load on a background thread so that onCreate returns
			// without waiting for them, and GameButton.isLoaded keeps later screens from loading
			// them again.
			new Thread(new Runnable() {
				public void run() {
					GameButton.loadResources(getBaseContext());
				}
			}).start();
		}

		// auto first run
		if (User.isFirstRun(TAG) && autoFirstRun) {

			// The key passed is always BaseActivity's TAG, even in a subclass that declares its
			// own TAG, because static fields are bound at compile time; a subclass that wants to
			// skip this must clear autoFirstRun before this check, in a field initializer or
			// before calling super.onCreate.
			onFirstRun();
		}
	}

	/**
	 * Empty hook called from onCreate on the first run; subclasses override it for first-launch
	 * behaviour.
	 */
	protected void onFirstRun() {
		// when run expected
	}

	/**
	 * Replaces all content: the content frame is emptied first. A non-negative id inflates the
	 * layout, overlays a hidden loading view on newer devices and records the id in rootId unless
	 * it is the loading or splash layout. A negative id, as onStop passes, only empties the frame
	 * and leaves viewAttached false so that onStart rebuilds the page.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// clear previous content
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		if (root != null) {
			root.removeAllViews();
		}

		this.viewAttached = false;

		if (layoutResID >= 0) {

			// The panel is unloaded before every new layout and reloaded below only for restorable
			// layouts, so loading and splash screens show no notification panel.
			NotificationPanel.unloadNotificationPanel();
			super.setContentView(layoutResID);

			// put loading to manually easy up view load latency
			// not needed if we are running in old device
			if (!Common.isOld) {
				// loading_view is inflated into the content frame after the real layout, so it
				// sits above it; it starts GONE and showLoading makes it visible.
				getLayoutInflater().inflate(R.layout.loading_view, (ViewGroup) findViewById(android.R.id.content));
				findViewById(R.id.loading).setVisibility(View.GONE);
			}

			// loading and splash screens are not restored
			if (layoutResID != R.layout.loading_view && layoutResID != R.layout.splash) {
				// remember the layout for restoring on restart
				this.rootId = layoutResID;

				NotificationPanel.loadNotificationPanel(this);
			}

			// if not old we can loading widget to foreground
			if (!Common.isOld)
				findViewById(R.id.loading).bringToFront();

			// Set only on this branch; onStart on old devices reads it to decide whether to
			// rebuild the page from rootId.
			this.viewAttached = true;
		}
	}

	/**
	 * Second half of the FusedRunnable built by loadActivity, so it runs on a LoadRunnable worker
	 * thread. It starts the target activity, then blocks on loadNotifier until some notifyAll,
	 * such as the one in the new activity's onStart, and then hides this screen's loading view 500
	 * ms later through handler.
	 */
	private class IntentLauncher implements Runnable {

		public IntentLauncher(Intent i) {
			this.intent = i;
			// The flag is added to the caller's Intent object itself, not to a copy.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		Intent intent;

		public void run() {

			startActivity(intent);

			// On old devices showLoading replaced the whole layout with loading_view, so there is
			// no overlay to hide and nothing to wait for.
			if (Common.isOld)
				return;

			// wait until the launched activity has started
			synchronized (loadNotifier) {
				try {
					// There is no timeout; only a notifyAll on loadNotifier ends this wait.
					loadNotifier.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// leave it there slightly more to avoid jagged loading
			handler.postDelayed(new Runnable() {
				public void run() {
					findViewById(R.id.loading).setVisibility(View.GONE);
				}
			}, 500);
		}
	}

	/**
	 * Runs a load task behind the loading view. On newer devices the task runs on a second thread
	 * after a 50 ms pause while this thread waits on loadNotifier, and once woken it hides the
	 * loading view 100 ms later on the UI thread. On old devices the task runs directly on this
	 * thread. showLoading always starts this on its own thread, so neither wait blocks the UI
	 * thread.
	 */
	private class LoadRunnable implements Runnable {
		Runnable loadTask;

		public LoadRunnable(Runnable r) {
			this.loadTask = r;
		}

		public void run() {
			if (!Common.isOld) {
				new Thread(new Runnable() {
					public void run() {
						// give inflater time to inflte
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						loadTask.run();

						// Notifying after the task lets the waiting thread below continue even
						// when the task never starts another activity whose onStart would notify.
						synchronized (loadNotifier) {
							loadNotifier.notifyAll();
						}
					}
				}).start();

				// we will release it upon notify
				synchronized (loadNotifier) {
					try {
						loadNotifier.wait();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}

				// tiny latency for nice wide update
				handler.postDelayed(new Runnable() {
					public void run() {
						findViewById(R.id.loading).setVisibility(View.GONE);
					}
				}, 100);
			} else {
				// old device just do it
				loadTask.run();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Volume keys only flag SoundManager for an update and return false, so the key is not
		// consumed here.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			SoundManager.needUpdate = true;
			return false;
		}

		// Back is handled in priority order: an open notification stack is hidden, otherwise an
		// open popup consumes the key, and only when neither is open does backPressed run. With a
		// popup open and backToClose false, the key is consumed and nothing closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// hide notification stack if showing
			if (NotificationPanel.panelExist() && NotificationPanel.getPanel().isStackShowing()) {
				SoundManager.playButtonPressed();
				NotificationPanel.getPanel().hideStack();
				return true;
			}
			// hide popup if needed
			else if (this.currentPopup != null && this.currentPopup.get() != null) {
				SoundManager.playButtonPressed();

				// hide popup if requested
				if (this.backToClose) {
					// The popup's own backPressed returns true to keep itself open; only a false
					// result removes it.
					if (!currentPopup.get().backPressed()) {
						hidePopup();
					}
				}
				return true;
			}

			return backPressed();
		}

		return super.onKeyDown(keyCode, e);
	}

	/**
	 * setup layout, after screen creation, - same layout as Oncreate
	 */
	protected void setup() {
		// for override
	}

	/**
	 * @return true if operation consumed by sub page, false if acceptable by
	 *         activity
	 */
	public boolean backPressed() {
		// Returns false on every path. When no load is running it finishes the screen behind the
		// loading view, first starting fallbackActivity when this screen was launched with
		// nostack, so back does not leave the app. While isLoading is true, from creation until
		// the end of onStart and during any showLoading, back only plays the sound.
		SoundManager.playButtonPressed();

		// quit
		if (!isLoading) {
			showLoading(new Runnable() {
				public void run() {
					// The fallback launch also carries nostack, so the screen it opens can fall
					// back in turn.
					if (getIntent().getBooleanExtra("nostack", false) && fallbackActivity != null) {
						Intent i = new Intent(getBaseContext(), fallbackActivity);
						i.putExtra("nostack", true);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(i);
					}

					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
		return false;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onStop() {
		super.onStop();

		// Balances the counter increment in onStart: when the last started screen stops, the
		// foreground reference is dropped and a thread waits OFFLINE_DELAY, 10000 ms, then checks
		// isAlive again, so a screen started within those 10 seconds, moving the count from 0 back
		// to 1, keeps the player online.
		FlurryHandler.stop(this);

		// remove weak reference is last
		if (--applicationLive == 0) {
			currentForegroundActivity = null;

			// make sure we are disconnected
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(OFFLINE_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// only offline when all is dead
					if (!isAlive()) {
						Player.goOffline();
					}
				}
			}).start();
		}

		// ensure all resources are unloaded
		if (Common.isOld && killpageWhenStop) {
			// Old devices with killpageWhenStop release their views while stopped; the negative id
			// empties the content without inflating anything, and onStart rebuilds from rootId.
			setContentView(-1);
			viewAttached = false;
		}

		// just in case
		if (applicationLive < 0) {
			// Clamps the counter if stops ever outnumber starts, so that the next onStart still
			// sees zero and goes online.
			applicationLive = 0;
		}
	}

	protected void onStart() {
		// Re-registers this screen as foreground and adds a new purchasing observer for it on
		// every start, restores old-device pages, and wakes any thread waiting on loadNotifier,
		// which is how the previous screen's loader learns this one has started.
		super.onStart();

		// make sure info is parsed
		Player.parseSubscribe();

		// add weak reference
		currentForegroundActivity = new WeakReference<BaseActivity>(this);

		BitmapImplementer.checkOwner();

		PurchasingManager.registerObserver(new AIAPObserver(this));

		// go online
		if (applicationLive++ == 0) {
			// The post-increment compares the old value, so only the change from 0 to 1 goes
			// online; starting a second screen while one is started moves the count from 1 to 2
			// and skips this.
			Player.goOnline();
		}

		// setup restore
		if (Common.isOld && !this.viewAttached) {
			// reattach view
			setContentView(this.rootId);

			// setup content
			setup();
		}

		// rootId stays 0 until a restorable layout is set, so a screen that has shown only loading
		// or splash layouts gets no notification panel here.
		if (!Common.isOld && rootId != 0) {
			NotificationPanel.loadNotificationPanel(this);
			findViewById(R.id.loading).bringToFront();
		}

		// auto off loader for quick users
		synchronized (loadNotifier) {
			loadNotifier.notifyAll();
		}

		FlurryHandler.start(this);

		// Clearing isLoading last lets backPressed act only after start-up has finished.
		isLoading = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// no animation between pages
		overridePendingTransition(0, 0);
	}

	/**
	 * Exec a new runnable with loading mask
	 * 
	 * @param r
	 */
	protected Thread showLoading(Runnable r) {
		// Sets isLoading so that back presses only play a sound until the next onStart. On old
		// devices the current content's drawables are released and the screen is replaced by the
		// loading layout with the background image. The task then runs through LoadRunnable on a
		// new thread, which is returned. Call this on the UI thread, since it changes views
		// directly.
		isLoading = true;

		// set up loading
		if (Common.isOld) {
			Common.cleanDrawables(findViewById(android.R.id.content));

			this.setContentView(R.layout.loading_view);

			findViewById(R.id.loading).setBackgroundResource(R.drawable.background);
		}

		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		Thread t = new Thread(new LoadRunnable(r));
		t.start();

		return t;
	}

	/**
	 * Loading new activity.
	 * 
	 * @param intent
	 * @param r
	 */
	public void loadActivity(Intent intent, Runnable r) {
		// The caller's task and the launcher are joined into one task that runs behind the loading
		// view, and the view stays up until the launched screen's onStart notifies loadNotifier.
		showLoading(new FusedRunnable(r, new IntentLauncher(intent)));
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish suppresses the closing transition, matching onResume and the NO_ANIMATION
		// flags used on launches.
		overridePendingTransition(0, 0);
	}

	/**
	 * facebook bridge
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request code, is also handed to
		// FacebookHandler.authorizeCallback.
		FacebookHandler.authorizeCallback(this, requestCode, resultCode, data);
	}

	/**
	 * Empty NotificationListener callbacks; subclasses override them to react.
	 */
	@Override
	public void onNotificationLauchingActivity() {
	}

	@Override
	public void onNotificationPopup() {
	}

	/**
	 * Global method for all to use
	 */
	private void showLoginDialog(boolean backToClose) {
		// Builds the username and Facebook login popup. The Close footer and both login actions do
		// nothing while Player.isLoggingin is true, so an attempt in progress cannot be dismissed
		// or repeated, and closing also turns online play off through User.setAllowOnline(false).
		this.backToClose = backToClose;

		String header = "Connect to Scramble Online !";
		String footer = "Close";
		String usernameHeader = "Username:";
		String usernameHint = "Enter your username";
		String submitText = "Connect !";
		// Every popup here uses the same 15 dp base font from Common.getFontDp, scaled by a
		// multiplier for some texts.
		int font = Common.getFontDp(15);

		ViewGroup login = (ViewGroup) getLayoutInflater().inflate(R.layout.login, null);

		// Popup sizes are given as percentages of the screen width, and the children below are
		// sized from the popup's getContentWidth.
		PopupDialog onlineChooser = new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(83), Common.percentWidthToPixel(71), font, header, login, footer,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						if (!Player.isLoggingin) {
							hidePopup();
							User.setAllowOnline(false);
						}
					}
				});

		// facebook button
		TextView t = ((TextView) login.findViewById(R.id.facebookLoginButton));
		t.setVisibility(View.VISIBLE);

		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		// The height keeps a 576:121 width-to-height ratio; a 576 px content width gives a 121 px
		// button, and integer division rounds down.
		t.setLayoutParams(new LinearLayout.LayoutParams(onlineChooser.getContentWidth(), onlineChooser.getContentWidth() * 121 / 576));
		t.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.playButtonPressed();
				if (!Player.isLoggingin) {
					// The keyboard is hidden only when a view has focus, because the window token
					// comes from that view.
					if (getCurrentFocus() != null) {
						InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}

					Player.loginWithFacebook();
				}
			}
		});

		// name text
		EditText etxt = ((EditText) login.findViewById(R.id.loginUsername));
		etxt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only non-null key-down events submit; editor actions that come without a
				// KeyEvent return false and are left to default handling, and the matching key-up
				// is ignored so that the login does not run twice.
				if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
					return false;

				onLoginClicked();
				return true;
			}
		});

		// name header
		t = ((TextView) login.findViewById(R.id.loginUsernameHeader));
		t.setText(usernameHeader);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		// The rows in these dialogs use a 737:119 ratio, so a 737 px content width gives 119 px
		// rows, and the username field below is 95% of that width.
		t.setLayoutParams(new LinearLayout.LayoutParams(onlineChooser.getContentWidth(), onlineChooser.getContentWidth() * 119 / 737));

		// name text
		t = ((TextView) login.findViewById(R.id.loginUsername));
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t.setHint(usernameHint);
		t.setLayoutParams(new LinearLayout.LayoutParams((int) (onlineChooser.getContentWidth() * 0.95), onlineChooser.getContentWidth() * 119 / 737));

		// button
		t = ((TextView) login.findViewById(R.id.loginUsernameSubmit));
		t.setText(submitText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(onlineChooser.getContentWidth(), onlineChooser.getContentWidth() * 119
				/ 737);
		l.bottomMargin = Common.percentHeightToPixel(3);
		t.setLayoutParams(l);
		t.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onLoginClicked();
			}
		});

		showPopup(onlineChooser, true);
	}

	/**
	 * Player information popup
	 */
	public void showPlayerInformation(Player p) {

		// account, amount, rank, level
		String header = p.getName();
		String footer = "Close";
		String inviteText = "Invite";
		int font = Common.getFontDp(15);

		// The profile area is 15% of the screen height; the avatar is square at that size, and the
		// invite button and star row each take half of it beside the avatar.
		int profilesize = Common.percentHeightToPixel(15);
		ViewGroup account = (ViewGroup) getLayoutInflater().inflate(R.layout.player, null);

		PopupDialog playerPopup = new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(83), Common.percentWidthToPixel(71), font, header, account, footer,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						hidePopup();
					}
				});

		// set all
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(playerPopup.getContentWidth(), profilesize);
		l.bottomMargin = Common.percentHeightToPixel(1);
		account.findViewById(R.id.playerProfileLayout).setLayoutParams(l);

		// avartar
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(profilesize, profilesize);
		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		r.rightMargin = Common.percentWidthToPixel(1);
		r.leftMargin = Common.percentWidthToPixel(2);

		ImageView avartar = (ImageView) account.findViewById(R.id.playerAvartar);
		avartar.setImageDrawable(p.getAvatar(getBaseContext()));
		avartar.setLayoutParams(r);

		// rank text
		LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView t = (TextView) account.findViewById(R.id.playerUserRankText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.2));
		t.setText(p.getPlayerCompleteRankString(false, 0) + "\n" + p.getWinPlayRatioString());
		t.setLayoutParams(lr);

		// last play
		lr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lr.bottomMargin = Common.percentHeightToPixel(1);

		t = (TextView) account.findViewById(R.id.playerLastPlayText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * .8));
		t.setText("Last played: " + Common.getPastString(p.getLast_update()));
		t.setLayoutParams(lr);

		// Level is shown by stars
		ViewGroup vg = (ViewGroup) account.findViewById(R.id.playerUserRankLayout);
		int starsize = Common.percentHeightToPixel(3.5f);
		r = new RelativeLayout.LayoutParams(playerPopup.getContentWidth() - profilesize - Common.percentWidthToPixel(1), profilesize / 2);
		r.addRule(RelativeLayout.BELOW, R.id.playerInviteButton);
		r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		vg.setLayoutParams(r);

		// One child per star: a star is selected while its index is below the level, so level 3
		// with five children selects indices 0, 1 and 2, and a level above the child count selects
		// all of them.
		for (int i = 0; i < vg.getChildCount(); ++i) {
			LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(starsize, starsize);
			starParams.leftMargin = starParams.rightMargin = Common.percentWidthToPixel(1);
			vg.getChildAt(i).setLayoutParams(starParams);
			vg.getChildAt(i).setSelected(p.getLevel() > i);
		}

		// invite button
		t = ((TextView) account.findViewById(R.id.playerInviteButton));
		t.setText(inviteText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);

		r = new RelativeLayout.LayoutParams(playerPopup.getContentWidth() - profilesize - Common.percentWidthToPixel(1), profilesize / 2);
		r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		t.setLayoutParams(r);
		t.setPadding(0, 0, 0, 0);
		// onInvitePlayerClicked reads this tag back as the Player to invite.
		t.setTag(p);

		showPopup(playerPopup, true);
	}

	/**
	 * Common call back
	 */
	public void onInvitePlayerClicked(View v) {
		// Expects a view whose tag is a Player, as on the invite button; the invite is sent with
		// that player's invite id and name and the lobby game preference.
		SoundManager.playButtonPressed();

		Player p = (Player) v.getTag();
		GameSet.invitePlayer(p.getInviteId(), p.getName(), User.getLobbyGamePreference(), false);
		hidePopup();
	}

	/**
	 * Global method for all to use
	 */
	public void showAccountDialog() {

		// neccessary
		if (!Player.defineAccount() || !User.isAccountAuthorized()) {
			// Without a defined and authorized account, the login popup is shown instead, and back
			// closes it.
			showLoginDialog(true);
			return;
		}

		// account, amount, rank, level
		String header = Player.getPlayer().getName();
		String footer = "Logout";
		String passwordText = "Set password";
		int font = Common.getFontDp(15);

		int profilesize = Common.percentHeightToPixel(15);
		ViewGroup account = (ViewGroup) getLayoutInflater().inflate(R.layout.account, null);

		PopupDialog accountPopup = new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(83), Common.percentWidthToPixel(71), font, header, account, footer,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						// Logout goes offline and drops the account; when the current screen's
						// class equals one of onlineOnlyActivity it is replaced by MainActivity,
						// launched with nostack and CLEAR_TOP. The match is exact, so a subclass
						// of those activities is not left.
						if (!Player.isLoggingin) {

							// logout as well
							Player.goOffline();
							Player.undefineAccount();

							// go out if required
							for (Class c : onlineOnlyActivity) {
								if (BaseActivity.this.getClass().equals(c)) {

									finish();
									startActivity(new Intent(getBaseContext(), MainActivity.class).putExtra("nostack", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();

									break;
								}
							}

							hidePopup();
							User.setAllowOnline(false);
						}
					}
				});

		// set all
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(accountPopup.getContentWidth(), profilesize);
		l.bottomMargin = Common.percentHeightToPixel(1);
		account.findViewById(R.id.accountProfileLayout).setLayoutParams(l);

		// avartar
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(profilesize, profilesize);
		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		r.rightMargin = Common.percentWidthToPixel(1);
		r.leftMargin = Common.percentWidthToPixel(2);

		ImageView avartar = (ImageView) account.findViewById(R.id.accountAvartar);
		avartar.setImageDrawable(Player.getPlayer().getAvatar(getBaseContext()));
		avartar.setLayoutParams(r);

		// money layout
		r = new RelativeLayout.LayoutParams(accountPopup.getContentWidth() - profilesize - Common.percentWidthToPixel(1), profilesize / 2);
		r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		account.findViewById(R.id.accountMoneyLayout).setLayoutParams(r);

		// coin image
		LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(profilesize / 2, profilesize / 2);
		lr.leftMargin = Common.percentWidthToPixel(2);
		account.findViewById(R.id.accountMoneyImage).setLayoutParams(lr);

		lr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, profilesize / 2);
		lr.leftMargin = Common.percentWidthToPixel(1);

		TextView t = (TextView) account.findViewById(R.id.accountMoneyText);
		// The coin count is shown at 1.5 times the base font, with a small left and bottom
		// padding.
		t.setPadding(Common.percentWidthToPixel(1), 0, 0, Common.percentHeightToPixel(0.5f));
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.5));
		t.setText(Common.numberWithComma(Player.getPlayer().getCoin()));
		t.setLayoutParams(lr);

		// rank text
		lr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lr.bottomMargin = Common.percentHeightToPixel(1);

		t = (TextView) account.findViewById(R.id.accountUserRankText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.2));
		t.setText(Player.getPlayer().getPlayerCompleteRankString(false, 0) + "\n" + Player.getPlayer().getWinPlayRatioString());
		t.setLayoutParams(lr);

		// Level is shown by stars
		ViewGroup vg = (ViewGroup) account.findViewById(R.id.accountUserRankLayout);
		int starsize = Common.percentHeightToPixel(3.5f);
		r = new RelativeLayout.LayoutParams(accountPopup.getContentWidth() - profilesize - Common.percentWidthToPixel(1), profilesize / 2);
		r.addRule(RelativeLayout.BELOW, R.id.accountMoneyLayout);
		r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		vg.setLayoutParams(r);

		for (int i = 0; i < vg.getChildCount(); ++i) {
			l = new LinearLayout.LayoutParams(starsize, starsize);
			l.leftMargin = l.rightMargin = Common.percentWidthToPixel(1);
			vg.getChildAt(i).setLayoutParams(l);
			vg.getChildAt(i).setSelected(Player.getPlayer().getLevel() > i);
		}

		// password
		t = ((TextView) account.findViewById(R.id.accountPasswordButton));
		t.setText(passwordText);
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		l = new LinearLayout.LayoutParams(accountPopup.getContentWidth(), accountPopup.getContentWidth() * 119 / 737);
		l.topMargin = Common.percentHeightToPixel(1);
		l.bottomMargin = Common.percentHeightToPixel(1);
		t.setLayoutParams(l);
		t.setPadding(0, 0, 0, 0);

		// Username
		t = ((TextView) account.findViewById(R.id.accountUsernameText));
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		// The invite id is shown as the username, the same id that onInvitePlayerClicked uses to
		// invite a player.
		t.setText("Your username is:\n" + Player.getPlayer().getInviteId());
		t.setPadding(0, 0, 0, 0);

		showPopup(accountPopup, true);
	}

	/**
	 * Shows the popup for setting a new password
	 * 
	 * @param v
	 *            not used
	 */
	public void onSetPasswordClicked(View v) {
		// Back and the second listener passed to PopupDialog both return to the account dialog
		// instead of just closing the prompt.
		SoundManager.playButtonPressed();

		String header = Player.getPlayer().getName();

		ViewGroup password = (ViewGroup) getLayoutInflater().inflate(R.layout.password, null);

		int font = Common.getFontDp(15);
		PopupDialog passwordDialog = new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(83), Common.percentWidthToPixel(71), font, header, password,
				"Back", new OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						showAccountDialog();
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						showAccountDialog();
					}
				});

		// password text
		EditText etxt = ((EditText) password.findViewById(R.id.accountPassword));
		etxt.setLayoutParams(new LinearLayout.LayoutParams((int) (passwordDialog.getContentWidth() * 0.95), passwordDialog.getContentWidth() * 119 / 737));
		etxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		etxt.setHint("Enter new password");
		etxt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
					return false;

				SoundManager.playButtonPressed();
				// The field is found through the activity's findViewById, which works because the
				// popup's layout is already attached under root; showAccountDialog then replaces
				// this popup.
				Player.setPassword(((TextView) findViewById(R.id.accountPassword)).getText().toString());
				showAccountDialog();
				return true;
			}
		});

		Common.setupTextFont(etxt);

		// password header
		TextView t = ((TextView) password.findViewById(R.id.accountPasswordHeader));
		t.setText("Password:");
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		t.setLayoutParams(new LinearLayout.LayoutParams(passwordDialog.getContentWidth(), passwordDialog.getContentWidth() * 119 / 737));

		t = ((TextView) password.findViewById(R.id.accountPasswordSubmit));
		t.setText("Set Password!");
		Common.setupTextFont(t);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(passwordDialog.getContentWidth(), passwordDialog.getContentWidth() * 119 / 737);
		t.setLayoutParams(l);
		t.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.playButtonPressed();
				Player.setPassword(((TextView) findViewById(R.id.accountPassword)).getText().toString());
				showAccountDialog();
			}
		});

		showPopup(passwordDialog, true);
	}

	private void onCheckPasswordClicked() {

		// go over password
		String[] sr = Player.verification.split(",", 2); // hashpassw,json
		// Player.verification holds a hash and a data string split at the first comma; the limit
		// of 2 keeps commas inside the data, so "h,{a:1,b:2}" gives "h" and "{a:1,b:2}".
		String pwd = sr[0];

		// The MD5 of the typed password is compared with the stored hash. A match marks the
		// account authorized and applies the data; a mismatch undefines the account and shows an
		// error. Both paths refresh the persistent panel and close the popup.
		if (Common.getMD5(((TextView) findViewById(R.id.accountPassword)).getText().toString()).equals(pwd)) {
			User.setAccountAuthorized(true);
			Player.updatePlayerData(sr[1]);

			// notify our persistent ui
			NotificationPanel.showPersistent(null);
		} else {
			Player.undefineAccount();

			// notify our persistent ui
			NotificationPanel.showPersistent(null);
			NotificationPanel.showNotification(new Notification("Incorrect password"));
		}

		// return to original view
		hidePopup();
	}

	private void onLoginClicked() {
		// Does nothing while a login is running; the username is read through the activity's view
		// tree, so the login popup must be showing.
		SoundManager.playButtonPressed();
		if (!Player.isLoggingin) {
			if (getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			Player.loginWithUsername(((TextView) findViewById(R.id.loginUsername)).getText().toString(), true);
		}
	}

	/**
	 * Shows a popup, replacing the current one
	 */
	public void showPopup(PopupDialog popup, boolean backToClose) {

		// remove the current popup
		if (currentPopup != null) {
			// Only one popup is tracked: any current one is hidden before the new layout is added
			// under the view with id root.
			this.hidePopup();
		}
		// This setting decides whether a later back press in onKeyDown may close the popup.
		this.backToClose = backToClose;

		// notify call
		onPopup();

		((ViewGroup) findViewById(R.id.root)).addView(popup.getLayout());
		currentPopup = new WeakReference<PopupDialog>(popup);
	}

	/**
	 * Replaces the current popup with a password prompt
	 */
	public void alterToPassword() {
		// Does nothing when no popup is tracked; otherwise the rebuild is posted to the UI
		// handler, and the current popup is swapped for a password prompt whose submit checks the
		// password through onCheckPasswordClicked.
		if (this.currentPopup != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					SoundManager.playButtonPressed();

					String header = Player.getPlayer().getName();
					ViewGroup password = (ViewGroup) getLayoutInflater().inflate(R.layout.password, null);

					int font = Common.getFontDp(15);
					PopupDialog passwordDialog = new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(83), Common.percentWidthToPixel(71), font, header,
							password, "Cancel", new OnClickListener() {

								@Override
								public void onClick(View v) {
									SoundManager.playButtonPressed();
									hidePopup();
								}
							});

					// password text
					EditText etxt = ((EditText) password.findViewById(R.id.accountPassword));
					etxt.setLayoutParams(new LinearLayout.LayoutParams((int) (passwordDialog.getContentWidth() * 0.95), passwordDialog.getContentWidth() * 119
							/ 737));
					etxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					etxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
					etxt.setHint("Enter password");
					etxt.setOnEditorActionListener(new OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
								return false;

							SoundManager.playButtonPressed();
							onCheckPasswordClicked();
							hidePopup();
							return true;
						}
					});

					Common.setupTextFont(etxt);

					// password header
					TextView t = ((TextView) password.findViewById(R.id.accountPasswordHeader));
					t.setText("Password:");
					Common.setupTextFont(t);
					t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
					t.setLayoutParams(new LinearLayout.LayoutParams(passwordDialog.getContentWidth(), passwordDialog.getContentWidth() * 119 / 737));

					t = ((TextView) password.findViewById(R.id.accountPasswordSubmit));
					t.setText("Connect!");
					Common.setupTextFont(t);
					t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(passwordDialog.getContentWidth(), passwordDialog.getContentWidth() * 119 / 737);
					t.setLayoutParams(l);
					t.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							SoundManager.playButtonPressed();
							onCheckPasswordClicked();
							hidePopup();
						}
					});

					showPopup(passwordDialog, true);
				}
			});
		}
	}

	/**
	 * Empty hook run by showPopup before each popup is added, so screens can react before it
	 * appears.
	 */
	@Override
	public void onPopup() {
		// notify call
	}

	/**
	 * Hides the keyboard and removes the popup on the UI thread
	 */
	public void hidePopup() {
		// The keyboard is hidden at once, but the view removal is posted to the UI handler and
		// takes effect only after the current UI message has finished.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// execute to ensure proper flow
		handler.post(new Runnable() {
			@Override
			public void run() {
				// findViewById returns the first popupMasker in the tree, so each call removes one
				// popup; currentPopup is cleared only when none remains afterwards, and nothing
				// happens if root or popupMasker is missing.
				if (findViewById(R.id.root) != null && findViewById(R.id.popupMasker) != null) {
					((ViewGroup) findViewById(R.id.root)).removeView(findViewById(R.id.popupMasker));
					if (findViewById(R.id.popupMasker) == null)
						currentPopup = null;
				}
			}
		});
	}
}
