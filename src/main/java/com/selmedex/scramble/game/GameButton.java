/*
 * A single board cell: draws a letter tile whose background follows its state (normal,
 * highlighted, correct, wrong, existed), tests whether a touch point falls on it, and plays press,
 * release and two-stage transform animations. Scaled backgrounds are cached in static tables
 * shared by every button, filled by loadResources or, when Common.isOld is set, by
 * loadResourcesForBoard with only the letters on the board. Because a view holds one animation at
 * a time, each animation started while the board is rotated carries a fixed rotation at the
 * current angle so the tile keeps its orientation.
 */
package com.selmedex.scramble.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.TableRow;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;

public class GameButton extends View {
	private static final String TAG = "Button";

	/**
	 * View ids are row * 10 + this + col, so row 2, column 3 gets 1023; ids stay distinct while
	 * columns are fewer than ten.
	 */
	public static final int BTN_ID_START = 1000;

	public static final int STATE_NORMAL = 0;
	public static final int STATE_HIGHLIGHTED = 1;
	public static final int STATE_CORRECT = 2;
	public static final int STATE_WRONG = 3;
	public static final int STATE_EXISTED = 4;

	private static final int UNHIGHLIGHT_DELAY_MS = 150;

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_DOUBLE_WORD = 1;
	public static final int TYPE_TRIPPLE_WORD = 2;
	
	/**
	 * Indexed by a button's type: 0 scores once, 1 twice, 2 three times.
	 */
	public static final int[] TYPE_MULTIPLIER = {1, 2, 3};

	/**
	 * Indexed by a cell's item value; slot 0 is never used, since Board adds a marker only for
	 * non-zero items.
	 */
	public static final int [] bonusRes = {
		0,
		R.drawable.game_bonus_2,
		R.drawable.game_bonus_3,
	};
	
	/**
	 * Radius of the touch circle as a fraction of the button width.
	 */
	private static final float contentRatio = 0.42f;
	/**
	 * Side in pixels of every cached bitmap, shared by all buttons and set before any letter is
	 * loaded.
	 */
	private static int width;
	private static boolean loaded = false;
	/**
	 * One row per letter A to Z; the columns follow the STATE_ constants, so btnRes[letter][state]
	 * gives the matching image.
	 */
	private static final int[][] btnRes = { { R.drawable.game_button_a_normal, 
			R.drawable.game_button_a_highlighted,
			R.drawable.game_button_a_correct, R.drawable.game_button_a_wrong,
			R.drawable.game_button_a_existed },
			{ R.drawable.game_button_b_normal, R.drawable.game_button_b_highlighted,
					R.drawable.game_button_b_correct, R.drawable.game_button_b_wrong,
					R.drawable.game_button_b_existed },
			{ R.drawable.game_button_c_normal, R.drawable.game_button_c_highlighted,
					R.drawable.game_button_c_correct, R.drawable.game_button_c_wrong,
					R.drawable.game_button_c_existed },
			{ R.drawable.game_button_d_normal, R.drawable.game_button_d_highlighted,
					R.drawable.game_button_d_correct, R.drawable.game_button_d_wrong,
					R.drawable.game_button_d_existed },
			{ R.drawable.game_button_e_normal, R.drawable.game_button_e_highlighted,
					R.drawable.game_button_e_correct, R.drawable.game_button_e_wrong,
					R.drawable.game_button_e_existed },
			{ R.drawable.game_button_f_normal, R.drawable.game_button_f_highlighted,
					R.drawable.game_button_f_correct, R.drawable.game_button_f_wrong,
					R.drawable.game_button_f_existed },
			{ R.drawable.game_button_g_normal, R.drawable.game_button_g_highlighted,
					R.drawable.game_button_g_correct, R.drawable.game_button_g_wrong,
					R.drawable.game_button_g_existed },
			{ R.drawable.game_button_h_normal, R.drawable.game_button_h_highlighted,
					R.drawable.game_button_h_correct, R.drawable.game_button_h_wrong,
					R.drawable.game_button_h_existed },
			{ R.drawable.game_button_i_normal, R.drawable.game_button_i_highlighted,
					R.drawable.game_button_i_correct, R.drawable.game_button_i_wrong,
					R.drawable.game_button_i_existed },
			{ R.drawable.game_button_j_normal, R.drawable.game_button_j_highlighted,
					R.drawable.game_button_j_correct, R.drawable.game_button_j_wrong,
					R.drawable.game_button_j_existed },
			{ R.drawable.game_button_k_normal, R.drawable.game_button_k_highlighted,
					R.drawable.game_button_k_correct, R.drawable.game_button_k_wrong,
					R.drawable.game_button_k_existed },
			{ R.drawable.game_button_l_normal, R.drawable.game_button_l_highlighted,
					R.drawable.game_button_l_correct, R.drawable.game_button_l_wrong,
					R.drawable.game_button_l_existed },
			{ R.drawable.game_button_m_normal, R.drawable.game_button_m_highlighted,
					R.drawable.game_button_m_correct, R.drawable.game_button_m_wrong,
					R.drawable.game_button_m_existed },
			{ R.drawable.game_button_n_normal, R.drawable.game_button_n_highlighted,
					R.drawable.game_button_n_correct, R.drawable.game_button_n_wrong,
					R.drawable.game_button_n_existed },
			{ R.drawable.game_button_o_normal, R.drawable.game_button_o_highlighted,
					R.drawable.game_button_o_correct, R.drawable.game_button_o_wrong,
					R.drawable.game_button_o_existed },
			{ R.drawable.game_button_p_normal, R.drawable.game_button_p_highlighted,
					R.drawable.game_button_p_correct, R.drawable.game_button_p_wrong,
					R.drawable.game_button_p_existed },
			{ R.drawable.game_button_q_normal, R.drawable.game_button_q_highlighted,
					R.drawable.game_button_q_correct, R.drawable.game_button_q_wrong,
					R.drawable.game_button_q_existed },
			{ R.drawable.game_button_r_normal, R.drawable.game_button_r_highlighted,
					R.drawable.game_button_r_correct, R.drawable.game_button_r_wrong,
					R.drawable.game_button_r_existed },
			{ R.drawable.game_button_s_normal, R.drawable.game_button_s_highlighted,
					R.drawable.game_button_s_correct, R.drawable.game_button_s_wrong,
					R.drawable.game_button_s_existed },
			{ R.drawable.game_button_t_normal, R.drawable.game_button_t_highlighted,
					R.drawable.game_button_t_correct, R.drawable.game_button_t_wrong,
					R.drawable.game_button_t_existed },
			{ R.drawable.game_button_u_normal, R.drawable.game_button_u_highlighted,
					R.drawable.game_button_u_correct, R.drawable.game_button_u_wrong,
					R.drawable.game_button_u_existed },
			{ R.drawable.game_button_v_normal, R.drawable.game_button_v_highlighted,
					R.drawable.game_button_v_correct, R.drawable.game_button_v_wrong,
					R.drawable.game_button_v_existed },
			{ R.drawable.game_button_w_normal, R.drawable.game_button_w_highlighted,
					R.drawable.game_button_w_correct, R.drawable.game_button_w_wrong,
					R.drawable.game_button_w_existed },
			{ R.drawable.game_button_x_normal, R.drawable.game_button_x_highlighted,
					R.drawable.game_button_x_correct, R.drawable.game_button_x_wrong,
					R.drawable.game_button_x_existed },
			{ R.drawable.game_button_y_normal, R.drawable.game_button_y_highlighted,
					R.drawable.game_button_y_correct, R.drawable.game_button_y_wrong,
					R.drawable.game_button_y_existed },
			{ R.drawable.game_button_z_normal, R.drawable.game_button_z_highlighted,
					R.drawable.game_button_z_correct, R.drawable.game_button_z_wrong,
					R.drawable.game_button_z_existed }, };

	/**
	 * Same layout as btnRes; a null first slot means that letter is not cached yet.
	 */
	private static Drawable[][] drawable = new Drawable[26][5];

	int row;
	int col;
	int state;
	int type;
	int letterIndex;
	String letter;
	int btnWidth;
	Board board;
	int orientation = 0;

	/**
	 * Cell center in board coordinates, so touch points must be given relative to the board, not
	 * the button.
	 */
	int centerX, centerY;
	int radsq;

	private boolean pressed;

	private Animation pressedAnim;
	private Animation unpressedAnim;
	private Animation transformAnimStart;
	private Animation transformAnimEnd;

	/**
	 * Handler made on the thread that builds the button; it resets a result color after a delay.
	 */
	Unhilighter unhighlighter = new Unhilighter();

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Loads all 26 letters once, sized for a four-column grid at full screen width.
	 */
	public static void loadResources(Context c) {
		if (!loaded) {
			width = Common.percentWidthToPixel(100) / 4;
			for (char i = 'A'; i <= 'Z'; i++) {
				loadResourceLetter(i, c);
			}
			loaded = true;
		}
	}

	/**
	 * Sizes tiles for the board's own grid: 16 letters give a square root of 4, so a quarter of
	 * the width. Any earlier cache is cleared first so only this board's letters stay in memory.
	 */
	public static void loadResourcesForBoard(char[] board, Context c) {
		if (Common.isOld) {
			width = Common.percentWidthToPixel(100) / (int) Math.sqrt(board.length);
			if (loaded)
				unloadResource();
			for (char i : board) {
				loadResourceLetter(i, c);
			}
			loaded = true;
		}
	}

	private static void loadResourceLetter(char l, Context c) {
		int letterOffset = (l - 'A');
		// Letters already cached are skipped, which also keeps duplicates on a board from loading
		// twice.
		if (drawable[letterOffset][0] == null) {
			if (!Common.isOld) {
				for (int i = 0; i < 5; i++) {
					Bitmap b = BitmapFactory.decodeResource(c.getResources(),
							btnRes[letterOffset][i]);
					// The scaled bitmap comes from a second decode, so recycling b does not affect
					// it.
					Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
							c.getResources(), btnRes[letterOffset][i]), width, width, true);
					b.recycle();
					drawable[letterOffset][i] = new BitmapDrawable(c.getResources(), scaled);
				}
			} else {
				for (int i = 0; i < 5; i++) {
					Bitmap b = BitmapFactory.decodeResource(c.getResources(),
							btnRes[letterOffset][i]);
					Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
							c.getResources(), btnRes[letterOffset][i]), width, width, true);
					b.recycle();
					drawable[letterOffset][i] = new BitmapDrawable(c.getResources(), scaled);
				}
			}
		}
	}

	public static boolean resourceIsLoaded(char l) {
		int letterOffset = (l - 'A');
		return (drawable[letterOffset][0] != null);
	}

	public static void unloadResource() {
		if (Common.isOld) {
			for (int i = 0; i < drawable.length; i++) {
				for (int j = 0; j < drawable[i].length; j++) {
					drawable[i][j] = null;
				}
			}
			loaded = false;
		}
	}

	/**
	 * The letter must be an upper-case A to Z, since letterIndex indexes the 26-row tables
	 * directly.
	 */
	public GameButton(Context c, Board b, int i, int j, char l, int type) {
		super(c);
		// Q is shown as the pair "QU".
		if (l == 'Q')
			letter = "QU";
		else
			letter = ("" + l);
		int btn_width = b.btn_width;
		board = b;
		row = i;
		col = j;
		this.type = type;
		letterIndex = l - 'A';
		btnWidth = btn_width;
		setId(row * 10 + BTN_ID_START + col);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(btn_width, btn_width);
		setLayoutParams(lp);
		state = STATE_NORMAL;
		changeState(state);
		centerX = btn_width * col + btn_width / 2;
		centerY = btn_width * row + btn_width / 2;
		// With a 120 px button the radius is 50.4 px, so radsq is 2540 after truncation.
		radsq = (int) Math.pow(contentRatio * btn_width, 2);
		// Lighter press and release animations are used when Common.isSlow is set.
		if (Common.isSlow) pressedAnim = AnimationUtils.loadAnimation(c,
				R.anim.buttonpressed_lite);
		else pressedAnim = AnimationUtils.loadAnimation(c, R.anim.buttonpressed);
		if (Common.isSlow) unpressedAnim = AnimationUtils.loadAnimation(c,
				R.anim.buttonunpressed_lite);
		else unpressedAnim = AnimationUtils.loadAnimation(c, R.anim.buttonunpressed);
		transformAnimStart = AnimationUtils.loadAnimation(c, R.anim.buttontransformstart);
		transformAnimStart.setAnimationListener(transformListener);
		transformAnimEnd = AnimationUtils.loadAnimation(c, R.anim.buttontransformend);
	}

	/**
	 * A point 50 px right of center on a 120 px button is inside (2500 <= 2540), while a point
	 * near a corner is outside, so a drag passing between neighbors does not catch them.
	 */
	public boolean isInButton(int x, int y) {
		double rad = Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2);
		return (radsq >= rad);
	}

	/**
	 * Acts only on a change: pressing an unpressed button highlights it, releasing a pressed one
	 * applies unpressState, and a repeated call just stores the flag.
	 */
	public void setPressed(boolean pressed, final int unpressState) {
		if (!isPressed() && pressed) {
			changeState(STATE_HIGHLIGHTED);
			// The one-millisecond rotation from the current angle to itself, with fill before and
			// after, keeps the tile turned while the press animation runs.
			if (orientation != 0) {
				AnimationSet aniSet = new AnimationSet(true);
				aniSet.addAnimation(pressedAnim);
				RotateAnimation ani = new RotateAnimation(orientation * -1, orientation * -1,
						RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF,
						.5f);
				ani.setDuration(1);
				aniSet.setFillEnabled(true);
				aniSet.setFillBefore(true);
				aniSet.addAnimation(ani);
				aniSet.setFillAfter(true);
				startAnimation(aniSet);
			} else {
				startAnimation(pressedAnim);
			}
		} else if (isPressed() && !pressed) {
			changeState(unpressState);
			// A result color stays for 150 ms before Unhilighter returns the tile to normal;
			// releasing to normal needs no reset.
			if (unpressState != STATE_NORMAL)
				unhighlighter.sendMessageDelayed(new Message(), UNHIGHLIGHT_DELAY_MS);
			AnimationSet aniSet = new AnimationSet(true);
			aniSet.addAnimation(unpressedAnim);
			RotateAnimation ani = new RotateAnimation(orientation * -1, orientation * -1,
					RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
			aniSet.setFillEnabled(true);
			aniSet.setFillBefore(true);
			ani.setDuration(1);
			aniSet.addAnimation(ani);
			// The release set is not filled after, so when it ends a new one-millisecond rotation
			// with fill after puts the tile back at its angle.
			aniSet.setAnimationListener(new Animation.AnimationListener() {
				RotateAnimation ani1;

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ani1 = new RotateAnimation(orientation * -1, orientation * -1,
							RotateAnimation.RELATIVE_TO_SELF, .5f,
							RotateAnimation.RELATIVE_TO_SELF, .5f);
					ani1.setFillAfter(true);
					ani1.setDuration(1);
					startAnimation(ani1);
				}
			});
			startAnimation(aniSet);
		}
		// Stored last, so the isPressed checks above still see the previous value.
		this.pressed = pressed;
	}

	@Override
	public boolean isPressed() {
		return this.pressed;
	}

	public void transformTo(int newState) {
		// Only the state is stored here; the background changes when transformListener sees the
		// first half end, midway through the animation.
		state = newState;
		if (orientation != 0) {
			AnimationSet aniSet = new AnimationSet(true);
			aniSet.addAnimation(transformAnimStart);
			RotateAnimation ani = new RotateAnimation(orientation * -1, orientation * -1,
					RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
			ani.setDuration(1);
			aniSet.setFillEnabled(true);
			aniSet.setFillBefore(true);
			aniSet.addAnimation(ani);
			aniSet.setFillAfter(true);
			startAnimation(aniSet);
		} else {
			startAnimation(transformAnimStart);
		}
	}

	public void untransform() {
		transformTo(STATE_NORMAL);
	}

	/**
	 * The new angle is kept so that later press, release and transform animations hold it.
	 */
	public void rotate(int no, Animation ani) {
		this.orientation = no;
		startAnimation(ani);
	}

	/**
	 * Uses the cached scaled drawable once loaded is set, otherwise the raw resource at its own
	 * size.
	 */
	public void changeState(int newState) {
		if (loaded)
			setBackgroundDrawable(drawable[letterIndex][newState]);
		else {
			setBackgroundResource(btnRes[letterIndex][newState]);
		}
		state = newState;
	}

	/**
	 * True for the eight surrounding cells and also for the button itself.
	 */
	public boolean isNearTo(GameButton a) {
		return (row >= a.row - 1) && (row <= a.row + 1) && (col >= a.col - 1) && (col <= a.col + 1);
	}
	
	/**
	 * Attached only to transformAnimStart, so it runs once per transform, between the two halves.
	 */
	private Animation.AnimationListener transformListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// This applies the background of the state given to transformTo between the two halves
			// of the transform animation.
			changeState(state);
			if (orientation != 0) {
				AnimationSet aniSet = new AnimationSet(true);
				aniSet.addAnimation(transformAnimEnd);
				RotateAnimation ani = new RotateAnimation(orientation * -1, orientation * -1,
						RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF,
						.5f);
				aniSet.setFillEnabled(true);
				aniSet.setFillBefore(true);
				ani.setDuration(1);
				aniSet.addAnimation(ani);
				aniSet.setFillAfter(true);
				startAnimation(aniSet);
			} else
				startAnimation(transformAnimEnd);
		}
	};

	private class Unhilighter extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// If the button was pressed again within the delay, its highlight is left in place.
			if (state != STATE_HIGHLIGHTED)
				changeState(STATE_NORMAL);
		}
	}

}
