/*
 * Runs HttpHelper.executePost on AsyncTask's background thread and reports to a single
 * ResultCallback on the main thread. A finished call passes the reply with cancelled false. A
 * cancelled task passes null with cancelled true.
 */
package jp.selvonia.daikanyama.api;

import android.os.AsyncTask;

/**
 * Sends a form POST off the main thread and hands the reply to a ResultCallback on the main thread.
 */
public final class ServiceCallTask extends AsyncTask {
    private final HttpHelper helper;
    private final ResultCallback callback;

    public ServiceCallTask(HttpHelper helper, ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return helper.executePost();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The result is cast to String, so executePost must return a String or null.
        callback.onFinish((String) result, false);
    }

    @Override
    protected final void onCancelled() {
        callback.onFinish(null, true);
    }
}
