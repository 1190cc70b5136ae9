/*
 * Click handler that plays the button sound and then asks the current activity to show this
 * player's information; it does nothing more if no activity is available.
 */
package com.selmedex.scramble;

import android.view.View;

import com.selmedex.client.Player;

public class PlayerInformationListener implements View.OnClickListener {

	Player player;

	public PlayerInformationListener(Player player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		SoundManager.playButtonPressed();
		try {
			BaseActivity.getCurrentActivity().showPlayerInformation(player);
		} catch (BaseActivityNotAvaialbeException e) {
			e.printStackTrace();
		}
	}

}
