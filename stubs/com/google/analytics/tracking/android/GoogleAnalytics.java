/*
 * Stand-in for the Google Analytics SDK's entry point: one instance per process, an opt-out flag,
 * and a tracker per tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    boolean optOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Opts out of tracking: screen views are no longer queued. */
    public void setAppOptOut(boolean optOut) {
        this.optOut = optOut;
    }

    /** The tracker for a tracking id. */
    public Tracker getTracker(String trackingId) {
        // Makes a new Tracker on each call; the SDK returns the same tracker for an id.
        return new Tracker(this, trackingId);
    }
}
