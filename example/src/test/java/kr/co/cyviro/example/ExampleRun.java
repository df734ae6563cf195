/*
 * Drives ExampleActivity against a TrackingServer on the fixed port 18080. The activity goes
 * through setup, then pause and stop. The main looper is pumped while real time passes, so the
 * SDK's background work and main-thread callbacks can run. It then prints the documents and
 * devices the server kept.
 */
package kr.co.cyviro.example;

import java.util.concurrent.TimeUnit;

import kr.co.cyviro.stubs.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example: the tracking-server stand-in on 127.0.0.1:18080 (the port in the example's
 * manifest key), the example activity under Robolectric, then prints what the server received.
 * Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The second argument is the document limit: after 1000 documents for an app key, the
        // traffic-limit check answers "true".
        TrackingServer server = new TrackingServer(18080, 1000);
        server.start();
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            // Gives the work started in onCreate and onResume two seconds to run before the
            // activity is paused.
            runLooper(2000);
            // Pausing runs onPause, which ends the page and reports the move to the background.
            controller.pause().stop();
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 seconds, until at least one document and one device have arrived.
            // It prints whatever is there even if the time runs out.
            while ((server.getDocuments().isEmpty() || server.getDevices().isEmpty()) && System.currentTimeMillis() < end) {
                runLooper(100);
            }
            System.out.println("== The tracking server received " + server.getDocuments().size() + " documents:");
            for (Object document : server.getDocuments()) {
                System.out.println(document);
            }
            System.out.println("== and these push devices: " + server.getDevices());
        } finally {
            // Stopped in finally, so the port is freed even when the run throws.
            server.stop();
        }
    }

    /** Lets the SDK's background work and main-thread callbacks run for a while. */
    private static void runLooper(long millis) throws InterruptedException {
        // Each 20 ms step runs the main looper tasks due within the next 20 ms and also sleeps 20
        // ms of real time for the background threads. For example, 2000 ms is 100 steps.
        for (long waited = 0; waited < millis; waited += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
