/*
 * Runs WebApi.checkVersion off the UI thread and acts on its string on the UI thread:
 * "SERVICE_UNAVAILABLE" opens the launch page in the webView1 WebView, "true" shows the update
 * dialog, and any other value, null included, does nothing.
 */
package jp.selvonia.daikanyama.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.webkit.WebView;

import jp.selvonia.daikanyama.R;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

public final class StatusCheckTask extends AsyncTask {
    private final Activity activity;

    public StatusCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return WebApi.checkVersion(this.activity);
    }

    @Override
    protected final void onPostExecute(Object param) {
        String response = (String) param;
        super.onPostExecute(response);
        // Calling equals on the constant keeps a null response from throwing.
        if ("SERVICE_UNAVAILABLE".equals(response)) {
            DebugLog.logDebug();
            WebApi.openLaunchPage(this.activity, (WebView)this.activity.findViewById(R.id.webView1));
            return;
        }
        if ("true".equals(response)) {
            WebApi.showUpdateDialog(this.activity);
        }
    }
}
