/*
 * Holds one set of token values (type, access token, lifetime in expires_in, refresh token), built
 * either from a JSON response or from stored values; TokenStore keeps one instance as the current
 * token and saves and restores its four fields.
 */
package jp.selvonia.daikanyama;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセストークンを束ねたクラス.
 */
public final class AccessToken {

    /** トークンタイプ. */
    String tokenType;
    /** アクセストークン. */
    public String accessToken;
    /** 有効期限. */
    int expiresIn;
    /** リフレッシュトークン. */
    public String refreshToken;

    /**
     * APIから取得した文字列から生成するコンストラクタ.
     * @param json jsonの文字列
     * @throws JSONException 解析に失敗した場合
     */
    public AccessToken(final String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        // Each getString or getInt throws JSONException when its key is missing, so a response
        // lacking any one of the four keys, such as an error reply, never produces a token.
        tokenType = obj.getString("token_type");
        accessToken = obj.getString("access_token");
        expiresIn = obj.getInt("expires_in");
        refreshToken = obj.getString("refresh_token");
    }

    /**
     * 各項目を指定して生成するコンストラクタ.
     * @param tokenType_ トークンタイプ
     * @param accessToken_ アクセストークン
     * @param expiresIn_ 有効期間
     * @param refreshToken_ リフレッシュトークン
     */
    public AccessToken(final String tokenType_, final String accessToken_, final int expiresIn_,
            final String refreshToken_) {
        // No values are checked here; TokenStore.loadToken calls this only after confirming that
        // the three strings it read are non-null.
        this.tokenType = tokenType_;
        this.accessToken = accessToken_;
        this.expiresIn = expiresIn_;
        this.refreshToken = refreshToken_;
    }

}
