// Stand-in for the Mobclix ads library's full-screen ad: requestAd loads at once, displayRequestedAd shows
// nothing and only counts.
package com.mobclix.android.sdk;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

public class MobclixFullScreenAdView {
	private static final AtomicInteger displayCount = new AtomicInteger();

	private volatile boolean hasAd;

	public MobclixFullScreenAdView(Activity activity) {
	}

	public boolean hasAd() {
		return hasAd;
	}

	public void requestAd() {
		hasAd = true;
	}

	/** Counts one display when an ad was loaded; the loaded ad is then used up. */
	public void displayRequestedAd() {
		if (hasAd) {
			hasAd = false;
			displayCount.incrementAndGet();
		}
	}

	/** For tests: ads displayed so far by all views. */
	public static int getDisplayCount() {
		return displayCount.get();
	}
}
