package com.selmedex.scramble.game;

import android.app.Activity;
import android.os.Bundle;

/**
 * This runnable starts a GameActivity asynchronously.
 * 
 */
public class GameLauncher implements Runnable {

	Activity ct;
	Class<?> cls;
	int board_size, game_time, mode, pnpFlag;
	Bundle config;
	boolean finishCurrent;

	/**
	 * Start a game of given configurations.
	 * 
	 * @param ct
	 *            the context in which to launch the game.
	 * @param cls
	 *            the class to be started.
	 * @param boardSize
	 *            the size of board that will be used.
	 * @param gameMode
	 *            the game mode.
	 * @param gameTime
	 *            the length of the game.
	 * @param finishCurrent
	 *            whether we should finish current activity.
	 * @param pnpFlag
	 *            whether we are playing pass and play.
	 */
	public GameLauncher(Activity ct, Class<?> cls, int boardSize, int gameMode,
			int gameTime, boolean finishCurrent, int pnpFlag) {
		this.ct = ct;
		this.board_size = boardSize;
		this.mode = gameMode;
		this.game_time = gameTime;
		this.cls = cls;
		this.finishCurrent = finishCurrent;
		this.pnpFlag = pnpFlag;
	}

	/**
	 * Start a game with predefined Android-style carrying.
	 * 
	 * @param ct
	 *            the context in which to launch the game.
	 * @param cls
	 *            the class to be started.
	 * @param config
	 *            the bundle used to setup the game.
	 * @param finishCurrent
	 *            whether we should finish current activity.
	 */
	public GameLauncher(Activity ct, Class<?> cls, Bundle config,
			boolean finishCurrent) {
		this.ct = ct;
		this.cls = cls;
		this.config = config;
		this.finishCurrent = finishCurrent;
	}

	@Override
	public void run() {
		// Both transitions are set to 0, before starting and again after finishing, so neither
		// side animates. This matches the no-animation flag set on the intent.
		ct.overridePendingTransition(0, 0);
		// With no config the launcher was built from board parameters and a new random board is
		// drawn. Otherwise the given bundle is replayed as is.
		if (config == null)
			ct.startActivity(new GameIntent(ct, cls, board_size, mode,
					game_time, pnpFlag));
		else
			ct.startActivity(new GameIntent(ct, cls, config));
		if (finishCurrent) {
			// finish runs after startActivity, so the new game is already launched when the
			// current activity closes.
			ct.finish();
			ct.overridePendingTransition(0, 0);
		}
	}
}
