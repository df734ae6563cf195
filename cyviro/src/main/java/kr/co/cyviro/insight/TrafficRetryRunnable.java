/*
 * Raises the tracker's traffic-check retry count and reruns the server check, holding the tracker
 * directly rather than through a response handler.
 */
package kr.co.cyviro.insight;

import android.util.Log;

class TrafficRetryRunnable implements Runnable {
    final BSTracker tracker;

    TrafficRetryRunnable(BSTracker trackerInstance) {
        this.tracker = trackerInstance;
    }

    @Override
    public void run() {
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "RETRY CHECK ." + tracker.CURRENT_RETRY_COUNT_TO_CHECK);

        tracker.CURRENT_RETRY_COUNT_TO_CHECK++;
        tracker.checkTrafficLimitExeedServer();
    }
}
