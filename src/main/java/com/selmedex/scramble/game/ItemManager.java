package com.selmedex.scramble.game;

import java.util.Random;

/**
 * 
 * This is where items are made readily available to the rest of the program.
 * 
 */
public class ItemManager {

	/**
	 * Indexed by board size. Each row gives the count of each item type, and index 0 is unused.
	 * Size 5 places 3 of type 1 and 2 of type 2. Sizes below 4 get no items.
	 */
	private static int[][] itemAvail = { new int[0], new int[0], new int[0],
			new int[0], { 0, 2, 1 }, { 0, 3, 2 }, { 0, 5, 3 } };

	/**
	 * Generate a list of items whose index imply positions where these items
	 * will be placed, for instance, item 2 is placed in the first button.
	 * 
	 * @param size
	 *            the game size.
	 * @return the array of items.
	 */
	public static int[] generateItemConfig(int size) {
		int tot = size * size;
		int[] ret = new int[tot];
		for (int x = 0; x < tot; ++x)
			ret[x] = 0;

		for (int type = 1; type < itemAvail[size].length; ++type)
			for (int count = 0; count < itemAvail[size][type]; ++count) {
				Random r = new Random();
				int rn = r.nextInt(tot);
				// A taken cell retries the same count. The row's total must not exceed size *
				// size, or this loop never ends.
				if (ret[rn] != 0) {
					--count;
					continue;
				}
				ret[rn] = type;
			}

		return ret;
	}
}
