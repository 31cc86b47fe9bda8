/*
 * Handles the reply to a refresh-token request made when the server reported an expired access
 * token. A reply without "error" is saved as the new access token and the pending purchases
 * resume. "invalid_grant" falls back to a password login through LoginCallback, which resumes the
 * same list. Any other error or exception opens the error screen.
 */
package jp.selvonia.daikanyama.billing;

import android.webkit.WebView;

import java.util.ArrayList;

import jp.selvonia.daikanyama.AccessToken;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONObject;

final class RestoreCallback implements ResultCallback {
    final BillingManager manager;
    final ArrayList<PurchaseItem> purchases;

    RestoreCallback(BillingManager manager, ArrayList<PurchaseItem> purchases) {
        this.manager = manager;
        this.purchases = purchases;
    }

    @Override
    public void onFinish(String response, boolean cancelled) {
        // Fetched here because this callback holds no view. It is passed to LoginCallback and to
        // the launch page.
        WebView webView = manager.activity.getSessionController().getWebView();

        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(manager.activity, webView);
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("error")) {
                // The whole response string is given to AccessToken to parse.
                AccessToken token = new AccessToken(response);
                TokenStore.getInstance().saveToken(manager.activity, token);
                manager.processPurchases(purchases);
                return;
            }

            if ("invalid_grant".equals(json.getString("error")))
                WebApi.login(manager.activity, new LoginCallback(this, webView));
            else {
                DebugLog.logError();
                ErrorActivity.launch(manager.activity);
            }
        } catch (Exception e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
            ErrorActivity.launch(manager.activity);
        }
    }
}
