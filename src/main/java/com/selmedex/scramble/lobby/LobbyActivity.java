/*
 * Runs the multiplayer lobby screen: three lists of game sets (my turn, opponent's turn, previous)
 * shown as stacked tabs, a LobbyGame panel that slides in for random matches and invites, and a
 * news panel. onStart builds the views through setup and starts three worker threads that block on
 * shared monitors (GameSet.games, synchronizer and the News list) and post refresh Runnables
 * through the inherited handler rather than touching views themselves. Each list refresh goes
 * through loadContent, which refills the adapters from GameSet. onStop closes the panel, drops the
 * view references, clears contentRunning and notifies every monitor so the blocked threads wake,
 * see the flag and exit.
 */
package com.selmedex.scramble.lobby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.selmedex.client.FlurryHandler;
import com.selmedex.client.GameSet;
import com.selmedex.client.News;
import com.selmedex.client.Player;
import com.selmedex.client.connection.WebServiceCallback;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PopupDialog;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.main.MainActivity;
import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationPanel;

public class LobbyActivity extends BaseActivity {
  private static final String TAG = "LobbyActivity";
  /**
   * Static, so it outlives this activity instance; showBetaNotice sets it before building its
   * popup.
   */
  private static boolean betaShown = false;
  /**
   * Milliseconds between the periodic reloads posted by timeMonitorRunnable, so one reload per
   * minute.
   */
  private static final int REFRESH_INTERVAL = 60000;

  /**
   * contentFade reloads the lists when it ends and then plays contentAppear, whose end clears
   * contentLoading.
   */
  private Animation contentFade, contentAppear;

  private GameSetEntryAdapter previousAdapter;
  private GameSetEntryAdapter opponentAdapter;
  private GameSetEntryAdapter myTurnAdapter;

  private ListView tabPrevious, tabOpponent, tabMyturn;
  private View buttonPrevious, buttonOpponent, buttonMyTurn;
  private RelativeLayout foreground, background;
  private View viewPrevious, viewOpponent, viewMyTurn;
  private RelativeLayout lobbyBody;

  /**
   * contentRunning is the loop flag of the three worker threads; contentLoading makes onTabClicked
   * ignore taps while true; firstLoad is set by onStart and cleared after the first content
   * update.
   */
  private boolean contentRunning = false;
  private boolean contentLoading = false;
  private boolean firstLoad = true;

  private LobbyGame gamePopup;
  /**
   * Changed only by onNewGameClicked, which flips it each call, so every open must be matched by a
   * close.
   */
  private boolean lobbyGameShowing = false;
  private Animation lobbyGameIn, lobbyGameOut, lobbyIn, lobbyOut;
  /**
   * Id of the tab view that currently sits inside the foreground layout; switchTabToForeground
   * reads the old value before replacing it.
   */
  private int currentForegroundId;
  /**
   * lastRefresh is the start time of the current one-minute wait, and synchronizer is the monitor
   * that wait blocks on; onStop resets one and notifies the other.
   */
  private long lastRefresh = 0;
  private Object synchronizer = new Object();
  /**
   * Not cleared by cleanup, so a later onStart reuses this panel instead of adding a second one to
   * the root view.
   */
  private NewsPanel newsPanel;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    fallbackActivity = MainActivity.class;
    setContentView(R.layout.lobby);
    // The my-turn list is the tab in front when the screen first opens.
    currentForegroundId = R.id.lobbyMyTurnList;
  }

  @Override
  public void onStart() {
    super.onStart();
    News.loadNews();

    // In this mode setupBody gives a background only to the my-turn view, so the foreground id
    // goes back to that view.
    if (Common.isOld) {
      currentForegroundId = R.id.lobbyMyTurnList;
    }
    setup();
    firstLoad = true;

    // onStop closes the panel only when Common.isOld is false, so in this mode a panel left open
    // is closed here; setup has just created a new disabled panel, and this call restores the
    // button text and list listeners.
    if (lobbyGameShowing && Common.isOld) {
      onNewGameClicked(null);
    }

    contentRunning = true; // before the threads: the time and news monitors end when it is false
    // Content, time and news monitors; each loops on contentRunning and waits on its own monitor.
    new Thread(contentMonitorRunnable).start();
    new Thread(timeMonitorRunnable).start();
    new Thread(newsMonitorRunnable).start();
  }

  /**
   * Shows a black 16-dp text at 70% width inside a PopupDialog whose Close button plays the button
   * sound and hides the popup.
   */
  private void showBetaNotice() {
    betaShown = true;

    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
      Common.percentWidthToPixel(70), LayoutParams.WRAP_CONTENT);
    TextView text = new TextView(getBaseContext());
    text.setLayoutParams(textParams);
    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(16));
    text.setGravity(Gravity.LEFT);
    text.setTextColor(Color.BLACK);
    text.setText("Multiplayer mode is currently under beta test. The game might " +
      "occasionally fail to connect to the server due to bug fixes and maintenance " +
      "and user might subject to some data loss. For any bugs or suggestions please send " +
      "us your feedbacks to beta@mail.example.");
    Common.setupTextFont(text);

    PopupDialog popup = new PopupDialog(
      getLayoutInflater(),
      Common.percentWidthToPixel(80),
      Common.percentWidthToPixel(70),
      Common.getFontDp(14),
      "Server under beta test",
      text,
      "Close",
      new OnClickListener() {
        public void onClick(View v) {
          SoundManager.playButtonPressed();
          hidePopup();
        }
      }
    );
    showPopup(popup, true);
  }

  @Override
  public void onStop() {
    super.onStop();
    // hide game popup if it's showing
    if (lobbyGameShowing && !Common.isOld) {
      onNewGameClicked(null);
    }
    // Pending posted updates still run after this; loadContent does nothing once myTurnAdapter is
    // null.
    cleanup();
    // Cleared before the notifications below, so each woken thread sees false and leaves its loop.
    contentRunning = false;
    synchronized (GameSet.games) {
      GameSet.games.notifyAll();
    }
    synchronized (synchronizer) {
      // Resetting lastRefresh and notifying wakes the time monitor from its timed wait at once
      // instead of after up to a minute.
      lastRefresh = 0;
      synchronizer.notifyAll();
    }
    // The news monitor blocks on this list once news is loaded, so it needs the same wake-up.
    synchronized (News.getNewsList()) {
      News.getNewsList().notifyAll();
    }
  }

  /**
   * Drops the views, adapters, fade animations and game panel so the stopped activity holds none
   * of them; newsPanel and the slide animations are kept.
   */
  private void cleanup() {
    tabPrevious = null;
    tabOpponent = null;
    tabMyturn = null;
    previousAdapter = null;
    opponentAdapter = null;
    myTurnAdapter = null;
    buttonPrevious = null;
    buttonOpponent = null;
    buttonMyTurn = null;
    viewPrevious = null;
    viewOpponent = null;
    viewMyTurn = null;
    lobbyBody = null;
    background = null;
    foreground = null;
    contentAppear = null;
    contentFade = null;
    gamePopup = null;
  }

  @Override
  protected void setup() {
    contentFade = AnimationUtils.loadAnimation(this, R.anim.overlayfade);
    contentFade.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      // Reloads the lists while they are faded out, then fades in the first child of the current
      // foreground tab.
      public void onAnimationEnd(Animation animation) {
        loadContent();
        ((ViewGroup) findViewById(currentForegroundId)).getChildAt(0).startAnimation(contentAppear);
      }
    });

    contentAppear = AnimationUtils.loadAnimation(this, R.anim.overlayappear);
    contentAppear.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }

      public void onAnimationRepeat(Animation animation) {
      }

      public void onAnimationEnd(Animation animation) {
        // Ends the loading state that blocks onTabClicked.
        contentLoading = false;
      }
    });

    // Used by onNewGameClicked: the panel enters and leaves on the right while the lobby body
    // leaves and returns on the left.
    lobbyGameIn = AnimationUtils.loadAnimation(this, R.anim.slideinfromright);
    lobbyGameOut = AnimationUtils.loadAnimation(this, R.anim.slideouttoright);
    lobbyIn = AnimationUtils.loadAnimation(this, R.anim.slideinfromleft);
    lobbyOut = AnimationUtils.loadAnimation(this, R.anim.slideouttoleft);

    int fontsmall = Common.getFontDp(20);

    // left : 4 top : 2
    RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(Common
      .percentWidthToPixel(60), Common.percentHeightToPixel(15));
    headerParams.setMargins(Common.percentWidthToPixel(4), Common.percentHeightToPixel(2), Common
      .percentWidthToPixel(2), 0);
    findViewById(R.id.lobbyHeader).setLayoutParams(headerParams);

    // New Game button is 38% wide and 7% high, bottom-aligned with the header at the right edge,
    // 4% in from it.
    RelativeLayout.LayoutParams newGameParams = new RelativeLayout.LayoutParams(
        Common.percentWidthToPixel(38), Common.percentHeightToPixel(7));
    newGameParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lobbyHeader);
    newGameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    newGameParams.setMargins(0, 0, Common.percentWidthToPixel(4), 0);

    Button newGameText = (Button) findViewById(R.id.newGameButton);
    Common.setupTextFont(newGameText);
    newGameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsmall);
    newGameText.setLayoutParams(newGameParams);


    // Must come before the panel is built, because onNewGameClicked later resets listeners on the
    // lists created here.
    setupBody();
    gamePopup = new LobbyGame(this);

    ((ViewGroup) findViewById(R.id.root)).addView(gamePopup.root);

    // The panel starts disabled after this animation and stays so until onNewGameClicked enables
    // it and plays lobbyGameIn.
    gamePopup.root.startAnimation(
        AnimationUtils.loadAnimation(getBaseContext(), R.anim.sliderightinst));
    gamePopup.setEnable(false);
    setupNews();
  }

  private void setupNews() {
    // Guarded so repeated onStart calls add the news layout to the root view only once.
    if (newsPanel == null) {
      newsPanel = new NewsPanel(getLayoutInflater());
      ((ViewGroup) findViewById(R.id.root)).addView(newsPanel.getLayout());
    }
  }

  private void setupBody() {
    // Body is 94% wide and 65% high, placed below the header with the same 4% left margin.
    RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(Common.percentWidthToPixel(94), Common
      .percentHeightToPixel(65));
    bodyParams.addRule(RelativeLayout.BELOW, R.id.lobbyHeader);
    bodyParams.setMargins(Common.percentWidthToPixel(4), 0, Common.percentWidthToPixel(2), 0);
    lobbyBody = (RelativeLayout) findViewById(R.id.lobbyBody);
    lobbyBody.setLayoutParams(bodyParams);

    RelativeLayout.LayoutParams tabHeadParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Common
      .percentHeightToPixel(11));
    tabHeadParams.setMargins(Common.percentHeightToPixel(1), 0, Common.percentHeightToPixel((float) 0.5), 0);

    View tabHead = findViewById(R.id.lobbyTabHead);
    tabHead.setLayoutParams(tabHeadParams);

    // Buttons are 33, 33 and 31.5 percent wide and the first two overlap the next by 3.5 each, so
    // the row spans 97.5 - 7 = 90.5 percent.
    int buttonwidth = Common.percentWidthToPixel(33);
    // negative right margin so the tab buttons overlap
    int widthadjust = Common.percentWidthToPixel((float) 3.5) * -1;

    // buttonwidth 33
    RelativeLayout.LayoutParams myTurnButtonParams = new RelativeLayout.LayoutParams(buttonwidth,
      LayoutParams.MATCH_PARENT);
    myTurnButtonParams.setMargins(0, 0, widthadjust, 0);
    buttonMyTurn = (Button) findViewById(R.id.lobbyMyTurnButton);
    buttonMyTurn.setLayoutParams(myTurnButtonParams);

    RelativeLayout.LayoutParams opponentButtonParams = new RelativeLayout.LayoutParams(buttonwidth,
      LayoutParams.MATCH_PARENT);
    opponentButtonParams.setMargins(0, 0, widthadjust, 0);
    opponentButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.lobbyMyTurnButton);
    buttonOpponent = (Button) findViewById(R.id.lobbyOpponentButton);
    buttonOpponent.setLayoutParams(opponentButtonParams);

    RelativeLayout.LayoutParams previousButtonParams = new RelativeLayout.LayoutParams(Common
      .percentWidthToPixel((float) 31.5), LayoutParams.MATCH_PARENT);
    previousButtonParams.addRule(RelativeLayout.RIGHT_OF, R.id.lobbyOpponentButton);
    buttonPrevious = (Button) findViewById(R.id.lobbyPreviousButton);
    buttonPrevious.setLayoutParams(previousButtonParams);

    // One params object is shared by all three lists, each filling its tab.
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);

    // Each list has its own adapter, a 4% divider, the shared item listener and no click sound,
    // since the listener plays its own.
    tabMyturn = (ListView) findViewById(R.id.lobbyMyTurnContent);
    myTurnAdapter = new GameSetEntryAdapter(this);
    tabMyturn.setAdapter(myTurnAdapter);
    tabMyturn.setLayoutParams(contentParams);
    tabMyturn.setDividerHeight(Common.percentHeightToPixel(4));
    tabMyturn.setOnItemClickListener(onGameSetClicked);
    tabMyturn.setSoundEffectsEnabled(false);

    tabOpponent = (ListView) findViewById(R.id.lobbyOpponentContent);
    opponentAdapter = new GameSetEntryAdapter(this);
    tabOpponent.setAdapter(opponentAdapter);
    tabOpponent.setLayoutParams(contentParams);
    tabOpponent.setDividerHeight(Common.percentHeightToPixel(4));
    tabOpponent.setOnItemClickListener(onGameSetClicked);
    tabOpponent.setSoundEffectsEnabled(false);


    tabPrevious = (ListView) findViewById(R.id.lobbyPreviousContent);
    previousAdapter = new GameSetEntryAdapter(this);
    tabPrevious.setAdapter(previousAdapter);
    tabPrevious.setLayoutParams(contentParams);
    tabPrevious.setDividerHeight(Common.percentHeightToPixel(4));
    tabPrevious.setOnItemClickListener(onGameSetClicked);
    tabPrevious.setSoundEffectsEnabled(false);

    // switchTabToForeground moves tab views between these two containers to change which tab is in
    // front.
    foreground = (RelativeLayout) findViewById(R.id.lobbyForegroundTab);
    background = (RelativeLayout) findViewById(R.id.LobbyBackgroundTab);

    viewMyTurn = findViewById(R.id.lobbyMyTurnList);
    // padding : left 6, top 18, right 9, bottom 8
    viewMyTurn.setPadding(
        Common.percentWidthToPixel(6),
        Common.percentWidthToPixel(18),
        Common.percentWidthToPixel(9),
        Common.percentWidthToPixel(8));
    // The tag keeps the drawable id so switchTabToForeground can restore the background; the
    // my-turn tab always gets it.
    viewMyTurn.setTag(new Integer(R.drawable.lobby_tab_myturn));
    viewMyTurn.setBackgroundResource(((Integer) viewMyTurn.getTag()).intValue());

    TextView text = (TextView) viewMyTurn.findViewById(R.id.lobbyMyTurnNogameText);
    Common.setupTextFont(text);
    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(16));

    viewOpponent = findViewById(R.id.lobbyOpponentList);
    // padding : left 6, top 18, right 9, bottom 8
    viewOpponent.setPadding(
        Common.percentWidthToPixel(6),
        Common.percentWidthToPixel(18),
        Common.percentWidthToPixel(9),
        Common.percentWidthToPixel(8));
    viewOpponent.setTag(new Integer(R.drawable.lobby_tab_opponent));
    // Under Common.isOld only the front tab has a background, so the tabs starting behind it get
    // none here.
    if (!Common.isOld) {
      viewOpponent.setBackgroundResource(((Integer) viewOpponent.getTag()).intValue());
    }

    viewPrevious = findViewById(R.id.lobbyPreviousList);
    // padding : left 6, top 18, right 9, bottom 8
    viewPrevious.setPadding(
        Common.percentWidthToPixel(6),
        Common.percentWidthToPixel(18),
        Common.percentWidthToPixel(9),
        Common.percentWidthToPixel(8));

    viewPrevious.setTag(new Integer(R.drawable.lobby_tab_previous));
    if (!Common.isOld) {
      viewPrevious.setBackgroundResource(((Integer) viewPrevious.getTag()).intValue());
    }
  }

  /**
   * Runs where the handler delivers it or from the fade listener, and rebuilds all three lists
   * from GameSet.getGameSetWithStatus. The single null check is enough because setupBody sets all
   * three adapters and cleanup nulls all three.
   */
  private void loadContent() {
    if (myTurnAdapter != null) {
      myTurnAdapter.clear();
      for (GameSet g : GameSet.getGameSetWithStatus(323)) {
        myTurnAdapter.add(g);
      }
      // With an empty my-turn list the message says "loading" until GameSet reports its sets
      // loaded, then "no game"; a non-empty list hides it.
      if (myTurnAdapter.isEmpty() && findViewById(R.id.lobbyMyTurnNogameText) != null) {
        TextView nogameText = (TextView) findViewById(R.id.lobbyMyTurnNogameText);
        nogameText.setVisibility(View.VISIBLE);
        if (GameSet.isGameSetLoaded()) {
          nogameText.setText("You currently have no game.\nClick new game to create more games!");
        } else {
          nogameText.setText("Loading your games\nPlease wait...");
        }
      } else if (!myTurnAdapter.isEmpty() && findViewById(R.id.lobbyMyTurnNogameText) != null) {
        findViewById(R.id.lobbyMyTurnNogameText).setVisibility(View.GONE);
      }
      opponentAdapter.clear();
      for (GameSet g : GameSet.getGameSetWithStatus(GameSet.STATUS_OPPONENT_TURN)) {
        opponentAdapter.add(g);
      }
      previousAdapter.clear();
      for (GameSet g : GameSet.getGameSetWithStatus(688)) {
        previousAdapter.add(g);
      }
    }
  }

  private AdapterView.OnItemClickListener onGameSetClicked = new AdapterView.OnItemClickListener() {
    // Expects each row view's tag to hold its GameSet and opens GameSetActivity with that set's id
    // in the "id" extra.
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      SoundManager.playButtonPressed();
      Intent intent = new Intent(getBaseContext(), GameSetActivity.class);
      intent.putExtra("id", ((GameSet) view.getTag()).getId());
      loadActivity(intent, null);
    }
  };

  /**
   * Toggles the new-game panel. A null view means a call from code, which plays no sound here.
   */
  public void onNewGameClicked(View v) {

    if (v != null) {
      SoundManager.playButtonPressed();
    }

    // Closing restores the lists' click listener, slides the panel out and the body back in, and
    // restores the button text.
    if (lobbyGameShowing) {
      ((Button) findViewById(R.id.newGameButton)).setText("New Game");
      gamePopup.setEnable(false);
      tabMyturn.setOnItemClickListener(onGameSetClicked);
      tabOpponent.setOnItemClickListener(onGameSetClicked);
      tabPrevious.setOnItemClickListener(onGameSetClicked);
      gamePopup.root.startAnimation(lobbyGameOut);

      findViewById(R.id.lobbyBody).startAnimation(lobbyIn);
      lobbyGameShowing = false;
    } else {
      ((Button) findViewById(R.id.newGameButton)).setText("Back");
      gamePopup.setEnable(true);
      tabMyturn.setOnItemClickListener(null);
      tabOpponent.setOnItemClickListener(null);
      tabPrevious.setOnItemClickListener(null);
      gamePopup.root.startAnimation(lobbyGameIn);

      findViewById(R.id.lobbyBody).startAnimation(lobbyOut);
      lobbyGameShowing = true;
    }
  }

  @Override
  public boolean backPressed() {
    // While the panel is open, back only closes it and returns false; otherwise the base class
    // decides.
    boolean call = false;
    if (lobbyGameShowing) {
      SoundManager.playButtonPressed();
      onNewGameClicked(null);
    } else {
      call = super.backPressed();
    }
    return call;
  }

  public void onTabClicked(View v) {
    // Taps are dropped while a reload is marked running. Example: tapping Opponent with my-turn in
    // front hides the Opponent button, shows the other two and swaps viewOpponent to the front.
    if (!contentLoading) {
      SoundManager.playButtonPressed();
      buttonMyTurn.setVisibility(View.VISIBLE);
      buttonOpponent.setVisibility(View.VISIBLE);
      buttonPrevious.setVisibility(View.VISIBLE);
      switch (v.getId()) {
      case R.id.lobbyMyTurnButton:
        buttonMyTurn.setVisibility(View.INVISIBLE);
        if (currentForegroundId != viewMyTurn.getId()) {
          switchTabToForeground(viewMyTurn);
        }
        break;
      case R.id.lobbyOpponentButton:
        buttonOpponent.setVisibility(View.INVISIBLE);
        if (currentForegroundId != viewOpponent.getId()) {
          switchTabToForeground(viewOpponent);
        }
        break;
      case R.id.lobbyPreviousButton:
        buttonPrevious.setVisibility(View.INVISIBLE);
        if (currentForegroundId != viewPrevious.getId()) {
          switchTabToForeground(viewPrevious);
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Swaps v with the current front view between the two containers. The id must change last,
   * because the isOld branch looks up the old front view by the old id.
   */
  private void switchTabToForeground(View v) {
    View currentForeground = findViewById(currentForegroundId);
    foreground.removeView(currentForeground);
    background.removeView(v);
    background.addView(currentForeground);
    foreground.addView(v);
    if (Common.isOld) {
      // In the old mode only the front tab carries a background: the old one loses it and v gets
      // the drawable stored in its tag.
      findViewById(currentForegroundId).setBackgroundDrawable(null);
      v.setBackgroundResource(((Integer) v.getTag()).intValue());
    }
    currentForegroundId = v.getId();

  }

  /**
   * Closes the panel and requests a match with mode index + 1 and size index + 4; mode 0 and size
   * 2 give 1 and 6.
   */
  public void onRandomClicked(View v) {
    SoundManager.playButtonPressed();
    onNewGameClicked(null);
    GameSet.findNewGame(getBaseContext(), gamePopup.mode.selected + 1, gamePopup.size.selected + 4);
  }

  public void onInviteClicked(View v) {
    // Works only while the new-game panel is open.
    if (lobbyGameShowing) {
      SoundManager.playButtonPressed();
      String header, footer, usernameHint, inviteText;
      header = "Invite Player";
      footer = "Close";
      usernameHint = "Enter username";
      inviteText = "Invite !";
      int fontsmall = Common.getFontDp(13);
      ViewGroup inviteLayout = (ViewGroup) (getLayoutInflater().inflate(R.layout.invite, null));
      PopupDialog invitePopup = new PopupDialog(getLayoutInflater(), Common.percentWidthToPixel(75), Common
        .percentWidthToPixel(60), fontsmall, header, inviteLayout, footer, new OnClickListener() {
        public void onClick(View v) {
          SoundManager.playButtonPressed();
          hidePopup();
        }
      });
      TextView iDText = (TextView) inviteLayout.findViewById(R.id.inviteUsernameText);
      Common.setupTextFont(iDText);
      iDText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsmall);
      iDText.setText("Your username is:\n" + Player.getPlayer().getInviteId());
      iDText.setPadding(0, 0, 0, Common.percentHeightToPixel(1));

      TextView facebookInviteButton = (TextView) inviteLayout.findViewById(R.id.facebookInviteButton);
      Common.setupTextFont(facebookInviteButton);
      facebookInviteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsmall);
      // Heights follow content width by fixed ratios, e.g. a 576-pixel width gives a 121-pixel
      // Facebook button.
      facebookInviteButton.setLayoutParams(
          new LinearLayout.LayoutParams(invitePopup.getContentWidth(),
              invitePopup.getContentWidth() * 121 / 576));
      Button facebookButton = (Button) facebookInviteButton;

      TextView usernameTextBox = (TextView) inviteLayout.findViewById(R.id.inviteUsername);
      Common.setupTextFont(usernameTextBox);
      usernameTextBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsmall);
      usernameTextBox.setHint(usernameHint);
      usernameTextBox.setLayoutParams(new LinearLayout.LayoutParams(invitePopup.getContentWidth(),
        invitePopup.getContentWidth() * 119 / 737));
      EditText text = (EditText) usernameTextBox;
      // Submits only on a key-down event; an editor action with no key event returns false and is
      // not handled.
      text.setOnEditorActionListener(new OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            onInvitePlayerClicked();
            handled = true;
          }
          return handled;
        }
      });

      TextView inviteGameButton = (TextView) inviteLayout.findViewById(R.id.inviteUsernameSubmit);
      inviteGameButton.setText(inviteText);
      Common.setupTextFont(inviteGameButton);
      inviteGameButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsmall);
      
      LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(invitePopup.getContentWidth(),
                  invitePopup.getContentWidth() * 119 / 737);
      tvparams.bottomMargin = Common.percentHeightToPixel(3);
      inviteGameButton.setLayoutParams(tvparams);
      Button invite = (Button) inviteGameButton;
      
      invite.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          onInvitePlayerClicked();
        }
      });
      showPopup(invitePopup, true);
    }
  }

  /**
   * Closes the panel, hides the keyboard if a view has focus, and sends the invite and popup close
   * after that.
   */
  private void onInvitePlayerClicked() {
    FlurryHandler.logInvite("Random");
    SoundManager.playButtonPressed();
    onNewGameClicked(null);
    if (getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    // Reads the username box of the open invite popup by id.
    String txt = ((TextView) findViewById(R.id.inviteUsername)).getText().toString();
    // Packs mode and size as (mode index + 1) * 10 + size index + 4; mode 1 and size 2 give 2 * 10
    // + 6 = 26.
    GameSet.invitePlayer(txt, txt, (gamePopup.mode.selected + 1) * 10 + gamePopup.size.selected + 4, false);
    hidePopup();
  }

  /**
   * A non-Facebook account gets a notice. Loaded friends are listed in a popup whose list is 50%
   * high. Otherwise loading starts and the user must tap again once it ends.
   */
  public void onFacebookInviteClicked(View v) {
    FlurryHandler.logInvite("Facebook");
    SoundManager.playButtonPressed();
    if (!Player.getPlayer().isFacebookAccount()) {
      NotificationPanel.showNotification(
          new Notification("Please connect to Facebook to invite Facebook friends"));
    } else {
      if (Player.getPlayer().getFacebookFriends() != null) {
        ViewGroup layout = (ViewGroup) (getLayoutInflater().inflate(R.layout.facebookinvite, null));
        // Each row uses the same mode-and-size code that onInvitePlayerClicked computes.
        FacebookEntryAdapter adapter = new FacebookEntryAdapter(getBaseContext(),
            (gamePopup.mode.selected + 1) * 10 + gamePopup.size.selected + 4);
        for (Player p : Player.getPlayer().getFacebookFriends()) {
          adapter.add(p);
        }
        ((ListView) layout.findViewById(R.id.fbiList)).setAdapter(adapter);
        layout.findViewById(R.id.fbiList).setLayoutParams(
            new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(50)));
        showPopup(new PopupDialog(getLayoutInflater(),
            Common.percentWidthToPixel(80),
            Common.percentWidthToPixel(70),
            18,
            "Invite Facebook Friends",
            layout,
            "Back",
            new OnClickListener() {
              public void onClick(View v) {
                SoundManager.playButtonPressed();
                hidePopup();
              }
            }), true);
      } else {
        Player.getPlayer().loadFacebookFriends(this);
        NotificationPanel.showNotification(
          new Notification("Facebook friends loading..."));
      }
    }
  }

  private Runnable contentUpdateRunnable = new Runnable() {
    public void run() {
      // Skipped when the foreground tab is not in the layout; otherwise reloads with
      // contentLoading set and ends the first load.
      if (findViewById(currentForegroundId) != null) {
        contentLoading = true;
        loadContent();
        contentLoading = false;
        firstLoad = false;
      }
    }
  };

  private Runnable contentMonitorRunnable = new Runnable() {
    public void run() {
      // This flag is what the time and news monitors loop on and what onStop clears to end all
      // three threads. onStart sets it before starting them, so an onStop that runs before this
      // thread does is not undone here.
      while (contentRunning) {
        // Waiting inside the lock releases it; the thread posts a reload only once game sets are
        // loaded and then sleeps until something notifies GameSet.games, such as onStop.
        synchronized (GameSet.games) {
          if (GameSet.isGameSetLoaded()) {
            handler.post(contentUpdateRunnable);
          }
          try {
            GameSet.games.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  };

  /**
   * Same reload as contentUpdateRunnable, without the foreground check and without touching
   * firstLoad.
   */
  private Runnable timeUpdateRunnable = new Runnable() {
    public void run() {
      contentLoading = true;
      loadContent();
      contentLoading = false;
    }
  };

  private Runnable timeMonitorRunnable = new Runnable() {
    public void run() {
      while (contentRunning) {
        // Example: with lastRefresh at T, the wait below lasts about T + 60000 - now, so about one
        // minute unless onStop notifies first.
        lastRefresh = System.currentTimeMillis();
        handler.post(timeUpdateRunnable);
        try {
          synchronized (synchronizer) {
            // Checked under the lock so an onStop that already cleared the flag and notified is
            // not missed by a wait starting after it.
            if (contentRunning) {
              synchronizer.wait((lastRefresh + REFRESH_INTERVAL) - System.currentTimeMillis());
            }
          }
        } catch (InterruptedException e) {
        }
      }
    }
  };

  private Runnable newsMonitorRunnable = new Runnable() {
    public void run() {
      while (contentRunning) {
        // Refresh is posted only once the panel reports itself ready.
        if (newsPanel != null && newsPanel.isReady) {
          handler.post(newsUpdateRunnable);
        }
        try {
          // Polls every 200 ms until the news is loaded, then blocks until the news list is
          // notified.
          if (!newsPanel.newsLoaded) Thread.sleep(200);
          // once the news is loaded, wait until the news list changes
          else {
            synchronized (News.getNewsList()) {
              // Same lock-held check as the time monitor, so the final notify from onStop cannot
              // slip in before this wait.
              if (contentRunning) {
                News.getNewsList().wait();
              }
            }
          }
        } catch (InterruptedException e) {
        }
      }
    }
  };

  private Runnable newsUpdateRunnable = new Runnable() {

    @Override
    public void run() {
      // Guards against a post that runs before setupNews has created the panel.
      if (newsPanel != null) {
        newsPanel.refreshNewsList();
      }
    }
  };

  WebServiceCallback findMatchCallback = new WebServiceCallback() {

    @Override
    public void onResponseReceived(Object response) {
    }

  };

}
