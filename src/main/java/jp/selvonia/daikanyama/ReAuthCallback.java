/*
 * Receives the result of the token refresh that PageClient starts on an expired_token auth
 * challenge. A cancelled call reopens the launch page, an invalid_grant error falls back to a full
 * login, and any other error or exception opens ErrorActivity. On success the new token is saved
 * through TokenStore and the current page is reloaded with its access_token query parameter
 * replaced.
 */
package jp.selvonia.daikanyama;

import android.net.Uri;
import android.webkit.WebView;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.tracking.ApiUrls;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class ReAuthCallback implements ResultCallback {

    final PageClient client;

    final WebView webView;

    ReAuthCallback(final PageClient client, final WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void onFinish(final String jsonResponse, final boolean cancelled) {
        // On a cancelled call, jsonResponse is never parsed.
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(client.activity, webView);
            return;
        }

        try {
            final JSONObject obj = new JSONObject(jsonResponse);
            // The error key is checked before building an AccessToken, because an error reply
            // lacks the token fields the constructor requires.
            if (obj.has("error")) {
                final String error = obj.getString("error");
                // invalid_grant is answered with WebApi.login and a ServiceCallback wrapping this
                // callback; every other error value opens ErrorActivity.
                if ("invalid_grant".equals(error)) {
                    // ログインし直す
                    WebApi.login(client.activity, new ServiceCallback(this));
                } else {
                    DebugLog.logError();
                    ErrorActivity.launch(client.activity);
                }
                return;
            }

            // 取得したAccessTokenを保存
            final TokenStore store = TokenStore.getInstance();
            // A response missing any token field makes AccessToken throw JSONException, which the
            // catch below turns into the error screen.
            store.saveToken(client.activity, new AccessToken(jsonResponse));

            // The URL falls back in order: the WebView's current URL, then PageClient.lastUrl,
            // then the launch URL.
            String url = webView.getUrl();
            if (url == null) {
                if (client.lastUrl != null) {
                    url = client.lastUrl;
                } else {
                    url = ApiUrls.getLaunchUrl(client.activity);
                }
            }
            final Uri uri = Uri.parse(url);
            // 再ロードのため、現在のURLのクエリパラメータからアクセストークンを除いたURLを組み立て
            final String[] queries = uri.getQuery() == null ? new String[0] : uri.getQuery().split("&");
            final Map<String, String> params = new HashMap<String, String>();
            for (final String query : queries) {
                // The split limit of 2 keeps any further = inside the value, so k=a=b gives k
                // mapped to a=b; a bare flag maps to an empty string, and a repeated key keeps its
                // last value.
                final String[] set = query.split("=", 2);
                params.put(set[0], set.length > 1 ? set[1] : "");
            }
            if (params.containsKey("access_token")) {
                params.remove("access_token");
            }
            final Uri.Builder builder = new Uri.Builder();
            builder.scheme(uri.getScheme());
            builder.encodedAuthority(uri.getEncodedAuthority());
            builder.path(uri.getPath());
            for (final Map.Entry<String, String> p : params.entrySet()) {
                builder.appendQueryParameter(p.getKey(), p.getValue());
            }
            // TokenStore was set by saveToken just above, so this is the newly received token.
            builder.appendQueryParameter("access_token",
                    TokenStore.getInstance().getToken().accessToken);
            final String reloadUrl = builder.toString();

            new StringBuilder().append("refreshToken : url = ").append(reloadUrl).toString();
            DebugLog.logDebug();

            webView.loadUrl(reloadUrl);
        } catch (Exception e) {
            new StringBuilder()
                .append(e.getClass().getName())
                .toString();
            DebugLog.logError();
            new StringBuilder()
                .append(e.getMessage())
                .toString();
            DebugLog.logError();
            ErrorActivity.launch(client.activity);
        }
    }

}
