package com.selmedex.scramble.gameengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selmedex.scramble.Common;

/**
 * Square board of GameButtons, drawn row by row. letters holds the board row-major, so its length
 * is 16 for 4x4 or 25 for 5x5.
 */
public class GameView extends View {
	private static final String TAG = "GameView";

	public GameButton[][] buttons;
	/**
	 * Same width GameButton.loadResources gives each button.
	 */
	public int btn_width;

	public GameView(Context context, char[] letters) {
		super(context);
		int size = (int) Math.round(Math.sqrt(letters.length));
		// The buttons read the cached bitmaps and sizes, so these are loaded first.
		GameButton.loadResources(context, size);
		btn_width = Common.percentWidthToPixel(100) / size;
		buttons = new GameButton[size][size];
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				buttons[i][j] = new GameButton(this, i, j, letters[i * size + j], GameButton.TYPE_NORMAL);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < buttons.length; i++) {
			for (int j = 0; j < buttons[i].length; j++) {
				// Bitmaps of states not loaded on old devices are null, destroyed ones are recycled.
				Bitmap b = buttons[i][j].bitmap;
				if (b != null && !b.isRecycled())
					canvas.drawBitmap(b, j * btn_width, i * btn_width, null);
			}
		}
	}
}
