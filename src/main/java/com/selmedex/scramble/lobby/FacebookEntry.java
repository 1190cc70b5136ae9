/*
 * Builds one list row for a player, with the avatar on the left, name and rank text to its right,
 * and an Invite button below the name. refreshData fills the avatar, the text and the avatar click
 * handler, and stores the player as this view's tag. The button's click handler reads that tag, so
 * a reused row invites the player it currently shows. The type given at construction is passed
 * unchanged to GameSet.invitePlayer.
 */
package com.selmedex.scramble.lobby;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.GameSet;
import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.PlayerInformationListener;
import com.selmedex.scramble.R;

public class FacebookEntry extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "FacebookEntry";
	private ImageView avartar;
	private TextView name;
	private int type;
	
	/**
	 * Constructor
	 */
	public FacebookEntry(Context context, Player player, int type) {
		super(context);
		this.type = type;
		setupLayout();
		refreshData(player);
	}
	
	/**
	 * Setup the layout for this item 
	 */
	private void setupLayout() {
		int horPad = Common.percentWidthToPixel(3);
		int verPad = Common.percentHeightToPixel(1);
		int height = Common.percentHeightToPixel(10);
		int font = Common.getFontDp(13);
		this.setPadding(horPad, verPad, horPad, verPad);
		
		avartar = new ImageView(getContext());
		// Ids 500 and 501 anchor the RIGHT_OF and BELOW rules for the name and the button; they
		// only need to be unique within this row.
		avartar.setId(500);
		LayoutParams r = new RelativeLayout.LayoutParams(height, height);
		r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		r.addRule(RelativeLayout.CENTER_VERTICAL);
		r.rightMargin = Common.percentWidthToPixel(3);
		avartar.setLayoutParams(r);
		this.addView(avartar);
		
		name = new TextView(getContext());
		r = new RelativeLayout.LayoutParams(
				Common.percentWidthToPixel(45),
				LayoutParams.WRAP_CONTENT);
		r.addRule(RelativeLayout.RIGHT_OF, avartar.getId());
		r.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		r.leftMargin = Common.percentWidthToPixel(1);
		r.topMargin = Common.percentHeightToPixel(1);
		Common.setupTextFont(name);
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		name.setTextColor(Color.BLACK);
		name.setLayoutParams(r);
		name.setId(501);
		this.addView(name);
		
		Button inviteBtn = new Button(getContext());
		// The button is two thirds of the avatar height, and its width is that height scaled by
		// 120/49. For an avatar height of 100 px this gives 66 px tall by 163 px wide.
		r = new LayoutParams(
				(int)(height / 1.5 * 120 / 49), //weird but the ratio of the button
				(int)(height / 1.5)); // same here
		r.addRule(RelativeLayout.RIGHT_OF, avartar.getId());
		r.addRule(RelativeLayout.BELOW, name.getId());
		r.topMargin = Common.percentHeightToPixel(0.5f);
		inviteBtn.setLayoutParams(r);
		Common.setupTextFont(inviteBtn);
		inviteBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
		inviteBtn.setBackgroundResource(R.drawable.facebook_invite_button);
		inviteBtn.setText("Invite");
		inviteBtn.setTextColor(Color.WHITE);
		inviteBtn.setGravity(Gravity.CENTER);
		inviteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set by refreshData, which the constructor calls before any click can
				// occur.
				Player p = (Player)getTag();
				GameSet.invitePlayer(p.getInviteId(), p.getName(), type, false);
			}
		});
		this.addView(inviteBtn);
	}
	
	/**
	 * Refresh data for this online player
	 * @param player
	 */
	public void refreshData(Player player) {
		avartar.setImageDrawable(player.getAvatar(getContext()));
		this.avartar.setOnClickListener(new PlayerInformationListener(player));
		// String.valueOf shows a null name as "null", and the rank string goes on a second line.
		name.setText(
				new StringBuilder(String.valueOf(player.getName()))
				.append("\n")
				.append(player.getPlayerCompleteRankString(false, 0)).toString());
		setTag(player);
	}

}
