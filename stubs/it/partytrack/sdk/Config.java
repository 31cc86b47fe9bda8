/*
 * Stand-in for the partytrack SDK's settings: the static fields the app sets.
 */
package it.partytrack.sdk;

import android.content.Context;

public final class Config {
    public static int appId;
    public static String appKey;
    public static int versionCode;
    /** Application context. */
    public static Context context;

    private Config() {
    }
}
