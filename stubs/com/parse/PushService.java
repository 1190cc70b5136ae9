// Stand-in for the Parse push library: subscribing only records the channel.
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class PushService {
	private static final Set<String> channels = new LinkedHashSet<String>();

	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
		channels.add(channel);
	}

	/** The channels subscribed so far (a copy). */
	public static synchronized Set<String> getSubscriptions(Context context) {
		return new LinkedHashSet<String>(channels);
	}
}
