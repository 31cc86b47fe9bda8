/*
 * Handles the web server's reply to the purchase notification for the head of the pending list.
 * When the server returns "result" true, the purchase is consumed through the billing service and
 * the finish page opens; server errors, rejections and exceptions open the purchase-error page. An
 * "expired_token" error passes the whole list to RestoreCallback without removing the item. After
 * every other non-cancelled outcome, the head item is removed and processPurchases continues with
 * the rest.
 */
package jp.selvonia.daikanyama.billing;

import android.os.RemoteException;
import android.webkit.WebView;

import java.util.ArrayList;

import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseCallback implements ResultCallback {
    final BillingManager manager;
    final WebView view;
    /**
     * The same list object that BillingManager passed in. Its first element must be the item that
     * orderId, purchaseToken and sku were read from, because this callback removes index 0.
     */
    final ArrayList<PurchaseItem> purchases;
    final String orderId;
    final String purchaseToken;
    final String sku;

    PurchaseCallback(BillingManager manager, WebView view, ArrayList<PurchaseItem> purchases, String orderId, String token, String sku) {
        this.manager = manager;
        this.view = view;
        this.purchases = purchases;
        this.orderId = orderId;
        this.purchaseToken = token;
        this.sku = sku;
    }

    @Override
    public void onFinish(String response, boolean cancelled) {
        // A cancelled request opens the launch page and stops. The remaining purchases are not
        // processed in this run.
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(manager.activity, view);
        }
        else {
            try {
                JSONObject json = new JSONObject(response);
                if (json.has("error")) {
                    // Returning here keeps the item at index 0, so after the token refresh
                    // processPurchases sends the same purchase again with the new token.
                    if ("expired_token".equals(json.getString("error"))) {
                        WebApi.refreshToken(manager.activity, new RestoreCallback(manager, purchases));
                        return;
                    }
                    new StringBuilder("recoverPurchase : error=").append(json.getString("error"));
                    DebugLog.logError();
                    WebApi.sendPurchaseError(manager.activity, view, orderId);
                }
                else if (!json.has("result")) {
                    new StringBuilder("recoverPurchase : no result value : result=").append(response);
                    DebugLog.logError();
                    WebApi.sendPurchaseError(manager.activity, view, orderId);
                }
                else if (json.getBoolean("result")) {
                    // API version 3; status 0 means the purchase was consumed.
                    int status = manager.service.consumePurchase(3, manager.activity.getPackageName(), purchaseToken);
                    if (status == 0) WebApi.finishPurchase(manager.activity, view, sku);
                    else {
                        new StringBuilder("consumePurchase : ").append(purchaseToken).append(" FAILED : response=").append(status);
                        DebugLog.logError();
                        WebApi.sendPurchaseError(manager.activity, view, orderId);
                    }
                }
                else {
                    new StringBuilder("recoverPurchase : Android Actress Webサーバへの購入結果通知に失敗:result=").append(response);
                    DebugLog.logError();
                    WebApi.sendPurchaseError(manager.activity, view, orderId);
                }
            } catch (JSONException e) {
                new StringBuilder("JSONException:").append(e.getMessage());
                DebugLog.logError();
                WebApi.sendPurchaseError(manager.activity, view, orderId);
            } catch (RemoteException e) {
                new StringBuilder("RemoteException:").append(e.getMessage());
                DebugLog.logError();
                WebApi.sendPurchaseError(manager.activity, view, orderId);
            }
            // Reached after every outcome above, including caught exceptions, so a failed item is
            // still dropped and the next one is tried.
            purchases.remove(0);
            manager.processPurchases(purchases);
        }
    }
}
