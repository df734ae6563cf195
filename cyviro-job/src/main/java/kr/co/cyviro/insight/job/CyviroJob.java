/*
 * Runs as a JobDispatcher job that reads an "action" string from the job's extras and hands the
 * work to an InsightService. Four action groups are handled: install-referrer processing,
 * retention sending plus alarm setup after boot or an activation alarm, an alarm action, and a
 * document update. Every branch uses the static CyviRoCore._cyviroService when it is set and a new
 * InsightService otherwise. The retention path also shares a SharedPreferences flag across jobs.
 * All work runs inside onStartJob before it returns, and onStopJob only logs.
 */
package kr.co.cyviro.insight.job;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.service.InsightService;

public class CyviroJob extends JobService {

    /**
     * The host instantiates the job through this public no-argument constructor.
     */
    public CyviroJob() {
    }

    /**
     * Any exception from the branches below is caught and logged, so this method reaches its
     * return in every case. Null params or null extras skip all work and leave only the start log.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Log.i("[cyviro]", "on start cyviro job !!");

            if (params != null) {
                Bundle _extras = params.getExtras();
                if (_extras != null) {
                    String _action = _extras.getString("action");

                    Log.i("[cyviro]", "cyviro job !!");
                    Log.i("[cyviro]", "action : " + _action);

                    // Action names are matched ignoring case, so "send_alarm" selects the same
                    // branch as "SEND_ALARM". A bundle with no "action" makes this call throw,
                    // and the catch below only logs it, so the job ends without doing anything.
                    if (_action.equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
                        // The referrer is fetched with get and cast, so a non-String value throws
                        // ClassCastException, which the outer catch absorbs. Here it is only
                        // logged, and the full extras travel on the intent.
                        String referrerString = (String) _extras.get("referrer");
                        if (CyviRoCore.FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO", "[CyviroJobService.referrerString." + referrerString);
                        // The Intent only carries the job's action and extras into
                        // processingInstallReferrerService. It is passed directly as an argument
                        // and is never started as a service.
                        Intent _intent = new Intent(this.getApplicationContext(), InsightService.class);
                        _intent.setAction(_action);
                        _intent.putExtras(_extras);

                        // Each branch prefers the service instance held by CyviRoCore. It
                        // falls back to a fresh InsightService when none exists.
                        if (CyviRoCore._cyviroService != null) {
                            if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is not null.");
                            // The service gets this job as its context, tagged "CyviroJob", before
                            // it processes the referrer.
                            CyviRoCore._cyviroService.setContext(CyviroJob.this, "CyviroJob");
                            CyviRoCore._cyviroService.processingInstallReferrerService(_intent);

                        } else {
                            if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is null.");
                            InsightService _service = new InsightService();
                            _service.setContext(CyviroJob.this, "CyviroJob");
                            _service.processingInstallReferrerService(_intent);
                        }

                    } else if (_action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")
                            || _action.equalsIgnoreCase("cyviro.intent.action.ACTIVATE_ALARM")) {
                        // A shared "sendLock" flag keeps concurrent jobs from sending retention at the same time
                        SharedPreferences prefs = getSharedPreferences("sendRetentionLockFlagForCyviro", MODE_PRIVATE);
                        if (prefs != null) {
                            // The default of false means a missing key counts as unlocked, so the
                            // first job ever run proceeds.
                            boolean sendLock = prefs.getBoolean("sendLock", false);
                            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean." + sendLock);
                            if (!sendLock) {
                                SharedPreferences.Editor editor = prefs.edit();
                                // The flag is set before any service call. apply writes to disk in
                                // the background, but the in-memory value changes at once, so a
                                // later read in this process already sees true.
                                editor.putBoolean("sendLock", true);
                                editor.apply();

                                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean updated. ( true ) " + Thread.currentThread().getId());

                                try {
                                    if (CyviRoCore._cyviroService != null) {
                                        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is not null.");

                                        Log.i("[cyviro]", "action : " + _action);
                                        Log.i("[cyviro]", "start time : " + System.currentTimeMillis());

                                        // installAlarmManager runs only after sendRetention
                                        // returns. If sendRetention throws, the alarm is not
                                        // installed, the finally block still clears the flag, and
                                        // the exception reaches the outer catch.
                                        CyviRoCore._cyviroService.sendRetention(CyviroJob.this);
                                        CyviRoCore._cyviroService.installAlarmManager(CyviroJob.this);

                                    } else {
                                        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is null.");
                                    
                                        Log.i("[cyviro]", "action : " + _action);
                                        Log.i("[cyviro]", "start time : " + System.currentTimeMillis());

                                        // No setContext call is made on this fresh instance.
                                        // Instead, the job is passed as the context argument to
                                        // each of the two methods.
                                        InsightService _service = new InsightService();
                                        _service.sendRetention(CyviroJob.this);
                                        _service.installAlarmManager(CyviroJob.this);

                                    }
                                } finally {
                                    // The flag is cleared once both calls return or throw, so the
                                    // next boot or alarm job can send again.
                                    editor.putBoolean("sendLock", false);
                                    editor.apply();
                                }

                                // This log is reached only when both service calls return
                                // normally. An exception skips it and goes to the outer catch.
                                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean updated. ( false ) " + Thread.currentThread().getId());

                            } else {
                                // A locked flag ends this job with nothing sent, and the return
                                // value of false means it is not retried.
                                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock is alread true. this job will be skip. ");
                            }
                        } else {
                            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                Log.i("DEBUG_CYVIRO", "[CyviroJobService.SharedPreferences is null for sendRetention.");
                        }

                    } else if (_action.equalsIgnoreCase("SEND_ALARM")) {
                        if (CyviRoCore._cyviroService != null) {
                            // The shared instance is used here as it is, without a setContext call
                            // with this job.
                            CyviRoCore._cyviroService.sendAlarmAction();

                        } else {
                            InsightService _service = new InsightService();
                            _service.setContext(CyviroJob.this, "CyviroJob");
                            _service.sendAlarmAction();
                        }

                    } else if (_action.equalsIgnoreCase("UPDATE_DOCUMENT")) {
                        if (CyviRoCore._cyviroService != null) {
                            CyviRoCore._cyviroService.updateDocument();

                        } else {
                            InsightService _service = new InsightService();
                            _service.setContext(CyviroJob.this, "CyviroJob");
                            _service.updateDocument();

                        }

                        // The log prints whichever service instance handled the update.
                        if (CyviRoCore.FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO", "InsightService.updateDocument() called by JobDispatcher. ");

                    } else {
                        // Unknown action strings fall through to this log only, and the job still
                        // finishes normally.
                        if (CyviRoCore.FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO", "[CyviroJobService It is not defined request.");
                    }
                }
            }

        } catch(Exception e) {
            // Failures such as a missing "action", a bad referrer type or a thrown service call
            // all end here. They are logged and are not rethrown or reported to the dispatcher.
            Log.i("[cyviro]", "on start job get exception !!");
            e.printStackTrace();
        }

        // False tells JobDispatcher that no work remains in the background and this job is
        // finished. Every call above must therefore finish before this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("[cyviro]", "on stop cyviro job !!");

        // Returning false tells JobDispatcher not to reschedule the job when the system stops it
        // early.
        return false;
    }

}
