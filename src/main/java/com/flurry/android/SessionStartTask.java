/*
 * Runnable that, when run, initializes the given agent for the context if it is not initialized
 * yet, then starts a session with the force flag passed through.
 */
package com.flurry.android;

import android.content.Context;

final class SessionStartTask implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean force;

    SessionStartTask(FlurryAgent agent, Context context, boolean force) {
        this.agent = agent;
        this.context = context;
        this.force = force;
    }

    public final void run() {
        if (!agent.initialized) {
            FlurryAgent.initialize(this.agent, this.context);
        }
        FlurryAgent.startSession(this.agent, this.context, this.force);
    }
}
