/*
 * Stand-in for the Google Analytics SDK's tracker: it queues screen views with its tracking id and
 * app version for the dispatcher GAServiceManager.
 */
package com.google.analytics.tracking.android;

public final class Tracker {
    private final GoogleAnalytics owner;
    private final String trackingId;
    private String appVersion;
    private int sampleRate = 100;

    Tracker(GoogleAnalytics owner, String trackingId) {
        this.owner = owner;
        this.trackingId = trackingId;
    }

    /** Sets the app version sent with each hit. */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Sets the sample rate in percent. */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Queues a screen view, unless the user opted out. */
    public void sendView(String screenName) {
        // Every hit is queued whatever the sample rate, which only travels as sf; the SDK drops
        // sampled-out hits.
        if (!owner.optOut) {
            GAServiceManager.getInstance().queue("tid=" + trackingId + "&av=" + appVersion
                    + "&sf=" + sampleRate + "&cd=" + screenName);
        }
    }
}
