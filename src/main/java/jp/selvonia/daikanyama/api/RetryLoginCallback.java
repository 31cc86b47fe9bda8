/*
 * Finishes the purchase retry after a refresh was rejected with invalid_grant: it saves a token
 * built from the login reply and resends the purchase with a new PurchaseCallback copied from the
 * original one. Cancellation opens the launch page, and any exception opens ErrorActivity. Unlike
 * RefreshTokenCallback it does not look for an "error" key before saving.
 */
package jp.selvonia.daikanyama.api;

import jp.selvonia.daikanyama.AccessToken;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

final class RetryLoginCallback implements ResultCallback {
    final RefreshTokenCallback parent;

    RetryLoginCallback(RefreshTokenCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void onFinish(String result, boolean cancelled) {
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(this.parent.purchaseCallback.activity, this.parent.purchaseCallback.webView);
            return;
        }

        new StringBuilder("result=").append(result);
        DebugLog.logDebug();
        try {
            // The purchase details are reached through the parent's PurchaseCallback, two links up
            // the chain.
            TokenStore.getInstance().saveToken(this.parent.purchaseCallback.activity, new AccessToken(result));
            WebApi.sendPurchase(this.parent.purchaseCallback.activity, this.parent.purchaseCallback.purchaseData, this.parent.purchaseCallback.signature, new PurchaseCallback(this.parent.purchaseCallback.activity, this.parent.purchaseCallback.purchaseData, this.parent.purchaseCallback.signature, this.parent.purchaseCallback.purchaseToken, this.parent.purchaseCallback.productId, this.parent.purchaseCallback.orderId));
        } catch (Exception e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
            ErrorActivity.launch(this.parent.purchaseCallback.activity);
        }
    }
}
