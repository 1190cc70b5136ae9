/*
 * Keeps a pool of three fullscreen ad slots. init must run before showFullscreenAd, which shows
 * the first slot that has an ad loaded, or nothing if none has.
 */
package com.selmedex.client.advertisement;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementHandler {
	private static final String TAG = "AdvertisementHandler";
	private static final int FULLSCREEN_ADS_POOL = 3;
		
	private static List<FullscreenAds> fads;

	public static void showFullscreenAd() {
		Log.e(TAG, "Showing fullscreen ads");
		
		for (int i=0;i<FULLSCREEN_ADS_POOL;i++) {
			if (fads.get(i).show()) return;
		}		
		
	}		
	
public static void init(Activity activity) {	
		
		fads = new ArrayList<FullscreenAds>();
		
		// Stagger the initial loads of the pooled ads
		for (int i=0;i<FULLSCREEN_ADS_POOL;i++) {
			// Delays are 0, 2000 and 4000 ms.
			fads.add(new FullscreenAds(activity, i*2000));
		}
		
}
				
}
