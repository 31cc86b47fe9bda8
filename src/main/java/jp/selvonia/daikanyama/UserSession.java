/*
 * Holds one shared copy of the user's id, name and password, both in memory and in the app's
 * private SharedPreferences file named after the package. save writes both copies; restore reloads
 * the fields from the file. Until one of them runs, the getters return null, so a freshly started
 * process must call restore before reading the user.
 */
package jp.selvonia.daikanyama;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ユーザー情報の保存・読み出し用のシングルトンクラス.
 * <p>TokenStoreと同じPreferenceに保存する
 */
public final class UserSession {

    /** 自クラスのインスタンス. */
    private static UserSession instance = new UserSession();

    /** ユーザーID. */
    private int id;
    /** ユーザー名. */
    private String userName;
    /** パスワード. */
    private String password;

    /** コンストラクタ. */
    private UserSession() {
    }

    /**
     * 自クラスのインスタンスを取得する.
     * @return 自クラスのインスタンス
     */
    public static UserSession getInstance() {
        return instance;
    }

    /**
     * ユーザー情報をメモリとストレージに保存します.
     * @param context コンテキスト
     * @param id_ ユーザーID
     * @param userName_ ユーザー名
     * @param password_ パスワード
     */
    public void save(final Context context, final int id_, final String userName_,
            final String password_) {
        // Memory is updated before the file, so the getters give the new user as soon as save
        // returns.
        id = id_;
        userName = userName_;
        password = password_;

        final SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putInt("id", id);
        editor.putString("username", userName);
        editor.putString("password", password);
        // commit writes synchronously, so a restore called right after save reads the new values.
        editor.commit();
    }

    /**
     * ユーザー情報をストレージから読み出します.
     * @param context コンテキスト
     * @return ユーザー名とパスワードが保存されていない場合はfalseを返す
     */
    public boolean restore(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // A missing id reads as -1; missing strings read as null.
        id = pref.getInt("id", -1);
        userName = pref.getString("username", null);
        password = pref.getString("password", null);
        // Only the name and the password decide the result. A file holding both strings but no id
        // still returns true, with id set to -1.
        return userName != null && password != null;
    }

    /** @return ユーザー名 */
    public String getUserName() {
        return userName;
    }

    /** @return パスワード */
    public String getPassword() {
        return password;
    }
}
