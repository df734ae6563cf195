package kr.co.cyviro.insight.lib.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the result of an HttpRequest on the main thread; exactly one method is called per request.
 */
public interface ResponseListener {

    /**
     * The reply body parsed as JSON.
     */
    void onResponse(JSONObject response) throws JSONException;

    /**
     * A status other than 200 (with its message), or -1 when there was no usable reply.
     */
    void onError(int responseCode, String message);

    /**
     * The connection or the read timed out; the argument is the timeout in milliseconds.
     */
    void onTimeout(int timeoutMillis);
}
