/*
 * Exposes three methods to page JavaScript, registered by WebViewController under the name
 * android: the game ID and password read from the UserSession singleton, and the screen width.
 * Only methods marked @JavascriptInterface can be called from the page.
 */
package jp.selvonia.daikanyama;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import jp.selvonia.daikanyama.tracking.DebugLog;

/**
 * JavaScriptインターフェース用のクラス.
 */
public class JsBridge {

    /** ログ出力用のタグ. */
    private static final String TAG = JsBridge.class.getSimpleName();

    /**
     * ゲーム用IDを取得します.
     * @return ゲーム用ID
     */
    @JavascriptInterface
    public String getGameId() {
        new StringBuilder()
            .append("getGameId() -> ").append(UserSession.getInstance().getUserName())
            .toString();
        DebugLog.logDebug();
        // The value is read from UserSession on every call, so credentials replaced by
        // PageClient's dataTransfer_start command are visible to the page at once.
        return UserSession.getInstance().getUserName();
    }

    /**
     * ゲーム用パスワードを取得します.
     * @return ゲーム用パスワード
     */
    @JavascriptInterface
    public String getGamePassword() {
        new StringBuilder()
            .append("getGamePassword() -> ").append(UserSession.getInstance().getPassword())
            .toString();
        DebugLog.logDebug();
        return UserSession.getInstance().getPassword();
    }

    /**
     * 画面の横の解像度を取得します.
     * @return 画面の横解像度
     */
    @JavascriptInterface
    public int getScreenWidth() {
        // System resources give the display's width in physical pixels, independent of the
        // WebView's own size or the page's viewport scaling.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        new StringBuilder()
            .append("getScreenWidth() -> ").append(metrics.widthPixels).toString();
        DebugLog.logDebug();
        return metrics.widthPixels;
    }
}
