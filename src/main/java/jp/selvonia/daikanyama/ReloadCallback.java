/*
 * Handles the re-login that follows an invalid token. It passes the reply and the cancel flag
 * unchanged to a ReAuthCallback built for the same client and WebView.
 */
package jp.selvonia.daikanyama;

import android.webkit.WebView;

import jp.selvonia.daikanyama.api.ResultCallback;

/**
 * 不正なトークンによる再ログインの結果を処理する.
 * <p>トークンの保存と再ロードはReAuthCallbackが行う
 */
final class ReloadCallback implements ResultCallback {

    final ReAuthCallback reAuth;

    ReloadCallback(final PageClient client, final WebView webView) {
        // Each ReloadCallback builds its own ReAuthCallback once, here, and reuses it for the
        // reply.
        this.reAuth = new ReAuthCallback(client, webView);
    }

    @Override
    public void onFinish(final String jsonResponse, final boolean cancelled) {
        reAuth.onFinish(jsonResponse, cancelled);
    }

}
