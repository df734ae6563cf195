/*
 * Stand-in for JobDispatcher's JobParameters: the job's extras, as the host hands them on.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    /**
     * Only getExtras is declared, unlike JobDispatcher's interface, which also gives the job's
     * tag, service, trigger and other settings.
     */
    Bundle getExtras();
}
