/*
 * Handles GCM service events: unregistration clears the registered-on-server flag, registration
 * hands the new ID to WebApi, and each push message becomes a status-bar notification. Tapping
 * that notification opens MainActivity with the push's date extra attached. Errors are only
 * logged.
 */
package jp.selvonia.daikanyama;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.selvonia.daikanyama.activity.MainActivity;
import jp.selvonia.daikanyama.tracking.DebugLog;
import jp.selvonia.daikanyama.tracking.WebApi;

/**
 * GCMの各種イベントを処理します.
 */
public final class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getSimpleName();

    /**
     * Sender IDを渡すコンストラクタ.
     */
    public GCMIntentService() {
        // The service is created by the platform through this no-argument constructor, so the
        // sender ID is fixed here and passed to GCMBaseIntentService.
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * コンテキストのみを受け取るGCMのイベントハンドラ.
     * @param context コンテキスト
     */
    @Override
    protected void onUnregistered(final Context context) {
        DebugLog.logDebug();
        // Clearing the flag means a later registration is treated as not yet sent to the server.
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * GCMによるデバイス登録成功時のイベントハンドラ.
     * <p>RegistrationIdを登録処理に渡します.
     * @param context コンテキスト
     * @param regId 取得されたRegistrationId
     */
    @Override
    protected void onRegistered(final Context context, final String regId) {
        DebugLog.logDebug();
        new StringBuilder()
            .append("context=").append(context)
            .append(", regId=").append(regId)
            .toString();
        DebugLog.logDebug();

        // The only use of regId here is handing it to WebApi.registerDevice together with the
        // context.
        WebApi.registerDevice(context, regId);
    }

    /**
     * GCMによる通知受信時のイベントハンドラ.
     * <p>ステータスバーに受信したメッセージを表示します.
     * <p>pushに含まれるdateをタップ時に起動するインテントに引き渡します.
     * @param intent 受信したインテント
     */
    @Override
    protected void onMessage(final Intent intent) {
        DebugLog.logDebug();

        // A push without a message extra is logged as an error, but processing continues and the
        // notification is posted with msg still null.
        final String msg = intent.getStringExtra("message");
        if (msg == null) {
            DebugLog.logError();
        }
        new StringBuilder().append("onMessage : ").append(msg).toString();
        DebugLog.logDebug();

        // 受信時に通知を表示する
        final NotificationManager notifyManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final int icon = R.drawable.icon;
        final long when = System.currentTimeMillis();
        // msg is used both as the ticker text given here and as the body text given to
        // setLatestEventInfo below.
        final Notification notification = new Notification(icon, msg, when);
        final String appName = getApplicationContext().getString(R.string.app_name);

        final Context context = getApplicationContext();
        final Intent notificationIntent = new Intent(context, MainActivity.class);
        // The push's date extra is copied onto the intent that opens MainActivity, so tapping the
        // notification hands that value to the activity.
        notificationIntent.putExtra("date", intent.getStringExtra("date"));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent and
        // overwrite its extras, so the date always comes from the latest message.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, appName, msg, contentIntent);

        // タップすると自動消去
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Using R.string.app_name as the notification ID means each new push replaces the previous
        // notification instead of adding another one.
        notifyManager.notify(R.string.app_name, notification);

    }

    /**
     * GCMによるエラー時のイベントハンドラ.
     * <p>エラーIDが「INVALID_SENDER」の場合は不正なSenderIDのためエラーログを出力します.<br />
     * <p>それ以外の場合もエラーログを出力します.<br />
     * @param errorId エラーID
     */
    @Override
    protected void onError(final String errorId) {
        // INVALID_SENDER returns right after its log call; every other error ID takes the else
        // branch.
        if ("INVALID_SENDER".equals(errorId)) {
            // 不正なSenderのため
            DebugLog.logError();
            return;
        } else {
            // それ以外はエラーログを出す
            new StringBuilder().append("CGM ERROR : errorId=").append(errorId).toString();
            DebugLog.logError();
        }

    }

}
