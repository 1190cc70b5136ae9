/*
 * Builds one lobby row for a game set, with the opponent avatar on the left, a column showing
 * elapsed time above the opponent's name and rank, and mode and size badges on the right.
 * setupLayout creates the views once. refreshData fills them from a GameSet, mapping mode, size
 * and status through the static tables. The row's tag holds the last GameSet passed in.
 */
package com.selmedex.scramble.lobby;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.GameSet;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PlayerInformationListener;
import com.selmedex.scramble.R;

public class GameSetEntry extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "GameSetEntry";
	
	/**
	 * Constants
	 */
	private static final int[] modeResourceId = {R.drawable.mode_guided_badge_highlighted
											   , R.drawable.mode_bonus_badge_highlighted
											   , R.drawable.mode_combo_badge_highlighted};
	private static final int[] sizeResourceId = {R.drawable.size4_icon_highlighted
											   , R.drawable.size5_icon_highlighted};
	/**
	 * Indexed by the base-two logarithm of the game status; the ten entries reuse three colours.
	 */
	private static final int[] timeColor = {Color.rgb(34, 216, 113),
										   Color.rgb(34, 216, 113),
										   Color.rgb(90, 0, 80),
										   Color.rgb(90, 0, 80),
										   Color.rgb(198, 108, 32),
										   Color.rgb(198, 108, 32),
										   Color.rgb(34, 216, 113),
										   Color.rgb(198, 108, 32),
										   Color.rgb(34, 216, 113),
										   Color.rgb(198, 108, 32)};
	
	/**
	 * Views
	 */
	private ImageView modeIcon;
	private ImageView sizeIcon;
	private ImageView avartarIcon;
	private TextView opponentText;
	private TextView timeText;
	
	/**
	 * Housekeeper
	 */
	public GameSetEntry(Context context, GameSet gameSet) {
		super(context);
		setTag(gameSet);
		setupLayout(context, gameSet);
		this.refreshData(gameSet);
	}
	
	/**
	 * Setup the layout for this item 
	 */
	private void setupLayout(Context activity, GameSet gameSet) {
		this.setBackgroundResource(R.drawable.gameset_entry_background);
		int font = Common.getFontDp(15);
		final int size = Common.percentWidthToPixel(16);
		// This is the vertical margin for the size badge: half the difference between 23% and 16%
		// of the width. If those come to 110 and 76 px, the margin is 17 px.
		final int padding = (Common.percentWidthToPixel(23) - size) / 2;
		
		// padding
		this.setPadding(Common.percentWidthToPixel(1), 0, Common.percentHeightToPixel(1), 0);
		
		// avartar
		LayoutParams r = new RelativeLayout.LayoutParams(size, size);
		r.addRule(RelativeLayout.CENTER_VERTICAL);
		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		r.setMargins(Common.percentWidthToPixel(3), Common.percentHeightToPixel(3), Common.percentHeightToPixel(1.5f), Common.percentWidthToPixel(2));
		avartarIcon = new ImageView(activity);
		avartarIcon.setLayoutParams(r);
		avartarIcon.setId(100);
		avartarIcon.setScaleType(ScaleType.FIT_CENTER);
		avartarIcon.setSoundEffectsEnabled(false);
		this.addView(avartarIcon);
		
		// text
		r = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(43),
				LayoutParams.WRAP_CONTENT);
		r.addRule(RelativeLayout.CENTER_VERTICAL);
		r.addRule(RelativeLayout.RIGHT_OF, 100);
		r.setMargins(Common.percentWidthToPixel(1.5f), 0, 0, 0);
		LinearLayout lnr = new LinearLayout(activity);
		lnr.setOrientation(LinearLayout.VERTICAL);
		lnr.setId(101);
		lnr.setLayoutParams(r);
		lnr.setGravity(Gravity.NO_GRAVITY | Gravity.LEFT);
		this.addView(lnr);
		
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		timeText = new TextView(activity);
		Common.setupTextFont(timeText);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font * 0.8f);
		timeText.setTextColor(Color.rgb(90, 226, 132));
		timeText.setGravity(Gravity.LEFT);
		// The LinearLayout params set next replace these, so each text spans the column's width.
		timeText.setLayoutParams(r);
		timeText.setLayoutParams(l);
		lnr.addView(timeText);
		
		opponentText = new TextView(activity);
		Common.setupTextFont(opponentText);
		opponentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		opponentText.setTextColor(Color.BLACK);
		opponentText.setGravity(Gravity.LEFT);
		opponentText.setLayoutParams(r);
		opponentText.setLayoutParams(l);
		opponentText.setTextScaleX(0.9f);
		lnr.addView(opponentText);
		
		// game size
		r = new RelativeLayout.LayoutParams(size, size);
		r.addRule(RelativeLayout.CENTER_VERTICAL);
		r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The negative left margin pulls the size badge left, so the mode badge placed LEFT_OF it
		// overlaps it. Bringing id 102 to front then draws the mode badge on top.
		r.setMargins(Common.percentWidthToPixel(-5), padding, 0, padding);
		sizeIcon = new ImageView(activity);
		sizeIcon.setLayoutParams(r);
		sizeIcon.setId(103);
		sizeIcon.setScaleType(ScaleType.FIT_CENTER);
		this.addView(sizeIcon);
		
		// game mode
		r = new RelativeLayout.LayoutParams(size, size);
		r.addRule(RelativeLayout.CENTER_VERTICAL);
		r.addRule(RelativeLayout.LEFT_OF, 103);
		modeIcon = new ImageView(activity);
		modeIcon.setLayoutParams(r);
		modeIcon.setId(102);
		modeIcon.setScaleType(ScaleType.FIT_CENTER);
		this.addView(modeIcon);
		this.findViewById(102).bringToFront();
	}
	
	/**
	 * Refresh data for this game set
	 * @param gameSet
	 */
	public void refreshData(GameSet gameSet) {
		opponentText.setText(
				new StringBuilder(String.valueOf(gameSet.getOpponent().getName()))
				.append("\n")
				.append(gameSet.getOpponent().getPlayerCompleteRankString(false, 0)).toString());
		// mode and size
		modeIcon.setImageResource(modeResourceId[gameSet.getGameMode() - 1]);
		// Modes 1 to 3 map to indexes 0 to 2 of modeResourceId, and sizes 4 and 5 map to indexes 0
		// and 1 of sizeResourceId.
		sizeIcon.setImageResource(sizeResourceId[gameSet.getGameSize() - 4]);
		// status and time
		timeText.setText(Common.getPastString(gameSet.getLastUpdate()));
		// The index is the status's base-two logarithm truncated to int; status 4 gives index 2.
		timeText.setTextColor(timeColor[(int)(Math.log(gameSet.getGameStatus()) / Math.log(2))]);
		// icon
		avartarIcon.setImageDrawable(gameSet.getOpponent().getAvatar(getContext()));
		this.avartarIcon.setOnClickListener(new PlayerInformationListener(gameSet.getOpponent()));
		// Keeps the tag in step with the displayed game set when the row is refreshed with a
		// different one.
		this.setTag(gameSet);
	}
}
