/*
 * Keeps the single current AccessToken in memory and mirrors it into SharedPreferences named after
 * the package, so a token saved in one run can be restored with loadToken in the next. saveToken
 * updates memory and storage together; loadToken replaces the in-memory token only when all three
 * stored strings exist. getToken returns whatever is in memory, which is null until one of the two
 * has succeeded.
 */
package jp.selvonia.daikanyama;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アクセストークンの保存・読み出し用のシングルトンクラス.
 * <p>メモリ上のトークン操作とストレージへの保存をする
 */
public final class TokenStore {

        /** アクセストークン. */
        private AccessToken token;

        /** 自クラスのインスタンス */
        private static TokenStore instance = new TokenStore();

        /** コンストラクタ. */
        private TokenStore() {
        }

        /**
         * 自クラスのインスタンスを取得する.
         * <p>シングルトンのため、唯一のインスタンスを返す
         * @return 自クラスのインスタンス
         */
        public static TokenStore getInstance() {
            // The instance is created during class initialization, so every caller shares the same
            // token field.
            return instance;
        }

        /**
         * AccessTokenを保存します.
         * <p>ストレージに保存します.
         * <p>accessTokenがnullの場合は例外を送出します.
         * @param context コンテキスト
         * @param accessToken 取得したAccessToken
         */
        public void saveToken(final Context context, final AccessToken accessToken) {
            // The thrown object is a plain java.lang.Exception, so only a catch of Exception or
            // Throwable stops it; the leading throw lets the statement end the method, since
            // sneakyThrow never returns.
            if (accessToken == null) {
                // 検査例外を宣言せずにそのまま送出する
                throw TokenStore.<RuntimeException>sneakyThrow(new Exception("accessToken=null"));
            }

            // Memory is updated before storage, so getToken returns the new token even while the
            // write is still in progress.
            token = accessToken;

            // ストレージに保存
            final SharedPreferences pref = context.getSharedPreferences(
                    context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            // 情報をPreferenceへ保存する
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString("token_type", token.tokenType);
            editor.putString("access_token", token.accessToken);
            editor.putInt("expires_in", token.expiresIn);
            editor.putString("refresh_token", token.refreshToken);
            // commit writes synchronously, so the values are stored by the time this method
            // returns.
            editor.commit();
        }

        /**
         * AccessTokenを読み出します.
         * <p>ストレージからトークンを読み出します.
         * @param context コンテキスト
         * @return ストレージ上にトークンが揃っていない場合はfalseを返す。
         */
        public boolean loadToken(final Context context) {
            // ストレージから取得
            final SharedPreferences pref = context.getSharedPreferences(
                    context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            boolean ret = false;
            // The nested checks require token_type, access_token and refresh_token; if any is
            // absent, the method returns false and leaves the in-memory token as it was, which may
            // be null.
            final String tokenType = pref.getString("token_type", null);
            if (tokenType != null) {
                final String accessToken = pref.getString("access_token", null);
                if (accessToken != null) {
                    // expires_in defaults to 0 and is not part of the completeness check.
                    final int expiresIn = pref.getInt("expires_in", 0);
                    final String refreshToken = pref.getString("refresh_token", null);
                    if (refreshToken != null) {
                        token = new AccessToken(tokenType, accessToken, expiresIn, refreshToken);
                        ret = true;
                    }
                }
            }
            return ret;
        }

        /**
         * AccessTokenを取得します.
         * @return アクセストークン
         */
        public AccessToken getToken() {
            return token;
        }

        /**
         * 検査例外を宣言なしで送出します.
         * @param thrown 送出する例外
         * @return 戻ることはない
         * @throws T 渡された例外
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            // The cast to T is erased at run time, so the Throwable is rethrown unchanged,
            // whatever its type.
            throw (T) thrown;
        }

}
