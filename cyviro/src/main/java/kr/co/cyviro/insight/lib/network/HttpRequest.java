/*
 * Posts a byte body over HTTP on a new thread and hands one outcome back through a
 * ResponseListener on the main thread. execute starts the thread. send does the exchange and sorts
 * the result. readAll collects the reply as UTF-8 text, and report logs it and posts the single
 * listener call. The fields are final, so execute may be called again to resend the same body.
 */
package kr.co.cyviro.insight.lib.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one body to a URL on a background thread and reports the result once, on the main thread:
 * a 200 reply parsed as JSON to onResponse, a socket timeout to onTimeout, anything else to onError.
 */
public class HttpRequest {
    final String url;
    final byte[] body;
    final HttpMethod method;
    final ResponseListener listener;
    /**
     * Used for both the connect and the read timeout, and passed back to onTimeout.
     */
    final int timeoutMillis;

    public HttpRequest(String url, byte[] body, HttpMethod method, ResponseListener listener, int timeoutMillis) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns at once. Each call sends the request again.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }).start();
    }

    /**
     * Every path ends in exactly one report call. The null check comes first because body.length
     * is needed for the fixed-length mode.
     */
    private void send() {
        if (body == null) {
            report(null, -1, "request body is null", false);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Fixed-length mode sends body.length as the Content-Length and streams the bytes
            // instead of buffering them. The write below must match it exactly.
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();

            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, goes to onError with the
            // server's message, and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                report(null, status, connection.getResponseMessage(), false);
                return;
            }
            String text = readAll(connection.getInputStream());
            try {
                report(new JSONObject(text), status, null, false);
            } catch (JSONException e) {
                report(null, status, "reply is not JSON : " + text, false);
            }
        } catch (SocketTimeoutException e) {
            report(null, -1, e.toString(), true);
        } catch (IOException e) {
            report(null, -1, e.toString(), false);
        } catch (RuntimeException e) {
            // e.g. a URL whose scheme is not http(s)
            report(null, -1, e.toString(), false);
        } finally {
            // connection stays null when the URL could not be opened, so only an opened connection
            // is disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks, then decodes all bytes at once as UTF-8, so a
     * multi-byte character split across chunks still decodes whole.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    private void report(final JSONObject reply, final int status, final String message, final boolean timedOut) {
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_HTTP", url + " : " + (timedOut ? "timeout" : reply != null ? reply.toString() : status + " / " + message));
        // The listener always runs on the main looper, whichever thread reported. A JSONException
        // thrown by onResponse is only logged, so onError is not called after it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (timedOut) {
                    listener.onTimeout(timeoutMillis);
                } else if (reply != null) {
                    try {
                        listener.onResponse(reply);
                    } catch (JSONException e) {
                        DebugLog.logException(e, HttpRequest.this);
                    }
                } else {
                    listener.onError(status, message);
                }
            }
        });
    }
}
