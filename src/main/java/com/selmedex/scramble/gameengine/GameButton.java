/*
 * Holds the letter tiles of a square word board and the bitmaps they are drawn with. Static
 * methods decode and scale each letter's state images into a shared 26-by-5 table, and each
 * instance picks its current bitmap from that table by letter index and state. loadResources must
 * run before any button is built, because it sets the shared tile width and hit radius that the
 * constructor and isInButton read. When Common.isOld is set, only the normal and highlighted
 * images are decoded, and loadResourcesForBoard and unloadResource swap letters per board. Each
 * instance answers hit tests with a circle and adjacency by grid row and column.
 */
package com.selmedex.scramble.gameengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;

public class GameButton {
	private static final String TAG = "GameButton";
	/**
	 * STATE_ values are column indexes into btnRes and bitmapResources, so their order must match
	 * the drawable order in each row.
	 */
	public static final int STATE_NORMAL 		= 0;
	public static final int STATE_HIGHLIGHTED 	= 1;
	public static final int STATE_CORRECT 		= 2;
	public static final int STATE_WRONG 		= 3;
	public static final int STATE_EXISTED		= 4;
	
	/**
	 * A TYPE_ value indexes TYPE_MULTIPLIER, so TYPE_TRIPPLE_WORD (2) yields a multiplier of 3.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_DOUBLE_WORD = 1;				// x2 score
	public static final int TYPE_TRIPPLE_WORD = 2;				// x3 score
	public static final int[] TYPE_MULTIPLIER = {1,2,3};

	private static boolean loaded = false;
	/**
	 * One row per letter, indexed by letter - 'A', and one column per STATE_ constant.
	 */
	private static final int[][] btnRes = {	{R.drawable.game_button_a_normal, R.drawable.game_button_a_highlighted, R.drawable.game_button_a_correct, R.drawable.game_button_a_wrong, R.drawable.game_button_a_existed},
											{R.drawable.game_button_b_normal, R.drawable.game_button_b_highlighted, R.drawable.game_button_b_correct, R.drawable.game_button_b_wrong, R.drawable.game_button_b_existed},
											{R.drawable.game_button_c_normal, R.drawable.game_button_c_highlighted, R.drawable.game_button_c_correct, R.drawable.game_button_c_wrong, R.drawable.game_button_c_existed},
											{R.drawable.game_button_d_normal, R.drawable.game_button_d_highlighted, R.drawable.game_button_d_correct, R.drawable.game_button_d_wrong, R.drawable.game_button_d_existed},
											{R.drawable.game_button_e_normal, R.drawable.game_button_e_highlighted, R.drawable.game_button_e_correct, R.drawable.game_button_e_wrong, R.drawable.game_button_e_existed},
											{R.drawable.game_button_f_normal, R.drawable.game_button_f_highlighted, R.drawable.game_button_f_correct, R.drawable.game_button_f_wrong, R.drawable.game_button_f_existed},
											{R.drawable.game_button_g_normal, R.drawable.game_button_g_highlighted, R.drawable.game_button_g_correct, R.drawable.game_button_g_wrong, R.drawable.game_button_g_existed},
											{R.drawable.game_button_h_normal, R.drawable.game_button_h_highlighted, R.drawable.game_button_h_correct, R.drawable.game_button_h_wrong, R.drawable.game_button_h_existed},
											{R.drawable.game_button_i_normal, R.drawable.game_button_i_highlighted, R.drawable.game_button_i_correct, R.drawable.game_button_i_wrong, R.drawable.game_button_i_existed},
											{R.drawable.game_button_j_normal, R.drawable.game_button_j_highlighted, R.drawable.game_button_j_correct, R.drawable.game_button_j_wrong, R.drawable.game_button_j_existed},
											{R.drawable.game_button_k_normal, R.drawable.game_button_k_highlighted, R.drawable.game_button_k_correct, R.drawable.game_button_k_wrong, R.drawable.game_button_k_existed},
											{R.drawable.game_button_l_normal, R.drawable.game_button_l_highlighted, R.drawable.game_button_l_correct, R.drawable.game_button_l_wrong, R.drawable.game_button_l_existed},
											{R.drawable.game_button_m_normal, R.drawable.game_button_m_highlighted, R.drawable.game_button_m_correct, R.drawable.game_button_m_wrong, R.drawable.game_button_m_existed},
											{R.drawable.game_button_n_normal, R.drawable.game_button_n_highlighted, R.drawable.game_button_n_correct, R.drawable.game_button_n_wrong, R.drawable.game_button_n_existed},
											{R.drawable.game_button_o_normal, R.drawable.game_button_o_highlighted, R.drawable.game_button_o_correct, R.drawable.game_button_o_wrong, R.drawable.game_button_o_existed},
											{R.drawable.game_button_p_normal, R.drawable.game_button_p_highlighted, R.drawable.game_button_p_correct, R.drawable.game_button_p_wrong, R.drawable.game_button_p_existed},
											{R.drawable.game_button_q_normal, R.drawable.game_button_q_highlighted, R.drawable.game_button_q_correct, R.drawable.game_button_q_wrong, R.drawable.game_button_q_existed},
											{R.drawable.game_button_r_normal, R.drawable.game_button_r_highlighted, R.drawable.game_button_r_correct, R.drawable.game_button_r_wrong, R.drawable.game_button_r_existed},
											{R.drawable.game_button_s_normal, R.drawable.game_button_s_highlighted, R.drawable.game_button_s_correct, R.drawable.game_button_s_wrong, R.drawable.game_button_s_existed},
											{R.drawable.game_button_t_normal, R.drawable.game_button_t_highlighted, R.drawable.game_button_t_correct, R.drawable.game_button_t_wrong, R.drawable.game_button_t_existed},
											{R.drawable.game_button_u_normal, R.drawable.game_button_u_highlighted, R.drawable.game_button_u_correct, R.drawable.game_button_u_wrong, R.drawable.game_button_u_existed},
											{R.drawable.game_button_v_normal, R.drawable.game_button_v_highlighted, R.drawable.game_button_v_correct, R.drawable.game_button_v_wrong, R.drawable.game_button_v_existed},
											{R.drawable.game_button_w_normal, R.drawable.game_button_w_highlighted, R.drawable.game_button_w_correct, R.drawable.game_button_w_wrong, R.drawable.game_button_w_existed},
											{R.drawable.game_button_x_normal, R.drawable.game_button_x_highlighted, R.drawable.game_button_x_correct, R.drawable.game_button_x_wrong, R.drawable.game_button_x_existed},
											{R.drawable.game_button_y_normal, R.drawable.game_button_y_highlighted, R.drawable.game_button_y_correct, R.drawable.game_button_y_wrong, R.drawable.game_button_y_existed},
											{R.drawable.game_button_z_normal, R.drawable.game_button_z_highlighted, R.drawable.game_button_z_correct, R.drawable.game_button_z_wrong, R.drawable.game_button_z_existed}	};
	/**
	 * Radius of the hit circle as a fraction of the tile width.
	 */
	private static final float BUTTON_RADIUS = 0.8f;
	private static Bitmap[] resources;
	/**
	 * Shared by all instances; a null entry means that letter and state is not decoded yet.
	 */
	private static Bitmap[][] bitmapResources = new Bitmap[26][5];
	private static int btnWidth;
	/**
	 * Squared hit radius, compared against squared distance so isInButton needs no square root.
	 */
	private static int radSquare;

	private GameView board;
	/**
	 * Current image, replaced by setPressed.
	 */
	Bitmap bitmap;
	/**
	 * Display text: "QU" for a Q tile, otherwise the single letter.
	 */
	String letter;
	private int ind;
	private int row;
	private int col;
	private int type;
	private int centerX;
	private int centerY;
	private boolean pressed;

	public static void loadResources(Context context, int boardSize) {
		// Tiles split the full screen width evenly, e.g. 480 px over a 4-wide board gives 120 px
		// tiles, so the radius is 96 and radSquare is 9216.
		btnWidth = Common.percentWidthToPixel(100)/boardSize;
		radSquare = (int) Math.pow(btnWidth * BUTTON_RADIUS, 2);
		// All 26 letters are requested here; in isOld mode each still gets only its first two
		// states.
		for (char i = 'A'; i <= 'Z'; i++) {
			loadResourceLetter(i,context);
		}
	}
	
	/**
	 * Recycles and nulls every entry, so resourceIsLoaded then reports false and a button built
	 * before reloading would get a null bitmap.
	 */
	public static void destoryResources() {
		for (int i=0;i<bitmapResources.length;i++) {
			for (int j=0;j<bitmapResources[i].length;j++) {
				if (bitmapResources[i][j] != null) {
					bitmapResources[i][j].recycle();
					bitmapResources[i][j] = null;
				}
			}
		}
	}

	public static void loadResourcesForBoard(char[] boardLetter, Context context) {
		// Acts only in isOld mode; in the other mode loadResources has already decoded every
		// letter.
		if (!Common.isOld)
			return;
		// Drop the letters loaded for the previous board
		if (loaded){
			unloadResource();
		}
		
		// Repeated board letters cost nothing extra, since loadResourceLetter skips letters whose
		// normal image is present.
		for (char i : boardLetter) {
			loadResourceLetter(i,context);
		}
		loaded = true;
	}

	private static void loadResourceLetter(char letter, Context context) {
		// The letter must be 'A'..'Z'; anything else gives an index outside the 26 rows.
		int ind = letter - 'A';
		if (bitmapResources[ind][STATE_NORMAL] == null){	// Only load if not already loaded
			// Full mode decodes all five states; isOld mode decodes only normal and highlighted,
			// leaving correct, wrong and existed null.
			if (!Common.isOld){
				for (int j = 0; j<5; j++) {
					BitmapFactory.decodeResource(context.getResources(),btnRes[ind][j]);
					// Each image is scaled to a btnWidth square so it fills exactly one grid cell.
					bitmapResources[ind][j] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),btnRes[ind][j]),btnWidth,btnWidth,true);
				}				
			} else {
				for (int j = 0; j<2; j++) {
					BitmapFactory.decodeResource(context.getResources(),btnRes[ind][j]);
					bitmapResources[ind][j] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),btnRes[ind][j]),btnWidth,btnWidth,true);
				}
			}
		}
	}
	
	/**
	 * A recycled bitmap counts as not loaded, as does a null one.
	 */
	public static boolean resourceIsLoaded(char c) {
		int ind = c - 'A';
		return (bitmapResources[ind][STATE_NORMAL] != null) && !bitmapResources[ind][STATE_NORMAL].isRecycled();
	}

	/**
	 * Acts only in isOld mode and only after loadResourcesForBoard has set loaded; it clears the
	 * whole table, not just the board's letters.
	 */
	public static void unloadResource() {
		if (!Common.isOld)
			return;
		if (loaded) {
			for (int i=0;i<bitmapResources.length;i++) {
				for (int j=0;j<bitmapResources[i].length;j++) {
					if (bitmapResources[i][j] != null) {
						bitmapResources[i][j].recycle();
						bitmapResources[i][j] = null;
					}
				}
			}
			loaded = false;
		}
	}

	public static void unloadResources() {
		if (resources != null) {
			for (int i=0;i<resources.length;i++) {
				resources[i].recycle();
				resources[i] = null;
			}
			resources = null;
		}
	}

	public boolean isPressed() {
		return pressed;
	}

	/**
	 * A pressed tile always shows the highlighted image whatever mode is passed; on release, mode
	 * picks the state image, which in isOld mode is null for states above highlighted.
	 */
	public void setPressed(boolean pressed, int mode) {
		this.pressed = pressed;
		if (pressed)
			bitmap = bitmapResources[ind][STATE_HIGHLIGHTED];
		else
			bitmap = bitmapResources[ind][mode];
		
		// Asks the owning view to redraw so the new image appears.
		board.invalidate();
	}

	public int getType() {
		return type;
	}
	
	/**
	 * A Q tile shows "QU" but still indexes images by 'Q'.
	 */
	public GameButton(GameView boardPanel, int row, int col, char letter, int type) {
		if (letter=='Q') 
			this.letter = "QU";
		else 
			this.letter = letter + "";
			
		this.board = boardPanel;
		this.ind = letter - 'A';
		this.row = row;
		this.col = col;
		this.type = type;
		this.bitmap = bitmapResources[ind][GameButton.STATE_NORMAL];
		// Centre of the cell in pixels, e.g. column 2 with 120 px tiles gives 2*120 + 60 = 300.
		this.centerX = btnWidth*col + btnWidth/2;
		this.centerY = btnWidth*row + btnWidth/2;
		this.pressed = false;
	}

	/**
	 * The boundary counts as inside; at 0.8 of a tile width the circle reaches past the tile's own
	 * edges, which lie half a width from the centre.
	 */
	public boolean isInButton(int eventX, int eventY) {
		return (radSquare >= Math.pow(eventX - this.centerX,2) + Math.pow(eventY - this.centerY,2));
	}

	/**
	 * True for the eight surrounding cells and for the same cell, e.g. (1,1) with (2,2) is near
	 * but (1,1) with (3,1) is not.
	 */
	public boolean isNearTo(GameButton other) {
		return (this.row >= other.row - 1) && (this.row <= other.row + 1) && (this.col >= other.col - 1) && (this.col <= other.col + 1); 
	}

	
}
