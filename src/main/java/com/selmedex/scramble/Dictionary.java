package com.selmedex.scramble;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Word definitions from the raw files da..dz (doo for O, since do is a keyword), one entry
 * WORD!_!definition per line. A file is read when a word of its letter is looked up.
 */
public class Dictionary {

	private static final String TAG = "Dictionary";

	/**
	 * Notified once init has finished, whether or not it succeeded.
	 */
	public static final Object synchronizer = new Object();
	public static volatile boolean inited = false;

	/**
	 * Indexed by letter, 'A' first.
	 */
	private static final int[] files = { R.raw.da, R.raw.db, R.raw.dc, R.raw.dd, R.raw.de, R.raw.df, R.raw.dg,
			R.raw.dh, R.raw.di, R.raw.dj, R.raw.dk, R.raw.dl, R.raw.dm, R.raw.dn, R.raw.doo, R.raw.dp, R.raw.dq,
			R.raw.dr, R.raw.ds, R.raw.dt, R.raw.du, R.raw.dv, R.raw.dw, R.raw.dx, R.raw.dy, R.raw.dz };

	private static Resources resources;

	public static void init() {
		try {
			resources = BaseActivity.getCurrentActivity().getApplicationContext().getResources();
		} catch (Throwable e) {
			Log.e(TAG, "" + e);
		} finally {
			synchronized (synchronizer) {
				inited = true;
				synchronizer.notifyAll();
			}
		}
	}

	/**
	 * @return the whole entry "WORD!_!definition", or null when the word is unknown
	 */
	public static String getDefinition(String word) {
		if (resources == null || word == null || word.length() == 0)
			return null;
		String key = word.toUpperCase(Locale.US) + "!_!";
		int letter = key.charAt(0) - 'A';
		if (letter < 0 || letter >= files.length)
			return null;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resources.openRawResource(files[letter]), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.regionMatches(true, 0, key, 0, key.length()))
					return line;
			}
		} catch (Throwable e) {
			Log.e(TAG, "" + e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Throwable e) {
			}
		}
		return null;
	}
}
