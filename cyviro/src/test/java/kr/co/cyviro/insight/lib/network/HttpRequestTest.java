package kr.co.cyviro.insight.lib.network;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.co.cyviro.insight.TestSupport;
import kr.co.cyviro.insight.lib.util.DeflateCompressor;
import kr.co.cyviro.stubs.TrackingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private TrackingServer server;

    /** Keeps each callback as text, and fails a callback that is not on the main thread. */
    static class Recorder implements ResponseListener {
        final List<String> calls = new ArrayList<String>();

        private void record(String call) {
            // A callback off the main thread gets a prefix, so the expected strings no longer
            // match and the test fails.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                call = "off the main thread: " + call;
            }
            calls.add(call);
        }

        public void onResponse(JSONObject response) {
            record("response " + response.optString("RESPONSE_CODE") + " " + response.optString("RESPONSE_MSG"));
        }

        public void onError(int responseCode, String message) {
            record("error " + responseCode);
        }

        public void onTimeout(int timeoutMillis) {
            record("timeout " + timeoutMillis);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new TrackingServer(0, 10);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call uses a new Recorder and returns once any callback has been recorded.
     */
    private List<String> run(String url, byte[] body, int timeoutMillis) throws Exception {
        final Recorder recorder = new Recorder();
        new HttpRequest(url, body, HttpMethod.POST, recorder, timeoutMillis).execute();
        TestSupport.waitFor("a callback", new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.calls.isEmpty();
            }
        });
        return recorder.calls;
    }

    @Test
    public void aJsonReplyGoesToOnResponse() throws Exception {
        byte[] body = DeflateCompressor.compress("{\"ak\":\"key\",\"pfno\":77,\"uuid\":\"u\",\"sid\":\"s\"}");
        List<String> calls = run(server.getHost() + "/InsightTrk/trafficLimitCheck.json", body, 5000);
        assertEquals("[response RES001 false]", calls.toString());
    }

    @Test
    public void anErrorStatusAPlainTextReplyAndNoBodyGoToOnError() throws Exception {
        byte[] body = DeflateCompressor.compress("{}");
        // Three cases reach onError: a 404 gives its status code, a plain-text reply gives 200
        // even though the status is OK, and a null body gives -1.
        assertEquals("[error 404]", run(server.getHost() + "/InsightTrk/unknown.json", body, 5000).toString());
        assertEquals("[error 200]", run(server.getHost() + "/InsightTrk/mobileDeviceInfoSave.json", "token=t".getBytes(), 5000).toString());
        assertEquals("[error -1]", run(server.getHost() + "/InsightTrk/sendDocument.json", null, 5000).toString());
    }

    @Test
    public void aServerThatNeverAnswersGoesToOnTimeout() throws Exception {
        // This socket accepts the connection and never writes, so the read can only end by timing
        // out.
        final ServerSocket silent = new ServerSocket(0);
        final List<Socket> accepted = new ArrayList<Socket>();
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                try {
                    accepted.add(silent.accept());
                } catch (Exception ignored) {
                }
            }
        });
        acceptor.start();
        try {
            List<String> calls = run("http://127.0.0.1:" + silent.getLocalPort() + "/InsightTrk/sendDocument.json",
                    DeflateCompressor.compress("{}"), 300);
            // onTimeout receives the same 300 ms that was passed to the request.
            assertEquals("[timeout 300]", calls.toString());
        } finally {
            // Closing the listener and the accepted socket in finally frees them even when the
            // assertion fails.
            silent.close();
            for (Socket socket : accepted) {
                socket.close();
            }
        }
    }
}
