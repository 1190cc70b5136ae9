package com.flurry.android;

import android.content.Context;

final class SessionStartTask implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean force;

    SessionStartTask(FlurryAgent agent2, Context context2, boolean force2) {
        this.agent = agent2;
        this.context = context2;
        this.force = force2;
    }

    public final void run() {
        if (!agent.w) {
            FlurryAgent.access$300(this.agent, this.context);
        }
        FlurryAgent.access$500(this.agent, this.context, this.force);
    }
}
