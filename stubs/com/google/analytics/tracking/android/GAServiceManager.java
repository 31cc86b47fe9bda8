/*
 * Stand-in for the Google Analytics SDK's dispatcher: it holds the queued hits and dispatch()
 * sends them. With no network here, dispatched hits are kept in a list.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public final class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private final List<String> queued = new ArrayList<>();
    /** The hits dispatched so far, for the host to read. */
    public final List<String> dispatched = new ArrayList<>();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    synchronized void queue(String hit) {
        queued.add(hit);
    }

    /** Dispatches the queue and empties it. */
    public synchronized void dispatch() {
        // Hits leave the queue only through dispatch() calls; the SDK also dispatches on a period.
        dispatched.addAll(queued);
        queued.clear();
    }
}
