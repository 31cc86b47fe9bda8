/*
 * Handles the result of a password login, which RestoreCallback requests after the refresh token
 * is rejected. A cancelled request opens the launch page. Otherwise the response is parsed as an
 * access token, saved in TokenStore, and the parent's pending purchase list is resumed through
 * processPurchases.
 */
package jp.selvonia.daikanyama.billing;

import android.webkit.WebView;

import jp.selvonia.daikanyama.AccessToken;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

final class LoginCallback implements ResultCallback {
    final RestoreCallback parent;
    final WebView view;

    LoginCallback(RestoreCallback parent, WebView view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public void onFinish(String response, boolean cancelled) {
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(parent.manager.activity, view);
            return;
        }

        new StringBuilder("result=").append(response);
        DebugLog.logDebug();

        try {
            AccessToken token = new AccessToken(response);
            TokenStore.getInstance().saveToken(parent.manager.activity, token);
            parent.manager.processPurchases(parent.purchases);
        } catch (Exception e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
            ErrorActivity.launch(parent.manager.activity);
        }
    }
}
