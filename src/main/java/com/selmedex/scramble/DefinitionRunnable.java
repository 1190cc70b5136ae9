/*
 * Looks up a word's definition on a background thread and posts the result to the UI through the
 * activity's handler. It first blocks on Dictionary.synchronizer until the dictionary has loaded.
 * Weak references let a pending lookup outlive its screen without holding its views. The text is
 * written only if the activity is still current and the subject view still shows the same word.
 */
package com.selmedex.scramble;

import android.widget.TextView;

import java.lang.ref.WeakReference;

public class DefinitionRunnable implements Runnable {

	WeakReference<BaseActivity> activity;
	WeakReference<TextView> subject;
	WeakReference<TextView> definition;
	String word;
	String def;

	public DefinitionRunnable(BaseActivity baseActivity, TextView subject, TextView definition, String word) {
		this.activity = new WeakReference<BaseActivity>(baseActivity);
		this.subject = new WeakReference<TextView>(subject);
		this.definition = new WeakReference<TextView>(definition);
		this.word = word;
	}

	@Override
	public void run() {
		// Waits only when the dictionary has not loaded yet; the wait releases the lock until
		// another thread notifies on it.
		synchronized(Dictionary.synchronizer) {
			if (!Dictionary.inited)
				try {
					Dictionary.synchronizer.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		String s = Dictionary.getDefinition(word);
		if (s == null) {
			try {
				if (activity.get() == null || activity.get() != BaseActivity.getCurrentActivity())
					return;
			} catch (BaseActivityNotAvaialbeException e) {
				return;
			}

			activity.get().handler.post(new Runnable() { @Override public void run() {
				// Only reports if the subject still shows this word, so a stale lookup cannot
				// overwrite a newer one.
				if (subject.get() != null && definition.get() != null && subject.get().getText().toString().equalsIgnoreCase(word))
					definition.get().setText("Definition not found.");
			}});
		} else {
			// Results have the form word!_!definition; the limit of 2 keeps any later separators
			// inside the definition, and the word is replaced by its stored form.
			String[] split = s.split("!_!", 2);
			word = split[0];
			def = split[1];

			try {
				if (activity.get() == null || activity.get() != BaseActivity.getCurrentActivity() ||
						subject.get() == null || definition.get() == null)
					return;
			} catch (BaseActivityNotAvaialbeException e) {
				return;
			}

			activity.get().handler.post(new Runnable() { @Override public void run() {
				if (subject.get() != null && definition.get() != null && subject.get().getText().toString().equalsIgnoreCase(word))
					definition.get().setText(def);
			}});
		}
	}

}
