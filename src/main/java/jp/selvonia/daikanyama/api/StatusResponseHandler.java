/*
 * Turns every HTTP response into its body text. A status other than 200 is only logged, and the
 * body is returned the same way as for 200. A 401 reply therefore reaches the callbacks as
 * readable text.
 */
package jp.selvonia.daikanyama.api;

import java.io.IOException;

import jp.selvonia.daikanyama.tracking.DebugLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Maps a POST response to its body decoded as UTF-8 whatever the status, because the server's
 * OAuth errors (400/401 with an "error" field) are what the callbacks read.
 */
final class StatusResponseHandler implements ResponseHandler {

    @Override
    public final Object handleResponse(HttpResponse httpResponse) throws IOException {
        int status = httpResponse.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK != status) {
            new StringBuilder("executePost: http response status code = ").append(status);
            DebugLog.logError();
        }
        // EntityUtils uses the charset the response declares; UTF-8 is only the fallback for a
        // response that declares none.
        return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
    }
}
