/*
 * Negative button of the form-resubmission dialog: it closes the dialog, then sends the Message
 * that PageClient keeps in pendingResend, which PageClientTest receives as the do-not-resend
 * Message.
 */
package jp.selvonia.daikanyama;

import android.content.DialogInterface;

/**
 * フォーム再送信ダイアログの否定ボタン. ダイアログを閉じ、再送信しない.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {

    final PageClient client;

    DialogDismissListener(final PageClient client) {
        this.client = client;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        client.pendingResend.sendToTarget();
    }
}
