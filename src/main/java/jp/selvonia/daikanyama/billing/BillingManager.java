/*
 * Connects to the Play in-app billing service and recovers purchases that were bought but not yet
 * consumed. After BillingServiceConnection stores the bound service, it calls queryPurchases,
 * which reads the owned "inapp" items into PurchaseItem objects and passes them to
 * processPurchases. That method handles one item per call: it posts the head item to the web
 * server, and PurchaseCallback consumes it, removes it and calls processPurchases again. An empty
 * list ends the chain by loading the launch page with the access token in the WebView.
 */
package jp.selvonia.daikanyama.billing;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.tracking.ApiUrls;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingManager {
    static final String tag = BillingManager.class.getSimpleName();

    /**
     * Created once per manager and given this manager, so the connection can set service and start
     * queryPurchases when the service connects.
     */
    private final ServiceConnection connection = new BillingServiceConnection(this);

    final MainActivity activity;
    /**
     * Set by BillingServiceConnection on connect and set to null on disconnect. queryPurchases,
     * consumePurchase and PurchaseCallback call it directly, so they need a bound service.
     */
    IInAppBillingService service;

    public BillingManager(MainActivity activity) {
        this.activity = activity;
    }

    public void queryPurchases() {
        DebugLog.logDebug();

        Bundle bundle;
        try {
            // API version 3, item type "inapp" and a null continuation token, so only this first
            // page of owned items is read.
            bundle = service.getPurchases(3, activity.getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();

            ErrorActivity.launch(activity);
            return;
        }

        // Only code 0 counts as success; any other code opens the error screen without touching
        // the WebView.
        int response = bundle.getInt("RESPONSE_CODE");
        if (response != 0) {
            new StringBuilder("getPurchase 失敗 : RESPONSE_CODE=").append(response);
            DebugLog.logError();
            ErrorActivity.launch(activity);
            return;
        }

        ArrayList<String> skuList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        ArrayList<PurchaseItem> purchases = new ArrayList<>();
        // The three lists are read by the same index, so item i pairs the i-th SKU, purchase JSON
        // and signature.
        for (int i = 0; i < purchaseData.size(); i++) {
            PurchaseItem item = new PurchaseItem(this, skuList.get(i), purchaseData.get(i), signatures.get(i));
            purchases.add(item);
        }

        if (purchases.isEmpty()) DebugLog.logDebug();

        processPurchases(purchases);
    }

    /**
     * Only the head of the list is sent here, and the list object is shared with the callbacks,
     * which shrink it. Example with two items: the first is sent, PurchaseCallback removes it and
     * calls here with one item, then again with none, which loads the launch URL.
     */
    final void processPurchases(ArrayList<PurchaseItem> purchases) {
        WebView webView = activity.getSessionController().getWebView();
        if (purchases.isEmpty()) {
            String url = WebApi.appendAccessToken(ApiUrls.getLaunchUrl(activity));
            webView.loadUrl(url);
            return;
        }

        try {
            PurchaseItem item = purchases.get(0);
            String signature = item.signature;
            String sku = item.sku;
            String purchaseData = item.purchaseData;
            // purchaseToken and orderId come from the purchase JSON. If either key is missing, the
            // JSONException is caught, nothing is sent, and the chain stops with this item still
            // at the head.
            JSONObject json = new JSONObject(item.purchaseData);
            String token = json.getString("purchaseToken");
            String orderId = json.getString("orderId");

            new StringBuilder("未消費アイテム回復処理 : 購入結果通知 : purchaseData=").append(purchaseData)
                    .append(", signature=").append(signature);
            DebugLog.logDebug();
            WebApi.sendPurchase(activity, purchaseData, signature, new PurchaseCallback(this, webView, purchases, orderId, token, sku));
        } catch (JSONException e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
        }
    }

    /**
     * Consumes one purchase by token. Result 0 opens the finish page for the SKU; any other
     * result, or a RemoteException, opens the error page for the order ID.
     */
    public void consumePurchase(String token, String orderId, String sku) {
        WebView webView = activity.getSessionController().getWebView();

        int response;
        try {
            response = service.consumePurchase(3, activity.getPackageName(), token);
            new StringBuilder("consumePurcase:token=").append(token).append("response=").append(response);
            DebugLog.logDebug();

            if (response == 0) WebApi.finishPurchase(activity, webView, sku);
            else {
                new StringBuilder("consumePurchase : ").append(token).append(" FAILED : response=").append(response);
                DebugLog.logError();
                WebApi.sendPurchaseError(activity, webView, orderId);
            }
        } catch (RemoteException e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
            WebApi.sendPurchaseError(activity, webView, orderId);
        }
    }

    public IInAppBillingService getService() {
        return service;
    }
    public ServiceConnection getConnection() {
        return connection;
    }
}
