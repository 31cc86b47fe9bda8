/*
 * Screens the re-login reply that follows a refused refresh before the parent ReAuthCallback sees
 * it. Only a reply that parses and has an "error" field is stopped here and sent to the error
 * screen. Every other outcome is passed on unchanged.
 */
package jp.selvonia.daikanyama;

import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.api.ResultCallback;
import jp.selvonia.daikanyama.tracking.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リフレッシュトークン拒否後の再ログイン結果を処理する.
 * <p>エラーの場合はエラー画面へ、それ以外は親のReAuthCallbackで保存・再ロードする
 */
final class ServiceCallback implements ResultCallback {

    final ReAuthCallback parent;

    ServiceCallback(final ReAuthCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onFinish(final String jsonResponse, final boolean cancelled) {
        try {
            // The cancel flag is tested first, so the null reply of a cancelled call is never
            // parsed and goes straight to the parent.
            if (!cancelled && new JSONObject(jsonResponse).has("error")) {
                // 再度のログインはしない
                DebugLog.logError();
                ErrorActivity.launch(parent.client.activity);
                return;
            }
        } catch (JSONException e) {
            // 解析できない応答は親がエラー画面へ遷移させる
            DebugLog.logError();
        }
        // Reached for cancelled calls, for replies without an "error" field, and for replies that
        // fail to parse.
        parent.onFinish(jsonResponse, cancelled);
    }

}
