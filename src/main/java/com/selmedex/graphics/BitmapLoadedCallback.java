/*
 * Single-method callback handed to BitmapWrapper's constructor, receiving a BitmapWrapper.
 */
package com.selmedex.graphics;

public interface BitmapLoadedCallback {

	public void onBitmapLoaded(BitmapWrapper wrapper);
}
