/*
 * Runs each given runnable in order on the calling thread, skipping null entries.
 */
package com.selmedex.scramble;

public class FusedRunnable implements Runnable {

	private Runnable[] runnables;

	public FusedRunnable(Runnable... runnables) {
		this.runnables = runnables;
	}

	@Override
	public void run() {
		for (Runnable runnable : runnables)
			if (runnable != null)
				runnable.run();
	}

}
