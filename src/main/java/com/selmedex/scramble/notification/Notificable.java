/*
 * Maps an encoded notification id to the activity class to open and to the id that activity
 * receives. A base instance reports id 0, which selects LobbyActivity.
 */
package com.selmedex.scramble.notification;

import com.selmedex.scramble.lobby.GameSetActivity;
import com.selmedex.scramble.lobby.LobbyActivity;

import java.util.HashMap;

public class Notificable {
	private static HashMap<Integer, Class> classActivityIdMap = new HashMap<Integer, Class>();
	static{
		classActivityIdMap.put(0, LobbyActivity.class);
		classActivityIdMap.put(10, GameSetActivity.class);
	}
	public int getNotificationId(){
		return 0;
	}
	// The digits above the lowest eight select the target activity
	public static Class getClassForId(int notificationId){
		// For example, 1000000123 / 100000000 = 10 selects GameSetActivity; a key that is not in
		// the map returns null.
		return classActivityIdMap.get(notificationId / 100000000);
	}
	public static int getRawId(int notificationId){
		// Keeps the lowest eight digits and adds 900000000, so 1000000123 gives 900000123.
		return notificationId % 100000000 + 900000000;
	}
	
}
