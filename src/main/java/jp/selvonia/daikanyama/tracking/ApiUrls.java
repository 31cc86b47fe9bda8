/*
 * Builds the web server's endpoint URLs from string resources. Each getter checks whether the
 * installed app is debuggable: debuggable builds use the test hosts over http, others the
 * production hosts over https. Token issue uses the separate SSL host; the launch, device
 * registration and version check paths are built on the base URL.
 */
package jp.selvonia.daikanyama.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import jp.selvonia.daikanyama.R;

public final class ApiUrls {

    /**
     * アクセストークンを発行するAPIのURLを取得する。
     */
    public static String getTokenIssueUrl(Context context) {
        if (isDebuggable(context)) return "http://" + getSslHost(context) + "/api/token/issue";
        return "https://" + getSslHost(context) + "/api/token/issue";
    }

    /**
     * ランチャー画面のURLを取得する。
     */
    public static String getLaunchUrl(Context context) {
        return getBaseUrl(context) + "/app/launch";
    }

    /**
     * デバイス登録APIのURLを取得する。
     */
    public static String getRegisterDeviceUrl(Context context) {
        return getBaseUrl(context) + "/api/device/register";
    }

    /**
     * バージョンチェックAPIのURLを取得する。
     */
    public static String getVersionCheckUrl(Context context) {
        return getBaseUrl(context) + "/api/version/check";
    }

    /**
     * リソース設定に応じた最上位URLを取得する。
     */
    public static String getBaseUrl(Context context) {
        if (isDebuggable(context)) return "http://" + context.getString(R.string.API_TEST_URL);
        return "https://" + context.getString(R.string.API_URL);
    }

    /**
     * リソース設定に応じたsslホスト名を取得する。
     */
    public static String getSslHost(Context context) {
        if (isDebuggable(context)) return context.getString(R.string.API_TEST_URL_SSL);
        return context.getString(R.string.API_URL_SSL);
    }

    /**
     * デバッグモードに応じたboolean値を取得する。
     */
    private static boolean isDebuggable(Context context) {
        // Reads the app's own ApplicationInfo. If the package lookup fails, the build is treated
        // as not debuggable, so production URLs are used.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
            DebugLog.logError();
            return false;
        }
    }
}
