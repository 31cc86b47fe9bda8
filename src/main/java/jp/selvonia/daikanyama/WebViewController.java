/*
 * Owns the main WebView for MainActivity. attach looks the WebView up and wires in PageClient for
 * navigation, ConsoleLogChromeClient for console output, touch and long-click listeners and the
 * JsBridge object, then applies the settings. Until attach runs, webView and client are null, and
 * every other method does nothing or returns false. The remaining methods pass MainActivity's
 * back, pause, resume and session-clearing calls on to that WebView and its PageClient.
 */
package jp.selvonia.daikanyama;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.tracking.DebugLog;

/**
 * WebKitのWebViewをハンドリングするクラス.
 */
public class WebViewController {

    /** ログ出力用のタグ. */
    private static final String TAG = WebViewController.class.getSimpleName();

    /** UserAgent文字列. */
    private static String userAgent = "";

    /** WebView. */
    private WebView webView = null;

    /** WebViewClientの処理を行うクラス. */
    private WebViewClient client;

    /**
     * UserAgent文字列を取得します.
     * @return UserAgent文字列
     */
    public static String getUserAgent() {
        // This value is static and shared by all instances: an empty string until the first
        // attach, then the WebView's default user-agent string.
        return userAgent;
    }

    /**
     * WebViewを取得します.
     * @return WebView
     */
    public final WebView getWebView() {
        return webView;
    }

    /**
     * {@link MainActivity} にWebViewをアタッチします.
     * @param activity 画面表示しているActivity
     */
    public final void attach(final MainActivity activity) {
        // R.id.webView1 must be in the activity's current layout when attach runs; otherwise
        // findViewById returns null and the next call throws.
        webView = (WebView) activity.findViewById(R.id.webView1);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setFocusable(true);

        // WebViewClient, WebChromeClientの設定
        client = new PageClient(activity);
        // The client is stored as a WebViewClient, and clearSession casts it back to PageClient,
        // which holds because attach only ever assigns a PageClient.
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new ConsoleLogChromeClient());

        // フォーカス用のTouchListener
        webView.setOnTouchListener(new TouchFocusListener(this));

        // ロングクリックリスナ
        webView.setOnLongClickListener(new ImageLongClickListener(activity));

        // WebSettingの設定
        final WebSettings settings = webView.getSettings();
        // JavaScript is switched on here; without it, the JsBridge registered below as
        // window.android could not be called.
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(PluginState.ON);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(true);
        // Together with overview mode, the page's viewport width is honoured and the page first
        // appears zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // JavaScriptBridgeの設定
        webView.addJavascriptInterface(new JsBridge(), "android");

        // UserAgentを取得
        userAgent = webView.getSettings().getUserAgentString();
    }

    /**
     * WebViewのバックボタンをエミュレートします.
     * @return 処理が実行された場合はtrue、何もしなかった場合はfalse
     */
    public final boolean goBack() {
        // false means there is no history to go back to, so the caller can fall back to its own
        // back handling.
        if (webView == null || !webView.canGoBack()) {
            return false;
        }
        webView.goBack();
        return true;
    }

    /**
     * セッションをクリアします.
     */
    public final void clearSession() {
        if (client != null) {
            ((PageClient) client).clearSession();
        }
    }

    /**
     * WebViewを操作可能に戻します.
     */
    public final void enableWebView() {
        if (webView != null) {
            // 有効化して操作を可能にする
            webView.setFocusable(true);
            webView.setEnabled(true);
        }
    }

    /**
     * onPauseを呼び出します.
     * <p>リソースの解放はしない
     */
    public final void pauseWebView() {
        if (webView != null) {
            // リフレクションでonPause実行
            try {
                // The method is looked up by name at run time; if it is missing or the call fails,
                // the exception is caught and only logged.
                WebView.class.getMethod("onPause").invoke(webView);
            } catch (Exception e) {
                new StringBuilder()
                    .append(e.getClass().getName())
                    .toString();
                DebugLog.logError();
                new StringBuilder()
                    .append(e.getMessage())
                    .toString();
                DebugLog.logError();
            }
        }
    }

    /**
     * onResumeを呼び出します.
     * <p>リソースの解放はしない
     */
    public final void resumeWebView() {
        if (webView != null) {
            // リフレクションでonResume実行
            try {
                WebView.class.getMethod("onResume").invoke(webView);
            } catch (Exception e) {
                new StringBuilder()
                    .append(e.getClass().getName())
                    .toString();
                DebugLog.logError();
                new StringBuilder()
                    .append(e.getMessage())
                    .toString();
                DebugLog.logError();
            }
        }
    }

    /**
     * JavaScriptの実行を止めます.
     */
    public final void pauseTimers() {
        if (webView != null) {
            // pauseTimers is process-wide in WebView, so it also stops timers in any other WebView
            // of the app.
            webView.pauseTimers();
        }
    }

    /**
     * JavaScriptを再開します.
     */
    public final void resumeTimers() {
        if (webView != null) {
            webView.resumeTimers();
        }
    }

}
