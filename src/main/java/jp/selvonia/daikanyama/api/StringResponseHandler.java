/*
 * Turns an HTTP response into the string executeGet returns: status 503 gives
 * "SERVICE_UNAVAILABLE", status 200 gives the body text, and any other status logs an error and
 * gives an empty string.
 */
package jp.selvonia.daikanyama.api;

import java.io.IOException;

import jp.selvonia.daikanyama.tracking.DebugLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

final class StringResponseHandler implements ResponseHandler {
    final HttpHelper owner;

    StringResponseHandler(HttpHelper owner) {
        this.owner = owner;
    }

    @Override
    public final Object handleResponse(HttpResponse httpResponse) throws IOException {
        String result = "";
        int status = httpResponse.getStatusLine().getStatusCode();
        if (HttpStatus.SC_SERVICE_UNAVAILABLE == status) {
            result = "SERVICE_UNAVAILABLE";
        } else if (HttpStatus.SC_OK == status) {
            // UTF-8 is used only when the entity names no charset of its own; an IOException here
            // goes back up through executeGet, which returns "".
            result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        } else {
            new StringBuilder("executeGet: http response status code = ").append(status);
            DebugLog.logError();
        }
        return result;
    }
}
