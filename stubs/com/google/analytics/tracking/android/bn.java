/*
 * Stand-in for the Google Analytics SDK's tracker (obfuscated name bn): it queues screen views
 * with its tracking id and app version for the dispatcher w.
 */
package com.google.analytics.tracking.android;

public final class bn {
    private final ap owner;
    private final String trackingId;
    private String appVersion;
    private int sampleRate = 100;

    bn(ap owner, String trackingId) {
        this.owner = owner;
        this.trackingId = trackingId;
    }

    /** Sets the app version sent with each hit. */
    public void b(String appVersion) {
        this.appVersion = appVersion;
    }

    /** Sets the sample rate in percent. */
    public void a(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Queues a screen view, unless the user opted out. */
    public void c(String screenName) {
        if (!owner.optOut) {
            w.a().queue("tid=" + trackingId + "&av=" + appVersion + "&sf=" + sampleRate
                    + "&cd=" + screenName);
        }
    }
}
