package kr.co.cyviro.insight;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import kr.co.cyviro.stubs.TrackingServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the tracking-server stand-in for a test and points the app's key at it, with the SDK's
 * process-wide state set back to a fresh start.
 */
public class TestSupport {

    public static TrackingServer startServer(int documentLimit) throws Exception {
        // Reset comes before the server starts, so no singleton from an earlier test survives into
        // this one.
        reset();
        TrackingServer server = new TrackingServer(0, documentLimit);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // Metadata may be absent from the package info, so a new Bundle is made before writing
        // into it.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("CyviRoKey", appKey(server.getHost(), 77, 88));
        info.metaData.putString("kr.co.cyviro.push.senderId", "1234567890");
        return server;
    }

    /**
     * The manifest key: Base64 of the XML's length (4 bytes) followed by the gzipped XML.
     */
    public static String appKey(String host, int serviceNo, int cusNo) throws Exception {
        byte[] xml = ("<resources><string name=\"trkHost\">" + host + "</string>"
                + "<integer name=\"appServiceNo\">" + serviceNo + "</integer>"
                + "<integer name=\"cusNo\">" + cusNo + "</integer></resources>").getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 4-byte little-endian length of the XML before compression is written ahead of the
        // gzip data.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(xml.length).array());
        // The gzip stream writes into the same buffer, so its header comes right after the length.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(xml);
        // close writes the gzip trailer; reading the buffer earlier would give cut-off data.
        gzip.close();
        // NO_WRAP keeps the key on one line, with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // There is a 10 s deadline in wall time. Each round runs 20 ms of looper time, checks the
        // condition, then sleeps 20 ms so background threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // A condition that never holds fails the test with the reason named.
        fail("timed out waiting for " + what);
    }

    /**
     * The SDK keeps its state in static singletons and flags; each test starts from none.
     */
    static void reset() throws Exception {
        set("kr.co.cyviro.insight.BSTracker", "instance", null);
        set("kr.co.cyviro.insight.BSTracker", "FLAG_OF_TrafficLimitExceeded", true);
        set("kr.co.cyviro.insight.BSTracker", "customPushMapData", null);
        set("kr.co.cyviro.insight.lib.tracker.DocumentManager", "instance", null);
        set("kr.co.cyviro.insight.lib.tracker.SessionManager", "instance", null);
        set("kr.co.cyviro.insight.lib.tracker.InstallInfoStore", "instance", null);
        set("kr.co.cyviro.insight.lib.config.Config", "instance", null);
        set("kr.co.cyviro.insight.lib.postback.PostbackManager", "instance", null);
        set("kr.co.cyviro.insight.lib.util.TrackerDataStore", "instance", null);
        set("kr.co.cyviro.insight.service.InsightService", "keptContext", null);
        set("kr.co.cyviro.push.PushConfig", "_config", null);
        set("kr.co.cyviro.push.PushCore", "push", null);
        set("kr.co.cyviro.push.PushCore", "_contextForDevice", null);
        set("kr.co.cyviro.push.PushCore", "_mainActivity", null);
        set("kr.co.cyviro.push.PushCore", "_gcmInstanceId", null);
        set("kr.co.cyviro.push.PushCore", "_gcmForSdk", null);
        // These fields are set directly because they can be reached from this package; the fields
        // above are set by reflection.
        CyviRoCore.FLAG_CONTEXT_STATUS = false;
        CyviRoCore.FLAG_DISABLE_TRAFFIC_LIMIT_FOR_WISE = false;
        CyviRoCore.FLAG_SERVER_FINGERPRINT = false;
        CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK = 5000;
        CyviRoCore.CYVIRO_APPKEY = "";
        CyviRoCore._initIntent = null;
        CyviRoCore._cyviroService = null;
    }

    /**
     * Only static fields can be set this way, because the target object is null. A missing class
     * or field throws and fails the test.
     */
    private static void set(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        // setAccessible lets private fields be set.
        field.setAccessible(true);
        field.set(null, value);
    }
}
