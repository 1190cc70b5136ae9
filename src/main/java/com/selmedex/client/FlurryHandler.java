/*
 * Static helpers that forward app events to the Flurry analytics agent. They open and close a
 * session around an activity, send profile fields read from stored user data, and log named events
 * with string parameter maps.
 */
package com.selmedex.client;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.User;

import java.util.Map;
import java.util.TreeMap;

@SuppressLint("ParserError")
public class FlurryHandler {
	private static final String TAG = "FlurryHandler";
		
	/**
	 * Does nothing unless User has been initialized, so no session is opened and no profile is
	 * sent before stored user data can be read.
	 */
	public static void start (Activity starter) {
		if (User.inited) {	
			FlurryAgent.onStartSession(starter, "FLURRY_API_KEY");
			
			int gender = User.loadInt("usg");
			String username = User.loadString("usid");
			
			if (username!=null) FlurryAgent.setUserId(username);
			
			// Stored gender: 0 unknown, 1 male, 2 female
			if (gender==0) FlurryAgent.setGender((byte) -1);
			else if (gender==1) FlurryAgent.setGender((byte) 1);
			else if (gender==2) FlurryAgent.setGender((byte) 0);
					
			// Age is the stored usag value as is, with no range check.
			FlurryAgent.setAge(User.loadInt("usag"));
		}
		
	}
	public static void stop (Activity stopper) {		
		FlurryAgent.onEndSession(stopper);
	}
	
	public static void logGameplay(GameSet game) {
		Map<String, String> map = new TreeMap<String, String>();
		
		int gender = User.loadInt("usg");			
		// Any stored gender other than 0, 1 or 2 leaves the gender key out of the map.
		if (gender==0) map.put("gender", "U");
		else if (gender==1) map.put("gender", "M");
		else if (gender==2) map.put("gender", "F");		
		
		map.put("age", ""+User.loadInt("usag"));
		
		String locale = User.loadString("uslc");
		if (locale!=null) map.put("locale", locale);
		
		FlurryAgent.logEvent("GamePlayModeTime_"+game.getType() , map);
		
	}
	
	/**
	 * The data argument only becomes part of the event name. Extras are numbered in order, so two
	 * extras become dat1 and dat2.
	 */
	public static void logError(String location, String data, Throwable e, String... extra) {
		Map<String, String> map = new TreeMap<String, String>();
		
		int i=1;
		map.put("error", ""+e);
		map.put("trace", Common.getTrace());
		
		for (String ex: extra) {
			map.put("dat"+i++, ex);
		}
		
		FlurryAgent.logEvent("Error_"+location+"_"+data , map);
	}
	
	public static void logAbilityUse (String type) {
		FlurryAgent.logEvent("Ability_"+type);
	}
	
	public static void logInvite (String method) {
		FlurryAgent.logEvent("Invite_"+method);
	}
}
