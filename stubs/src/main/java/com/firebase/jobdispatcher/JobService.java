/*
 * Stand-in for JobDispatcher's JobService. JobDispatcher is the host that runs jobs: it starts the
 * service and hands it the job's parameters.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, unlike JobDispatcher's JobService, whose binder is how the host starts and
        // stops jobs.
        return null;
    }
}
