/*
 * Dismiss-only click handler: pressing the button closes the no-Google-account dialog and triggers
 * nothing else.
 */
package jp.selvonia.daikanyama.activity;

import android.content.DialogInterface;

/**
 * Button of the no-Google-account dialog. It only dismisses the dialog.
 */
final class NoAccountDismissListener implements DialogInterface.OnClickListener {
    NoAccountDismissListener(MainActivity activity) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dismissing is the whole effect; no state of MainActivity is touched.
        dialog.dismiss();
    }
}
