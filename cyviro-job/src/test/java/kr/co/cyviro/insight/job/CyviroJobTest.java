/*
 * Robolectric tests that run CyviroJob with an action and a referrer in its extras, then check
 * what reached a local TrackingServer: documents, retention posts, the retention day kept in
 * BS_INSIGHT_PREFRENCE, the send lock in sendRetentionLockFlagForCyviro, scheduled alarms and
 * started services. Each test gets a new server and a cleared CyviRoCore._cyviroService before and
 * after, so a service made or replaced in one test never reaches the next. Positive outcomes are
 * awaited by polling a condition; negative ones are shown by letting a fixed time pass and then
 * checking that nothing happened.
 */
package kr.co.cyviro.insight.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.TestSupport;
import kr.co.cyviro.insight.service.InsightService;
import kr.co.cyviro.stubs.TrackingServer;
import kr.co.cyviro.tracker.CyviRo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CyviroJobTest {
    /**
     * BOOT is the platform's boot action; ALARM is the action the tests expect both on the
     * scheduled alarm's intent and on the service started for SEND_ALARM.
     */
    private static final String BOOT = "android.intent.action.BOOT_COMPLETED";
    private static final String ALARM = "cyviro.intent.action.ACTIVATE_ALARM";

    private TrackingServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so the retention and document lists start empty.
        server = TestSupport.startServer(1000);
        app = RuntimeEnvironment.getApplication();
        // Cleared so that a running InsightService exists only when a test creates or installs
        // one.
        CyviRoCore._cyviroService = null;
    }

    @After
    public void tearDown() {
        server.stop();
        CyviRoCore._cyviroService = null;
    }

    /** Runs the job as JobDispatcher does: the job service is created and handed the extras. */
    private static boolean runJob(String action, String referrer) {
        // Only getExtras is overridden, since it is the only part of JobParameters these jobs read
        // here; the boolean from onStartJob is passed back for tests to check.
        final Bundle extras = new Bundle();
        extras.putString("action", action);
        extras.putString("referrer", referrer);
        return Robolectric.buildService(CyviroJob.class).create().get().onStartJob(new JobParameters() {
            public Bundle getExtras() {
                return extras;
            }
        });
    }

    /** Idles the main looper for a while, for paths that must not reach the server. */
    private static void idle(long millis) throws Exception {
        // The deadline is fixed once, so the condition turns true only after the given wall-clock
        // time, giving background work that long to reach the server.
        final long until = System.currentTimeMillis() + millis;
        TestSupport.waitFor("time to pass", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() >= until;
            }
        });
    }

    /** The session of the first document the server receives. */
    private JSONObject firstSession() throws Exception {
        TestSupport.waitFor("a document", new Callable<Boolean>() {
            public Boolean call() {
                // A send is asked for on every poll, because the records may be queued before any
                // send is triggered; polling ends once the server holds a document.
                CyviRo.sendTransaction();
                return !server.getDocuments().isEmpty();
            }
        });
        return server.getDocuments().get(0).getJSONObject("TYPE_SESSION");
    }

    private Callable<Boolean> dayKept() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // True once the stored day equals today's yyyyMMdd string; the missing-key default
                // "" never matches, so a fresh install starts out false.
                return today().equals(keptDay());
            }
        };
    }

    private String keptDay() {
        return app.getSharedPreferences("BS_INSIGHT_PREFRENCE", Context.MODE_PRIVATE).getString("retentionSendDateString", "");
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void installReferrerCampaignReachesTheNextDocument() throws Exception {
        // Encoded the way an install referrer arrives; after the job, an activity init builds a
        // document whose session must carry both decoded values.
        String referrer = URLEncoder.encode("mat_source=jobsource&mat_campaign=jobcampaign", "UTF-8");
        assertFalse(runJob("com.android.vending.INSTALL_REFERRER", referrer));

        CyviRo.init(Robolectric.buildActivity(Activity.class).create().get());
        JSONObject session = firstSession();
        assertEquals("jobsource", session.getString("mat_source"));
        assertEquals("jobcampaign", session.getString("mat_campaign"));
    }

    @Test
    public void bootSendsRetentionAndSetsTheAlarm() throws Exception {
        // The service is created first, so the job finds it running.
        Robolectric.buildService(InsightService.class).create();

        runJob(BOOT, null);

        TestSupport.waitFor("retention day kept", dayKept());
        assertEquals(1, server.getRetentions().size());
        assertEquals(today(), server.getRetentions().get(0).getString("retentionDate"));
        // After the day is kept: exactly one retention with today's date, an ALARM alarm set in
        // the future, and the lock released.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The default is true, so the check fails if the lock key was never written at all.
        assertFalse(app.getSharedPreferences("sendRetentionLockFlagForCyviro", 0).getBoolean("sendLock", true));
    }

    @Test
    public void retentionDayIsKeptOnlyOnRes001AndSentOnceADay() throws Exception {
        // The port is kept so that the restarted server listens at the same address the SDK
        // already sends to.
        int port = server.getPort();
        server.stop();
        runJob(ALARM, null);
        idle(1000);
        // With the server down the send fails, and the day stays empty, so the next run tries
        // again.
        assertEquals("", keptDay());

        server = new TrackingServer(port, 1000);
        server.start();
        runJob(ALARM, null);
        TestSupport.waitFor("retention day kept", dayKept());

        // A third run on the same day must not post a second retention.
        runJob(ALARM, null);
        idle(1000);
        assertEquals(1, server.getRetentions().size());
    }

    @Test
    public void bootJobWhileLockedSkips() throws Exception {
        // commit writes synchronously, so the lock is stored before the job reads it; a locked
        // boot must send nothing and set no alarm.
        app.getSharedPreferences("sendRetentionLockFlagForCyviro", 0).edit().putBoolean("sendLock", true).commit();

        runJob(BOOT, null);

        idle(1000);
        assertTrue(server.getRetentions().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aRetentionSendThatThrowsStillReleasesTheLock() throws Exception {
        // A service whose retention send throws; the lock must still be false after the job, and a
        // later run without the override must succeed.
        CyviRoCore._cyviroService = new InsightService() {
            @Override
            public void sendRetention(Context ctx) {
                throw new IllegalStateException("retention failed");
            }
        };
        runJob(ALARM, null);
        assertFalse(app.getSharedPreferences("sendRetentionLockFlagForCyviro", 0).getBoolean("sendLock", true));

        CyviRoCore._cyviroService = null;
        runJob(ALARM, null);
        TestSupport.waitFor("retention day kept", dayKept());
    }

    @Test
    public void sendAlarmStartsTheServiceWithTheAlarmAction() {
        ServiceController<InsightService> service = Robolectric.buildService(InsightService.class).create();
        runJob("SEND_ALARM", null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ALARM, started.getAction());
        assertEquals(InsightService.class.getName(), started.getComponent().getClassName());

        // Without a running service the job's own instance works from the job's context.
        service.destroy();
        assertNull(CyviRoCore._cyviroService);
        runJob("SEND_ALARM", null);
        assertEquals(ALARM, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void updateDocumentPutsStoredUserDataIntoTheDocument() throws Exception {
        CyviRo.init(Robolectric.buildActivity(Activity.class).create().get());
        Robolectric.buildService(InsightService.class).create();
        // Stored without a document update, unlike setMember.
        CyviRo.setNotificationToken("jobtoken");

        // UPDATE_DOCUMENT refreshes the last document, which is where the stored token shows up as
        // pdtk in its session.
        runJob("UPDATE_DOCUMENT", null);

        assertEquals("jobtoken", firstSession().getString("pdtk"));
    }

    @Test
    public void unknownOrMissingActionDoesNothing() throws Exception {
        // An unknown action and a null action both return false; after half a second there is
        // still no started service, alarm or retention.
        assertFalse(runJob("NOT_AN_ACTION", null));
        assertFalse(runJob(null, null));

        idle(500);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(server.getRetentions().isEmpty());
    }
}
