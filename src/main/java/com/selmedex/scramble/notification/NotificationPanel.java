/*
 * Builds and drives a bar laid over the bottom of the current activity's content view. The bar
 * shows the player's name, rank and avatar, a store button, a settings button, an unread bubble
 * that opens a list of stacked notifications, and a strip of sliding text messages. Only one
 * static panel is current at a time: loadNotificationPanel creates it and unloadNotificationPanel
 * tears it down, clearing owner so the background threads stop. Texts passed to showNotification
 * go into a static queue shared by all panels, and one pusher thread per panel drains it, posting
 * each text to the owner's handler about 2.7 seconds apart before restoring the persistent text. A
 * monitor thread waits on the Player object and posts refreshData each time that object is
 * notified, so view changes run through the owner's handler.
 */
package com.selmedex.scramble.notification;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.BaseActivityNotAvaialbeException;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PopupDialog;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.lobby.LobbyActivity;
import com.selmedex.scramble.shop.Shop;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NotificationPanel {

	/**
	 * Milliseconds the constructor's helper thread sleeps before its first startNotifying call,
	 * which drains any texts queued while no panel existed.
	 */
	private static final int NOTIFY_LOAD_DELAY = 500;
	private static final String TAG = "NotificationPanel";

	public static final float PANEL_HEIGHT_PERCENTAGE = 15;

	/**
	 * The current panel, replaced by loadNotificationPanel and nulled by unloadNotificationPanel;
	 * callbacks compare against it so a replaced panel stops touching its views.
	 */
	private static NotificationPanel mPanel;
	/**
	 * Slide texts waiting to be shown, shared by every panel because it is static. It is also the
	 * lock for queueRunning, so adding, removing and starting the pusher all synchronize on it.
	 */
	private static ArrayList<String> notificationQueue =
			new ArrayList<String>();
	/**
	 * Text kept on the strip between queued messages; null means the strip stays lowered once no
	 * message is playing.
	 */
	private static String persistentString = null;
	/**
	 * Static, so the welcome notification is shown on the first online refresh of the process;
	 * afterwards only an Offline rank label triggers it again.
	 */
	private static boolean isFirstStart = true;
	private TextView playerName;
	private TextView playerRank;
	/**
	 * Guards against a second pusher thread. It is set in startNotifying and cleared by the pusher
	 * thread when it finishes, both under the notificationQueue lock.
	 */
	private boolean queueRunning = false;
	private BaseActivity owner;
	/**
	 * Whether the persistent text is currently raised on the strip; the pusher reads it to decide
	 * whether to lower the text first and whether to raise it again afterwards.
	 */
	private boolean notificationUp = false;
	/**
	 * Weak, so the settings view can be collected once its dialog is gone; each row's click
	 * handler checks get() and skips its update and click sound when it returns null.
	 */
	private WeakReference<ViewGroup> setting;

	private Animation slide;
	private Animation slideDown;
	private Animation slideUp;
	private Animation popupHide;

	private Animation popupShow;

	private TextView notificationText;

	private RelativeLayout popup;
	private NotificationAdapter popupStack;

	private TextView bubbleNumber;

	private ListView popupList;

	private RelativeLayout bottomPanel;

	/**
	 * Mirrors mPanel: set by loadNotificationPanel and cleared by unloadNotificationPanel.
	 */
	public static boolean isLoaded = false;

	/**
	 * Full-size frame added to the activity's content view; it holds the bar and the stack popup,
	 * and is the only view destroy removes.
	 */
	private FrameLayout root;

	public static String getPersistentText() {
		return persistentString;
	}

	public static int getQueueCount() {
		return notificationQueue.size();
	}

	public static boolean isNotifiable() {
		return BaseActivity.isAlive();
	}

	public static NotificationPanel getPanel() {
		return mPanel;
	}

	/**
	 * Any previous panel is destroyed first, so its threads see a cleared owner and its views
	 * leave its activity before the new panel is built.
	 */
	public static void loadNotificationPanel(BaseActivity activity) {
		if (panelExist()) {
			unloadNotificationPanel();
		}
		mPanel = new NotificationPanel(activity);
		isLoaded = true;
	}

	public static void unloadNotificationPanel() {
		if (panelExist()) {
			mPanel.destroy();
		}
		mPanel = null;
		isLoaded = false;
	}

	/**
	 * Order matters: owner is set before setupLayout and syncWithStack because both use it, and
	 * setupLayout creates the views that the posted StackUISynchronizer fills. The first
	 * startNotifying runs on a separate delayed thread, so the constructor does not block.
	 */
	private NotificationPanel(BaseActivity activity) {
		this.owner = activity;
		setupLayout();
		syncWithStack(false);
		// Small tablets and one exact pixel count take the tablet variants of the three slide
		// animations; every other screen uses the phone variants.
		if (!Common.isSmallTablet && Common.pixels != 921600) {
			slide = AnimationUtils.loadAnimation(activity, R.anim.slide);
			slideDown = AnimationUtils.loadAnimation(activity,
					R.anim.slidedown);
			slideUp = AnimationUtils.loadAnimation(activity, R.anim.slideup);
		} else {
			slide = AnimationUtils.loadAnimation(activity, R.anim.slidetab);
			slideDown = AnimationUtils.loadAnimation(activity,
					R.anim.slidedowntab);
			slideUp = AnimationUtils.loadAnimation(activity, R.anim.slideuptab);
		}
		popupHide = AnimationUtils.loadAnimation(activity,
				R.anim.popupslidedown);
		popupHide.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Skips the cleanup when this panel has been replaced or destroyed before the hide
				// animation ended.
				if (panelExist() && mPanel == NotificationPanel.this) {
					popup.setVisibility(View.GONE);
					popup.removeView(popupList);
				}
			}
		});
		popupShow = AnimationUtils.loadAnimation(activity, R.anim.popupslideup);
		// Runs until destroy clears owner and notifies the Player monitor.
		new Thread(playerMonitorRunnable).start();
		new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(NOTIFY_LOAD_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startNotifying();
			}
		}).start();
	}

	/**
	 * Scales the display width by 157/770 using integer division. Example: a width of 480 gives
	 * 157*480 = 75360, and 75360/770 = 97 pixels. The result is the height of the content row
	 * inside the bar.
	 */
	public static int getPanelHeight() {
		int displayWidth = Common.percentWidthToPixel(100);
		return 157 * displayWidth / 770;
	}

	/**
	 * Sizes each part of the bar from percentages of the screen, choosing steps by comparing
	 * Common.pixels with products such as 480*320. It then wires the click handlers and attaches
	 * root to the activity's content view as the last step.
	 */
	private void setupLayout() {
		int inset;
		// Exactly 480*320 = 153600 still takes the 7.5 percent inset; one more pixel drops it to
		// 6.5 percent.
		if (Common.pixels <= 480 * 320) {
			inset = Common.percentWidthToPixel((float) 7.5);
		} else {
			inset = Common.percentWidthToPixel((float) 6.5);
		}
		int font = Common.getFontDp(12);
		int contentHeight = getPanelHeight();
		int panelHeight;
		// Smaller screens give the bar a larger share of the height: 19.5 percent up to 320*240,
		// 18.5 up to 480*320, and 17.5 above that.
		if (Common.pixels <= 480 * 320) {
			if (Common.pixels <= 320 * 240) {
				panelHeight = Common.percentHeightToPixel((float) 19.5);
			} else {
				panelHeight = Common.percentHeightToPixel((float) 18.5);
			}
		} else {
			panelHeight = Common.percentHeightToPixel((float) 17.5);
		}
		int contentBottomPadding;
		// Padding shrinks as the pixel count grows: 2 percent up to 320*240, 1.2 up to 480*320,
		// 0.85 below 1280*720, and 0.7 from 1280*720 upward.
		if (Common.pixels >= 1280 * 720) {
			contentBottomPadding = Common.percentHeightToPixel((float) .7);
		} else if (Common.pixels > 480 * 320) {
			contentBottomPadding = Common.percentHeightToPixel((float) .85);
		} else if (Common.pixels > 320 * 240) {
			contentBottomPadding = Common.percentHeightToPixel((float) 1.2);
		} else {
			contentBottomPadding = Common.percentHeightToPixel(2);
		}
		int bubbleBottomMargin = Common.percentHeightToPixel((float) .8);
		int storeBottomMargin = Common.percentHeightToPixel((float) 1.4);
		int settingBottomMargin = Common.percentHeightToPixel((float) 1.6);

		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		root = new FrameLayout(owner.getBaseContext());
		root.setLayoutParams(rootParams);

		FrameLayout.LayoutParams bottomPanelParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, panelHeight,
				Gravity.BOTTOM);
		bottomPanel = (RelativeLayout) owner.getLayoutInflater().inflate(
				R.layout.notification, null);
		bottomPanel.setLayoutParams(bottomPanelParams);
		root.addView(bottomPanel);

		View content = bottomPanel.findViewById(R.id.notificationContent);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, contentHeight);
		contentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		content.setPadding(0, 0, 0, contentBottomPadding);
		content.setLayoutParams(contentParams);

		// The bubble is 7 percent of the height tall and 160/140 times that wide; if 7 percent is
		// 56 pixels, the width is 56*160/140 = 64.
		RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(
				Common.percentHeightToPixel(7) * 160 / 140,
				Common.percentHeightToPixel(7));
		bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bubbleParams.setMargins(0, 0, inset
				+ Common.percentWidthToPixel((float).2), bubbleBottomMargin);
		View bubble = bottomPanel.findViewById(R.id.notificationBubble);
		// Toggles the stack popup. Closing it also marks every stacked notification read, and both
		// directions hide the unread count on mPanel, the current panel, rather than on this
		// instance.
		bubble.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoundManager.playButtonPressed();
				if (stackShowing) {
					hideStack();
					NotificationStack.getStack().markAllAsRead();
					mPanel.bubbleNumber.setVisibility(View.GONE);
				} else {
					showStack();
					mPanel.bubbleNumber.setVisibility(View.GONE);
				}
			}
		});
		bubble.setLayoutParams(bubbleParams);

		RelativeLayout.LayoutParams bubbleNumberParams = new RelativeLayout.LayoutParams(
				Common.percentHeightToPixel(5),
				Common.percentHeightToPixel(5));
		bubbleNumberParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bubbleNumberParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Puts the count above the bubble, 4.6 percent of the height from the bottom and 80
		// percent of the inset from the right edge.
		bubbleNumberParams.setMargins(0, 0, (int) (inset * .8f),
				Common.percentHeightToPixel((float) 4.6));
		bubbleNumber = ((TextView) bottomPanel
				.findViewById(R.id.notificationBubbleNumber));
		Common.setupTextFont(bubbleNumber);
		bubbleNumber.setTypeface(Common.normbold);
		bubbleNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		bubbleNumber.setLayoutParams(bubbleNumberParams);
		bubbleNumber.setVisibility(View.GONE);

		RelativeLayout.LayoutParams storeParams = new RelativeLayout.LayoutParams(
				Common.percentHeightToPixel(7),
				Common.percentHeightToPixel(7));
		// Store and settings buttons chain leftward: the store sits left of the bubble, the
		// settings button left of the store, each spaced by inset.
		storeParams.addRule(RelativeLayout.LEFT_OF, R.id.notificationBubble);
		storeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		storeParams.setMargins(0, 0, inset, storeBottomMargin);
		View store = bottomPanel.findViewById(R.id.notificationStore);
		// When offline, an unauthorized user gets a login prompt and the account dialog; otherwise
		// Player.goOnline is called. In both cases this tap does not open the store.
		store.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoundManager.playButtonPressed();
				if (Player.isOnline()) {
					Shop.show();
				} else {
					if (!User.isAccountAuthorized()) {
						NotificationPanel
								.showNotification(new Notification(
										"Please login to enter Lexora Store"));
						owner.showAccountDialog();
					} else {
						NotificationPanel.showNotification(new Notification(
								"Connecting to Lexora Store"));
						Player.goOnline();
					}
				}
			}
		});
		store.setLayoutParams(storeParams);

		RelativeLayout.LayoutParams settingParams = new RelativeLayout.LayoutParams(
				Common.percentHeightToPixel(7),
				Common.percentHeightToPixel(7));
		settingParams.addRule(RelativeLayout.LEFT_OF, R.id.notificationStore);
		settingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		settingParams.setMargins(0, 0, inset, settingBottomMargin);
		View settings = bottomPanel.findViewById(R.id.notificationSetting);
		settings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggleSetting();
				SoundManager.playButtonPressed();
			}
		});
		settings.setLayoutParams(settingParams);
		// The selected state follows the sound setting only here; the settings dialog's toggles
		// change the dialog's own icons, not this button.
		settings.setSelected(User.isSoundOn());

		RelativeLayout.LayoutParams leftSideParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				Common.percentHeightToPixel(8));
		leftSideParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftSideParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		View leftSide = bottomPanel.findViewById(R.id.notificationLeft);
		leftSide.setLayoutParams(leftSideParams);
		// Closes whatever popup the activity shows, or opens the account dialog when none is
		// shown.
		leftSide.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				SoundManager.playButtonPressed();
				if (owner != null) {
					if (owner.currentPopup != null) {
						owner.hidePopup();
					} else {
						owner.showAccountDialog();
					}
				}
			}
		});

		// refreshData sizes this view later, depending on whether the player is online.
		playerAvartar = ((ImageView) bottomPanel
				.findViewById(R.id.notificationRankIcon));
		LinearLayout.LayoutParams middleSideParams = new LinearLayout.LayoutParams(
				Common.percentWidthToPixel(28),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		middleSideParams.bottomMargin = Common
				.percentHeightToPixel((float) .4);
		bottomPanel.findViewById(R.id.notificationInfo).setLayoutParams(
				middleSideParams);
		playerName = (TextView) bottomPanel
				.findViewById(R.id.notificationPlayerName);
		Common.setupTextFont(playerName);
		playerName.setLayoutParams(new LinearLayout.LayoutParams(Common
				.percentWidthToPixel(25),
				LinearLayout.LayoutParams.WRAP_CONTENT));
		middleSideParams = new LinearLayout.LayoutParams(
				Common.percentWidthToPixel(20),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		playerRank = (TextView) bottomPanel
				.findViewById(R.id.notificationPlayerRank);
		playerRank.setPadding(Common.percentWidthToPixel((float) .8), 0, 0, 0);
		Common.setupTextFont(playerRank);

		// Top padding of the text strip uses the same three screen classes as the bar height: 2.4,
		// 2.6 or 2.8 percent of the height.
		int offset = 0;
		if (Common.pixels <= 480 * 320) {
			if (Common.pixels <= 320 * 240) {
				offset = Common.percentHeightToPixel((float) 2.4);
			} else {
				offset = Common.percentHeightToPixel((float) 2.6);
			}
		} else {
			offset = Common.percentHeightToPixel((float) 2.8);
		}
		// Strip height is width*113/770, so a 770-pixel-wide screen gives 113 pixels.
		RelativeLayout.LayoutParams slideUpParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Common.percentWidthToPixel(100) * 113 / 770);
		slideUpParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		notificationText = ((TextView) bottomPanel
				.findViewById(R.id.notificationSlideUp));
		Common.setupTextFont(notificationText);
		notificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				Common.getFontDp(14));
		notificationText.setPadding(0, offset, 0, 0);
		notificationText.setLayoutParams(slideUpParams);
		notificationText.startAnimation(AnimationUtils.loadAnimation(owner,
				R.anim.slidedowninst));

		FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		int popupMargin = Common.percentWidthToPixel(4);
		popupParams.rightMargin = popupMargin;
		popupParams.leftMargin = popupMargin;
		popup = (RelativeLayout) owner.getLayoutInflater().inflate(
				R.layout.notification_popup, null);
		root.addView(popup);

		popup.setLayoutParams(popupParams);
		popup.setPadding(Common.percentWidthToPixel(3),
				Common.percentWidthToPixel(3),
				Common.percentWidthToPixel(3),
				Common.percentWidthToPixel(17));
		popup.setVisibility(View.GONE);
		TextView notifText = ((TextView) popup
				.findViewById(R.id.notificationPopupHeader));
		Common.setupTextFont(notifText);
		notifText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 1.5f);
		notifText.setTypeface(Common.normbold);
		popupStack = new NotificationAdapter(owner.getBaseContext());
		popupList = (ListView) popup.findViewById(R.id.NotificationPopupList);
		popupList.setAdapter(popupStack);
		popupList.setDividerHeight(Common.percentHeightToPixel(.2f));
		popupList.setSoundEffectsEnabled(false);
		// The clicked row's tag is cast to LaunchableNotification. A tap marks all entries read
		// and loads that notification's launch intent, passing whether the owner is any activity
		// other than LobbyActivity.
		popupList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parents, View clicked,
					int pos, long id) {
				LaunchableNotification notification = (LaunchableNotification) clicked
						.getTag();
				SoundManager.playButtonPressed();
				NotificationStack.getStack().markAllAsRead();
				owner.loadActivity(notification.getLauchIntent(
						owner.getBaseContext(), owner.getClass() != LobbyActivity.class), null);
			}
		});
		// The list is only attached while the stack popup is showing
		popup.removeView(popupList);
		((ViewGroup) owner.findViewById(android.R.id.content)).addView(root);
	}

	/**
	 * destroy clears owner, so a panel that is destroyed but still referenced counts as absent.
	 */
	public static boolean panelExist() {
		return mPanel != null && mPanel.owner != null;
	}

	/**
	 * Builds a new settings view on each call with three rows (sound, rotation and push), each
	 * holding an icon, a head text and a body text, and then shows the view as a popup. Text
	 * tables are indexed [0] for head and [1] for body, with the second index 1 when the feature
	 * is on.
	 */
	private void toggleSetting() {
		LinearLayout settingView = (LinearLayout) owner.getLayoutInflater()
				.inflate(R.layout.setting, null);
		setting = new WeakReference<ViewGroup>(settingView);
		int soundIconWidth = Common.percentHeightToPixel(10);
		int soundHeaderFont = Common.getFontDp(15);
		int soundBodyFont = Common.getFontDp(12);
		int soundBodyHeight = Common.percentHeightToPixel(8);

		android.widget.LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				Common.percentHeightToPixel((float) .5));
		lineParams.topMargin = lineParams.bottomMargin = Common.percentHeightToPixel((float) 1.5);
		settingView.findViewById(R.id.settingLine1).setLayoutParams(lineParams);
		settingView.findViewById(R.id.settingLine2).setLayoutParams(lineParams);
		RelativeLayout.LayoutParams soundIconLayout = new RelativeLayout.LayoutParams(
				soundIconWidth, soundIconWidth);
		soundIconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		soundIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		soundIconLayout.rightMargin = Common.percentWidthToPixel(3);
		View toggleIcon = settingView.findViewById(R.id.settingSoundToggle);
		// Icon selection is inverted for sound and push, which are selected when off, but direct
		// for rotation, which is selected when locked.
		toggleIcon.setSelected(!User.isSoundOn());
		toggleIcon.setLayoutParams(soundIconLayout);

		RelativeLayout.LayoutParams soundHeadLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		soundHeadLayout.addRule(RelativeLayout.RIGHT_OF, R.id.settingSoundToggle);
		soundHeadLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		soundHeadLayout.bottomMargin = Common.percentHeightToPixel(1);
		TextView headText = (TextView) (settingView
				.findViewById(R.id.settingSoundHeadText));
		Common.setupTextFont(headText, soundHeaderFont);
		headText.setLayoutParams(soundHeadLayout);
		// Sound on picks column 1, for example "Sound effect is on" and its matching body text.
		if (User.isSoundOn()) {
			headText.setText(soundText[0][1]);
		} else {
			headText.setText(soundText[0][0]);
		}

		RelativeLayout.LayoutParams soundBodyLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, soundBodyHeight);
		soundBodyLayout.addRule(RelativeLayout.RIGHT_OF, R.id.settingSoundToggle);
		soundBodyLayout.addRule(RelativeLayout.BELOW, R.id.settingSoundHeadText);
		TextView bodyText = (TextView) (settingView
				.findViewById(R.id.settingSoundBodyText));
		Common.setupTextFont(bodyText, soundBodyFont);
		bodyText.setLayoutParams(soundBodyLayout);
		if (User.isSoundOn()) {
			bodyText.setText(soundText[1][1]);
		} else {
			bodyText.setText(soundText[1][0]);
		}
		settingView.findViewById(R.id.settingSound).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// The texts follow User.isSoundOn read after the toggle, while the icon
						// takes the toggle's return value.
						boolean res = User.toggleSound();
						if (setting.get() != null) {
							setting.get().findViewById(R.id.settingSoundToggle)
									.setSelected(!res);
							if (User.isSoundOn()) {
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingSoundHeadText))
										.setText(soundText[0][1]);
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingSoundBodyText))
										.setText(soundText[1][1]);
							} else {
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingSoundHeadText))
										.setText(soundText[0][0]);
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingSoundBodyText))
										.setText(soundText[1][0]);
							}
							SoundManager.playButtonPressed();
						}
					}
				});

		RelativeLayout.LayoutParams rotateIconLayout = new RelativeLayout.LayoutParams(
				soundIconWidth, soundIconWidth);
		rotateIconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rotateIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		rotateIconLayout.rightMargin = Common.percentWidthToPixel(3);
		toggleIcon = settingView.findViewById(R.id.settingRotateToggle);
		toggleIcon.setSelected(User.isRotateLocked());
		toggleIcon.setLayoutParams(rotateIconLayout);

		RelativeLayout.LayoutParams rotateHeadLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rotateHeadLayout.addRule(RelativeLayout.RIGHT_OF,
				R.id.settingRotateToggle);
		rotateHeadLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rotateHeadLayout.bottomMargin = Common.percentHeightToPixel(1);
		headText = (TextView) (settingView
				.findViewById(R.id.settingRotateHeadText));
		Common.setupTextFont(headText, soundHeaderFont);
		headText.setLayoutParams(rotateHeadLayout);
		// Rotation counts as on when it is not locked, so an unlocked rotation picks column 1.
		if (!User.isRotateLocked()) {
			headText.setText(rotateText[0][1]);
		} else {
			headText.setText(rotateText[0][0]);
		}

		RelativeLayout.LayoutParams rotateBodyLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, soundBodyHeight);
		rotateBodyLayout.addRule(RelativeLayout.RIGHT_OF,
				R.id.settingRotateToggle);
		rotateBodyLayout.addRule(RelativeLayout.BELOW, R.id.settingRotateHeadText);
		bodyText = (TextView) (settingView.findViewById(R.id.settingRotateBodyText));
		Common.setupTextFont(bodyText, soundBodyFont);
		bodyText.setLayoutParams(rotateBodyLayout);
		if (!User.isRotateLocked()) {
			bodyText.setText(rotateText[1][1]);
		} else {
			bodyText.setText(rotateText[1][0]);
		}
		settingView.findViewById(R.id.settingRotate).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// Unlike sound and push, the rotate icon takes the toggle's result without
						// inversion, matching its initial selected state.
						boolean res = User.toggleRotate();
						if (setting.get() != null) {
							setting.get()
									.findViewById(R.id.settingRotateToggle)
									.setSelected(res);
							if (!User.isRotateLocked()) {
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingRotateHeadText))
										.setText(rotateText[0][1]);
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingRotateBodyText))
										.setText(rotateText[1][1]);
							} else {
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingRotateHeadText))
										.setText(rotateText[0][0]);
								((TextView) setting
										.get()
										.findViewById(
												R.id.settingRotateBodyText))
										.setText(rotateText[1][0]);
							}
							SoundManager.playButtonPressed();
						}
					}
				});

		RelativeLayout.LayoutParams pushIconLayout = new RelativeLayout.LayoutParams(
				soundIconWidth, soundIconWidth);
		pushIconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pushIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		pushIconLayout.rightMargin = Common.percentWidthToPixel(3);
		toggleIcon = settingView.findViewById(R.id.settingPushToggle);
		toggleIcon.setSelected(!User.isPushAllowed());
		toggleIcon.setLayoutParams(pushIconLayout);

		RelativeLayout.LayoutParams pushHeadLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pushHeadLayout.addRule(RelativeLayout.RIGHT_OF, R.id.settingPushToggle);
		pushHeadLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pushHeadLayout.bottomMargin = Common.percentHeightToPixel(1);
		headText = (TextView) (settingView
				.findViewById(R.id.settingPushHeadText));
		Common.setupTextFont(headText, soundHeaderFont);
		headText.setLayoutParams(pushHeadLayout);
		if (User.isPushAllowed()) {
			headText.setText(pushText[0][1]);
		} else {
			headText.setText(pushText[0][0]);
		}

		RelativeLayout.LayoutParams pushBodyLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, soundBodyHeight);
		pushBodyLayout.addRule(RelativeLayout.RIGHT_OF, R.id.settingPushToggle);
		pushBodyLayout.addRule(RelativeLayout.BELOW, R.id.settingPushHeadText);
		bodyText = (TextView) (settingView.findViewById(R.id.settingPushBodyText));
		Common.setupTextFont(bodyText, soundBodyFont);
		bodyText.setLayoutParams(pushBodyLayout);
		if (User.isPushAllowed()) {
			bodyText.setText(pushText[1][1]);
		} else {
			bodyText.setText(pushText[1][0]);
		}
		settingView.findViewById(R.id.settingPush).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// Same pattern as the sound row, driven by the push setting.
						boolean res = User.togglePush();
						if (setting.get() != null) {
							setting.get().findViewById(R.id.settingPushToggle)
									.setSelected(!res);
							if (User.isPushAllowed()) {
								((TextView) setting
										.get()
										.findViewById(R.id.settingPushHeadText))
										.setText(pushText[0][1]);
								((TextView) setting
										.get()
										.findViewById(R.id.settingPushBodyText))
										.setText(pushText[1][1]);
							} else {
								((TextView) setting
										.get()
										.findViewById(R.id.settingPushHeadText))
										.setText(pushText[0][0]);
								((TextView) setting
										.get()
										.findViewById(R.id.settingPushBodyText))
										.setText(pushText[1][0]);
							}
							SoundManager.playButtonPressed();
						}

					}
				});

		// The Close handler hides whatever popup the current activity has and does nothing when no
		// activity is available.
		owner.showPopup(
				new PopupDialog(owner.getLayoutInflater(), Common
						.percentWidthToPixel(80), Common
						.percentWidthToPixel(70), Common.getFontDp(16),
						"Setting", settingView, "Close",
						new View.OnClickListener() {

							public void onClick(View v) {
								SoundManager.playButtonPressed();
								try {
									BaseActivity.getCurrentActivity()
											.hidePopup();
								} catch (BaseActivityNotAvaialbeException e) {
								}
							}
						}), true);
	}

	/**
	 * Cached avatar shared by refreshData and the AvartarLoader threads; refreshData clears it on
	 * going offline, so the next online refresh loads it again.
	 */
	private Drawable avartar;

	private ImageView playerAvartar;

	/**
	 * Posted to the owner's handler so that refreshData changes views there rather than on the
	 * monitor thread.
	 */
	private Runnable playerUpdateRunnable = new Runnable() {

		public void run() {
			refreshData();
		}
	};

	// Refreshes the player display every time the player object is notified
	private Runnable playerMonitorRunnable = new Runnable() {

		// A refresh is posted before each wait, so the first one happens at start without any
		// notify. destroy clears owner under the same lock before notifyAll, so the check inside
		// the lock cannot miss the stop signal and wait again. A NullPointerException anywhere in
		// the loop is logged and ends the thread.
		public void run() {
			try {
				while (owner != null) {
					synchronized (Player.getPlayer()) {
						if (owner == null) {
							return;
						} else {
							owner.handler.post(playerUpdateRunnable);
							try {
								Player.getPlayer().wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (NullPointerException t) {
				Common.logError(TAG, t);
			}
		}
	};
	/**
	 * Example with no persistent text up and three queued texts: one notification sound plays, the
	 * texts are posted at about 0, 2.7 and 5.4 seconds, and the final step runs after about 8.1
	 * seconds.
	 */
	private Runnable notificationPusherRunnable = new Runnable() {

		public void run() {
			// The persistent text is lowered on the handler, with a 200 ms pause before the first
			// message. If owner is gone when the post runs, queueRunning is cleared instead.
			if (persistentString != null && owner != null && notificationUp) {
				owner.handler.post(new Runnable() {

					public void run() {
						if (owner == null) {
							queueRunning = false;
						} else {
							notificationText.startAnimation(slideDown);
							notificationUp = false;
						}
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			boolean isFirst = true;
			// The size check outside the lock is only a quick exit; size and owner are checked
			// again under the lock before the head is removed.
			while (notificationQueue.size() > 0 && owner != null) {
				if (isFirst) {
					// The sound plays once per drain, before the first text, not once per message.
					SoundManager.playSound(SoundManager.NOTIFICATION);
					isFirst = false;
				}
				synchronized (notificationQueue) {
					if (owner == null) {
						queueRunning = false;
						return;
					}
					if (notificationQueue.size() == 0) {
						break;
					}
					owner.handler.post(new NotifierRunnable(notificationQueue.remove(0)));
				}
				try {
					Thread.sleep(2700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Cleared before the persistent text is restored. A showPersistent call from now on
			// posts its own update instead of relying on this thread. The queue is checked again
			// under its lock, so a text queued after the loop's last check gets a pusher.
			synchronized (notificationQueue) {
				queueRunning = false;
				if (notificationQueue.size() > 0 && owner != null) {
					startNotifying();
					return;
				}
			}
			// The posted runnable checks persistentString again when it runs, since showPersistent
			// may have cleared it in the meantime.
			if (persistentString != null && owner != null && !notificationUp) {
				owner.handler.post(new Runnable() {

					public void run() {
						if (persistentString != null && owner != null) {
							notificationText.setText(persistentString);
							notificationText.startAnimation(slideUp);
							notificationUp = true;
						}
					}
				});
			}
		}
	};
	/**
	 * Flips as soon as showStack or hideStack is called, while the popup itself only disappears
	 * when popupHide ends.
	 */
	private boolean stackShowing = false;
	public Runnable afterTokenAdjustRunnable = null;

	private TextView tokenNumber;

	private Animation tokenAnimate;

	/**
	 * Clears owner and wakes every thread waiting on the Player monitor, then removes the view
	 * tree. The background loops treat the cleared owner as the stop signal, so it is cleared
	 * before they wake.
	 */
	public void destroy() {
		BaseActivity activity = owner;
		synchronized (Player.getPlayer()) {
			owner = null;
			Player.getPlayer().notifyAll();
		}
		((ViewGroup) activity.findViewById(android.R.id.content)).removeView(root);
	}

	public boolean isStackShowing() {
		return stackShowing;
	}

	/**
	 * Refills the list with removeBubble true, so the unread count stays hidden while the stack is
	 * open, and brings the bar in front of the popup before showing it.
	 */
	public void showStack() {
		if (!stackShowing) {
			owner.onNotificationPopup();
			syncWithStack(true);
			stackShowing = true;
			bottomPanel.bringToFront();
			popup.setVisibility(View.VISIBLE);
			// Still attached when reopened before the hide animation has ended.
			if (popupList.getParent() == null) {
				popup.addView(popupList);
			}
			popup.startAnimation(popupShow);
		}
	}

	public void hideStack() {
		if (stackShowing) {
			stackShowing = false;
			popup.startAnimation(popupHide);
		}
	}

	/**
	 * Runs on the owner's handler through playerUpdateRunnable. When online it shows name, rank,
	 * an avatar box 10 percent of the width square and the unread count, and starts a thread to
	 * load the avatar. When offline it shows fixed Player and Offline labels and collapses the
	 * avatar to a black box one pixel high.
	 */
	private void refreshData() {
		if (Player.isOnline()) {
			// The Offline label stands for the previous state, so coming back online after an
			// offline refresh welcomes the player again.
			if (isFirstStart || playerRank.getText().equals("Offline")) {
				showNotification(new Notification("Welcome "
						+ Player.getPlayer().getName() + " !"));
			}
			isFirstStart = false;
			playerName.setText(Player.getPlayer().getShortname());
			playerName.setGravity(Gravity.LEFT | Gravity.CENTER);
			playerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Common.getFontDp(13));
			playerRank.setText(Player.getPlayer().getPlayerCompleteRankString(true, 0));
			playerRank.setGravity(Gravity.LEFT | Gravity.CENTER);
			playerRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Common.getFontDp(11));
			LinearLayout.LayoutParams avartarParams = new LinearLayout.LayoutParams(
					Common.percentWidthToPixel(10),
					Common.percentWidthToPixel(10));
			avartarParams.setMargins(Common.percentWidthToPixel(2), 0,
					Common.percentWidthToPixel(2), 0);
			playerAvartar.setLayoutParams(avartarParams);
			new Thread(new AvartarLoader()).start();

			// Example: 3 unread entries set the bubble to "3"; 0 hides it.
			int bubbleNum = NotificationStack.getStack().getUnreadCount();
			if (bubbleNum > 0) {
				bubbleNumber.setText(bubbleNum + "");
				bubbleNumber.setVisibility(View.VISIBLE);
			} else {
				bubbleNumber.setVisibility(View.GONE);
			}
		} else {
			playerName.setText("Player");
			playerName.setGravity(Gravity.CENTER);
			playerName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Common.getFontDp(16));
			playerRank.setText("Offline");
			playerRank.setGravity(Gravity.CENTER);
			playerRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					Common.getFontDp(16));
			LinearLayout.LayoutParams avartarParams = new LinearLayout.LayoutParams(
					Common.percentWidthToPixel(6), 1);
			playerAvartar.setLayoutParams(avartarParams);
			playerAvartar.setBackgroundColor(Color.BLACK);
			avartar = null;
			bubbleNumber.setVisibility(View.GONE);
		}
	}

	/**
	 * Judged from the rank label that refreshData writes, not by asking Player directly.
	 */
	public static boolean isOnline() {
		return panelExist() && !mPanel.playerRank.getText().equals("Offline");
	}

	public static void pushNotification() {
		if (panelExist()) {
			mPanel.startNotifying();
		}
	}

	/**
	 * queueRunning is checked and set under the queue lock, which the pusher also holds when it
	 * clears the flag, so at most one pusher thread runs for this panel.
	 */
	private void startNotifying() {
		synchronized (notificationQueue) {
			if (!queueRunning) {
				queueRunning = true;
				new Thread(notificationPusherRunnable).start();
			}
		}
	}

	/**
	 * The text is queued only while an activity is alive. It is pushed, and a launchable
	 * notification stacked, only when a panel exists and the screen is on; with the screen off the
	 * text waits in the queue and this call does not stack it.
	 */
	public static void showNotification(Notification notification) {
		if (isNotifiable()) {
			synchronized (notificationQueue) {
				notificationQueue.add(notification.getSlideText());
			}
			if (panelExist() && BaseActivity.screenIsOn()) {
				mPanel.startNotifying();
				if (notification instanceof LaunchableNotification) {
					addNotificationToStack((LaunchableNotification) notification);
				}
			}
		}
	}

	/**
	 * Stacks the notification, then posts a list refresh that leaves the unread bubble visible.
	 */
	private static void addNotificationToStack(LaunchableNotification notification) {
		NotificationStack.getStack().addNotification(notification);
		if (panelExist()) {
			mPanel.syncWithStack(false);
		}
	}

	/**
	 * Rows are [0] head and [1] body; columns are [0] off and [1] on.
	 */
	private static String[][] soundText = {
			{ "Sound effect is off", "Sound effect is on" },
			{
					"Buttons on menus and during gameplay will not have sound effect",
					"Buttons on menus and during gameplay will have sound effect" } };
	private static String[][] rotateText = {
			{ "Rotation is off", "Rotation is on" },
			{ "Letters in the game will not rotate",
					"Letters in the game will rotate as the device is rotated" } };
	private static String[][] pushText = {
			{ "Push notification is off", "Push notification is on" },
			{
					"You will not be notified for any progress or game invitation if the game is not running",
					"You will receive push notification for any progress or game invitation if the game is not running" } };

	/**
	 * The text is stored first, so a running pusher raises it in its final step; only when no
	 * pusher runs is an update posted here. The posted update reads persistentString when it runs,
	 * not the argument, so the latest call wins, and null lowers a raised strip.
	 */
	public static void showPersistent(String string) {
		persistentString = string;
		if (isNotifiable() && panelExist() && !mPanel.queueRunning) {
			mPanel.owner.handler.post(new Runnable() {

				public void run() {
					if (panelExist()) {
						if (mPanel.notificationUp && persistentString == null) {
							mPanel.notificationText
									.startAnimation(mPanel.slideDown);
							mPanel.notificationUp = false;
						}
						if (persistentString != null) {
							mPanel.notificationText.setText(persistentString);
							if (!mPanel.notificationUp) {
								mPanel.notificationText
										.startAnimation(mPanel.slideUp);
								mPanel.notificationUp = true;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Shows one queued text with the slide animation and marks the strip as not raised, so the
	 * pusher's final step raises the persistent text again.
	 */
	class NotifierRunnable implements Runnable {

		String text;

		public NotifierRunnable(String text) {
			this.text = text;
		}

		public void run() {
			notificationText.setText(text);
			notificationText.startAnimation(slide);
			notificationUp = false;
		}
	}

	/**
	 * Waits on the Player monitor, rechecking on each notify, until an account is defined and
	 * authorized; destroy's notifyAll does not end this loop. It then fetches the avatar only when
	 * none is cached or the cached one equals the Player.avartarMap entry stored under "null". The
	 * result goes to whichever panel is current when the post runs, and any Throwable is logged.
	 */
	private class AvartarLoader implements Runnable {
		public void run() {
			try {
				while (!Player.defineAccount()
						|| !User.isAccountAuthorized()) {
					synchronized (Player.getPlayer()) {
						try {
							Player.getPlayer().wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (avartar == null || avartar == Player.avartarMap.get("null")) {
					try {
						avartar = Player.getPlayer().getAvatar(
								BaseActivity.getCurrentActivity());
					} catch (BaseActivityNotAvaialbeException e) {
						Common.logError(TAG, e);
					}
				}
				if (panelExist()) {
					mPanel.owner.handler.post(new Runnable() {

						public void run() {
							if (panelExist() && mPanel.playerAvartar != null) {
								mPanel.playerAvartar.setImageDrawable(avartar);
							}
						}
					});
				}
			} catch (Throwable t) {
				Common.logError(TAG, t);
			}
		}
	}

	/**
	 * Refills the adapter from NotificationStack in reverse, so the stack's last entry becomes the
	 * first row. More than 6 entries cap the list at 50 percent of the height, while 6 or fewer
	 * wrap to their content. removeBubble true hides the count whatever the unread total.
	 */
	private class StackUISynchronizer implements Runnable {
		boolean removeBubble;

		public StackUISynchronizer(boolean removeBubble) {
			this.removeBubble = removeBubble;
		}

		public void run() {
			popupStack.clear();
			NotificationStack stack = NotificationStack.getStack();
			for (int i = stack.size() - 1; i >= 0; --i) {
				popupStack.add(stack.get(i));
			}
			int height;
			if (stack.size() > 6) {
				height = Common.percentHeightToPixel(50);
			} else {
				height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			}
			RelativeLayout.LayoutParams popupListParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, height);
			popupListParams.addRule(RelativeLayout.BELOW,
					R.id.notificationPopupHeader);
			popupListParams.topMargin = Common.percentHeightToPixel(1);
			popupList.setLayoutParams(popupListParams);
			if (stack.getUnreadCount() > 0 && !removeBubble) {
				bubbleNumber.setText(stack.getUnreadCount() + "");
				bubbleNumber.setVisibility(View.VISIBLE);
			} else {
				bubbleNumber.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Posts instead of running directly, so the adapter and views change through the owner's
	 * handler; owner must be set, which holds from the constructor until destroy.
	 */
	private void syncWithStack(boolean removeBubble) {
		owner.handler.post(new StackUISynchronizer(removeBubble));
	}
}
