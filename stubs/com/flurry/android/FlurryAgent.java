// Stand-in for the Flurry analytics library: keeps sessions and events in memory and sends nothing.
// SessionStartTask calls initialize and startSession, which are package-private for it.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	private static final FlurryAgent agent = new FlurryAgent();
	private static final List<String> events = new ArrayList<String>();
	private static int sessions;
	private static String apiKey;
	private static String userId;
	private static byte gender = -1;
	private static int age;

	/** True once the agent is initialized (read by SessionStartTask). */
	boolean initialized;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		new SessionStartTask(agent, context, false).run();
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0) sessions--;
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void setGender(byte g) {
		gender = g;
	}

	public static synchronized void setAge(int a) {
		age = a;
	}

	public static void logEvent(String event) {
		logEvent(event, null);
	}

	public static synchronized void logEvent(String event, Map<String, String> parameters) {
		events.add(parameters == null ? event : event + parameters);
	}

	/** For tests: the events logged so far, each as its name followed by its parameters if any. */
	public static synchronized List<String> getLoggedEvents() {
		return new ArrayList<String>(events);
	}

	/** For tests: sessions started and not yet ended. */
	public static synchronized int getOpenSessionCount() {
		return sessions;
	}

	/** Initializes the agent (called by SessionStartTask). */
	static void initialize(FlurryAgent a, Context context) {
		a.initialized = true;
	}

	/** Starts a session (called by SessionStartTask). */
	static void startSession(FlurryAgent a, Context context, boolean force) {
		sessions++;
	}
}
