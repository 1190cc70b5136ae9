/*
 * Loads a fixed set of raw audio resources into one static SoundPool, keyed by this class's int
 * constants, and plays them at the music stream's current volume when the user's sound setting is
 * on. init must run first, because it needs the current activity to build the pool, the id map and
 * the audio service and to compute the volume; until then playSound and playLoopSound do nothing,
 * since the map is null. The volume is cached as a fraction and re-read on the next play once
 * needUpdate is set. Looping sounds keep their stream ids in a map, so stopLoopSound can halt them
 * by the same constant.
 */
package com.selmedex.scramble;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class SoundManager { 

	private static final String TAG = "SoundManager";
	/**
	 * Public, so any caller can set it to make the next play re-read the volume;
	 * updateAudioSetting clears it.
	 */
	public static boolean needUpdate = false;
	
	private static SoundPool mSoundPool; 
	/**
	 * Maps a caller constant to the sample id that SoundPool.load returned for it.
	 */
	private static HashMap<Integer, Integer> mSoundPoolMap; 
	// stream ids of the playing loops, by the caller's constant
	private static HashMap<Integer, Integer> mLoopStreamMap = new HashMap<Integer, Integer>();
	private static AudioManager  mAudioManager;  
	/**
	 * Fraction of the music stream's maximum, used for both channels: for example, level 6 of 15
	 * gives 0.4.
	 */
	private static float streamVolume;
	
	public static final int LETTER_PRESSED_1 = 1;
	public static final int LETTER_PRESSED_2 = 2;
	public static final int LETTER_PRESSED_3 = 3;
	public static final int LETTER_PRESSED_4 = 4;
	public static final int LETTER_PRESSED_5 = 5;
	public static final int LETTER_PRESSED_6 = 6;
	public static final int LETTER_PRESSED_7 = 7;
	public static final int LETTER_PRESSED_8 = 8;
	public static final int LETTER_PRESSED_9 = 9;
	public static final int LETTER_PRESSED_10 = 10;

	/**
	 * CORRECT_n equals 10 + n, which lets playCorrect compute the constant from a word length; 11,
	 * 24 and 26 are not assigned.
	 */
	public static final int CORRECT_2 = 12;
	public static final int CORRECT_3 = 13;
	public static final int CORRECT_4 = 14;
	public static final int CORRECT_5 = 15;
	public static final int CORRECT_6 = 16;
	public static final int CORRECT_7 = 17;
	public static final int CORRECT_8 = 18;
	public static final int CORRECT_9 = 19;
	public static final int CORRECT_10 = 20;
	public static final int WRONG = 21;
	public static final int BTN_PRESSED = 22;
	public static final int TIME_WARN = 23;
	public static final int TIMES_UP = 25;
	public static final int GAME_START = 27;
	public static final int NOTIFICATION = 28;
	public static final int UPGRADE = 29;
	public static final int DOWNGRADE = 31;
	public static final int UPRANK = 30;
	public static final int DOWNRANK = 32;
	public static final int SCORE = 33;
	public static final int ITEM_TICK = 34;
	
	public static void init() { 

		try {
			Context mContext = BaseActivity.getCurrentActivity().getBaseContext();
			// At most 8 streams can play at once, on the music stream type.
			mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0); 
			mSoundPoolMap = new HashMap<Integer, Integer>(); 
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE); 

			addSound(mContext,LETTER_PRESSED_1, R.raw.letterpressed1);
			addSound(mContext,LETTER_PRESSED_2, R.raw.letterpressed2);
			addSound(mContext,LETTER_PRESSED_3, R.raw.letterpressed3);
			addSound(mContext,LETTER_PRESSED_4, R.raw.letterpressed4);
			addSound(mContext,LETTER_PRESSED_5, R.raw.letterpressed5);
			addSound(mContext,LETTER_PRESSED_6, R.raw.letterpressed6);
			addSound(mContext,LETTER_PRESSED_7, R.raw.letterpressed7);
			addSound(mContext,LETTER_PRESSED_8, R.raw.letterpressed8);
			addSound(mContext,LETTER_PRESSED_9, R.raw.letterpressed9);
			addSound(mContext,LETTER_PRESSED_10, R.raw.letterpressed10);

			// CORRECT_2 shares the correct3 resource with CORRECT_3.
			addSound(mContext,CORRECT_2, R.raw.correct3);
			addSound(mContext,CORRECT_3, R.raw.correct3);
			addSound(mContext,CORRECT_4, R.raw.correct4);
			addSound(mContext,CORRECT_5, R.raw.correct5);
			addSound(mContext,CORRECT_6, R.raw.correct6);
			addSound(mContext,CORRECT_7, R.raw.correct7);
			addSound(mContext,CORRECT_8, R.raw.correct8);
			addSound(mContext,CORRECT_9, R.raw.correct9);
			addSound(mContext,CORRECT_10, R.raw.correct10);
			addSound(mContext,WRONG, R.raw.wrong);
			addSound(mContext,BTN_PRESSED, R.raw.btnpressed);
			addSound(mContext,TIME_WARN, R.raw.warn);
			addSound(mContext,TIMES_UP, R.raw.timesup);
			addSound(mContext,GAME_START, R.raw.go);
			addSound(mContext,NOTIFICATION, R.raw.notif);
			addSound(mContext,UPGRADE, R.raw.upgrade);
			addSound(mContext,UPRANK, R.raw.uprank);
			addSound(mContext,DOWNGRADE, R.raw.downgrade);
			addSound(mContext,DOWNRANK, R.raw.downrank);
			addSound(mContext,SCORE, R.raw.score);
			addSound(mContext,ITEM_TICK, R.raw.itemuse);
			// Computes the volume once after loading, so the first plays already have a value.
			updateAudioSetting();
		} catch (BaseActivityNotAvaialbeException e) {
			e.printStackTrace();
		}
	}

	public static void addSound(Context mContext, int Index,int SoundID) { 
		// SoundPool loads asynchronously, so a play issued before a sample finishes loading may be
		// silent; reusing an Index replaces its earlier sample id.
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1)); 
	}

	private static void updateAudioSetting() {
		needUpdate = false;
		streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		// streamVolume is a float, so this division yields a fraction rather than truncating to 0.
		streamVolume /= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 		
	}
	
	public static void playSound(int index) { 
		if (index == ITEM_TICK)
			Log.e(TAG,"Playing item tick");
		if (mSoundPoolMap != null && mSoundPoolMap.get(index)!=null && User.isSoundOn()) {
			if (needUpdate) updateAudioSetting();
			// Priority 1, loop 0 (play once), normal rate.
			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f); 
		}
	}

	public static void playLoopSound(int index) { 
		if (mSoundPoolMap != null && mSoundPoolMap.get(index)!=null && User.isSoundOn()) {
			if (needUpdate) updateAudioSetting();
			// Loop -1 repeats until stopped; only the latest stream id per index is kept.
			mLoopStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 
					1, -1, 1f)); 
		}
	}

	public static void stopLoopSound(int index) { 
		if (mSoundPoolMap != null && mLoopStreamMap.get(index)!=null) {
			// remove returns the stored stream id, so the stream is stopped and forgotten in one
			// step.
			mSoundPool.stop(mLoopStreamMap.remove(index));
		}
	}

	public static void playButtonPressed() {
		playSound(BTN_PRESSED);
	}
	
	public static void playClick(int clickIndex) {
		// Indexes 1–10 equal the LETTER_PRESSED constants, and anything above 10 clamps to the
		// last one; 0 or below has no map entry and plays nothing.
		if (clickIndex>10) playSound(LETTER_PRESSED_10);
		else playSound(clickIndex);
	}

	public static void playLoopedSound(int index) { 
		// Unlike playLoopSound, ignores the user's sound setting and the cached volume, and reads
		// the current music volume on every call.
		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
		streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
		mLoopStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 
				1, -1, 1f)); 
	}
	
	public static void playCorrect(int wordLen) {
		// For example, wordLen 5 gives 12+5-2=15, which is CORRECT_5; lengths over 10 cap at
		// CORRECT_10, and wordLen 1 gives 11, which has no sound.
		playSound(wordLen>10?CORRECT_10:(CORRECT_2+wordLen-2));
	}
}
