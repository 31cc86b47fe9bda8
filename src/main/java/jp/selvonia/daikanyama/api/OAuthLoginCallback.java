/*
 * First step of creating an account. A cancelled call returns to the launch page. Otherwise the
 * reply's id, username and password are saved through UserSession, and a login is sent. The reply
 * to that login goes to RegisterCallback, which stores the token and starts the status check. A
 * reply that lacks any of the three fields opens the error screen.
 */
package jp.selvonia.daikanyama.api;

import jp.selvonia.daikanyama.UserSession;
import jp.selvonia.daikanyama.activity.ErrorActivity;
import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the reply to createUser: the new user is stored and then logged in.
 */
public final class OAuthLoginCallback implements ResultCallback {
    final MainActivity activity;

    public OAuthLoginCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFinish(String result, boolean cancelled) {
        if (cancelled) {
            DebugLog.logInfo();
            WebApi.openLaunchPage(this.activity, this.activity.getSessionController().getWebView());
            return;
        }

        new StringBuilder("createUser : result=").append(result);
        DebugLog.logDebug();
        try {
            // An "error" reply has no user fields, so it fails here like a reply that does not parse.
            JSONObject json = new JSONObject(result);
            // All three getters run before save is called, and each throws JSONException when its
            // field is absent, so a partial user is never saved.
            UserSession.getInstance().save(this.activity, json.getInt("id"),
                    json.getString("username"), json.getString("password"));
            // The login is sent only after the user has been stored.
            WebApi.login(this.activity, new RegisterCallback(this.activity));
        } catch (JSONException e) {
            e.getMessage();
            DebugLog.logError();
            ErrorActivity.launch(this.activity);
        }
    }
}
