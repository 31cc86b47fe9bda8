/*
 * Handles the login reply that follows a data-transfer link. A cancelled call goes back to the
 * launch page. A reply that becomes an AccessToken is stored in TokenStore, and then the transfer
 * finish page is loaded. Any failure on the way opens the error screen.
 */
package jp.selvonia.daikanyama;

import android.webkit.WebView;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

/**
 * 引継ぎ後のログイン結果を処理し、引継ぎ完了画面を開く.
 */
final class LoginResultCallback implements ResultCallback {

    final PageClient client;

    final WebView webView;

    LoginResultCallback(final PageClient client, final WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void onFinish(final String jsonResponse, final boolean cancelled) {
        // A cancelled call carries a null reply, so it returns before anything is parsed.
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(client.activity, webView);
            return;
        }

        // Catching Exception means a failure while saving the token or loading the finish page
        // also ends on the error screen.
        try {
            // "error"の応答はトークンを含まないため例外となる
            TokenStore.getInstance().saveToken(client.activity, new AccessToken(jsonResponse));
            WebApi.finishDataTransfer(client.activity, webView);
        } catch (Exception e) {
            new StringBuilder()
                .append(e.getMessage())
                .toString();
            DebugLog.logError();
            ErrorActivity.launch(client.activity);
        }
    }

}
