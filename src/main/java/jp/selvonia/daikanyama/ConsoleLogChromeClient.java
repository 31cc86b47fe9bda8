/*
 * Receives JavaScript console output from the WebView that WebViewController attaches it to,
 * builds a text line for each message and calls DebugLog.logVerbose. Both the older three-argument
 * callback and the ConsoleMessage callback are overridden, so whichever one the platform calls is
 * caught.
 */
package jp.selvonia.daikanyama;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import jp.selvonia.daikanyama.tracking.DebugLog;

/**
 * WebChromeClientを実装し、webCoreから出力されたログをログ出力する.
 */
public final class ConsoleLogChromeClient extends WebChromeClient {

    /** コンストラクタ. */
    public ConsoleLogChromeClient() {
    }

    /**
     * コンソールログが出力された時に呼び出されます.
     * @param message ログ本文
     * @param lineNumber 行番号
     * @param sourceID ファイルのID、URLなど
     * @deprecated
     */
    @Override
    public void onConsoleMessage(final String message, final int lineNumber,
            final String sourceID) {
        new StringBuilder()
            .append("invoked: onConsoleMessage() - ").append(sourceID).append(":")
            .append(lineNumber).append(" - ").append(message).toString();
        DebugLog.logVerbose();
        // Passing on to the superclass keeps the platform's default handling for this form of the
        // callback.
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    /**
     * コンソールログが出力された時に呼び出されます.
     * <p>詳細はSDK参照.
     * @param consoleMessage ログの情報がラップされたオブジェクト
     * @return 常にtrue
     */
    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        new StringBuilder()
            .append(consoleMessage.message()).append(" -- From line ")
            .append(consoleMessage.lineNumber()).append(" of ")
            .append(consoleMessage.sourceId())
            .toString();
        DebugLog.logVerbose();
        // Returning true tells the WebView the message has been handled, so the platform does not
        // also apply its own default console handling.
        return true;
    }

}
