/*
 * Turns touches on the board into a path of adjacent letter tiles. onTouch maps a point to a grid
 * cell by dividing by the tile width. It accepts the cell only if the point lies inside that
 * tile's hit circle, the tile neighbours the last one in log, and the cell is next to the last
 * accepted cell. A newly accepted tile is highlighted and appended to log, and moving back onto
 * the second-to-last tile pops the last one. submitAnswer resets the cell markers; clearAnswer
 * also un-highlights and empties log.
 */
package com.selmedex.scramble.gameengine;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selmedex.scramble.SoundManager;

import java.util.ArrayList;

public class TouchPanel implements View.OnTouchListener{
	private static final String TAG = "TouchPanel";
	GameButton[][] buttons;
	/**
	 * Selected tiles in the order they were chosen.
	 */
	ArrayList<GameButton> log = new ArrayList<GameButton>();
	GameActivity activity;
	/**
	 * last_row/last_col hold the cell of the last accepted event so repeated moves inside one cell
	 * are ignored; last_valid_* hold the cell last added or returned to.
	 */
	private int last_row;
	private int last_col;
	private int last_valid_col;
	private int last_valid_row;
	private int btn_width;
	private int size;
	private boolean isDrag = false;
	public int panelId;

	
	public TouchPanel(GameActivity activity) {
		this.activity = activity;
		this.buttons = activity.board.buttons;
		this.btn_width = activity.board.btn_width;
		// Treats the grid as square, using the width of row 0 for both bounds.
		this.size = buttons[0].length;
		this.last_valid_col = -1;
		this.last_valid_row = -1;
		this.last_row = -1;
		this.last_col = -1;
		this.panelId = 1;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Lifting after a single tile only clears drag mode, leaving that tile selected; after a
		// drag across several tiles it submits.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if (log.size() == 1){
				isDrag = false;
			} else if (isDrag) {
				if (log.size() != 0) 
					submitAnswer();
			}
			return true;
		}
	    Log.e(TAG,"TOuched");
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Integer division gives the cell, e.g. x = 250 with 120 px tiles is column 2.
		int col = x / btn_width;
		int row = y / btn_width;
		// A move with nothing selected is ignored, so a path must begin with a touch down on a
		// tile.
		if ( (event.getAction() == MotionEvent.ACTION_MOVE) && (log.size() == 0)) {
			return true;
		}
		
		if ((col >= 0) && (col < size) && (row >= 0) && (row < size)
				&& ((event.getAction() == MotionEvent.ACTION_DOWN)
				|| (!((last_row == row) && (last_col == col))))
				&& buttons[row][col].isInButton(x, y)
				&& ( (log.size() <= 0) || buttons[row][col].isNearTo(log.get(log.size() - 1)) )
				&& ((event.getAction() == MotionEvent.ACTION_DOWN)
				|| (last_valid_row == -1)
				|| ((last_valid_row - 1 <= row) && (row <= last_valid_row + 1)
				&& (last_valid_col - 1 <= col) && (col <= last_valid_col + 1))) )
		{

			last_row = row;
			last_col = col;
			if (!buttons[row][col].isPressed()) {
				Log.e(TAG,"reg");
				buttons[row][col].setPressed(true,GameButton.STATE_NORMAL);
				log.add(buttons[row][col]);
				SoundManager.playClick(3);
				last_valid_col = col;
				last_valid_row = row;
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					isDrag = true;
				}
			} else {
				// Touching down on an already selected tile submits the current path.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					submitAnswer();
				} else {
					// Moving back onto the previous button undoes the last selection; with one
					// selected button there is none.
					GameButton previous = log.size() > 1 ? log.get(log.size() - 2) : null;
					if (buttons[row][col] == previous) {
						log.remove(log.size() - 1).setPressed(false,GameButton.STATE_NORMAL);
						last_valid_col = col;
						last_valid_row = row;
					} 
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						isDrag = true;
					} 									
				}
			}
		}
		return true;
	}

	public void submitAnswer() {
		if (log.size() != 0) {
			last_valid_col = -1;
			last_valid_row = -1;	
			last_row = -1;
			last_col = -1;
		}
	}

	public void clearAnswer() {
		while(log.size() != 0)
			log.remove(0).setPressed(false,GameButton.STATE_NORMAL);
		last_valid_col = -1;
		last_valid_row = -1;	
		last_row = -1;
		last_col = -1;
	}
}
