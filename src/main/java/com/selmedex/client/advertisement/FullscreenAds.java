/*
 * Wraps one fullscreen ad view and a background thread that waits an initial delay, then requests
 * ads until one is loaded. Showing an ad replaces the view with one for the current activity and
 * starts a new loader for it.
 */
package com.selmedex.client.advertisement;

import android.app.Activity;

import com.mobclix.android.sdk.MobclixFullScreenAdView;
import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.BaseActivityNotAvaialbeException;

public class FullscreenAds {
	private static final String TAG = "FullscreenAds";	
	private static final int ADS_LOADFAIL_SLEEP_MIN = 2000;
	private static final int ADS_LOADFAIL_SLEEP_MAX = 30000;	

	/**
	 * Static, so every instance's loader shares the same back-off.
	 */
	private static int currentSleep = 1000;
	
	private long delay;
	private MobclixFullScreenAdView ads;
	
	private class FullscreenAdsLoader implements Runnable {
	
		public void run() {			
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Retry with a doubling back-off until an ad is available
			while (!ads.hasAd()) {			
				// Doubles before each request and is capped: 1000 becomes 2000, 4000, 8000, 16000,
				// then 30000.
				currentSleep = Math.min(currentSleep*2, ADS_LOADFAIL_SLEEP_MAX);							
				ads.requestAd();
								
				try {
					Thread.sleep(currentSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			currentSleep = 1000;
			// A loader started later by show then skips the initial wait.
			delay = 0;
				
		}		
	}
	
	public FullscreenAds (Activity activity, long delay) {			
		ads = new MobclixFullScreenAdView(activity);
		this.delay = delay;	    
			    
	    new Thread (new FullscreenAdsLoader()).start();
	}
	
	public boolean show() {
		if (!ads.hasAd()) return false;
    	
    	ads.displayRequestedAd();	    
	    
	    try {
			ads = new MobclixFullScreenAdView (BaseActivity.getCurrentActivity());
		} catch (BaseActivityNotAvaialbeException e) {		
			e.printStackTrace();
		}
    	
	    new Thread (new FullscreenAdsLoader()).start();
	    
	    return true;
	}	
}
