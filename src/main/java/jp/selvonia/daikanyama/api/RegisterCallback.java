/*
 * Last step of logging in at start. A cancelled call returns to the launch page. A reply that
 * becomes an AccessToken is saved in TokenStore, and then MainActivity's status check begins. A
 * reply that cannot become a token opens the error screen.
 */
package jp.selvonia.daikanyama.api;

import jp.selvonia.daikanyama.AccessToken;
import jp.selvonia.daikanyama.TokenStore;
import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONException;

/**
 * Handles the reply to the login at start: the token is stored and the status check begins.
 */
public final class RegisterCallback implements ResultCallback {
    final MainActivity activity;

    public RegisterCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFinish(String result, boolean cancelled) {
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(this.activity, this.activity.getSessionController().getWebView());
            return;
        }

        new StringBuilder("login : result=").append(result);
        DebugLog.logDebug();
        try {
            // An "error" reply has no token fields, so AccessToken refuses it.
            TokenStore.getInstance().saveToken(this.activity, new AccessToken(result));
            // startStatusCheck is reached only when the AccessToken was built without a
            // JSONException and saved, so the check always starts with a stored token.
            this.activity.startStatusCheck();
        } catch (JSONException e) {
            e.getMessage();
            DebugLog.logError();
            ErrorActivity.launch(this.activity);
        }
    }
}
