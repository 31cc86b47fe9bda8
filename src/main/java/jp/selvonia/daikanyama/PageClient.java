/*
 * Steers every navigation of the game WebView: pages on the base or SSL host load in place, other
 * hosts and mailto links go to outside apps, and application: URLs are parsed as commands for
 * in-app purchase or account data transfer. A URL that failed to load is remembered in failedUrl,
 * and later callbacks for it are cut short so the error screen opened by onReceivedError stays in
 * front. HTTP auth challenges whose realm names an expired or invalid token start a token refresh
 * or a fresh login; ReAuthCallback reloads the page after a refresh. lastUrl and activity are
 * package-visible for that callback to read.
 */
package jp.selvonia.daikanyama;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.IInAppBillingService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.api.StatusCheckTask;
import jp.selvonia.daikanyama.tracking.ApiUrls;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.GcmHelper;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Installed by WebViewController.attach, so each attached MainActivity gets its own instance.
 */
final class PageClient extends WebViewClient {

    static final String TAG = PageClient.class.getSimpleName();

    /**
     * Used for registration in onPageFinished and for unregistration in clearSession.
     */
    private final GcmHelper gcmHelper = new GcmHelper();

    /**
     * Last application: URL passed to handleAppUri. Both onPageStarted and
     * shouldOverrideUrlLoading check it, so one navigation seen by both callbacks runs its command
     * only once. The same URL twice in a row is skipped until a different application: URL has
     * run.
     */
    private String lastOpenedUrl;

    /**
     * Set only in onReceivedError and never cleared in this class, so once a URL fails, every
     * later start, finish, override or auth challenge for that exact URL is cut short for as long
     * as this client exists.
     */
    private String failedUrl;

    /**
     * Package-visible so ReAuthCallback can open screens and make API calls with it.
     */
    final MainActivity activity;

    public PageClient(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Most recent non-null URL seen by onPageFinished, onPageStarted or shouldOverrideUrlLoading.
     * ReAuthCallback falls back to it when WebView.getUrl() returns null. shouldOverrideUrlLoading
     * records it before the application-scheme check, so it can hold an application: URL.
     */
    String lastUrl;

    Message pendingResend;

    @Override
    public void onFormResubmission(final WebView view, final Message dontResend,
            final Message resend) {
        // The WebView holds the load until one of the two Messages is sent. Both are given to the
        // positive-button listener, and the dialog is not cancelable, so the user must press one
        // of the two buttons.
        DebugLog.logDebug();
        new StringBuilder()
            .append("dontResend=").append(dontResend).toString();
        DebugLog.logDebug();
        new StringBuilder()
            .append("resend=").append(resend).toString();
        DebugLog.logDebug();
        pendingResend = dontResend;
        // 再送信の問い合わせをするためのダイアログを出す
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.form_resubmission_dlg_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.dlg_btn_text_positive),
                        new MessageDialogClickListener(this, dontResend, resend))
                .setNegativeButton(activity.getString(R.string.dlg_btn_text_negative),
                        new DialogDismissListener(this))
            .show();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        new StringBuilder().append("onPageFinished : url=").append(url).toString();
        DebugLog.logWarning();

        // A finished load of the failed URL is stopped and skips lastUrl, GCM and visibility
        // handling.
        if (url != null && failedUrl != null && url.equals(failedUrl)) {
            view.stopLoading();
            return;
        }
        if (url != null) {
            this.lastUrl = url;
        }

        // This is a substring match, so any URL that contains the launch URL, such as the launch
        // URL with a query added, starts GCM registration, and it does so on every such finish.
        if (url.contains(ApiUrls.getLaunchUrl(activity))) {
            // GCMに登録
            gcmHelper.register(activity);
        }

        // If the view is not visible when a page finishes, it is shown and made focusable; once it
        // is visible, later loads leave it alone.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.setFocusable(true);
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        new StringBuilder().append("onPageStarted : ").append(url).toString();
        DebugLog.logWarning();

        if (url != null && failedUrl != null && url.equals(failedUrl)) {
            return;
        }
        // An unparsable URL gives null after parseUri has opened ErrorActivity; null is not an
        // application URI, so the method goes on to the external-host test.
        final URI uri = parseUri(url);
        if (isAppScheme(uri)) {
            // Stopping the load keeps the WebView from trying to fetch the application: URL
            // itself.
            view.stopLoading();
            if (url.equals(lastOpenedUrl)) {
                new StringBuilder().append("onStart : dupe called url=").append(url).toString();
                DebugLog.logInfo();
            } else {
                lastOpenedUrl = url;
                handleAppUri(view, uri);
            }
            return;
        }

        // Unlike shouldOverrideUrlLoading, lastUrl is updated here only after the application:
        // case has returned.
        if (url != null) {
            lastUrl = url;
        }

        // Pages on other hosts are stopped and handed to an outside app through ACTION_VIEW, so
        // the WebView stays on the game's two hosts.
        if (isExternalHost(url)) {
            view.stopLoading();
            openInBrowser(url);
            return;
        }

    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
            final String failingUrl) {
        new StringBuilder()
            .append("onReceivedError:").append(String.valueOf(errorCode)).append(":")
            .append(description).append(":")
            .append(failingUrl).toString();
        DebugLog.logError();

        // Recording the URL lets the other callbacks ignore it from now on.
        failedUrl = failingUrl;

        // Loading stops and the error screen opens for every error, whatever errorCode is.
        view.stopLoading();
        ErrorActivity.launch(activity);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
            final String host, final String realm) {
        new StringBuilder().append("onReceivedHttpAuthRequest : realm=").append(realm).toString();
        DebugLog.logWarning();

        // The challenge is cancelled first, so no credentials are ever sent; the realm only serves
        // as a signal of the token's state.
        handler.cancel();

        final String currentUrl = view.getUrl();
        if (currentUrl != null && failedUrl != null && currentUrl.equals(failedUrl)) {
            view.stopLoading();
            return;
        }

        // expired_token starts StatusCheckTask and a token refresh together; ReAuthCallback then
        // saves the new token and reloads the page with it.
        if ("expired_token".equals(realm)) { //セッションタイム過ぎ
            new StatusCheckTask(activity).execute();
            WebApi.refreshToken(activity, new ReAuthCallback(this, view));
        } else if ("invalid_token".equals(realm)) { // 不正なアクセス
            // invalid_token skips the refresh and goes straight to WebApi.login with a
            // ReloadCallback.
            WebApi.login(activity, new ReloadCallback(this, view));
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        new StringBuilder().append("shouldOverrideUrlLoading : ").append(url).toString();
        DebugLog.logWarning();

        // Returning true for the failed URL keeps the WebView from loading it again.
        if (url != null && failedUrl != null && url.equals(failedUrl)) {
            return true;
        }
        if (url != null) {
            lastUrl = url;
        }

        final URI uri = parseUri(url);
        // application: URLs are always consumed by returning true, whether their command runs or
        // is skipped as a repeat.
        if (isAppScheme(uri)) {
            if (url.equals(lastOpenedUrl)) {
                new StringBuilder().append("shouldOverrideUrlLoading : dupe called url=").append(url).toString();
                DebugLog.logInfo();
            } else {
                lastOpenedUrl = url;
                handleAppUri(view, uri);
            }
            return true;
        }

        // Returning true also keeps the unparsable URL out of the WebView.
        if (uri == null) {
            // parseUriがエラー画面に遷移させている
            return true;
        } else if ("mailto".equals(uri.getScheme())) {
            new StringBuilder().append("onMailTo : ").append(url).toString();
            DebugLog.logDebug();

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else if (isExternalHost(url)) {
            openInBrowser(url);
            return true;
        }
        // false lets the WebView itself load URLs whose host is the base URL host or the SSL host.
        return false;
    }

    private void handleAppUri(final WebView view, final URI uri) {

        new StringBuilder()
            .append("onAppFnc : uri = ").append(uri).toString();
        DebugLog.logDebug();

        final List<NameValuePair> pairList = URLEncodedUtils.parse(uri, "UTF-8");
        final Map<String, String> request = new HashMap<String, String>();

        for (final NameValuePair pair : pairList) {
            request.put(pair.getName(), pair.getValue());
        }

        if (!request.containsKey("func")) {
            new StringBuilder()
                .append("onAppFnc : uri=").append(uri)
                .append(", request=").append(request)
                .toString();
            DebugLog.logError();
            WebApi.sendPurchaseError(activity, view, null);
            return;
        }

        final String func = request.get("func");
        // アプリ内課金開始
        if ("purchase_start".equals(func)) {
            // Both itemId and developerPayload must be present; if either is missing, a purchase
            // error goes to the page without contacting the billing service.
            if (!request.containsKey("itemId")) {
                new StringBuilder()
                    .append("purchaseStart : request=").append(request.toString())
                    .toString();
                DebugLog.logError();
                WebApi.sendPurchaseError(activity, view, null);
                return;
            }
            if (!request.containsKey("developerPayload")) {
                new StringBuilder()
                    .append("purchaseStart : request = ").append(request.toString())
                    .toString();
                DebugLog.logError();
                WebApi.sendPurchaseError(activity, view, null);
                return;
            } try {
                final String itemId = request.get("itemId");
                final String developerPayload = request.get("developerPayload");
                new StringBuilder()
                    .append("purchasingItem(").append(itemId)
                    .append(",").append(developerPayload)
                    .append(") START")
                    .toString();
                DebugLog.logDebug();
                final IInAppBillingService billingService =
                        activity.getBilling().getService();
                // With no billing service from the activity, the method only logs and returns;
                // nothing is sent back to the page.
                if (billingService == null) {
                    DebugLog.logError();
                } else {
                    // APIバージョン3で購入インテントを取得
                    final Bundle buyIntentBundle = billingService.getBuyIntent(
                            3, activity.getPackageName(),
                            itemId,
                            "inapp",
                            developerPayload);

                    // A missing RESPONSE_CODE is read as 0, and Integer and Long values are
                    // narrowed to int. Any other type throws a RuntimeException that neither catch
                    // below stops, so it leaves this WebViewClient callback.
                    final Object obj = buyIntentBundle.get("RESPONSE_CODE");
                    final int response;
                    if (obj == null) {
                        DebugLog.logDebug();
                        response = 0;
                    } else if (obj instanceof Integer) {
                        response = ((Integer) obj).intValue();
                    } else if (obj instanceof Long) {
                        response = (int) ((Long) obj).longValue();
                    } else {
                        DebugLog.logError();
                        new StringBuilder()
                            .append(obj.getClass().getName())
                            .toString();
                        DebugLog.logError();
                        throw new RuntimeException(
                                "Unexpected type for bundle response code: " +
                                        obj.getClass().getName());
                    }

                    // Intent起動のためのPendingIntent
                    if (response == 0) {
                        // Only response 0 starts the purchase flow: the BUY_INTENT sender is
                        // started for a result with request code 1001, which the platform delivers
                        // back to the activity's result callback. Any other code reports a
                        // purchase error.
                        final PendingIntent buyIntent = buyIntentBundle.getParcelable(
                                "BUY_INTENT");
                        activity.startIntentSenderForResult(buyIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                    } else {
                        new StringBuilder()
                            .append("purchasingItem : BILLING FAILED (").append(response)
                            .append(")")
                            .toString();
                        DebugLog.logError();
                        WebApi.sendPurchaseError(activity, view, null);
                        return;
                    }
                }
            } catch (RemoteException e) {
                new StringBuilder()
                    .append(e.getClass().getName())
                    .toString();
                DebugLog.logError();
                new StringBuilder()
                    .append(e.getMessage())
                    .toString();
                DebugLog.logError();
                // A failed service call and a failed intent send both end in a purchase error sent
                // to the page.
                WebApi.sendPurchaseError(activity, view, null);
            } catch (IntentSender.SendIntentException e) {
                new StringBuilder()
                    .append(e.getClass().getName())
                    .toString();
                DebugLog.logError();
                new StringBuilder()
                    .append(e.getMessage())
                    .toString();
                DebugLog.logError();
                WebApi.sendPurchaseError(activity, view, null);
            }

        // 引継ぎコード
        } else if ("dataTransfer_start".equals(func)) {
            DebugLog.logDebug();
            // Both credentials must be present, and a missing one opens ErrorActivity before
            // anything is stored. The stored pair is replaced in UserSession before WebApi.login
            // is called with a LoginResultCallback.
            if (!request.containsKey("username")) {
                new StringBuilder()
                    .append("dataTransferStart : request=").append(request.toString())
                    .toString();
                DebugLog.logError();
                ErrorActivity.launch(activity);
                return;
            }
            if (!request.containsKey("password")) {
                new StringBuilder()
                    .append("dataTransferStart : request = ").append(request.toString())
                    .toString();
                DebugLog.logError();
                ErrorActivity.launch(activity);
                return;
            }
            // 保持IDを差し替える
            UserSession.getInstance().save(activity, -1,
                    request.get("username"), request.get("password"));
            // 再度ログイン
            WebApi.login(activity, new LoginResultCallback(this, view));
        } else {
            // An unknown func opens the error screen rather than reporting a purchase error.
            new StringBuilder()
                .append("onAppFnc : uri=").append(uri)
                .append(", request=").append(request)
                .toString();
            DebugLog.logError();
            ErrorActivity.launch(activity);
        }
    }

    /**
     * Uses the application context; WebViewController.clearSession reaches this method through its
     * PageClient.
     */
    public void clearSession() {
        gcmHelper.unregister(activity.getApplicationContext());
    }

    /**
     * A host counts as internal only if it equals the base URL's host or the SSL host; any other
     * host, including the null host of a URL that has none, counts as external.
     */
    private boolean isExternalHost(final String url) {
        final String host = Uri.parse(url).getHost();
        return !Uri.parse(ApiUrls.getBaseUrl(activity)).getHost().equals(host) &&
                !ApiUrls.getSslHost(activity).equals(host);
    }

    /**
     * Null-safe, so a failed parse simply counts as not an application URI.
     */
    private static boolean isAppScheme(final URI uri) {
        return uri != null && "application".equals(uri.getScheme());
    }

    private void openInBrowser(final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * java.net.URI is stricter than android.net.Uri, so a URL with characters it rejects, such as
     * an unescaped space, opens ErrorActivity and returns null instead of throwing.
     */
    private URI parseUri(final String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            new StringBuilder()
                .append(e.getClass().getName())
                .toString();
            DebugLog.logError();
            new StringBuilder()
                .append(e.getMessage())
                .toString();
            DebugLog.logError();
            // エラー画面に遷移させる
            ErrorActivity.launch(activity);
            uri = null;
        }
        return uri;
    }

}
