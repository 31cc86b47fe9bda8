/*
 * Handles the positive button of the update prompt: opens the app's store page, then finishes the
 * activity that showed the dialog.
 */
package jp.selvonia.daikanyama.tracking;

import android.app.Activity;
import android.content.DialogInterface;

final class UpdateDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;

    UpdateDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WebApi.openStorePage(activity);
        activity.finish();
    }
}
