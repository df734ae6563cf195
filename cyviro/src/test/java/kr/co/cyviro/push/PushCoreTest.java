/*
 * Runs PushCore's device registration under Robolectric against an in-process TrackingServer
 * started by TestSupport. saveDiviceInfo posts the device, and the test waits on a preference flag
 * or on what the server keeps. It then reads the devices the server keys by token. The cases are
 * the first insert, a second post with the same fields, a new registration after the app's version
 * code changes, and no post without an active network. setUp clears the static _gcmInstanceId so
 * that each test starts without one, and tearDown stops the server.
 */
package kr.co.cyviro.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.google.android.gms.iid.InstanceID;

import java.util.Map;
import java.util.concurrent.Callable;

import kr.co.cyviro.insight.TestSupport;
import kr.co.cyviro.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushCoreTest {
    private TrackingServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(1000);
        activity = Robolectric.buildActivity(Activity.class).create().get();
        PushCore._gcmInstanceId = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the flag in CyviroPreferences that insertDevice waits on; it is false until it is set.
     */
    private boolean sentFlag() {
        return activity.getSharedPreferences("CyviroPreferences", Context.MODE_PRIVATE).getBoolean("_isSentDeviceInfoForWisePush", false);
    }

    /** The first saveDiviceInfo, until the INSERT has been answered. */
    private void insertDevice() throws Exception {
        PushCore.getInstance().saveDiviceInfo(activity);
        // The test has to wait here, because saveDiviceInfo returns before the flag is set.
        TestSupport.waitFor("the sent flag", new Callable<Boolean>() {
            public Boolean call() {
                return sentFlag();
            }
        });
    }

    @Test
    public void insertThenUpdatePostTheDevice() throws Exception {
        insertDevice();

        String senderId = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("kr.co.cyviro.push.senderId");
        final String token = PushCore.getInstance().getToken();
        // Calling getToken again with the manifest's senderId and the scope "GCM" returns the
        // token stored for this install, so it must equal the one PushCore registered with.
        assertEquals(InstanceID.getInstance(activity).getToken(senderId, "GCM"), token);
        assertEquals(1, server.getDevices().size());
        final Map<String, String> inserted = server.getDevices().get(token);
        // The server keeps form values as sent, so they are compared as strings.
        assertEquals("77", inserted.get("pfno"));
        assertEquals("88", inserted.get("cusNo"));
        assertEquals("android", inserted.get("deviceTp"));

        PushCore.getInstance().saveDiviceInfo(activity);
        // TrackingServer stores a new map for each post, so a different map under the same token,
        // compared by reference, proves a second post arrived. The equality check below then shows
        // it sent the same fields.
        TestSupport.waitFor("the device posted again", new Callable<Boolean>() {
            public Boolean call() {
                return server.getDevices().get(token) != inserted;
            }
        });
        assertEquals(inserted, server.getDevices().get(token));
    }

    @Test
    public void anAppUpdateRegistersTheDeviceAgain() throws Exception {
        insertDevice();
        // Raises the installed versionCode to 2, so the appVersion that was saved at insert no
        // longer matches the app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;

        PushCore.getInstance().saveDiviceInfo(activity);
        TestSupport.waitFor("the registration stored under the new version", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSharedPreferences("CyviroPreferences", Context.MODE_PRIVATE).getInt("appVersion", 0) == 2;
            }
        });
    }

    @Test
    public void withoutNetworkNothingIsPosted() throws Exception {
        // With no active network info, the device is not posted.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        PushCore.getInstance().saveDiviceInfo(activity);

        // A skipped post leaves nothing to wait for, so the test lets 500 ms pass and then checks
        // that nothing arrived and that the flag stayed false.
        final long until = System.currentTimeMillis() + 500;
        TestSupport.waitFor("time to pass", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() >= until;
            }
        });
        assertTrue(server.getDevices().isEmpty());
        assertFalse(sentFlag());
    }
}
