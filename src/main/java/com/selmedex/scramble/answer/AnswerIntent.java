/*
 * Builds the intent that opens the answer screen, carrying the game's settings and results in a
 * bundle under "config". One constructor passes a ready bundle through; the other takes the bundle
 * from a GameIntent and, in mode 2, first adds the stored score multipliers. Both turn off the
 * opening animation.
 */
package com.selmedex.scramble.answer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selmedex.scramble.User;
import com.selmedex.scramble.game.GameIntent;

import java.util.ArrayList;

public class AnswerIntent extends Intent {
	public AnswerIntent(Context packageContext, Class<?> cls, Bundle config) {
		super(packageContext, cls);
		
		putExtra("config", config);
		addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}
	
	@SuppressWarnings("unchecked")
	public AnswerIntent(Context packageContext, Class<?> cls, GameIntent gameIntent) {
		super(packageContext, cls);
		
		Bundle config = gameIntent.getBundleExtra("config");
		// Load bonuses.
		if (config.getInt("mode") == 2) {
			// Stored under the game's id plus "_s", so id 7 reads "7_s"; if nothing is stored, the
			// bundle is left without bonuses.
			ArrayList<Double> storedBonuses = (ArrayList<Double>)User.loadObject(config.getInt("id") + "_s", ArrayList.class);
			if (storedBonuses != null) {
				// The boxed list is copied into a double[] because the bundle stores a primitive
				// array under "bonuses".
				double []bonuses = new double[storedBonuses.size()];
				for (int j=0; j<bonuses.length; ++j) {
					bonuses[j] = storedBonuses.get(j);
				}
				
				config.putDoubleArray("bonuses", bonuses);
			}
		}
		
		putExtra("config", config);
		addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}
}
