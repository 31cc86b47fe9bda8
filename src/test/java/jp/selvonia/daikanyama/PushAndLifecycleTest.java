/*
 * Drives GCM push intents, the JavaScript bridge, the back key and the main activity's life cycle.
 * It checks their effects on the server's devices map, the notification, the GCM preferences and
 * the analytics queues. Push intents go straight to a fresh GCMIntentService, so they run
 * synchronously on the test thread.
 */
package jp.selvonia.daikanyama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.android.gcm.GCMRegistrar;

import it.partytrack.sdk.ReportThread;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.selvonia.daikanyama.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, the JavaScript bridge, the activity's life cycle and analytics. */
public class PushAndLifecycleTest extends AppHost {

    /**
     * A new service is built for each intent, and handleIntent runs onHandleIntent right away, so
     * every effect can be checked as soon as push returns.
     */
    private void push(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void registrationIsPostedAndMessagesBecomeNotifications() {
        start();
        // The server keeps a registration id in devices only under a known user name, so the app
        // has to post the stored name along with the id.
        String userName = UserSession.getInstance().getUserName();
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        assertEquals(userName, server.devices.get("reg-1"));

        push(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "The event has begun").putExtra("date", "2026-12-16"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message uses the id R.string.app_name, so a later message replaces the earlier
        // one.
        Notification notification = shadowOf(manager).getNotification(R.string.app_name);
        assertEquals("The event has begun", notification.tickerText.toString());
        // The Intent that the PendingIntent was built from.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2026-12-16", opens.getStringExtra("date"));
        // The replacing notification's intent must carry the new date, not the one from the first
        // message.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "The event has ended").putExtra("date", "2026-12-17"));
        notification = shadowOf(manager).getNotification(R.string.app_name);
        assertEquals("2026-12-17", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("date"));

        // An error goes to onError and keeps "reg-1" stored. This step has to come before the
        // unregister step, which stores "" instead.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("reg-1", GCMRegistrar.getRegistrationId(app));
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "jp.selvonia.daikanyama"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void javaScriptBridgeGivesTheStoredUserAndTheScreenWidth() {
        start();
        JsBridge bridge = (JsBridge) shadowOf(webView()).getJavascriptInterface("android");
        assertEquals(UserSession.getInstance().getUserName(), bridge.getGameId());
        assertEquals(UserSession.getInstance().getPassword(), bridge.getGamePassword());
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, bridge.getScreenWidth());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        start();
        // With history, back calls goBack once and keeps the activity open; without history, it
        // finishes the activity.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifeCycleReportsAnalyticsPausesTheWebViewAndCleansUpOnDestroy() throws Exception {
        ReportThread.events.clear();
        // a new process: nothing left queued or dispatched by the tests before
        GAServiceManager.getInstance().dispatch();
        // The dispatch() call above moved any hits queued by earlier tests into this list.
        // GAServiceManager is one instance for the whole process, so clearing the list leaves both
        // the queue and the list empty.
        GAServiceManager.getInstance().dispatched.clear();
        start();
        // Waits up to five seconds for the report. If none comes, poll gives null and the endsWith
        // call fails the test.
        assertTrue(ReportThread.events.poll(5, TimeUnit.SECONDS)
                .endsWith("&key=YOUR_PARTYTRACK_APP_KEY&version=1&event=start"));

        controller.pause();
        assertTrue(shadowOf(webView()).wasOnPauseCalled());
        // Exactly one screen view must have been dispatched by now. From the stub Tracker's hit
        // format, it must carry app version 1.0, sample rate 10 and the screen MainActivity.
        controller.stop().destroy();
        assertEquals(List.of("tid=UA-YOUR_TRACKING_ID&av=1.0&sf=10&cd=MainActivity"),
                GAServiceManager.getInstance().dispatched);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(activity.getBilling().getConnection()));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The registrar's UNREGISTER request must be the last service started.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", services.get(services.size() - 1).getAction());
    }
}
