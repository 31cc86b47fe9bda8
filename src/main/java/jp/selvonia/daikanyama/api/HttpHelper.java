/*
 * Builds and runs one HTTP request to a fixed URL from collected parameters, headers and an
 * optional user agent. executePost sends the parameters as a UTF-8 form body and returns the
 * handler's string, or a JSON error object on failure. executeGet appends them as query parameters
 * and returns the body, the marker from StringResponseHandler, or an empty string on failure. Each
 * execute creates its own DefaultHttpClient and shuts its connection manager down afterwards, so
 * no connection is kept between calls.
 */
package jp.selvonia.daikanyama.api;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.selvonia.daikanyama.tracking.DebugLog;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    static final String TAG = HttpHelper.class.getSimpleName();
    private final String url;
    /**
     * A second addParam with the same key replaces the first value; HashMap keeps no order, so
     * fields and query parameters go out in no defined order.
     */
    private Map params = new HashMap<>();
    private Map headers = new HashMap<>();
    /**
     * Null leaves the client's own default user agent in place.
     */
    private String userAgent = null;

    public HttpHelper(String url) {
        this.url = url;
    }


    private HttpPost buildPost() {
        HttpPost httpPost = new HttpPost(url);
        try {
            List formParams = new ArrayList();
            Set<Map.Entry<String, String>> params = this.params.entrySet();
            for (Map.Entry<String, String> param : params) {
                formParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            // If UTF-8 were unsupported, the exception is logged and the post goes out with
            // neither a body nor the headers, since both are set inside this try.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");
            httpPost.setEntity(entity);
            Set<Map.Entry<String, String>> headers = this.headers.entrySet();
            for (Map.Entry<String, String> header : headers) {
                httpPost.setHeader(header.getKey(), header.getValue());
            }
        } catch (UnsupportedEncodingException e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
        }
        return httpPost;
    }

    private HttpGet buildGet() {
        // Parameters are added after any query the URL already has, and appendQueryParameter
        // encodes each key and value.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        Set<Map.Entry<String, String>> params = this.params.entrySet();
        for (Map.Entry<String, String> param : params) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        HttpGet httpGet = new HttpGet(builder.build().toString());
        Set<Map.Entry<String, String>> headers = this.headers.entrySet();
        for (Map.Entry<String, String> header : headers) {
            httpGet.setHeader(header.getKey(), header.getValue());
        }
        return httpGet;
    }


    public final HttpHelper setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public final HttpHelper addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public final String executePost() {
        String result = null;
        DebugLog.logDebug();
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            if (null != userAgent) {
                // "http.useragent" is the HttpClient parameter key for the User-Agent header.
                client.getParams().setParameter("http.useragent", userAgent);
            }
            ResponseHandler resHandler = new StatusResponseHandler();
            result = (String) client.execute(buildPost(), resHandler);
            new StringBuilder("executePost : result=").append(result);
            DebugLog.logDebug();
        } catch (Exception e) {
            // Any failure becomes a JSON string such as {"error":"timeout"}; when the exception
            // has no message, put with a null value stores nothing and the result is "{}".
            try {
                JSONObject error = new JSONObject();
                error.put("error", e.getMessage());
                result = error.toString();
            } catch (JSONException ignore) {
                new StringBuilder("executePost : ").append(e.getMessage());
                DebugLog.logError();
                return result;
            }
            return result;
        } finally {
            // Runs on every path, including the returns inside the catch, so each client is always
            // shut down.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    public final String executeGet() {
        DefaultHttpClient client = new DefaultHttpClient();

        try {
            if (null != userAgent) {
                client.getParams().setParameter("http.useragent", userAgent);
            }

            ResponseHandler resHandler = new StringResponseHandler(this);
            return (String) client.execute(buildGet(), resHandler);
        } catch (Exception e) {
            e.getClass().getName();
            DebugLog.logError();
            e.getMessage();
            DebugLog.logError();
        } finally {
            client.getConnectionManager().shutdown();
        }
        // Reached only after an exception, so an empty string stands for a failed request as well
        // as for a status StringResponseHandler maps to "".
        return "";
    }
}
