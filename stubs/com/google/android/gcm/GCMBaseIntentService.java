/*
 * Stand-in for the GCM client library's base intent service, with the handlers this app
 * overrides. The push service's answers (REGISTRATION and RECEIVE intents) reach it from
 * the host; it stores or clears the registration id and hands each answer to its handler.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    /** Unregistered from GCM. */
    protected abstract void onUnregistered(Context context);

    /** Registered with GCM under regId. */
    protected abstract void onRegistered(Context context, String regId);

    /** A push message arrived. */
    protected abstract void onMessage(Intent intent);

    /** GCM reported an error. */
    protected abstract void onError(String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            // Every RECEIVE reaches onMessage, even deleted_messages ones, which the library sends
            // to onDeletedMessages.
            onMessage(intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.store(context, regId);
                onRegistered(context, regId);
            } else if (error != null) {
                // Every error reaches onError; the library offers SERVICE_NOT_AVAILABLE to
                // onRecoverableError and retries it with backoff.
                onError(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                GCMRegistrar.store(context, "");
                onUnregistered(context);
            }
        }
    }
}
