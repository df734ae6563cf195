package kr.co.cyviro.insight.job;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.service.InsightService;

public class CyviroJob extends JobService {
    public CyviroJob() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        try {
            Log.i("[cyviro]", "on start cyviro job !!");


            if(params != null) {
                Bundle bundle = params.getExtras();
                if(bundle != null) {

                    String action = bundle.getString("action");

                    Log.i("[cyviro]", "cyviro job !!");
                    Log.i("[cyviro]", "action : "+action);


                    // The action is compared ignoring case. A bundle with no "action" makes this
                    // call throw, and the catch below only logs it, so the job ends without doing
                    // anything.
                    if (action.equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {

                        String referrerString = (String) bundle.get("referrer");

                        if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                            Log.i("DEBUG_CYVIRO", "[CyviroJobService.referrerString." + referrerString);
                        }


                        // The referrer extras and action are carried over unchanged, so the
                        // service receives the same keys the job was scheduled with.
                        Intent serviceIntent = new Intent(getApplicationContext(), InsightService.class);
                        serviceIntent.setAction(action);
                        serviceIntent.putExtras(bundle);

                        // The shared instance is used when one exists. Otherwise a new
                        // InsightService is built and called directly on this thread instead of
                        // being started as a service. The same fallback appears in every branch
                        // below.
                        if(CyviRoCore._cyviroService != null){
                            if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is not null.");
                            }
                            CyviRoCore._cyviroService.a(this, "CyviroJob");

                            CyviRoCore._cyviroService.a(serviceIntent);
                        }

                        else
                        {
                            if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is null.");
                            }
                            InsightService insightService = new InsightService();
                            insightService.a(this, "CyviroJob");
                            insightService.a(serviceIntent);
                        }
                    }
                    else if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || action.equalsIgnoreCase("cyviro.intent.action.ACTIVATE_ALARM")) {


                        // The lock is stored in its own preferences file, so it is seen by every
                        // job run in this process.
                        SharedPreferences sharedPreferences = this.getSharedPreferences("sendRetentionLockFlagForCyviro", Context.MODE_PRIVATE);

                        if(sharedPreferences != null)
                        {
                            Boolean lockBool = sharedPreferences.getBoolean("sendLock",false);

                            if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean." + lockBool);
                            }
                            // The flag is set to true before the retention calls and cleared after
                            // them. A second job arriving in between reads true and is skipped
                            // instead of sending again.
                            if(lockBool == false) {

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("sendLock", true);
                                // apply() writes asynchronously. The in-memory value is updated at
                                // once, so a later getBoolean in this process already sees true.
                                editor.apply();

                                if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                    Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean updated. ( true ) " + Thread.currentThread().getId());
                                }

                                // send retention request
                                if(CyviRoCore._cyviroService != null){
                                    if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                        Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is not null.");
                                    }
                                    Log.i("[cyviro]", "action : "+action);
                                    Log.i("[cyviro]", "start time : "+System.currentTimeMillis());

                                    CyviRoCore._cyviroService.a(this);
                                    CyviRoCore._cyviroService.b(this);
                                }
                                else
                                {
                                    if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                        Log.i("DEBUG_CYVIRO", "CyviRoCore_cyviroService is null.");
                                    }

                                    Log.i("[cyviro]", "action : "+action);
                                    Log.i("[cyviro]", "start time : "+System.currentTimeMillis());

                                    InsightService insightService = new InsightService();
                                    insightService.a(this);
                                    insightService.b(this);
                                }

                                // This reuses the same editor from above. Only the sendLock key is
                                // changed back.
                                editor.putBoolean("sendLock", false);
                                editor.apply();


                                if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                    Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock Boolean updated. ( false ) " + Thread.currentThread().getId());
                                }

                            }
                            else
                            {
                                if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                    Log.i("DEBUG_CYVIRO", "[CyviroJobService.sendLock is alread true. this job will be skip. ");
                                }

                            }
                        }
                        else
                        {
                            if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                                Log.i("DEBUG_CYVIRO", "[CyviroJobService.SharedPreferences is null for sendRetention.");
                            }
                        }

                    }

                    else if(action.equalsIgnoreCase("SEND_ALARM"))
                    {
                        if(CyviRoCore._cyviroService != null){

                            CyviRoCore._cyviroService.d();
                        }

                        else
                        {
                            InsightService insightService = new InsightService();
                            insightService.d();
                        }
                    }

                    else if(action.equalsIgnoreCase("UPDATE_DOCUMENT"))
                    {
                        if(CyviRoCore._cyviroService != null){
                            CyviRoCore._cyviroService.c();
                        }
                        else
                        {
                            InsightService insightService = new InsightService();
                            insightService.c();
                        }
                        if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                            Log.i("DEBUG_CYVIRO", "InsightService.updateDocument() called by JobDispatcher. ");
                        }
                    }
                    else
                    {
                        if( CyviRoCore.FLAG_OF_PRINT_LOG ) {
                            Log.i("DEBUG_CYVIRO", "[CyviroJobService It is not defined request.");
                        }
                    }

                }
            }

        }catch (Exception e) {
            Log.i("[cyviro]", "on start job get exception !!");
            e.printStackTrace();
        }


        // Returning false tells JobDispatcher that no work is still running, so the job ends here.
        // Every call above must therefore finish before this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        Log.i("[cyviro]", "on stop cyviro job !!");

        // Returning false asks JobDispatcher not to reschedule a job that is stopped early.
        return false;
    }
}
