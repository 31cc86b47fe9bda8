/*
 * Hosts the app's main screen: a WebView session controller, a billing manager and an analytics
 * tracker, all driven by the activity lifecycle. onCreate checks for a Google account, attaches
 * the controller, reports the screen view, and then picks one of three startup requests from the
 * saved token and user info. onActivityResult receives in-app purchase results: on success it
 * reports the sale price through reportPurchase and sends the purchase to the server with a
 * PurchaseCallback, and on failure it sends a purchase error to the WebView. onDestroy flushes
 * analytics, unbinds the billing service and clears the session.
 */
package jp.selvonia.daikanyama.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.GAServiceManager;

import java.util.ArrayList;
import java.util.Iterator;

import jp.selvonia.daikanyama.R;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.UserSession;
import jp.selvonia.daikanyama.WebViewController;
import jp.selvonia.daikanyama.api.OAuthLoginCallback;
import jp.selvonia.daikanyama.api.PurchaseCallback;
import jp.selvonia.daikanyama.api.RegisterCallback;
import jp.selvonia.daikanyama.api.StatusCheckTask;
import jp.selvonia.daikanyama.billing.BillingManager;
import jp.selvonia.daikanyama.tracking.BillingServiceBinder;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.SdkHelper;
import jp.selvonia.daikanyama.tracking.WebApi;
import jp.selvonia.daikanyama.tracking.analytics.AnalyticsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * The same controller is handed to PurchaseCallback through getSessionController, which takes
     * its WebView for later error and launch-page calls.
     */
    private final WebViewController sessionController = new WebViewController();
    /**
     * Built with this activity at construction; onDestroy unbinds its connection, and
     * PurchaseCallback gets it through getBilling to consume a confirmed purchase.
     */
    private final BillingManager billing = new BillingManager(this);
    /**
     * Stays null until onCreate assigns it, which is why onDestroy checks it before use.
     */
    public AnalyticsHelper tracker = null;

    /**
     * Looks up the price of the purchased item and reports the sale.
     */
    private void reportPurchase(String productId, String orderId)
            throws RemoteException, JSONException {
        IInAppBillingService billingService = billing.getService();
        Bundle bundle = new Bundle();
        String packageName = getPackageName();

        ArrayList itemIdList = new ArrayList();
        itemIdList.add(productId);

        bundle.putStringArrayList("ITEM_ID_LIST", itemIdList);
        // Asks the billing service for details of just this one in-app product; a RemoteException
        // goes up to onActivityResult, which turns it into a purchase error.
        Bundle skuDetails = billingService.getSkuDetails(3, packageName, "inapp", bundle);

        int responseCode = skuDetails.getInt("RESPONSE_CODE");

        // Only a zero response code leads on to reading DETAILS_LIST; any other code ends the
        // method without reporting anything.
        if (responseCode == 0) {
            Iterator iterator = skuDetails.getStringArrayList("DETAILS_LIST").iterator();

            while (iterator.hasNext()) {
                JSONObject object = new JSONObject((String) iterator.next());

                String productIdentifier = object.getString("productId");
                String priceValuePart = object.getString("price");

                // Remove every character that is neither a digit nor a full stop.
                priceValuePart = priceValuePart.replaceAll("[^0-9\\.]", "");

                new StringBuilder("priceString=").append(priceValuePart);
                DebugLog.logDebug();

                // Only entries whose productId equals the requested one are reported, and each
                // such entry triggers one trackPurchase call.
                if (productIdentifier.equals(productId)) {
                    // The stripped text is parsed as a float: "$0.99" becomes "0.99" and 0.99,
                    // "¥1,200" becomes "1200" and 1200.0. Text with no parsable number makes
                    // Float.valueOf throw NumberFormatException, which leaves this method.
                    float price = Float.valueOf(priceValuePart);

                    new StringBuilder("orderId=").append(orderId);
                    DebugLog.logDebug();
                    new StringBuilder("productIdentifier=").append(productId);
                    DebugLog.logDebug();
                    new StringBuilder("price=").append(price);
                    DebugLog.logDebug();
                    SdkHelper.trackPurchase(orderId, productId, price);
                }
            }
        }
    }

    public final WebViewController getSessionController() {
        return sessionController;
    }

    public final BillingManager getBilling() {
        return billing;
    }

    /**
     * Runs the version check off the UI thread and binds the billing service; onCreate calls it
     * only when a saved token was found.
     */
    public final void startStatusCheck() {
        new StatusCheckTask(this).execute();
        BillingServiceBinder.bind(this);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode,
                                          Intent data) {
        new StringBuilder("onActivityResult(").append(requestCode).append(", ").append(resultCode)
                .append(", ").append(data).append(")");
        DebugLog.logDebug();
        // Results for any other request code are ignored entirely.
        if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Falls back to 0 when the intent carries no RESPONSE_CODE extra.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            new StringBuilder("onActivityResult:responseCode=").append(responseCode)
                    .append(", dataSignature=").append(dataSignature);
            DebugLog.logDebug();

            // Only for RESULT_OK is the purchase data parsed and reported to analytics and to the
            // server.
            if (resultCode == RESULT_OK) {
                String productId;
                String purchaseToken;
                String orderId;
                try {
                    JSONObject json = new JSONObject(purchaseData);
                    productId = json.getString("productId");
                    purchaseToken = json.getString("purchaseToken");
                    orderId = json.getString("orderId");
                    new StringBuilder("onActivityResult:").append(productId)
                            .append(":Google play\u5185 \u8cfc\u5165\u51e6\u7406\u6210\u529f");
                    DebugLog.logDebug();

                    // The sale is reported before the purchase is sent to the server, so a
                    // RemoteException here skips sendPurchase and sends a purchase error instead.
                    reportPurchase(productId, orderId);

                    WebApi.sendPurchase(this, purchaseData, dataSignature,
                            new PurchaseCallback(this, purchaseData, dataSignature, purchaseToken, productId, orderId));
                } catch (JSONException ignore) {
                    DebugLog.logError();
                    WebApi.sendPurchaseError(this, this.sessionController.getWebView(), null);
                } catch (RemoteException ignore) {
                    DebugLog.logError();
                    WebApi.sendPurchaseError(this, this.sessionController.getWebView(), null);
                }
            } else {
                // For a cancelled or failed result, the order id is read from the purchase data
                // when there is any; otherwise, or if that data fails to parse, null is sent.
                try {
                    if (purchaseData != null) {
                        String orderId = new JSONObject(purchaseData).getString("orderId");
                        WebApi.sendPurchaseError(this, this.sessionController.getWebView(), orderId);
                    } else {
                        WebApi.sendPurchaseError(this, this.sessionController.getWebView(), null);
                    }
                } catch (JSONException e) {
                    e.getClass().getName();
                    DebugLog.logError();
                    e.getMessage();
                    DebugLog.logError();
                    WebApi.sendPurchaseError(this, this.sessionController.getWebView(), null);
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        DebugLog.logDebug();
        // Back first navigates inside the WebView when the controller reports it did so; only
        // otherwise does the default handling run, which finishes the activity.
        if (this.sessionController.goBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logDebug();
        setContentView(R.layout.activity_main);

        final boolean hasAccount;
        AccountManager accountManager = AccountManager.get(this);
        // Only accounts of type "com.google" count; any other account leaves hasAccount false.
        Account[] accounts = accountManager.getAccountsByType("com.google");

        if (accounts.length > 0) {
            hasAccount = true;
        } else {
            hasAccount = false;
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.no_google_account_message))
                    .setPositiveButton(getString(R.string.dlg_btn_text_positive),
                            new NoAccountDismissListener(this)).create().show();
        }
        if (hasAccount == false) {
            // The rest of onCreate still runs after this call, since finish only schedules the end
            // of the activity.
            ErrorActivity.launch(this);
        }

        sessionController.attach(this);

        tracker = new AnalyticsHelper(this);
        String screenName = this.getClass().getSimpleName();
        // Report this screen to Google Analytics
        if (tracker.gaInstance != null && tracker.gaTracker != null) {
            try {
                tracker.gaTracker.sendView(screenName);
            } catch (Exception e) {
                new StringBuilder("Google Analytics Error: ").append(e.getMessage());
                DebugLog.logError();
            }
        }

        SdkHelper.init(this);

        UserSession userSession = UserSession.getInstance();
        // Both restores run before the branch below, and a saved token wins over saved user info.
        boolean hasSessionUserInfo = userSession.restore(this);

        TokenStore tokenStore = TokenStore.getInstance();
        boolean hasSessionToken = tokenStore.loadToken(this);

        // Saved token leads to the status check; no token but saved user info leads to login with
        // RegisterCallback; neither leads to user creation with OAuthLoginCallback.
        if (hasSessionToken) {
            DebugLog.logDebug();
            startStatusCheck();
        } else if (hasSessionUserInfo) {
            new StringBuilder("\u7aef\u672b\u306b\u4fdd\u5b58\u3055\u308c\u3066\u3044\u305f\u30e6\u30fc\u30b6\u60c5\u5831:username=")
                    .append(userSession.getUserName());
            DebugLog.logDebug();

            WebApi.login(this, new RegisterCallback(this));
        } else {
            DebugLog.logDebug();
            WebApi.createUser(this, new OAuthLoginCallback(this));
        }
    }

    @Override
    protected final void onDestroy() {
        DebugLog.logDebug();
        if (tracker != null) {
            if (tracker.gaInstance != null && tracker.gaTracker != null) {
                try {
                    // Dispatch sends any analytics hits still queued before the activity goes
                    // away; a failure is only logged.
                    GAServiceManager.getInstance().dispatch();
                } catch (Exception e) {
                    new StringBuilder("Google Analytics Error: ").append(e.getMessage());
                    DebugLog.logError();
                }
            }
        }
        // Unbinds only when a connection exists; an exception, such as unbinding a service that
        // was never bound, is logged and teardown continues.
        if (billing.getConnection() != null) {
            try {
                unbindService(billing.getConnection());
            } catch (Exception e) {
                e.getClass().getName();
                DebugLog.logError();
                e.getMessage();
                DebugLog.logError();
            }

            DebugLog.logDebug();
        }
        // The session is cleared after the billing service is unbound and before the superclass
        // teardown.
        this.sessionController.clearSession();
        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        DebugLog.logDebug();
        // Paused here and resumed in the same order in onResume, which also re-enables the WebView
        // afterwards.
        sessionController.pauseWebView();
        sessionController.pauseTimers();
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        DebugLog.logDebug();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        DebugLog.logDebug();

        sessionController.resumeWebView();
        sessionController.resumeTimers();
        sessionController.enableWebView();

    }

    @Override
    protected final void onStart() {
        super.onStart();
        DebugLog.logDebug();
    }

    @Override
    protected final void onStop() {
        super.onStop();
        DebugLog.logDebug();
    }
}
