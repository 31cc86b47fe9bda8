/*
 * Stand-in for the partytrack SDK's settings (obfuscated name d): the static fields the app sets.
 */
package it.partytrack.sdk.a;

import android.content.Context;

public final class d {
    /** App id. */
    public static int a;
    /** App key. */
    public static String b;
    /** App version code. */
    public static int d;
    /** Application context. */
    public static Context m;

    private d() {
    }
}
