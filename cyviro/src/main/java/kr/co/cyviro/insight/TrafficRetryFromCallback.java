/*
 * Runnable posted by TrafficLimitResponseHandler.onError that reruns the traffic-limit check on
 * the handler's tracker.
 */
package kr.co.cyviro.insight;

import android.util.Log;

class TrafficRetryFromCallback implements Runnable {
    final TrafficLimitResponseHandler callback;

    TrafficRetryFromCallback(TrafficLimitResponseHandler trafficLimitResponseHandler) {
        callback = trafficLimitResponseHandler;
    }

    @Override
    public void run() {
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "RETRY CHECK ." + callback.tracker.CURRENT_RETRY_COUNT_TO_CHECK);

        // Raised before the rerun so the next onError sees the higher count.
        callback.tracker.CURRENT_RETRY_COUNT_TO_CHECK++;
        callback.tracker.checkTrafficLimitExeedServer();
    }
}
