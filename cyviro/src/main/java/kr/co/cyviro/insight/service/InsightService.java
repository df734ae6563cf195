/*
 * Runs the daily retention send and the alarm that repeats it, and routes start commands to
 * BSTracker. Each instance keeps an application context and the Config built from it, both set by
 * keepContext. The context is also copied to a static field, so instances without one can borrow
 * it through hasContext. sendRetention checks isSending and the stored send day, builds the
 * deflated JSON body and hands an HttpRequest to the main thread. installAlarmManager then
 * schedules the next run for 1 a.m.
 */
package kr.co.cyviro.insight.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kr.co.cyviro.insight.BSTracker;
import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.network.HttpMethod;
import kr.co.cyviro.insight.lib.network.HttpRequest;
import kr.co.cyviro.insight.lib.util.DeflateCompressor;

import org.json.JSONObject;

/**
 * Retention service: sends the daily retention to the tracking server and keeps an alarm that
 * brings the service back. CyviroJob also calls it on instances made with new InsightService(),
 * which have no base context, so every method works from the context it is handed or has kept.
 */
public class InsightService extends Service {
    /**
     * Action of the alarm set by installAlarmManager and sent by sendAlarmAction
     */
    static final String ACTION_ACTIVATE_ALARM = "cyviro.intent.action.ACTIVATE_ALARM";
    
    /**
     * Application context kept by the last instance that was handed one
     */
    private static Context keptContext;
    
    /**
     * Application context this instance works with
     */
    Context context;
    
    /**
     * True while a retention request is in flight
     */
    volatile boolean isSending = false;
    
    /**
     * Where RetentionCallback keeps the day of the last successful send
     */
    Config preferences;
    
    /**
     * Request run by ServiceRunner
     */
    HttpRequest pendingTask;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // A service created by the system has a base context, so keepContext can use it here.
        keepContext(this);
        CyviRoCore._cyviroService = this;
    }
    
    @Override
    public void onDestroy() {
        // Clears the shared reference only when a newer instance has not replaced it.
        if (CyviRoCore._cyviroService == this) {
            CyviRoCore._cyviroService = null;
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, matches none of the actions below and does
        // nothing.
        String action = intent == null ? null : intent.getAction();
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_SERVICE", "InsightService.onStartCommand : " + action);
        if ("SEND_TRANSACTION".equalsIgnoreCase(action)) {
            BSTracker.getInstance().sendTransaction();
            sendRetention(this);
        } else if (ACTION_ACTIVATE_ALARM.equalsIgnoreCase(action)) {
            // Each alarm run sends the retention and sets the next alarm, so the chain goes on a
            // day at a time.
            sendRetention(this);
            installAlarmManager(this);
        } else if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(action)) {
            processingInstallReferrerService(intent);
        } else if ("UPDATE_DOCUMENT".equalsIgnoreCase(action)) {
            updateDocument();
        }
        // The system does not restart the service with a null intent after killing it; the alarm
        // starts it again.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
    
    /**
     * Keeps the caller's application context for this instance and for later instances.
     *
     * @param ctx    context of the caller
     * @param caller name of the caller, logged
     */
    public void setContext(Context ctx, String caller) {
        keepContext(ctx);
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_SERVICE", "InsightService.setContext by " + caller);
    }
    
    /**
     * Hands the install referrer (the intent's "referrer" extra) to the tracker's attribution.
     */
    public void processingInstallReferrerService(Intent intent) {
        if (!hasContext()) {
            return;
        }
        BSTracker.getInstance().broadcastInstall(context, intent);
    }
    
    /**
     * Refreshes the last stored document, setting up the tracker from the kept context if needed.
     */
    public void updateDocument() {
        if (hasContext()) {
            // Without any context the tracker is not set up here, but updateDocument is still
            // called.
            BSTracker.getInstance().initAtApplication(context);
        }
        BSTracker.getInstance().updateDocument();
    }
    
    public void sendRetention(Context ctx) {
        keepContext(ctx);
        sendRetention();
    }
    
    /**
     * Posts the retention unless one is in flight or today's went out already. The day is kept by
     * RetentionCallback, and only when the server answers RES001.
     */
    public void sendRetention() {
        if (!hasContext()) {
            return;
        }
        // isSending is set below before the request is posted, so a second call in the meantime
        // returns here.
        if (isSending) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_RETENTION", "retention is being sent.");
            return;
        }
        long now = System.currentTimeMillis();
        // The day is the local calendar date as yyyyMMdd, so a send after local midnight counts as
        // a new day.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now));
        if (today.equals(preferences.get("retentionSendDateString", String.class))) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_RETENTION", "retention already sent : " + today);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("ak", preferences.getAk());
            body.put("pfno", preferences.getPfno());
            body.put("uuid", preferences.getUuid());
            body.put("advtId", preferences.getAdvtId());
            body.put("apVr", preferences.getAppVersion());
            body.put("os", preferences.getOs());
            body.put("sdk_version", CyviRoCore.SDK_VERSION);
            body.put("retentionDate", today);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_RETENTION", "send retention : " + body.toString());
        // The JSON text is deflated and sent as the octet-stream body; the same timeout is used
        // for connect and read.
        pendingTask = new HttpRequest(preferences.getRetentionUrl(), DeflateCompressor.compress(body.toString()),
                HttpMethod.POST, new RetentionCallback(this, now, today), CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK);
        isSending = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ServiceRunner(this));
        // RetentionCallback.onTimeout leaves isSending set, so it is cleared once the connect and
        // read timeouts have both passed.
        handler.postDelayed(new ServiceFlagResetTask(this), CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK * 2);
    }
    
    /**
     * Sets an alarm for 1 a.m. tomorrow (local time) that starts this service with
     * ACTION_ACTIVATE_ALARM. The same request code replaces any earlier alarm.
     */
    public void installAlarmManager(Context ctx) {
        keepContext(ctx);
        Calendar next = Calendar.getInstance();
        // For example, called at 23:30 the alarm goes off at 1:00, 1.5 hours later. Called at 0:30
        // it goes off at 1:00 the next day, not that same night.
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        PendingIntent operation = PendingIntent.getService(context, 0, alarmIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the alarm may be delivered late, when the device next
        // wakes.
        alarmManager.set(AlarmManager.RTC, next.getTimeInMillis(), operation);
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_ALARM", "alarm set : " + next.getTime());
    }
    
    /**
     * Starts the service with the alarm's action now.
     */
    public void sendAlarmAction() {
        if (!hasContext()) {
            return;
        }
        // The intent is the alarm's, so onStartCommand sends the retention and sets the next
        // alarm.
        context.startService(alarmIntent());
    }
    
    private Intent alarmIntent() {
        Intent intent = new Intent(context, InsightService.class);
        intent.setAction(ACTION_ACTIVATE_ALARM);
        return intent;
    }
    
    private void keepContext(Context ctx) {
        // Falls back to ctx itself when it has no application context. Every call also replaces
        // the static context and rebuilds preferences, which the retention methods read.
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        keptContext = context;
        preferences = Config.getInstance(context);
    }
    
    /**
     * Falls back to the kept context; false (logged) when no context was ever handed.
     */
    private boolean hasContext() {
        // keepContext also sets preferences, so methods that pass this check can use both.
        if (context == null && keptContext != null) {
            keepContext(keptContext);
        }
        if (context == null && CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_SERVICE", "InsightService has no context.");
        }
        return context != null;
    }
}
