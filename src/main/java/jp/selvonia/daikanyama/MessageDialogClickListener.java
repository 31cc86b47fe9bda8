/*
 * Positive button of the form-resubmission dialog. On click it sends the resend Message given at
 * construction, which PageClientTest receives as the second Message passed to onFormResubmission.
 */
package jp.selvonia.daikanyama;

import android.content.DialogInterface;
import android.os.Message;

/**
 * フォーム再送信ダイアログの肯定ボタン. 再送信する.
 */
final class MessageDialogClickListener implements DialogInterface.OnClickListener {

    final Message resend;

    MessageDialogClickListener(final PageClient client, final Message dontResend,
            final Message resend) {
        this.resend = resend;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        resend.sendToTarget();
    }
}
