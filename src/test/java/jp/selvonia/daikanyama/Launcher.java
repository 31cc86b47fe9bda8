/*
 * Not an assertion test. launch() starts the app on the same fake device and server as the other
 * tests. It then prints the signed-in user name, the last URL the WebView loaded, the message of
 * any showing dialog, and every activity started.
 */
package jp.selvonia.daikanyama;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as a device would (README: mvn test -Dtest=Launcher) and prints what a person
 * would see. Not part of the test run.
 */
public class Launcher extends AppHost {
    @Test
    public void launch() {
        start();
        System.out.println("Signed in as: " + UserSession.getInstance().getUserName());
        System.out.println("WebView loaded: " + loadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        // Each call removes one intent, so the loop prints the starts in order and stops when the
        // queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + intent);
        }
    }
}
