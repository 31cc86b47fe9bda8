/*
 * Stand-in for an obfuscated class of the GCM client library: a(Context, boolean) sets the
 * registered-on-server flag that GCMRegistrar keeps.
 */
package com.google.android.gcm;

import android.content.Context;

public final class a {
    private a() {
    }

    public static void a(Context context, boolean flag) {
        GCMRegistrar.setRegisteredOnServer(context, flag);
    }
}
