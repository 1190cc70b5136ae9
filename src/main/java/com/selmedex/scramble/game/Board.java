/*
 * Builds a square grid of letter buttons from a config Bundle, wrapping each button in a padded
 * frame and, on the playing board, laying bonus markers over cells with a non-zero item value.
 * Letters and items are read row by row at index i * size + j. After construction,
 * changeOrientation rotates every button together, and show and hide play entry and exit
 * animations, each guarded by a flag so that a repeated call does nothing.
 */
package com.selmedex.scramble.game;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.selmedex.scramble.R;

import java.util.ArrayList;

public class Board extends RelativeLayout {
	private static final String TAG = "Board";
	
	public int orientation;
	public boolean isAnswerBoard;
	
	public GameButton [][] buttons;
	public int btn_width;
	Animation hideAnim;
	Animation showAnim;
	private boolean showing = false;
	private Context context;
	
	public Board(Context contex, Bundle conf, int screenWidth, boolean ans) {
		super(contex);
		isAnswerBoard = ans;
		this.context = contex;
		int i, j;
		int bd_size = conf.getInt("board_size");
		char [] bd = conf.getCharArray("board");
		int [] itm = conf.getIntArray("item");
		
		// Integer division: a 480 px width with size 4 gives 120 px cells, and any remainder is
		// left unused.
		btn_width = screenWidth / bd_size;
		
		// For 120 px cells pad is 30, so each frame is 150 px square and reaches 15 px past every
		// side of its cell.
		final int pad = (int) (btn_width * 0.25);
		final int padLeft = pad / 2;
		final int padTop = pad / 2;
		
		int frm_width = btn_width + 2 * padLeft;
		int frm_height = btn_width + 2 * padTop;
		
		buttons = new GameButton[bd_size][bd_size];
		
		ArrayList<View> itemViews = new ArrayList<View>();
		
		for (i = 0; i < bd_size; i++) {
			for (j = 0; j < bd_size; j++) {
				// PUT BUTTON HERE
				if ((itm == null) || isAnswerBoard) {
					buttons[i][j] = new GameButton(context, this, i, j, bd[i * bd_size + j], 0);
				} else {
					buttons[i][j] = new GameButton(context, this, i, j, bd[i * bd_size + j], itm[i * bd_size + j]);
				}
				// ADD BUTTON TO BOARD
				RelativeLayout frm = new RelativeLayout(context);
				{
					// Frames in the last column or row lose one half-pad, so they end at the board
					// edge instead of hanging past it.
					RelativeLayout.LayoutParams frmLp = new RelativeLayout.LayoutParams(
							frm_width - (j == bd_size - 1 ? padLeft : 0), 
							frm_height - (i == bd_size - 1 ? padTop : 0));
					// The negative half-pad margin shifts the oversized frame back so that the
					// button's center stays on its cell's center.
					frmLp.setMargins(btn_width * j - padLeft, btn_width * i - padTop, 0, 0);
					frm.setLayoutParams(frmLp);
					RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(
							btn_width, btn_width);
					// In a full frame the button is centered; in a trimmed edge frame it is pinned
					// to the right or bottom so it still lines up with its cell.
					if (j != bd_size - 1) buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					else buttonLp.addRule(ALIGN_PARENT_RIGHT);
					if (i != bd_size - 1) buttonLp.addRule(RelativeLayout.CENTER_VERTICAL);
					else buttonLp.addRule(ALIGN_PARENT_BOTTOM);
					buttons[i][j].setLayoutParams(buttonLp);
					frm.addView(buttons[i][j]);
					
					addView(frm);
				}
				
				// ADD BONUS TO BOARD
				if (!isAnswerBoard && (itm != null) && (itm[i*bd_size + j] != 0)) {
					RelativeLayout.LayoutParams bonusLp = new RelativeLayout.LayoutParams(btn_width, btn_width);
					bonusLp.setMargins(btn_width * j, btn_width * i, 0, 0);
					View bonus = new View(context);
					bonus.setBackgroundResource(GameButton.bonusRes[itm[i*bd_size+j]]);
					bonus.setLayoutParams(bonusLp);
					addView(bonus);
					
					itemViews.add(bonus);
				}
			}
		}
		// These are raised only after all frames exist, because later frames overlap earlier cells
		// and would otherwise cover their bonuses.
		for (View item : itemViews) {
			item.bringToFront();
		}
		// END BUILDING BOARD
		
		hideAnim = AnimationUtils.loadAnimation(context, R.anim.boardhide);
		showAnim = AnimationUtils.loadAnimation(context, R.anim.boardshow);
		
		// Only the playing board starts invisible; the answer board shows at once.
		if (!isAnswerBoard) this.setVisibility(View.INVISIBLE);
	}
	
	public void changeOrientation(int no) {
		if (orientation != no) {
			AnimationSet aniSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.prepostrotate);
			
			// Angles are negated, so going from orientation 0 to 90 turns the buttons from 0 to
			// -90 degrees about their centers, starting 240 ms in and lasting 250 ms.
			RotateAnimation ani = new RotateAnimation(orientation * -1, no * -1, 
					RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
			aniSet.setFillEnabled(true);
			aniSet.setFillBefore(true);
			ani.setDuration(250);
			ani.setStartOffset(240);
			ani.setInterpolator(new AccelerateDecelerateInterpolator());
			aniSet.addAnimation(ani);
			
			// One animation set is shared by all buttons, and each button records the new
			// orientation for use in its later animations.
			for (GameButton [] row : buttons) {
				for (GameButton button : row) {
					button.rotate(no, aniSet);
				}
			}
			orientation = no;
		}
	}
	
	public void hide() {
		if (showing) {
			showing = false;
			startAnimation(hideAnim);
		}
	}
	
	public void show() {
		if (!showing) {
			showing = true;
			startAnimation(showAnim);
		}
	}
}
