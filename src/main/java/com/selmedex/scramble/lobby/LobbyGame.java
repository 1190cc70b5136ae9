/*
 * Builds the lobby's new-game panel from the lobbygame layout. It sizes the panel and its parts to
 * the screen and creates mode and size button groups preset from the stored preference. It also
 * keeps an explanation line matching the current choice. The groups receive this object as their
 * listener, and onClick reads their selected indexes, so both groups must exist before onClick
 * first runs.
 */
package com.selmedex.scramble.lobby;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.scramble.ButtonGroup;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.User;
import com.selmedex.scramble.main.PregameActivity;
import com.selmedex.scramble.notification.NotificationPanel;

/**
 * This class represents the menu for lobby game creation
 */
public class LobbyGame implements View.OnClickListener {
	/**
	 * Views
	 */
	ViewGroup root;
	ButtonGroup mode, size;
	TextView explanationText;
	
	/**
	 * Constructor
	 * @param activity
	 */
	public LobbyGame(Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup v = (ViewGroup)inflater.inflate(R.layout.lobbygame, null);
		// root starts as the inner lobbyGameRoot, which is used to find the buttons. The
		// constructor ends by pointing it at the whole inflated view, which setEnable searches.
		root = (ViewGroup)v.findViewById(R.id.lobbyGameRoot);
		
		// scale layout
		int w = Common.percentWidthToPixel(90);
		int h;
		// The panel is 64% of screen height at or above PIXEL_WVGA and 68% below it. It sits 95%
		// of the notification panel height above the parent's bottom.
		if (Common.pixels >= Common.PIXEL_WVGA) h = Common.percentHeightToPixel(64);
		else h = Common.percentHeightToPixel(68);
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(w, h);
		r.addRule(RelativeLayout.CENTER_HORIZONTAL);
		r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		r.bottomMargin = (int) (NotificationPanel.getPanelHeight() * 0.95);
		r.topMargin = Common.percentHeightToPixel(2);
		v.setLayoutParams(r);
		
		int hpadding = Common.percentWidthToPixel(1);
		int vpadding = Common.percentWidthToPixel(4);
		root.setPadding(hpadding, vpadding, hpadding, vpadding);

		// header
		TextView t = (TextView)v.findViewById(R.id.lobbyGameHeader);
		t.setLayoutParams(new LinearLayout.LayoutParams(w, Common.percentWidthToPixel(12)));
		Common.setupTextFont(t);
		t.setPadding(0, Common.percentHeightToPixel(1), 0, 0);
		
		/// button groups
		// scale the buttons
		int pref = User.getLobbyGamePreference();
		int[] ids = new int[]{
			R.id.gameModeGuided, R.id.gameModeBonus, R.id.gameModeCombo, R.id.size4Button, R.id.size5Button};
		for (int id : ids)
			root.findViewById(id).setLayoutParams(new LinearLayout.LayoutParams(
				Common.percentWidthToPixel(18), Common.percentWidthToPixel(18)));
		// initialize and align the buttons
		mode = new ButtonGroup(pref / 10 - 1, this,
			(Button)root.findViewById(R.id.gameModeGuided),
			(Button)root.findViewById(R.id.gameModeBonus),
			(Button)root.findViewById(R.id.gameModeCombo));
		// The preference holds the mode in its tens digit, read above as pref / 10 - 1, and the
		// size in its units digit, read here as pref % 10 - 4. A preference of 25 gives mode index
		// 1 and size index 1.
		size = new ButtonGroup(pref % 10 - 4, 
			this,
			(Button)root.findViewById(R.id.size4Button),
			(Button)root.findViewById(R.id.size5Button));
		
		/// footer
		t = (TextView)v.findViewById(R.id.lobbyGameFooter);
		t.setLayoutParams(new LinearLayout.LayoutParams(w, Common.percentWidthToPixel(12)));
		t.setPadding(0, 0, 0, Common.percentHeightToPixel(1));
		Common.setupTextFont(t);
		
		// the button bar
		int hmargin = Common.percentWidthToPixel(2),
			vmargin = Common.percentHeightToPixel(1.5f);
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, Common.percentHeightToPixel(5.5f));
		l.setMargins(hmargin, vmargin, hmargin, 0);
		t = (TextView)root.findViewById(R.id.lobbyGameInviteButton);
		t.setLayoutParams(l);
		Common.setupTextFont(t);
		
		// explanation float
		explanationText = (TextView)v.findViewById(R.id.lobbyGameConclusionText);
		// The explanation box is one fifth as tall as it is wide; a width of 384 px gives 76 px.
		l = new LinearLayout.LayoutParams(Common.percentWidthToPixel(80),
			Common.percentWidthToPixel(80) * 120 / 600);
		l.gravity = Gravity.CENTER_HORIZONTAL;
		l.bottomMargin = Common.percentHeightToPixel(1);
		explanationText.setLayoutParams(l);
		Common.setupTextFont(explanationText);
		explanationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Common.getFontDp(13));
		explanationText.setGravity(Gravity.CENTER_VERTICAL);
		explanationText.setPadding(Common.percentWidthToPixel(6), 0, Common.percentWidthToPixel(6), 0);
		
		// if the resolution is too low
	    if (Common.pixels <= Common.PIXEL_QVGA)
			explanationText.setVisibility(View.GONE);
	    // Called once here to fill in the explanation for the preset selection, so
	    // explanationText, mode and size must already be assigned. It also runs when the text is
	    // hidden at low resolution.
	    onClick(null);
	    
	    /// return the view
	    root = v;
	}
	
	/**
	 * Enable/disable the control
	 * @param state
	 */
	public void setEnable(boolean state) {
		mode.setEnable(state);
		size.setEnable(state);
		root.findViewById(R.id.lobbyGameInviteButton).setClickable(state);
		root.findViewById(R.id.lobbyGameFooter).setClickable(state);
	}
	
	/**
	 * Refresh the explanation when size or mode is changed
	 */
	@Override
	public void onClick(View view) {
		// Turns the size index back into a size by adding four, and also passes the index plus
		// two. For size index 1 the call gets 5 and 3, along with the mode index.
		explanationText.setText(PregameActivity.getExplanationString(size.selected + 4, size.selected + 2, mode.selected));
	}
}
