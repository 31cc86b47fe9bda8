/*
 * Handles the server's reply to a submitted purchase. A cancelled call opens the launch page;
 * otherwise the reply is parsed as JSON, an "expired_token" error starts a token refresh through
 * RefreshTokenCallback, other errors or a false result send a purchase error with the order id,
 * and a true result consumes the purchase through the billing manager. All purchase details are
 * kept in fields so the refresh and login callbacks can build an identical callback and resend the
 * purchase.
 */
package jp.selvonia.daikanyama.api;

import android.webkit.WebView;

import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.billing.BillingManager;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseCallback implements ResultCallback {
    static final String TAG = PurchaseCallback.class.getSimpleName();
    final MainActivity activity;
    final String purchaseData;
    final String signature;
    final String purchaseToken;
    final String productId;
    final String orderId;
    /**
     * Taken from the session controller once, at construction, and used for every later error or
     * launch-page call.
     */
    final WebView webView;
    private final BillingManager billingManager;

    public PurchaseCallback(MainActivity activity, String purchaseData, String signature, String purchaseToken, String productId, String orderId) {
        this.activity = activity;
        this.purchaseData = purchaseData;
        this.signature = signature;
        this.webView = activity.getSessionController().getWebView();
        this.billingManager = activity.getBilling();
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.orderId = orderId;
    }

    @Override
    public final void onFinish(String result, boolean cancelled) {
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(this.activity, this.webView);
        }
        else {
            new StringBuilder("server api purchase : ").append(result);
            DebugLog.logDebug();
            try {
                JSONObject json = new JSONObject(result);

                // "error" is checked before "result", so a reply carrying both keys is treated as
                // an error.
                if (json.has("error")) {
                    if ("expired_token".equals(json.getString("error"))) {
                        WebApi.refreshToken(this.activity, new RefreshTokenCallback(this));
                    } else {
                        new StringBuilder("onFinish : error=").append(json.getString("error"));
                        DebugLog.logError();
                        WebApi.sendPurchaseError(this.activity, this.webView, this.orderId);
                    }
                } else {
                    // A reply with neither key leads to nothing: no consume and no error report.
                    if (json.has("result")) {
                        if (json.getBoolean("result")) {
                            billingManager.consumePurchase(purchaseToken, orderId, productId);
                        } else {
                            DebugLog.logError();
                            WebApi.sendPurchaseError(this.activity, this.webView, this.orderId);
                        }
                    }
                }
            } catch (JSONException e) {
                e.getClass().getName();
                DebugLog.logError();
                e.getMessage();
                DebugLog.logError();
                // Unparsable replies are reported as a failed purchase for this order.
                WebApi.sendPurchaseError(this.activity, this.webView, this.orderId);
            }
        }
    }
}
