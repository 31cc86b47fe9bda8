/*
 * Registers the device for GCM push messages and sends the registration ID to the web server.
 * register first checks the API level and that the com.google.android.gsf package is installed,
 * and throws UnsupportedOperationException if either check fails. With no stored ID it asks
 * GCMRegistrar to register; with an ID it starts RegisterGcmTask to send it. unregister cancels
 * any running task, then unregisters from GCM.
 */
package jp.selvonia.daikanyama.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

public final class GcmHelper {
    private static final String tag = GcmHelper.class.getSimpleName();

    /**
     * Set while a RegisterGcmTask is running. The task clears it in onPostExecute, and unregister
     * cancels it when present.
     */
    AsyncTask registerTask;

    /**
     * GCM登録を開始する
     */
    public void register(Context context) {
        DebugLog.logDebug();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
        GCMRegistrar.checkManifest(context);

        String regId = GCMRegistrar.getRegistrationId(context);
        // An empty stored ID means the device has no registration yet, so a new registration is
        // requested after the backoff is reset.
        if (regId.equals("")) {
            DebugLog.logDebug();
            GCMRegistrar.resetBackoff(context);
            GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        } else {
            DebugLog.logDebug();
            registerTask = new RegisterGcmTask(this, context, regId);
            registerTask.execute(null, null, null);
        }
    }

    /**
     * GCM登録を終了する
     */
    public void unregister(Context context) {
        if (registerTask != null) registerTask.cancel(true);
        GCMRegistrar.unregister(context);
    }
}
