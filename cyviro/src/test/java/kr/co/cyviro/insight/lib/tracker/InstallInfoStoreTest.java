/*
 * Tests InstallInfoStore under Robolectric. It covers the check of a server answer's
 * RESPONSE_CODE, the revenue counters and the gap in days since the last revenue, and the trace
 * strings with their expiry time. Before each test, setUp sets the static instance fields of
 * InstallInfoStore and Config to null by reflection, so that nothing built by an earlier test
 * survives in them. It then gets the store for the test application. The tests write raw values
 * with putLong to set up cases such as a revenue ten days old.
 */
package kr.co.cyviro.insight.lib.tracker;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallInfoStoreTest {
    /**
     * One day is 86400 seconds. It is used as is for the second stamp recentRevenuePtm, and times
     * 1000 for the millisecond stamp traceExpireTime.
     */
    private static final long DAY_SECONDS = 24 * 60 * 60;
    private InstallInfoStore store;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"kr.co.cyviro.insight.lib.tracker.InstallInfoStore",
                "kr.co.cyviro.insight.lib.config.Config"}) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            // The first argument is null because the fields are static and have no receiver.
            instance.set(null, null);
        }
        store = InstallInfoStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void onlyAResponseCodeOtherThanRes001FailsTheCheck() throws Exception {
        // RES001 passes, RES400 fails, and an answer with no RESPONSE_CODE at all also passes, so
        // only an explicit code other than RES001 fails.
        assertFalse(store.isFailCheck(new JSONObject("{\"RESPONSE_CODE\":\"RES001\",\"visitNewServerTime\":\"\"}")));
        assertTrue(store.isFailCheck(new JSONObject("{\"RESPONSE_CODE\":\"RES400\"}")));
        assertFalse(store.isFailCheck(new JSONObject("{\"RESPONSE_MSG\":\"false\"}")));
    }

    @Test
    public void revenuesCountAndTheirGapsAddUpInDays() {
        store.markRevenue();
        store.markRevenue();
        // Two marks in a row give a count of 2 and a gap of 0 days, and getUdRvnc also counts
        // both.
        assertEquals(2, store.getLtrvnc());
        assertEquals(0, store.getLtrvni());
        assertEquals(2, store.getUdRvnc());

        // The last revenue was 10 days ago: more than the 7 recent-start days.
        store.putLong("recentRevenuePtm", System.currentTimeMillis() / 1000 - 10 * DAY_SECONDS);
        // With the last revenue stamped 10 days back, this mark raises the total to 3, records 10
        // as the gap, and starts getUdRvnc again at 1.
        store.markRevenue();
        assertEquals(3, store.getLtrvnc());
        assertEquals(10, store.getLtrvni());
        assertEquals(1, store.getUdRvnc());
    }

    @Test
    public void tracesGrowUntilTheirExpiryWhichFollowsTheCampaignPeriod() {
        // A store with no expiry saved counts as expired.
        assertTrue(store.isTraceExpired());
        store.addTrace("mat_source_trace", "naver");
        // The empty value adds nothing: the trace joins only the two non-empty sources, with '>'
        // between them.
        store.addTrace("mat_source_trace", "");
        store.addTrace("mat_source_trace", "google");
        assertEquals("naver>google", store.getTrace("mat_source_trace"));

        store.putLong("mat_period", 2);
        // With mat_period at 2, the assertion below accepts any expiry more than one day and at
        // most two days from now, in milliseconds.
        store.resetTraceExpiry();
        assertFalse(store.isTraceExpired());
        long expiry = store.getLong("traceExpireTime") - System.currentTimeMillis();
        assertTrue(expiry > DAY_SECONDS * 1000 && expiry <= 2 * DAY_SECONDS * 1000);

        store.clearTrace("mat_source_trace");
        // A cleared trace reads back as an empty string, not null.
        assertEquals("", store.getTrace("mat_source_trace"));
    }
}
