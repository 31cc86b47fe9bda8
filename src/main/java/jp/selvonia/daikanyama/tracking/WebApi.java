/*
 * Wraps the app's requests to the web server and the pages it opens in the WebView. Version check
 * and device registration call HttpHelper on the caller's thread. Purchase notification, user
 * creation, login and token refresh run through ServiceCallTask and report to a ResultCallback.
 * Page helpers build a URL from ApiUrls, add query parameters and usually the stored access token,
 * then load it in the given WebView. The token is read from TokenStore at call time, so a token
 * saved by a callback applies to URLs built afterwards.
 */
package jp.selvonia.daikanyama.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import jp.selvonia.daikanyama.AccessToken;
import jp.selvonia.daikanyama.R;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.UserSession;
import jp.selvonia.daikanyama.WebViewController;
import jp.selvonia.daikanyama.api.HttpHelper;
import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.api.ServiceCallTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webサーバーとの通信処理を提供します。
 */
public final class WebApi {
    private static final String tag = WebApi.class.getSimpleName();

    /**
     * Returns one of three strings rather than a boolean. "SERVICE_UNAVAILABLE" is returned when
     * HttpHelper returns that text, and "true" when the server's result is false. Every other case
     * returns "false": a true result, a missing result, bad JSON or any exception. Example: a body
     * of {"result":false} yields "true".
     */
    public static String checkVersion(ContextWrapper contextWrapper) {
        String userAgent = WebViewController.getUserAgent();
        new StringBuilder("バージョンチェック開始 [").append(ApiUrls.getVersionCheckUrl(contextWrapper)).append("]");
        DebugLog.logDebug();

        String response;
        try {
            // Sends the installed versionName as the "version" parameter; it is empty if the
            // package lookup failed.
            response = new HttpHelper(ApiUrls.getVersionCheckUrl(contextWrapper)).setUserAgent(userAgent)
                    .addParam("version", getVersionName(contextWrapper)).executeGet();
            if ("SERVICE_UNAVAILABLE".equals(response)) return "SERVICE_UNAVAILABLE";

            new StringBuilder("レスポンス=").append(response);
            DebugLog.logDebug();

            JSONObject json = new JSONObject(response);
            if (!json.has("result")) {
                DebugLog.logError();
                return "false";
            }

            return json.getBoolean("result") ? "false" : "true";
        } catch (JSONException e) {
            e.getMessage();
            DebugLog.logError();
        } catch (Exception e) {
            e.getMessage();
            DebugLog.logError();
        }

        return "false";
    }

    /** URLにアクセストークンをクエリパラメータとして付加します。 */
    public static final String appendAccessToken(String url) {
        AccessToken token = TokenStore.getInstance().getToken();
        if (token == null) DebugLog.logStackTrace();
        else url = appendQueryParam(url, "access_token", token.accessToken);

        return url;
    }
    private static String appendQueryParam(String url, String key, String value) {
        // Uri.Builder encodes the value and appends it after any existing query, so calls can be
        // chained; finishPurchase adds itemId first and access_token second.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter(key, value);
        return builder.build().toString();
    }

    /**
     * バージョンアップを促すダイアログを表示します。
     */
    public static void showUpdateDialog(Activity activity) {
        // setCancelable(false) leaves the positive button as the only way to close the dialog, and
        // its listener opens the store and finishes the activity.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.prompt_version_up_message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.prompt_version_up_positive), new UpdateDialogListener(activity))
                .create().show();
    }

    /**
     * Webサーバーのランチャー画面へ遷移させます。
     */
    public static void openLaunchPage(Activity activity, WebView webView) {
        // A null WebView is logged and ignored here. The other page helpers below call loadUrl
        // directly and need a non-null view.
        if (webView == null) {
            DebugLog.logError();
            DebugLog.logStackTrace();
            return;
        }
        // Loaded without an access token, unlike the launch URL BillingManager builds for an empty
        // purchase list.
        webView.loadUrl(ApiUrls.getLaunchUrl(activity));
    }

    /**
     * 購入エラー用のURLをWebViewで開きます。
     */
    public static void sendPurchaseError(Activity activity, WebView webView, String orderId) {
        String url = ApiUrls.getBaseUrl(activity) + "/api/googleplay/purchase/error";
        // A null orderId leaves this parameter off; the access token is added afterwards in either
        // case.
        if (orderId != null) url = appendQueryParam(url, "orderId", orderId);

        webView.loadUrl(appendAccessToken(url));
    }

    /**
     * 購入結果の通知をWebサーバーに対して実行します。
     */
    public static void sendPurchase(Activity activity, String purchaseData, String signature, ResultCallback callback) {
        // The token goes into the URL query, while purchaseData and dataSignature are HttpHelper
        // parameters. The request runs in ServiceCallTask, and its reply goes to the callback,
        // which in purchase recovery is PurchaseCallback.
        String userAgent = WebViewController.getUserAgent();
        String url = ApiUrls.getBaseUrl(activity) + "/api/googleplay/purchase";
        url = appendAccessToken(url);

        HttpHelper helper = new HttpHelper(url).setUserAgent(userAgent)
                .addParam("purchaseData", purchaseData).addParam("dataSignature", signature);
        new StringBuilder("purchase: url=").append(url);
        DebugLog.logDebug();
        new StringBuilder("userAgent=").append(userAgent);
        DebugLog.logDebug();
        new StringBuilder("purchaseData=").append(purchaseData);
        DebugLog.logDebug();
        new StringBuilder("dataSignature=").append(signature);
        DebugLog.logDebug();
        new ServiceCallTask(helper, callback).execute();
    }

    public static void createUser(Activity activity, ResultCallback callback) {
        DebugLog.logDebug();
        String url = ApiUrls.getBaseUrl(activity) + "/api/user/create";

        // The request carries no parameters and no user agent.
        new ServiceCallTask(new HttpHelper(url), callback).execute();
    }

    /**
     * GCMの登録IDとusernameをWebサーバーに登録します。
     * @param regId GCMの登録ID
     */
    public static void registerDevice(Context context, String regId) {
        new StringBuilder("registerGCM : regId=").append(regId);
        DebugLog.logDebug();

        String userAgent = WebViewController.getUserAgent();
        new StringBuilder("registerGCM : url=").append(ApiUrls.getRegisterDeviceUrl(context));
        DebugLog.logDebug();
        new StringBuilder("registerGCM : UserAgent: ").append(userAgent);
        DebugLog.logDebug();
        new StringBuilder("registerGCM : POST registrationId=").append(regId).append("&username=")
                .append(UserSession.getInstance().getUserName());
        DebugLog.logDebug();

        // Nothing is sent if the registration ID or the stored user name is empty.
        if (regId.equals("") || UserSession.getInstance().getUserName().equals("")) return;

        String response = new HttpHelper(ApiUrls.getRegisterDeviceUrl(context)).setUserAgent(userAgent)
                .addParam("registrationId", regId).addParam("username", UserSession.getInstance().getUserName())
                .executePost();
        try {
            JSONObject json = new JSONObject(response);
            // Only a true "result" marks the device as registered on the server in GCMRegistrar. A
            // missing or false result leaves that flag unchanged, and nothing is reported to the
            // caller.
            if (!json.has("result")) return;
            boolean result = json.getBoolean("result");
            if (result) GCMRegistrar.setRegisteredOnServer(context, true);
        } catch (JSONException e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
        }
    }

    /**
     * ユーザー名とパスワードでOAuth認証しトークンを取得します。
     */
    public static void login(Context context, ResultCallback callback) {
        DebugLog.logDebug();

        // Password grant using the user name and password held by UserSession. In purchase
        // recovery the callback is LoginCallback, which parses the reply as an AccessToken.
        HttpHelper helper = new HttpHelper(ApiUrls.getTokenIssueUrl(context))
                .addParam("grant_type", "password")
                .addParam("username", UserSession.getInstance().getUserName())
                .addParam("password", UserSession.getInstance().getPassword())
                .addParam("client_id", "YOUR_CLIENT_ID")
                .addParam("client_secret", "YOUR_CLIENT_SECRET");

        new ServiceCallTask(helper, callback).execute();
    }

    /**
     * リフレッシュトークンでアクセストークンを更新します。
     */
    public static void refreshToken(Activity activity, ResultCallback callback) {
        DebugLog.logDebug();

        // Reads the refresh token from the stored token, so TokenStore must already hold a token
        // when this is called.
        HttpHelper helper = new HttpHelper(ApiUrls.getTokenIssueUrl(activity))
                .addParam("grant_type", "refresh_token")
                .addParam("refresh_token", TokenStore.getInstance().getToken().refreshToken)
                .addParam("client_id", "YOUR_CLIENT_ID")
                .addParam("client_secret", "YOUR_CLIENT_SECRET");

        new ServiceCallTask(helper, callback).execute();
    }

    /**
     * パッケージのversionNameを取得します。
     */
    private static String getVersionName(ContextWrapper context) {
        DebugLog.logDebug();

        // Starts empty, so a failed lookup returns "" rather than null.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new StringBuilder("getVersionName : ").append(e.getMessage());
            DebugLog.logError();
        }
        return version;
    }

    /**
     * アプリケーションのアップデートを行う為に、PlayMarketのアプリ詳細画面を開きます。
     */
    public static void openStorePage(Activity activity) {
        String url = "https://play.google.com/store/apps/details";
        // The package name becomes the "id" parameter of the store details URL, which is opened
        // with ACTION_VIEW so the system picks the handling app.
        url = appendQueryParam(url, "id", activity.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * データ転送完了のURLをWebViewで開きます。
     */
    public static void finishDataTransfer(Activity activity, WebView webView) {
        String url = ApiUrls.getBaseUrl(activity) + "/api/dataTransfer/finish";
        url = appendAccessToken(url);

        new StringBuilder("dataTransferFinish, url=").append(url);
        DebugLog.logDebug();
        webView.loadUrl(url);
    }

    /**
     * 購入完了のURLをWebViewで開きます。
     */
    public static void finishPurchase(Activity activity, WebView webView, String sku) {
        String url = ApiUrls.getBaseUrl(activity) + "/api/googleplay/purchase/finish";
        url = appendQueryParam(url, "itemId", sku);
        // Example: sku "a" gives the base URL plus "/api/googleplay/purchase/finish?itemId=a",
        // followed by "&access_token=" and the token when one is stored.
        url = appendAccessToken(url);

        new StringBuilder("purchaseFinish : sku=").append(sku).append(", url=").append(url);
        DebugLog.logDebug();
        webView.loadUrl(url);
    }

    private WebApi() {
        // no instantiation
    }
}
