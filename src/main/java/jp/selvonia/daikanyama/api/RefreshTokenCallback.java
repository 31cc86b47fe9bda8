/*
 * Handles the token refresh started when the purchase reply said the token had expired.
 * Cancellation opens the launch page; an "invalid_grant" error starts a new login through
 * RetryLoginCallback; any other error or exception opens ErrorActivity. On success the new token
 * is saved and the purchase is resent with a fresh PurchaseCallback copied from the parent, so
 * each refresh round builds a new callback and no count of rounds is kept here.
 */
package jp.selvonia.daikanyama.api;

import jp.selvonia.daikanyama.AccessToken;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONObject;

final class RefreshTokenCallback implements ResultCallback {
    final PurchaseCallback purchaseCallback;

    RefreshTokenCallback(PurchaseCallback parent) {
        this.purchaseCallback = parent;
    }

    @Override
    public final void onFinish(String result, boolean cancelled) {
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(this.purchaseCallback.activity, this.purchaseCallback.webView);
            return;
        }
        
        try {
            JSONObject json = new JSONObject(result);
            
            if (json.has("error")) {
                if ("invalid_grant".equals(json.getString("error"))) {
                    WebApi.login(this.purchaseCallback.activity, new RetryLoginCallback(this));
                } else {
                    DebugLog.logError();
                    ErrorActivity.launch(this.purchaseCallback.activity);
                }
            } else {
                // The whole raw reply is handed to AccessToken; the catch below also covers
                // failures while saving the token or resending.
                TokenStore.getInstance().saveToken(this.purchaseCallback.activity, new AccessToken(result));
                WebApi.sendPurchase(this.purchaseCallback.activity, this.purchaseCallback.purchaseData, this.purchaseCallback.signature, new PurchaseCallback(this.purchaseCallback.activity, this.purchaseCallback.purchaseData, this.purchaseCallback.signature, this.purchaseCallback.purchaseToken, this.purchaseCallback.productId, this.purchaseCallback.orderId));
            }
        } catch (Exception e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
            ErrorActivity.launch(this.purchaseCallback.activity);
        }
    }
}
