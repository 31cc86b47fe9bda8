/*
 * Stand-in for the GCM client library's registrar, with the calls this app makes.
 * Requests go to the push service (package com.google.android.gsf) as startService intents; the
 * registration id and the registered-on-server flag are kept in the app's preferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public final class GCMRegistrar {
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /** Checks that the manifest declares the app's GCMIntentService. */
    public static void checkManifest(Context context) {
        String name = context.getPackageName() + ".GCMIntentService";
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            // Only the service is looked for here; the library's check covers the C2D_MESSAGE
            // permission and the receivers.
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                if (name.equals(service.name)) {
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No service " + name + " in the manifest");
    }

    /** Sends the registration request for the given sender ids. */
    public static void register(Context context, String... senderIds) {
        context.startService(request(context, "com.google.android.c2dm.intent.REGISTER")
                .putExtra("sender", String.join(",", senderIds)));
    }

    /** Sends the unregistration request. */
    public static void unregister(Context context) {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    /** Resets the delay before a failed request is retried; this stand-in retries none. */
    public static void resetBackoff(Context context) {
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        // The stored id is returned even after an app update; the library gives "" when the stored
        // app version differs.
        return preferences(context).getString("regId", "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        // Only the flag is stored; the library also records when the server registration expires.
        preferences(context).edit().putBoolean("onServer", flag).commit();
    }

    static void store(Context context, String regId) {
        preferences(context).edit().putString("regId", regId).commit();
    }

    private static Intent request(Context context, String action) {
        return new Intent(action).setPackage(GSF_PACKAGE).putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
