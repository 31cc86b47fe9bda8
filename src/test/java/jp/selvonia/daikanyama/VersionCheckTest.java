/*
 * Tests the version check against the server's required version and maintenance flag. It covers
 * the update dialog, the maintenance path, WebApi.checkVersion's answers and how HttpHelper maps
 * HTTP statuses.
 */
package jp.selvonia.daikanyama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jp.selvonia.daikanyama.api.HttpHelper;
import jp.selvonia.daikanyama.api.StatusCheckTask;
import jp.selvonia.daikanyama.tracking.ApiUrls;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The version check and the HTTP rules it rests on. */
public class VersionCheckTest extends AppHost {

    @Test
    public void outdatedVersionAsksForTheUpdateAndOpensTheStorePage() {
        // Requiring 1.1 makes the start-up check find the app outdated.
        server.setVersion("1.1");
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prompt_version_up_message),
                shadowOf(dialog).getMessage().toString());
        // Accepting opens the app's store page and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.selvonia.daikanyama",
                store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maintenanceLoadsTheLaunchPage() {
        start();
        // Set after start, so only the rerun task sees the 503.
        server.setMaintenance(true);
        new StatusCheckTask(activity).execute();
        idle();
        assertEquals(ApiUrls.getLaunchUrl(app), loadedUrl());
    }

    @Test
    public void checkVersionInvertsTheServersResultAndPassesTheMaintenanceMarker() {
        // The server answers whether the sent version is at least the required one, and
        // checkVersion inverts that answer. For example, with 1.0 sent and 1.0.1 required, the
        // third parts compare 0 < 1, so the result is false and checkVersion gives "true", meaning
        // an update is due.
        assertEquals("false", WebApi.checkVersion(app));
        server.setVersion("0.9");
        assertEquals("false", WebApi.checkVersion(app));
        server.setVersion("1.0.1");
        assertEquals("true", WebApi.checkVersion(app));
        server.setMaintenance(true);
        assertEquals("SERVICE_UNAVAILABLE", WebApi.checkVersion(app));
        // An unreachable server gives "false", so no update is asked for.
        server.stop();
        assertEquals("false", WebApi.checkVersion(app));
    }

    @Test
    public void executeGetMapsTheStatusAndExecutePostReturnsBodiesOrAnError() throws Exception {
        String base = ApiUrls.getBaseUrl(app);
        assertEquals("{\"result\":true}",
                new HttpHelper(base + "/api/version/check").addParam("version", "1.0").executeGet());
        // A 404 gives "", not the error body.
        assertEquals("", new HttpHelper(base + "/unknown").executeGet());
        server.setMaintenance(true);
        assertEquals("SERVICE_UNAVAILABLE", new HttpHelper(base + "/api/version/check").executeGet());

        // Only grant_type is sent, so the server finds no user and answers 400; executePost still
        // returns that body.
        assertEquals("invalid_grant", new JSONObject(new HttpHelper(ApiUrls.getTokenIssueUrl(app))
                .addParam("grant_type", "password").executePost()).getString("error"));
        server.stop();
        // With the server stopped, GET gives "" while POST gives JSON with an error key.
        assertEquals("", new HttpHelper(base + "/api/version/check").executeGet());
        assertTrue(new JSONObject(new HttpHelper(base + "/api/user/create").executePost()).has("error"));
    }
}
