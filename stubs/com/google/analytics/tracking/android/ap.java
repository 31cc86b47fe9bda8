/*
 * Stand-in for the Google Analytics SDK's entry point (obfuscated name ap): one instance per
 * process, an opt-out flag, and a tracker per tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class ap {
    private static ap instance;

    boolean optOut;

    private ap() {
    }

    public static synchronized ap a(Context context) {
        if (instance == null) {
            instance = new ap();
        }
        return instance;
    }

    /** Opts out of tracking: screen views are no longer queued. */
    public void a(boolean optOut) {
        this.optOut = optOut;
    }

    /** The tracker for a tracking id. */
    public bn a(String trackingId) {
        return new bn(this, trackingId);
    }
}
