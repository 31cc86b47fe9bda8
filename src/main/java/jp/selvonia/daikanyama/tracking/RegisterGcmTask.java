/*
 * Sends an existing GCM registration ID to the web server off the main thread through
 * WebApi.registerDevice, then clears the helper's registerTask field.
 */
package jp.selvonia.daikanyama.tracking;

import android.content.Context;
import android.os.AsyncTask;

final class RegisterGcmTask extends AsyncTask {
    final GcmHelper helper;
    final Context context;
    final String regId;

    RegisterGcmTask(GcmHelper helper, Context context, String regId) {
        this.helper = helper;
        this.context = context;
        this.regId = regId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        WebApi.registerDevice(context, regId);
        return null;
    }
    @Override
    protected void onPostExecute(Object result) {
        helper.registerTask = null;
    }
}
