/*
 * Keeps the player's settings, flags and high scores in a private SharedPreferences file,
 * mirroring the often-read values in static fields. init must run before the other methods,
 * because pref and editor are null until then; loadString, loadInt and loadObject call it on
 * demand. Most keys are "Key" plus an underscore-led suffix, and every setter updates its field
 * and commits at once. Board size, time and mode are stored as zero-based offsets and converted
 * back on load.
 */
package com.selmedex.scramble;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class User {

	private static final String TAG = "User";
	private static SharedPreferences pref;
	/**
	 * Key suffixes from an older layout; isLegacy detects them and delegacy deletes them.
	 */
	private static final String[] LEGACY = {"_Size","_GPref","_Time","_Mode","_Rotate","_Sound"};
	private static final String sizeKey = "_SizeT";
	private static final String timeKey = "_TimeT";
	private static final String modeKey = "_ModeT";
	private static final String pushKey = "_Push";
	private static final String gameLobbyPref = "_GPrefT";
	private static final String gameAcknowledged = "_GAck";
	private static final String keyPrefix = "Key";
	private static final String rotateKey = "_RotateT";
	private static final String soundKey = "_SoundT";
	private static final String onlineKey = "_Online";
	private static final String authKey = "_Auth";
	
	private static SharedPreferences.Editor editor;
	/**
	 * score[mode][size-4] holds the older two-level scores, read only to seed highscore.
	 */
	private static int[][] score = new int[3][2];
	/**
	 * Indexed as highscore[mode][size-4][time-1]: modes 0–3, sizes 4–5, times 1–3.
	 */
	private static int[][][] highscore = new int[4][2][3];
	private static int board_size;
	private static int game_mode;
	private static int game_time;
	private static boolean soundOn;
	private static boolean rotateLocked;
	private static boolean allowOnline;
	private static boolean authorized;
	
	public static int getGameAcknowledged(int gameId) {
		// Returns 0 when no step has been stored for this game.
		return pref.getInt(keyPrefix + gameAcknowledged + gameId, 0);
	}
	
	public static void setGameAcknowledged(int gameId, int step) {
		editor.putInt(keyPrefix + gameAcknowledged + gameId, step);
		editor.commit();
	}
	
	public static boolean isAccountAuthorized() {
		return authorized;
	}
	
	public static void setAccountAuthorized(boolean autho) {
		authorized = autho;
		editor.putBoolean(keyPrefix + authKey, autho);
		editor.commit();
	}
	
	public static boolean isAllowOnline() {
		return allowOnline;
	}
	
	public static void setAllowOnline(boolean allow) {
		allowOnline = allow;
		editor.putBoolean(keyPrefix + onlineKey, allow);
		editor.commit();
	}
	
	public static void init(Context context) {

		if (inited) return;
		// A null context falls back to the current activity; if there is none, it returns without
		// setting inited, so a later call can retry.
		if (context == null)
			try {
				pref = BaseActivity.getCurrentActivity().getSharedPreferences("tchppref", Context.MODE_PRIVATE);
			} catch (BaseActivityNotAvaialbeException e) {
				return;
			}
		else {
			pref = context.getSharedPreferences("tchppref", Context.MODE_PRIVATE);
		}
		editor = pref.edit();
		
		// Stored values are offsets: a missing size gives 0+4=4, and missing time and mode both
		// give 1+1=2.
		board_size = pref.getInt(keyPrefix  + sizeKey, 0) + 4;
		game_time = pref.getInt(keyPrefix  + timeKey, 1) + 1;
		game_mode = pref.getInt(keyPrefix  + modeKey, 1) + 1;
	
		soundOn = pref.getBoolean(keyPrefix  + soundKey, true);
		rotateLocked = pref.getBoolean(keyPrefix + rotateKey, false);
		allowOnline = pref.getBoolean(keyPrefix + onlineKey, true);
		authorized = pref.getBoolean(keyPrefix + authKey, false);
		
		// Keys follow "Key_Score" plus digits; for example, mode 0 with size index 1 reads
		// "Key_Score01".
		for (int i=0 ; i<score.length ; i++)
			for (int j=0 ; j<score[0].length ; j++)
				score[i][j] = pref.getInt(keyPrefix + "_Score"+i+j, 0);
		
		// the second time slot falls back to the older two-level score for modes 0-2
		for (int i=0 ; i<highscore.length ; i++)
			for (int j=0 ; j<highscore[0].length ; j++)
				for (int k=0 ; k<highscore[0][0].length ; k++)
					if (k==1 && i!=3)
						highscore[i][j][k] = pref.getInt(keyPrefix + "_Score"+i+j+k, score[i][j]);
					else
						highscore[i][j][k] = pref.getInt(keyPrefix + "_Score"+i+j+k, 0);
		// Set last, so an early return leaves inited false.
		inited = true;
	}

	public static boolean inited = false;
	
	public static boolean isPremium() {
		return true;
	}
	
	public static int getBoard_size() {
		return board_size;
	}

	public static int getGame_time() {
		return game_time;
	}

	public static int getGame_mode() {
		return game_mode;
	}

	public static boolean toggleSound() {
		soundOn = !soundOn;
		editor.putBoolean(keyPrefix + soundKey, soundOn);
		editor.commit();
		return soundOn;
	}

	public static boolean isLegacy() {
		boolean ret = false;
		// True if any one legacy key is present.
		for (String val : LEGACY)
			ret |= pref.contains(keyPrefix+val);
		return ret;
	}
	
	public static void delegacy() {
		for (String val : LEGACY)
			editor.remove(keyPrefix+val);
		editor.commit();
	}
	
	public static boolean isFirstRun(String version) {
		// Each version string has its own flag, which reads true until falsifyFirstRun stores
		// false.
		return pref.getBoolean(keyPrefix+"_"+version, true);
	}

	public static void falsifyFirstRun(String version) {
		editor.putBoolean(keyPrefix+"_"+version, false);
		editor.commit();
	}

	public static boolean toggleRotate() {
		rotateLocked = !rotateLocked;
		editor.putBoolean(keyPrefix + rotateKey, rotateLocked);
		editor.commit();
		return rotateLocked;
	}

	public static boolean isRotateLocked() {
		return rotateLocked;
	}

	public static boolean isSoundOn() {
		return soundOn;
	}

	public static void savePreference(int mode,int size,int time){
		board_size = size;
		game_time = time;
		game_mode = mode;
		// The inverse of init's offsets: size 5 is stored as 1, and time 3 as 2.
		editor.putInt(keyPrefix + sizeKey, size-4);
		editor.putInt(keyPrefix + timeKey, time-1);
		editor.putInt(keyPrefix + modeKey, mode-1);
		editor.commit();
	}

	public static boolean setHighScore(int s , int mode, int size, int time) {
		// Mode must be 0–3, size 4–5 and time 1–3, or the array index throws. A tie is not a new
		// record. For example, mode 2, size 5, time 3 is stored under "Key_Score212".
		if (s <= highscore[mode][size-4][time-1]) return false;
		else {
			highscore[mode][size-4][time-1] = s;
			editor.putInt(keyPrefix + "_Score" + mode + (size-4) + (time-1), s);
			editor.commit(); 
			return true;
		}
	}

	public static int getHighScore( int mode, int size, int time) {
		return highscore[mode][size-4][time-1];
	}

	/**
	 * Static synchronized methods lock on the User class; the other setters share the same editor
	 * without that lock.
	 */
	synchronized public static void saveString(String key, String s) {
		// saveString("x") writes "Key_x", the same key that remove and keyExist build, so they
		// address the same entries.
		editor.putString(keyPrefix+"_"+key, s);
		editor.commit();
	}
	
	synchronized public static String loadString(String key) {
		if (!inited) init(null);
		// Returns null when init found no activity or nothing is stored.
		return inited? pref.getString(keyPrefix+"_"+key, null):null;
	}
	synchronized public static void saveInt(String key, int s) {
		editor.putInt(keyPrefix+"_"+key,s );
		editor.commit();
	}
	synchronized public static int loadInt (String key) {
		if (!inited) init(null);
		return inited? pref.getInt(keyPrefix+"_"+key, 0): 0;
	}

	synchronized public static void saveObject(String key, Object obj) {
		saveString (key, new Gson().toJson(obj));
	}

	synchronized public static Object loadObject(String key, Class<?> cls) {
		Object obj = null;
		try {
			String json = loadString(key);
			// Returns null when nothing is stored; any parse or type failure is swallowed and also
			// yields null.
			if (json != null) obj = new Gson().fromJson(json, cls);	
		} catch (Exception e) {
		}
		return obj;
	}

	public static void remove(String key) {
		editor.remove("Key_"+key);
		editor.commit();
	}
	public static boolean keyExist(String key) {
		return pref.contains("Key_"+key);
	}
	
	public static boolean gameSaveAvailable(int mode){
		// True when any value exists under "sgmst<mode>_t".
		return keyExist("sgmst"+mode+"_t");
	}

	public static int getLobbyGamePreference() {
		return pref.getInt(keyPrefix + gameLobbyPref, 0x18);
	}
	
	public static void setLobbyGamePreference(int value) {
		editor.putInt(keyPrefix + gameLobbyPref, value);
		editor.commit();
	}
	
	public static boolean isPushAllowed() {
		// "Key_" + "_Push" is the same key that togglePush builds with pushKey.
		return pref.getBoolean("Key_" + "_Push", true);
	}

	public static boolean togglePush() {
		// Writes the inverse of the stored value, then reads it back after commit to return the
		// new state.
		if (isPushAllowed()) {
			editor.putBoolean("Key_" + pushKey, false);
		} else {
			editor.putBoolean("Key_" + pushKey, true);
		}
		editor.commit();
		return isPushAllowed();
	}
}
