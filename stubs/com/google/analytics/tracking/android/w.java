/*
 * Stand-in for the Google Analytics SDK's dispatcher (obfuscated name w): it holds the queued hits
 * and c() dispatches them. With no network here, dispatched hits are kept in a list.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public final class w {
    private static final w INSTANCE = new w();

    private final List<String> queued = new ArrayList<>();
    /** The hits dispatched so far, for the host to read. */
    public final List<String> dispatched = new ArrayList<>();

    private w() {
    }

    public static w a() {
        return INSTANCE;
    }

    synchronized void queue(String hit) {
        queued.add(hit);
    }

    /** Dispatches the queue and empties it. */
    public synchronized void c() {
        dispatched.addAll(queued);
        queued.clear();
    }
}
