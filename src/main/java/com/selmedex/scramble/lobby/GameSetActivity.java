/*
 * Shows one two-player game set picked by the intent's "id" extra: mode and board-size badges,
 * both players' avatars, names and ranks, three round scores and totals, and a main button that
 * plays, resumes, goes back or asks for a rematch. onCreate takes the set from GameSet when it is
 * already in memory; otherwise it loads it on a worker thread under the GameSet.games lock and
 * builds the screen on the UI thread through handler. Between onStart and onStop a monitor thread
 * waits on GameSet.games and, each time that object is notified, posts updateData. updateData
 * re-reads the set by id, redraws scores and the button, and runs checkPopup. checkPopup picks one
 * status popup; the result popup animates the player's rank stars, applies the result through
 * Player.adjustOffline and notifies GameSet.games so the screen redraws.
 */
package com.selmedex.scramble.lobby;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.FlurryHandler;
import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.BoardManager;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PopupDialog;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.User;
import com.selmedex.scramble.answer.AnswerIntent;
import com.selmedex.scramble.answer.MultiplayerAnswerActivity;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.game.GameIntent;
import com.selmedex.scramble.game.ListGameActivity;
import com.selmedex.scramble.notification.LaunchableNotification;
import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationPanel;
import com.selmedex.scramble.notification.NotificationStack;

/**
 * State is shared between the UI thread and two worker threads: game and deb are written from both
 * sides, and GameSet.games is the object they lock, wait on and notify.
 */
public class GameSetActivity extends BaseActivity {
	private static final String TAG = "GameSetActivity";
	/**
	 * A mode outside 1 to 3 makes setupHeader throw ArrayIndexOutOfBoundsException, and so does a
	 * size other than 4 or 5 with sizeResourceId below.
	 */
	private static int[] modeResourceId = {
		R.drawable.mode_guided_badge_highlighted,
		R.drawable.mode_bonus_badge_highlighted,
		R.drawable.mode_combo_badge_highlighted };

	private static int[] sizeResourceId = {
		R.drawable.size4_icon_highlighted,
		R.drawable.size5_icon_highlighted };

	public static int ROUND_SETTING_UP = 1;
	public static int ROUND_ROUND1_PLAYER1 = 2;
	public static int ROUND_ROUND1_PLAYER2 = 3;
	public static int ROUND_ROUND2_PLAYER1 = 4;
	public static int ROUND_ROUND2_PLAYER2 = 5;
	public static int ROUND_ROUND3_PLAYER1 = 6;
	public static int ROUND_ROUND3_PLAYER2 = 7;
	public static int ROUND_COMPLETED = 8;

	/**
	 * True while the screen is started. onStart sets it and onStop clears it. The load callback in
	 * onCreate reads it to decide whether to start the monitor itself.
	 */
	boolean contentRunning = false;
	/**
	 * Body of the monitor thread. A fresh Thread wraps it on each start, and onStart creates one
	 * only while contentRunning is false.
	 */
	private Runnable contentMonitorRunnable = new Runnable() {
		@Override
		public void run() {
			
			// contentRunning is set by whoever starts this thread, not here, so an onStop that
			// runs before this thread does is not undone.
			// The monitor loop runs until onStop clears contentRunning or the thread is
			// interrupted between waits. Each pass holds the GameSet.games lock, asks the UI
			// thread for a refresh if the set is loaded, then waits to be notified again.
			while (contentRunning && Thread.interrupted() == false) {
				synchronized (GameSet.games) {
					
					deb += "A";
					// Before the set has loaded, nothing is posted and the thread just waits for
					// the next notify.
					if (GameSet.isGameSetLoaded()) {
						deb += "B";
						// View work has to run on the UI thread, so the refresh is posted to
						// handler. The posted runnable checks game again because it runs later
						// than this check.
						handler.post(new Runnable() {
							public void run() {
								deb += "C";
								if (game != null)
									updateData();
							}
						});
					}
					// wait releases the GameSet.games lock until some thread calls notify or
					// notifyAll on it, as showAcknowledge's animation end does. The
					// InterruptedException thrown on interrupt clears the interrupt status, so the
					// loop ends only because contentRunning is already false by then.
					try {
						GameSet.games.wait();
					} catch (InterruptedException e) {

					}
					// wakes up whenever the game set container is notified;
					// the screen is only updated while the instance is available.

				}
			}
		}
	};

	/**
	 * The set on screen. It stays null until the background load finds the id. onStart, updateData
	 * and the load callback replace it with the set's current entry for the same id.
	 */
	private GameSet game;

	/**
	 * Latest monitor thread, kept only so onStop can interrupt it.
	 */
	private Thread contentMonitorThread;

	/**
	 * Trail of one-character markers appended at steps in onCreate, the load thread, onStart and
	 * the monitor. updateData sends it with its error reports.
	 */
	private String deb = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fallbackActivity = LobbyActivity.class;
		// The id extra defaults to 0 when absent. A null result means the in-memory set lacks the
		// id, which sends control to the loading path.
		game = GameSet.getGameWithId(getIntent().getIntExtra("id", 0));
		deb += "1";
		if (game == null) {
			deb += "2";
			// A loading view stands in until the set arrives. The gameset views do not exist yet,
			// which is why updateData checks for them before writing.
			setContentView(R.layout.loading_view);

			findViewById(R.id.loading).setBackgroundResource(R.drawable.background);
			// The load holds the GameSet.games lock for its whole run, so a monitor pass cannot
			// interleave with it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (GameSet.games) {
						deb += "4";
						// Both loadGames(true) returning false and the id still being missing
						// after a successful load end in finish().
						if (GameSet.loadGames(true)) {
							game = GameSet.getGameWithId(getIntent().getIntExtra("id", 0));
							if (game != null) {
								deb += "5";
								// load avartar
								game.getOpponent().getAvatar(getBaseContext());
								Player.getPlayer().getAvatar(getBaseContext());
								// Everything that touches views is posted, so it runs on the UI
								// thread after the load.
								handler.post(new Runnable() {
									public void run() {
										deb += "7";
										// Clears this game's entry in the notification stack, the
										// same first step the in-memory path takes.
										NotificationStack.getStack().removeNotification(game.getNotificationId());

										setContentView(R.layout.gameset);
										setup();
										// onRematchClicked puts notify on the intent it launches,
										// so a freshly started rematch announces itself here.
										if (getIntent().getBooleanExtra("notify", false))
											NotificationPanel.showNotification(new Notification(
													"Started game with " + game.getOpponent().getName()));
										// The game is read again by id after setup so the field
										// holds the entry the set currently stores before the
										// monitor starts. A game the set no longer holds is kept.
										GameSet g = GameSet.getGameWithId(getIntent().getIntExtra("id", 0));
										if (g != null)
											game = g;
										// With the background load, onStart has usually already
										// run while gameLoaded was false. That is why the monitor
										// thread is started here and not by onStart, unless the
										// screen was stopped meanwhile: then the next onStart does.
										gameLoaded = true;
										if (contentRunning) {
											contentMonitorThread = new Thread(contentMonitorRunnable);
											contentMonitorThread.start();
										}
									}
								});
							} else {
								deb += "6";
								finish();
							}
						} else {
							deb += "6";
							finish();
						}
					}
				}
			}).start();
		} else {
			// The set is already in memory, so the screen is built synchronously, and onStart,
			// which follows onCreate, starts the monitor.
			deb += "3";
			NotificationStack.getStack().removeNotification(game.getNotificationId());
			setContentView(R.layout.gameset);
			setup();
			if (getIntent().getBooleanExtra("notify", false))
				NotificationPanel.showNotification(new Notification("Started game with " + game.getOpponent().getName()));
			gameLoaded = true;
		}
	}

	/**
	 * Becomes true once the gameset layout is built and set up. Until then onStart only raises
	 * contentRunning.
	 */
	private boolean gameLoaded = false;

	@Override
	public void onStart() {
		super.onStart();
		if (gameLoaded) {
			deb += "8";
			// As in updateData, a game the set no longer holds (cleared while offline) is kept.
			GameSet g = GameSet.getGameWithId(getIntent().getIntExtra("id", 0));
			if (g != null)
				game = g;
			updateData();
			checkPopup();
			// The contentRunning check stops a second monitor from starting while one started by
			// the load callback or an earlier onStart is still flagged as running.
			if (game != null && (!contentRunning)) {
				contentRunning = true;
				contentMonitorThread = new Thread(contentMonitorRunnable);
				contentMonitorThread.start();
			}
		} else {
			// Still loading: the flag lets the load's setup start the monitor while started.
			contentRunning = true;
		}
	}

	/**
	 * Shows at most one popup, and only while currentPopup is null. Branches are tested in order,
	 * so a forfeited game never shows the declined popup. An acknowledge-pending game that is
	 * already acknowledged falls through to the remaining tests. Statuses not listed, such as
	 * STATUS_MY_TURN, show nothing.
	 */
	private void checkPopup() {
		if (currentPopup == null)
			if (game.getGameStatus() == GameSet.STATUS_FORFEITED)
				showForfeit();
			else if (game.getGameStatus() == GameSet.STATUS_DECLINED)
				showDeclined();
			else if (game.getGameStatus() == GameSet.STATUS_ACKNOWLEDGE_PENDING
					&& !game.isAcknowledged())
				showAcknowledge();
			else if (game.getGameStatus() == GameSet.STATUS_INVITE_PENDING_RESPONSE)
				showRSVP();
			else if (game.getGameStatus() == GameSet.STATUS_OPPONENT_TURN)
				showOpponentTurn();

	}

	@Override
	public void onStop() {
		super.onStop();
		contentRunning = false;
		if (contentMonitorThread != null)
			contentMonitorThread.interrupt();
	}

	@Override
	protected void setup() {
		setupHeader();
		setupVersus();
		setupScorePanel();
	}
	/**
	 * Loaded only for animated win or loss results, and started by the delayed runnable in
	 * showAcknowledge.
	 */
	private Animation acknowledgeAnimation;
	/**
	 * Kept in a field because the delayed runnable and the animation listener read it after
	 * showAcknowledge returns.
	 */
	private int result;

	/**
	 * Marks the result as seen, then shows a popup with the player's avatar, coins, two-line rank
	 * text and one star per rankLayout child. For a win, or a loss above rating 0, it animates the
	 * star that changes, applies the result through Player.adjustOffline 400 ms later, and lets
	 * Close work only once the animation ends. Ties and losses at rating 0 can be closed at once.
	 */
	public void showAcknowledge() {
		game.acknowledge();
		// checkResignButton runs right after acknowledge, so the button follows the status the
		// game reports from then on.
		checkResignButton();
		result = game.getGameResult();
		String header;
		final String footer = "Close";
		if (result == GameSet.RESULT_WIN)
			header = "You win the game !";
		else if (result == GameSet.RESULT_LOSE)
			header = game.getOpponent().getName() + " win the game !";
		else
			header = "Draw game !";

		int font = Common.getFontDp(15);
		int profilesize = Common.percentHeightToPixel(15);
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(
				R.layout.acknowledge, null);
		PopupDialog onlineChooser = new PopupDialog(getLayoutInflater(),
				Common.percentWidthToPixel(83),
				Common.percentWidthToPixel(71), font, header, vg, footer,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						// backToClose stays false while the rank animation runs, so Close does
						// nothing until onAnimationEnd or a branch with no animation sets it.
						if (backToClose)
							hidePopup();
					}
				});

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				onlineChooser.getContentWidth(), profilesize);
		vg.findViewById(R.id.acknowledgeProfileLayout).setLayoutParams(lp1);

		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
				profilesize, profilesize);
		rlp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp3.rightMargin = Common.percentWidthToPixel(1);
		rlp3.leftMargin = Common.percentWidthToPixel(2);
		ImageView avatar = (ImageView) vg
				.findViewById(R.id.acknowledgeAvartar);
		avatar.setImageDrawable(Player.getPlayer().getAvatar(getBaseContext()));

		avatar.setLayoutParams(rlp3);

		// The money row fills the content width minus the avatar square and a 1% gap, at half the
		// avatar's height. The rank row below gets the same size, so the two rows together are as
		// tall as the avatar.
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
				onlineChooser.getContentWidth() - profilesize
						- Common.percentWidthToPixel(1), profilesize / 2);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		vg.findViewById(R.id.acknowledgeMoneyLayout).setLayoutParams(rlp1);

		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
				profilesize / 2, profilesize / 2);
		llp2.leftMargin = Common.percentWidthToPixel(2);
		vg.findViewById(R.id.acknowledgeMoneyImage).setLayoutParams(llp2);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, profilesize / 2);
		lp2.leftMargin = Common.percentWidthToPixel(1);
		TextView moneyText = (TextView) vg
				.findViewById(R.id.acknowledgeMoneyText);
		moneyText.setPadding(Common.percentWidthToPixel(1), 0, 0, Common.percentHeightToPixel(0.5f));
		Common.setupTextFont(moneyText);
		moneyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.5));
		moneyText.setText(Common.numberWithComma(Player.getPlayer().getCoin()));
		moneyText.setLayoutParams(lp2);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.bottomMargin = Common.percentHeightToPixel(1);
		llp.topMargin = Common.percentHeightToPixel(1);

		TextView rankText = (TextView) vg
				.findViewById(R.id.acknowledgeUserRankText);

		Common.setupTextFont(rankText);
		rankText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.2));
		rankText.setText(Player.getPlayer().getPlayerCompleteRankString(false, 0) + "\n" +Player.getPlayer().getWinPlayRatioString());
		rankText.setLayoutParams(llp);

		ViewGroup rankLayout = (ViewGroup) vg
				.findViewById(R.id.acknowledgeUserRankLayout);
		int starsize = Common.percentHeightToPixel(3.5f);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
				onlineChooser.getContentWidth() - profilesize
						- Common.percentWidthToPixel(1), profilesize / 2);
		rlp2.addRule(RelativeLayout.BELOW, R.id.acknowledgeMoneyLayout);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rankLayout.setLayoutParams(rlp2);

		TextView rematchText = (TextView) vg
				.findViewById(R.id.acknowledgeRematch);
		Common.setupTextFont(rematchText);
		rematchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.2));
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
				Common.percentWidthToPixel(35),
				Common.percentWidthToPixel(10));
		llp3.topMargin = Common.percentHeightToPixel(1.5f);
		rematchText.setLayoutParams(llp3);

		// Each child of rankLayout is a star 3.5% of the height tall. Star i is selected while
		// level > i, so level 3 selects stars 0, 1 and 2 and leaves the rest unselected.
		for (int i = 0; i < rankLayout.getChildCount(); i++) {

			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
					starsize, starsize);

			lp4.leftMargin = lp4.rightMargin = Common.percentWidthToPixel(1);

			View starview = rankLayout.getChildAt(i);
			starview.setLayoutParams(lp4);
			starview.setSelected(Player.getPlayer().getLevel() > i);
		}

		showPopup(onlineChooser, false);

		// animTarget keeps its value across calls. The rank text is the default target when
		// nothing sets it below.
		if (animTarget == null)
			animTarget = vg.findViewById(R.id.acknowledgeUserRankText);

		// Ties, and losses at rating 0, load no animation, and the popup can be closed at once.
		if (result == GameSet.RESULT_TIE
				|| (result == GameSet.RESULT_LOSE && Player.getPlayer().getRating() == 0))
			backToClose = true;
		else if (result == GameSet.RESULT_WIN) {
			// At level 5 the rank text carries an empty animation, and onAnimationEnd clears stars
			// 2 to 5. Below 5, the star at index level, the first unselected one, is animated; a
			// win at level 3 animates child 3.
			if (Player.getPlayer().getLevel() == 5) {
				animTarget = vg.findViewById(R.id.acknowledgeUserRankText);
				acknowledgeAnimation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.acknowledge_empty);
			}

			else {
				animTarget = rankLayout.getChildAt(Player.getPlayer()
						.getLevel());
				acknowledgeAnimation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.acknowledge_star_win);
			}
		} else if (result == GameSet.RESULT_LOSE) {
			// At level 1 the rank text is animated, and onAnimationEnd selects stars 2 to 5.
			// Otherwise the star at level - 1, the last selected one, is animated; a loss at level
			// 3 animates child 2.
			if (Player.getPlayer().getLevel() == 1) {
				animTarget = vg.findViewById(R.id.acknowledgeUserRankText);
				acknowledgeAnimation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.acknowledge_empty);
			} else {
				animTarget = rankLayout.getChildAt(Player.getPlayer()
						.getLevel() - 1);
				acknowledgeAnimation = AnimationUtils.loadAnimation(
						getBaseContext(), R.anim.acknowledge_star_lose);
			}
		}
		// This is the negation of the closable condition above, so every result that loaded an
		// animation reaches this block.
		if(result != GameSet.RESULT_TIE
				&& !(result == GameSet.RESULT_LOSE && Player.getPlayer().getRating() == 0)){
			acknowledgeAnimation
			.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// When the rank text was the target, the stars are reset here. A win from
					// level 5 leaves only star 1 selected, and a loss from level 1 ends with all
					// five selected.
					if (animTarget.getId() == R.id.acknowledgeUserRankText) {
						if (result == GameSet.RESULT_WIN) {
							findViewById(R.id.acknowledgeUserRankStar2)
									.setSelected(false);
							findViewById(R.id.acknowledgeUserRankStar3)
									.setSelected(false);
							findViewById(R.id.acknowledgeUserRankStar4)
									.setSelected(false);
							findViewById(R.id.acknowledgeUserRankStar5)
									.setSelected(false);

						} else if (result == GameSet.RESULT_LOSE) {
							findViewById(R.id.acknowledgeUserRankStar2)
									.setSelected(true);
							findViewById(R.id.acknowledgeUserRankStar3)
									.setSelected(true);
							findViewById(R.id.acknowledgeUserRankStar4)
									.setSelected(true);
							findViewById(R.id.acknowledgeUserRankStar5)
									.setSelected(true);
						}

					}
					((TextView) findViewById(R.id.acknowledgeUserRankText))
							.setText(Player.getPlayer().getPlayerCompleteRankString(false, 0) + "\n" + Player.getPlayer().getWinPlayRatioString());

					((TextView) findViewById(R.id.acknowledgeMoneyText))
							.setText(Common.numberWithComma(Player.getPlayer()
									.getCoin()));
					// notifyAll wakes the monitor thread, which posts updateData to redraw this
					// screen with the acknowledged state.
					synchronized (GameSet.games) {
						GameSet.games.notifyAll();
					}
					backToClose = true;
				}
			});
		// After 400 ms a star target is first set to its new state, selected on a win and
		// unselected on a loss, and the animation plays over it. A rank-text target instead
		// animates all five stars with the lose animation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (animTarget.getId() != R.id.acknowledgeUserRankText) {
					animTarget.setSelected(result == GameSet.RESULT_WIN);
				}

				// The result is applied here, once per acknowledgement. That is why the popup
				// first shows the values from before it.
				Player.adjustOffline(result);

				animTarget.startAnimation(acknowledgeAnimation);

				// Rank-text targets play UPRANK or DOWNRANK; star targets play UPGRADE or
				// DOWNGRADE.
				if (animTarget.getId() == R.id.acknowledgeUserRankText){
					if(result == GameSet.RESULT_WIN)
						SoundManager.playSound(SoundManager.UPRANK);
					else if(result == GameSet.RESULT_LOSE)
						SoundManager.playSound(SoundManager.DOWNRANK);
					findViewById(R.id.acknowledgeUserRankStar1)
							.startAnimation(
									AnimationUtils.loadAnimation(
											getBaseContext(),
											R.anim.acknowledge_star_lose));
					findViewById(R.id.acknowledgeUserRankStar2)
							.startAnimation(
									AnimationUtils.loadAnimation(
											getBaseContext(),
											R.anim.acknowledge_star_lose));
					findViewById(R.id.acknowledgeUserRankStar3)
							.startAnimation(
									AnimationUtils.loadAnimation(
											getBaseContext(),
											R.anim.acknowledge_star_lose));
					findViewById(R.id.acknowledgeUserRankStar4)
							.startAnimation(
									AnimationUtils.loadAnimation(
											getBaseContext(),
											R.anim.acknowledge_star_lose));
					findViewById(R.id.acknowledgeUserRankStar5)
							.startAnimation(
									AnimationUtils.loadAnimation(
											getBaseContext(),
											R.anim.acknowledge_star_lose));
				}else {
					if(result == GameSet.RESULT_WIN)
						SoundManager.playSound(SoundManager.UPGRADE);
					else if(result == GameSet.RESULT_LOSE)
						SoundManager.playSound(SoundManager.DOWNGRADE);
				}
			}
		}, 400);
		}
		else{
			backToClose = true;
		}
		
	}

	/**
	 * The view animated by the last showAcknowledge call.
	 */
	private View animTarget = null;

	/**
	 * The tags 1, 2 and 3 are set on the classic, guided and bonus icons in setupScorePanel and
	 * name the round. Only a round the local player already scored, 0 or more, opens; -1 does
	 * nothing. The board comes from file index level - 1 and is shown in MultiplayerAnswerActivity
	 * wrapped around a GameIntent for GameActivity.
	 */
	private View.OnClickListener onIconClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stored in the field because the loading runnable reads level later rather than
			// capturing it.
			level = (Integer) v.getTag();
			if (game.getScore(game.getPlayerNumber(), level) >= 0) {
				SoundManager.playButtonPressed();
				showLoading(new Runnable() {
					@Override
					public void run() {
						String data = BoardManager
								.getBoardDataSynchronous(game
										.getFile(level - 1));

						if (data != null) {
							startActivity(new AnswerIntent(
									getApplicationContext(),
									MultiplayerAnswerActivity.class,
									new GameIntent(getBaseContext(),
											GameActivity.class, data, level,
											game)));
						}

					}
				});
			}
		}
	};


	/**
	 * Yes and No are sized to 34% of the width at a 3.5:1 ratio. If percentWidthToPixel(34) is
	 * 163, each is (int)(163 / 3.5f) = 46 px tall. The popup gets an empty footer and no footer
	 * listener.
	 */
	private void showRSVP() {

		View v = getLayoutInflater().inflate(R.layout.rsvp, null);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				Common.percentWidthToPixel(34), (int) (Common
						.percentWidthToPixel(34) / 3.5f));

		TextView yesText = (TextView) v.findViewById(R.id.rsvpYes);
		yesText.setLayoutParams(lp1);
		Common.setupTextFont(yesText);

		TextView noText = (TextView) v.findViewById(R.id.rsvpNo);
		noText.setLayoutParams(lp1);
		Common.setupTextFont(noText);

		PopupDialog acknowledgeContent = new PopupDialog(getLayoutInflater(),
				Common.percentWidthToPixel(80),
				Common.percentWidthToPixel(77),
				Common.getFontDp(14),
				"Would you like to accept this game invitation?", v, "", null);

		showPopup(acknowledgeContent, true);
	}

	/**
	 * The text depends on the seat: player 2 sees that they declined, and player 1 sees the
	 * opponent's short name.
	 */
	private void showDeclined() {
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView tv = new TextView(getBaseContext());
		tv.setLayoutParams(lp1);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(16));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		if (game.getPlayerNumber() == 2)
			tv.setText("You have declined the game");
		else
			tv.setText(game.getOpponent().getShortname() + " has declined the game");
		Common.setupTextFont(tv);
		PopupDialog acknowledgeContent = new PopupDialog(getLayoutInflater(),
				Common.percentWidthToPixel(80),
				Common.percentWidthToPixel(77),
				Common.getFontDp(14),
				"Game with "+game.getOpponent().getShortname(), tv, "Close",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						hidePopup();

					}
				});

		showPopup(acknowledgeContent, true);
	}

	/**
	 * Same popup shape as showDeclined, with a fixed message and a Close footer that hides it.
	 */
	private void showForfeit() {
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView tv = new TextView(getBaseContext());
		tv.setLayoutParams(lp1);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(16));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setText("The game has been forfeited");
		Common.setupTextFont(tv);
		PopupDialog acknowledgeContent = new PopupDialog(getLayoutInflater(),
				Common.percentWidthToPixel(80),
				Common.percentWidthToPixel(77),
				Common.getFontDp(14),
				"Game with "+game.getOpponent().getShortname(), tv, "Close",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						hidePopup();

					}
				});

		showPopup(acknowledgeContent, true);
	}

	/**
	 * Shown by checkPopup for STATUS_OPPONENT_TURN. In that state the main button reads Back and
	 * onPlayClicked goes back.
	 */
	private void showOpponentTurn() {
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView tv = new TextView(getBaseContext());
		tv.setLayoutParams(lp1);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(16));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setText("It's currently "+game.getOpponent().getShortname()+"'s turn. ");
		Common.setupTextFont(tv);
		PopupDialog acknowledgeContent = new PopupDialog(getLayoutInflater(),
				Common.percentWidthToPixel(80),
				Common.percentWidthToPixel(77),
				Common.getFontDp(14),
				"Game with "+game.getOpponent().getShortname(), tv, "Close",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoundManager.playButtonPressed();
						hidePopup();

					}
				});

		showPopup(acknowledgeContent, true);
	}



	/**
	 * The header is 16% of the height. The two 8%-high square badges sit 1% from its top, one 39%
	 * of the width in from the left edge and the other 39% in from the right.
	 */
	private void setupHeader() {

		int badgeHeight = Common.percentHeightToPixel(8);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(16));

		findViewById(R.id.gameSetHeader).setLayoutParams(rlp);

		View timeBadge = findViewById(R.id.gameSetTime);
		// Modes 1 to 3 index modeResourceId. Sizes 4 and 5 below index sizeResourceId
		// through size - 4.
		timeBadge.setBackgroundResource(modeResourceId[game.getGameMode() - 1]);

		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
				badgeHeight, badgeHeight);

		rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		int sidemargin = Common.percentWidthToPixel(39);

		rlp2.setMargins(sidemargin, Common.percentHeightToPixel(1), 0, 0);
		timeBadge.setLayoutParams(rlp2);
		// bringToFront draws the mode badge above any sibling that overlaps it.
		timeBadge.bringToFront();

		RelativeLayout.LayoutParams rightBadgeParam = new RelativeLayout.LayoutParams(
				badgeHeight, badgeHeight);
		rightBadgeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightBadgeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		rightBadgeParam
				.setMargins(0, Common.percentHeightToPixel(1), sidemargin, 0);

		View sizeBadge = findViewById(R.id.gameSetSize);

		sizeBadge.setBackgroundResource(sizeResourceId[game.getGameSize() - 4]);

		sizeBadge.setLayoutParams(rightBadgeParam);
	}

	private void setupVersus() {
		int versusMialHeight = Common.percentHeightToPixel(25);
		int sideMargin = Common.percentWidthToPixel(1);
		int font = Common.getFontDp(16);

		// Avatars take 25% of the width on screens above Common.PIXEL_QVGA pixels, and 20%
		// otherwise.
		int photoSize = Common.percentWidthToPixel(Common.pixels > Common.PIXEL_QVGA ? 25 : 20);
		int ll2width = Common.percentWidthToPixel(36);

		RelativeLayout.LayoutParams versusLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, versusMialHeight);

		versusLayoutParams.addRule(RelativeLayout.BELOW, R.id.gameSetHeader);
		// The negative 13% top margin pulls the versus block up into the 16%-tall header.
		versusLayoutParams
				.setMargins(0, Common.percentHeightToPixel(-13), 0, 0);
		findViewById(R.id.gameSetVersus).setLayoutParams(versusLayoutParams);

		RelativeLayout.LayoutParams versusIconLayoutParam = new RelativeLayout.LayoutParams(
				Common.percentHeightToPixel(13) * 480 / 364,
				Common.percentHeightToPixel(13));
		versusIconLayoutParam.addRule(RelativeLayout.ABOVE,
				R.id.gameSetP1Name);
		versusIconLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		versusIconLayoutParam.setMargins(0, 0, 0, 0);
		versusIconLayoutParam.bottomMargin = Common.percentHeightToPixel(1);
		findViewById(R.id.gameSetVersusIcon).setLayoutParams(
				versusIconLayoutParam);

		RelativeLayout.LayoutParams p1RankLp = new RelativeLayout.LayoutParams(
				ll2width, LayoutParams.WRAP_CONTENT);

		p1RankLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		p1RankLp.setMargins(sideMargin, 0, 0, Common.percentHeightToPixel(1));

		TextView textView = (TextView) findViewById(R.id.gameSetP1Rank);
		textView.setLayoutParams(p1RankLp);

		textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		Common.setupTextFont(textView);
		// The left column always shows player 1 and the right column player 2. The local player
		// fills whichever seat getPlayerNumber reports, and the opponent fills the other.
		if (game.getPlayerNumber() == 2)
			textView.setText(game.getOpponent().getPlayerCompleteRankString(
					false, 0));
		else
			textView.setText(Player.getPlayer().getPlayerCompleteRankString(
					false, 0));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);

		RelativeLayout.LayoutParams p1AvatarLp = new RelativeLayout.LayoutParams(
				photoSize, photoSize);

		p1AvatarLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p1AvatarLp.addRule(RelativeLayout.BELOW, R.id.gameSetP1Rank);
		// With 25% avatars the left margin is (36% - 25%) / 2 + 1% = 6.5% of the width. That
		// centres the avatar under the 36%-wide rank text, which starts at the 1% side margin.
		p1AvatarLp.setMargins((ll2width - photoSize) / 2 + sideMargin, 0, 0, 0);
		ImageView avatar = (ImageView) findViewById(R.id.gameSetP1Avartar);
		avatar.setLayoutParams(p1AvatarLp);

		
		if (game.getPlayerNumber() == 2){
			avatar.setImageDrawable(game.getOpponent().getAvatar(
					getBaseContext()));
			// Only the opponent's avatar opens showPlayerInformation. System click sounds are
			// turned off so the click plays only SoundManager's sound.
			avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {SoundManager.playButtonPressed();
					showPlayerInformation(game.getOpponent());
				}
			});
			avatar.setSoundEffectsEnabled(false);
		}
		else
			avatar.setImageDrawable(Player.getPlayer().getAvatar(
					getBaseContext()));

		RelativeLayout.LayoutParams p1NameLp = new RelativeLayout.LayoutParams(
				ll2width, LayoutParams.WRAP_CONTENT);

		p1NameLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p1NameLp.addRule(RelativeLayout.BELOW, R.id.gameSetP1Avartar);
		p1NameLp.setMargins(sideMargin, Common.percentHeightToPixel(1), 0, 0);

		textView = (TextView) findViewById(R.id.gameSetP1Name);
		textView.setLayoutParams(p1NameLp);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		Common.setupTextFont(textView);
		if (game.getPlayerNumber() == 1) {
			textView.setText(Player.getPlayer().getName());
		} else {
			textView.setText(game.getOpponent().getName());
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);

		RelativeLayout.LayoutParams p2RankLp = new RelativeLayout.LayoutParams(
				ll2width, LayoutParams.WRAP_CONTENT);

		p2RankLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p2RankLp.setMargins(0, 0, sideMargin, Common.percentHeightToPixel(1));

		textView = (TextView) findViewById(R.id.gameSetP2Rank);
		textView.setLayoutParams(p2RankLp);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		Common.setupTextFont(textView);

		if (game.getPlayerNumber() == 1)
			textView.setText(game.getOpponent().getPlayerCompleteRankString(
					false, 0));
		else
			textView.setText(Player.getPlayer().getPlayerCompleteRankString(
					false, 0));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);

		RelativeLayout.LayoutParams p2AvatarLp = new RelativeLayout.LayoutParams(
				photoSize, photoSize);

		p2AvatarLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p2AvatarLp.addRule(RelativeLayout.BELOW, R.id.gameSetP2Rank);
		// Mirrors the left avatar's margin from the right edge.
		p2AvatarLp.setMargins(0, 0, (ll2width - photoSize) / 2 + sideMargin, 0);

		avatar = (ImageView) findViewById(R.id.gameSetP2Avartar);
		avatar.setLayoutParams(p2AvatarLp);

		if (game.getPlayerNumber() == 1){
			avatar.setImageDrawable(game.getOpponent().getAvatar(
					getBaseContext()));
			avatar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {SoundManager.playButtonPressed();
					showPlayerInformation(game.getOpponent());
				}
			});
				
			avatar.setSoundEffectsEnabled(false);
		}
		
		else
			avatar.setImageDrawable(Player.getPlayer().getAvatar(
					getBaseContext()));

		RelativeLayout.LayoutParams p2NameLp = new RelativeLayout.LayoutParams(
				ll2width, LayoutParams.WRAP_CONTENT);

		p2NameLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		p2NameLp.addRule(RelativeLayout.BELOW, R.id.gameSetP2Avartar);
		p2NameLp.setMargins(0, Common.percentHeightToPixel(1), sideMargin, 0);

		textView = (TextView) findViewById(R.id.gameSetP2Name);
		textView.setLayoutParams(p2NameLp);
		textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		Common.setupTextFont(textView);

		if (game.getPlayerNumber() == 2)
			textView.setText(Player.getPlayer().getName());
		else
			textView.setText(game.getOpponent().getName());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);

		TextView resignButton = (TextView) findViewById(R.id.gameSetResignButton);
		Common.setupTextFont(resignButton);

		RelativeLayout.LayoutParams resignButtonLp = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(20),
				Common.percentHeightToPixel(6));

		resignButtonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		resignButtonLp.addRule(RelativeLayout.BELOW, R.id.gameSetVersusIcon);
		resignButtonLp.topMargin = Common.percentHeightToPixel(-1);
		resignButton.setLayoutParams(resignButtonLp);
		// Run last, after the resign button has its size and place.
		checkResignButton();
	}

	/**
	 * Hides the resign button unless the status is one of the five listed. Nothing here makes it
	 * visible again, so once hidden it stays hidden while this activity lives.
	 */
	private void checkResignButton() {
		if (!(game.getGameStatus() == GameSet.STATUS_IN_PROGRESS
				|| game.getGameStatus() == GameSet.STATUS_INVITE_PENDING_GAME
				|| game.getGameStatus() == GameSet.STATUS_INVITE_PENDING_RESPONSE
				|| game.getGameStatus() == GameSet.STATUS_MY_TURN || game
					.getGameStatus() == GameSet.STATUS_OPPONENT_TURN))
			findViewById(R.id.gameSetResignButton).setVisibility(View.INVISIBLE);
	}

	/**
	 * -1 shows as ---, -2 as ?, and any other value goes through Common.numberWithComma.
	 */
	private String getScoreText(int score) {
				
		return score == -1 ? "---"
				: score == -2 ? "?" : Common
						.numberWithComma(score);
	}

	private void setupScorePanel() {

		// Above twice PIXEL_QVGA pixels the icons take 11% of the height and the panel 40%.
		// Otherwise they take 11.5% and 42%.
		int scoreSize = Common.pixels > Common.PIXEL_QVGA*2 ? Common.percentHeightToPixel(11)
				: Common.pixels > Common.PIXEL_QVGA ? Common
						.percentHeightToPixel(11.5f):Common
						.percentHeightToPixel(11.5f);
		int scorePanelHeight = Common.pixels > Common.PIXEL_QVGA*2 ? Common
				.percentHeightToPixel(40) : Common.pixels > Common.PIXEL_QVGA ? Common
				.percentHeightToPixel(42):Common
				.percentHeightToPixel(42);
		int sideMargin = Common.percentWidthToPixel(5);

		int font = Common.getFontDp(26);

		RelativeLayout.LayoutParams panelLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, scorePanelHeight);

		panelLayoutParam.addRule(RelativeLayout.BELOW, R.id.gameSetVersus);
		panelLayoutParam.setMargins(sideMargin, 0, sideMargin, 0);

		View scoreLayout = findViewById(R.id.gameSetScorePanel);
		scoreLayout.setLayoutParams(panelLayoutParam);
		scoreLayout.setPadding(Common.percentWidthToPixel(7),
				Common.percentHeightToPixel(4), Common.percentWidthToPixel(7),
				Common.percentHeightToPixel(3));

		RelativeLayout.LayoutParams classicLayoutParam = new RelativeLayout.LayoutParams(
				scoreSize, scoreSize);

		classicLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		View classicIcon = findViewById(R.id.gameSetClassicIcon);
		classicIcon.setLayoutParams(classicLayoutParam);
		// The tag is the round number that onIconClicked reads.
		classicIcon.setTag(Integer.valueOf(1));
		classicIcon.setOnClickListener(onIconClicked);
		TextView p1scoreText = (TextView) findViewById(R.id.gameSetp1r1);
		p1scoreText.setTypeface(Common.norm);
		p1scoreText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		p1scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		TextView p2scoreText = (TextView) findViewById(R.id.gameSetp2r1);
		p2scoreText.setTypeface(Common.norm);
		p2scoreText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		p2scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);

		RelativeLayout.LayoutParams guidedLayoutParam = new RelativeLayout.LayoutParams(
				scoreSize, scoreSize);

		guidedLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		View guidedIcon = findViewById(R.id.gameSetGuidedIcon);
		guidedIcon.setLayoutParams(guidedLayoutParam);
		guidedIcon.setTag(Integer.valueOf(2));
		guidedIcon.setOnClickListener(onIconClicked);
		TextView p1scoreText2 = (TextView) findViewById(R.id.gameSetp1r2);
		p1scoreText2.setTypeface(Common.norm);
		p1scoreText2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		p1scoreText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		TextView p2scoreText2 = (TextView) findViewById(R.id.gameSetp2r2);
		p2scoreText2.setTypeface(Common.norm);
		p2scoreText2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		p2scoreText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);

		RelativeLayout.LayoutParams bonusLayoutParam = new RelativeLayout.LayoutParams(
				scoreSize, scoreSize);

		bonusLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		View bonusIcon = findViewById(R.id.gameSetBonusIcon);
		bonusIcon.setLayoutParams(bonusLayoutParam);
		bonusIcon.setTag(Integer.valueOf(3));
		bonusIcon.setOnClickListener(onIconClicked);
		TextView p1scoreText3 = (TextView) findViewById(R.id.gameSetp1r3);
		p1scoreText3.setTypeface(Common.norm);
		p1scoreText3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		p1scoreText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		TextView p2scoreText3 = (TextView) findViewById(R.id.gameSetp2r3);
		p2scoreText3.setTypeface(Common.norm);
		p2scoreText3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		p2scoreText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);

		RelativeLayout.LayoutParams totalScoreLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(16));

		totalScoreLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		// sideMargin is 5% of the width, so each side gets (int)(sideMargin * 0.8), about 4%.
		totalScoreLayoutParam.setMargins(
				(int) (sideMargin * 0.8), 0,
				(int) (sideMargin * 0.8), 0);

		totalScoreLayoutParam.addRule(RelativeLayout.BELOW,
				R.id.gameSetScorePanel);

		View totalScoreLayout = findViewById(R.id.gameSetTotalPanel);
		totalScoreLayout.setLayoutParams(totalScoreLayoutParam);
		totalScoreLayout.setPadding(Common.percentWidthToPixel(8), 0,
				Common.percentWidthToPixel(8), 0);

		p1scoreText3 = (TextView) findViewById(R.id.gameSetp1t);
		p1scoreText3.setTypeface(Common.norm);
		p1scoreText3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		p1scoreText3.setPadding(0, 0, 0, Common.percentHeightToPixel(1));
		p1scoreText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		p2scoreText3 = (TextView) findViewById(R.id.gameSetp2t);
		p2scoreText3.setTypeface(Common.norm);
		p2scoreText3.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		p2scoreText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		p2scoreText3.setPadding(0, 0, 0, Common.percentHeightToPixel(1));
		RelativeLayout.LayoutParams winnericonLayoutParam = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(20), Common.percentWidthToPixel(20));
		winnericonLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		// The gameSetWinner view is the main button. updateData sets its text to Resume, Play,
		// Back or Rematch.
		TextView playButton = (TextView) findViewById(R.id.gameSetWinner);
		playButton.setTypeface(Common.koolbean);
		playButton.setGravity(Gravity.CENTER);
		playButton.setPadding(Common.percentWidthToPixel(3), 0, 0, Common.percentHeightToPixel(0.5f));
		playButton.setLayoutParams(winnericonLayoutParam);
		playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 1.05));

	}

	/**
	 * Redraws the six round scores, the two totals with the higher one tinted, and the main
	 * button's label, then runs checkPopup. It runs on the UI thread, from onStart and from the
	 * monitor's posted runnable.
	 */
	public void updateData() {
		
		// Reports a null game along with the set's size and the deb trail.
		if(game==null)
			FlurryHandler.logError(TAG, "updateData", null, GameSet.games.size()+"", deb);
		
		// Re-reading by id picks up any GameSet object the set has put in place of the old one. If
		// the id is missing, the old object is kept and the miss is reported together with whether
		// the set is loaded.
		GameSet g = GameSet.getGameWithId(game.getId());
		if(g != null)
			game = g;
		else{
			FlurryHandler.logError(TAG, "updateData", null, GameSet.games.size()+"", deb, GameSet.isGameSetLoaded()+"");
		}
		int p = game.getPlayerNumber();

		// The score views exist only after setContentView(R.layout.gameset), so while the loading
		// view is up nothing is drawn and no popup is checked. Round 1 with p = 1, P1r1 = -1 and
		// P2r1 = 800: p1r1 shows ---, and p2r1 becomes -2 and shows ?. After player 1 scores, 800
		// shows.
		if (findViewById(R.id.gameSetp1r1) != null) {

			// a score is hidden (-2) while the other player has not played that round yet
			((TextView) findViewById(R.id.gameSetp1r1))
					.setText(getScoreText(game.getP2r1Score() == -1
							&& p == 2
							&& game.getP1r1Score() != -1 ? -2
							: game.getP1r1Score()));
			((TextView) findViewById(R.id.gameSetp2r1))
					.setText(getScoreText(game.getP1r1Score() == -1
							&& p == 1
							&& game.getP2r1Score() != -1 ? -2
							: game.getP2r1Score()));
			((TextView) findViewById(R.id.gameSetp1r2))
					.setText(getScoreText(game.getP2r2Score() == -1
							&& p == 2
							&& game.getP1r2Score() != -1 ? -2
							: game.getP1r2Score()));
			((TextView) findViewById(R.id.gameSetp2r2))
					.setText(getScoreText(game.getP1r2Score() == -1
							&& p == 1
							&& game.getP2r2Score() != -1 ? -2
							: game.getP2r2Score()));
			((TextView) findViewById(R.id.gameSetp1r3))
					.setText(getScoreText(game.getP2r3Score() == -1
							&& p == 2
							&& game.getP1r3Score() != -1 ? -2
							: game.getP1r3Score()));
			((TextView) findViewById(R.id.gameSetp2r3))
					.setText(getScoreText(game.getP1r3Score() == -1
							&& p == 1
							&& game.getP2r3Score() != -1 ? -2
							: game.getP2r3Score()));

			((TextView) findViewById(R.id.gameSetp1t)).setText(Common
					.numberWithComma(game.getP1TotalScore()));
			((TextView) findViewById(R.id.gameSetp2t)).setText(Common
					.numberWithComma(game.getP2TotalScore()));
			// The larger total is tinted rgb(255, 247, 181) and the other stays white; 3400
			// against 2900 tints gameSetp1t. Equal totals leave both white.
			if (game.getP2TotalScore() > game.getP1TotalScore()) {
				((TextView) findViewById(R.id.gameSetp2t)).setTextColor(Color
						.rgb(255, 247, 181));

				((TextView) findViewById(R.id.gameSetp1t))
						.setTextColor(Color.WHITE);
			} else if (game.getP2TotalScore() < game.getP1TotalScore()) {
				((TextView) findViewById(R.id.gameSetp1t)).setTextColor(Color
						.rgb(255, 247, 181));
				((TextView) findViewById(R.id.gameSetp2t))
						.setTextColor(Color.WHITE);
			} else {
				((TextView) findViewById(R.id.gameSetp1t))
						.setTextColor(Color.WHITE);
				((TextView) findViewById(R.id.gameSetp2t))
						.setTextColor(Color.WHITE);
			}

			// A status sharing any bit with 0x43 counts as playable here and in onPlayClicked. So
			// the label and the click follow the same split: Resume or Play, then Back on the
			// opponent's turn, then Rematch for every other status.
			if ((game.getGameStatus() & 0x43) > 0) {
				// A saved game for this id turns Play into Resume, shown at 16 dip instead of 19.
				if (User.gameSaveAvailable(game.getId())) {
					TextView playButton = (TextView) findViewById(R.id.gameSetWinner);
					playButton.setText("Resume");
					playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				} else {
					TextView playButton = (TextView) findViewById(R.id.gameSetWinner);
					playButton.setText("Play");
					playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				}
			}
			
			else if(game.getGameStatus() == GameSet.STATUS_OPPONENT_TURN){
				TextView playButton = (TextView) findViewById(R.id.gameSetWinner);
				playButton.setText("Back");
				playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
			}
			
			else {
				TextView playButton = (TextView) findViewById(R.id.gameSetWinner);
				playButton.setText("Rematch");
				playButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				
			}
			// Runs on each redraw, so a status change seen by the monitor can raise its popup
			// while none is open.
			checkPopup();
		}
	}

	/**
	 * Round chosen by the last score-icon tap, read later by onIconClicked's loading runnable.
	 */
	private int level;

	/**
	 * Follows the same three-way split as updateData's button label: play the next unplayed round,
	 * go back on the opponent's turn, or rematch.
	 */
	public void onPlayClicked(View v) {
		SoundManager.playButtonPressed();
		if ((game.getGameStatus() & 0x43) > 0) {
			// Playing an invitation that awaits this player's reply accepts it first, with the
			// same answer 1 that onRSVPClicked sends for a yes.
			if (game.getGameStatus() == GameSet.STATUS_INVITE_PENDING_RESPONSE)
				game.rsvpInvitation(1);
			// Without a notification panel nothing loads, and the click only accepts a pending
			// invitation.
			if(NotificationPanel.panelExist())
				showLoading(new Runnable() {
					@Override
					public void run() {
						String data = null;
						// This local shadows the level field, so a play never changes the round
						// that onIconClicked reads.
						int level = 1;
						
						// start the first round this player has not played yet
						if(game.getScore(game.getPlayerNumber(), 1) == -1){
							data = BoardManager.getBoardDataSynchronous(game.getFile(0));
							level = 1;
						}
						else if(game.getScore(game.getPlayerNumber(), 2) == -1){
							data = BoardManager.getBoardDataSynchronous(game.getFile(1));
							level = 2;
						}
						else if(game.getScore(game.getPlayerNumber(), 3) == -1){
							data = BoardManager.getBoardDataSynchronous(game.getFile(2));
							level = 3;
						}	
						
						// data stays null when all three rounds are already scored. That case, and
						// data failing BoardManager.checkdata, both end in the connection notice.
						if(data != null && BoardManager.checkdata(data)){
							// Guided mode plays in ListGameActivity, and every other mode in
							// GameActivity.
							if (game.getGameMode() == GameActivity.GAME_MODE_GUIDED)
								startActivity(new GameIntent(getBaseContext(),
										ListGameActivity.class, data, level, game));
							else
								startActivity(new GameIntent(getBaseContext(), GameActivity.class,
										data, level, game));
						}else
							NotificationPanel.showNotification(new Notification("Unable to connect to server"));
						
					}
				});
					
		} 
		
		else if (game.getGameStatus() == GameSet.STATUS_OPPONENT_TURN){
			backPressed();
		}
		else
			onRematchClicked(null);
	}

	public void onRematchClicked(View v) {
		FlurryHandler.logInvite("Rematch");
		showLoading(new Runnable() {
			@Override
			public void run() {
				// Invites the same opponent with the set's type. On success the launched screen
				// carries notify = true, which onCreate turns into the "Started game with" notice.
				GameSet g = GameSet.invitePlayer(game.getOpponent().getInviteId(), game.getOpponent().getName(), game.getType(), true);
				if(g!=null)
					startActivity(new LaunchableNotification(g, "", "", 0)
					.getLauchIntent(getBaseContext(), true).putExtra("notify", true));
				else
					NotificationPanel.showNotification(new Notification("Unable to rematch the game."));
				
			}
		});
	}

	public void onRSVPClicked(View v) {
		// The clicked view's tag must be an integer string, or parseInt throws
		// NumberFormatException. 0 declines and leaves through super.backPressed; any other answer
		// keeps the screen and closes the popup.
		int answer = Integer.parseInt(v.getTag().toString());
		game.rsvpInvitation(answer);
		if (answer == 0)
			super.backPressed();
		else
			hidePopup();

	}
	
	public void onResignClicked(View v){
		SoundManager.playButtonPressed();
		// The Yes and No buttons get the same 34%-wide, 3.5:1 sizing as in showRSVP.
		View content = getLayoutInflater().inflate(R.layout.resign, null);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				Common.percentWidthToPixel(34), (int) (Common
						.percentWidthToPixel(34) / 3.5f));

		TextView yesText = (TextView) content.findViewById(R.id.resignYes);
		yesText.setLayoutParams(lp1);
		Common.setupTextFont(yesText);

		TextView noText = (TextView) content.findViewById(R.id.resignNo);
		noText.setLayoutParams(lp1);
		Common.setupTextFont(noText);

		PopupDialog acknowledgeContent = new PopupDialog(getLayoutInflater(),
				Common.percentWidthToPixel(80),
				Common.percentWidthToPixel(77),
				Common.getFontDp(14),
				"Are you sure you want to resign the game?", content, "", null);
		showPopup(acknowledgeContent, false);
	}
	
	public void onResignConfirm(View v){
		SoundManager.playButtonPressed();
		// This activity is passed to resign, and the popup is not closed here.
		game.resign(this);
	}
	
	public void onResignDecline(View v){
		SoundManager.playButtonPressed();
		// While a resign is in progress, No leaves the popup open.
		if(!game.isResigning())
			hidePopup();
	}
}
