/*
 * Handles the server's answer to a traffic-limit check and drives retries when the request fails.
 * A response carrying RESPONSE_CODE is stored through InstallInfoStore, and only a RESPONSE_MSG of
 * exactly "false" clears the static exceeded flag and records that state in the session manager.
 * Both the response and error paths reset the tracker's checkTrafficLockFlag, and on error a
 * TrafficRetryFromCallback is posted to the main looper until the tracker's retry count reaches
 * its limit.
 */
package kr.co.cyviro.insight;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kr.co.cyviro.insight.lib.network.ResponseListener;
import kr.co.cyviro.insight.lib.tracker.InstallInfoStore;
import kr.co.cyviro.insight.lib.tracker.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

class TrafficLimitResponseHandler implements ResponseListener {
    final SessionManager sessionManager;
    final BSTracker tracker;

    TrafficLimitResponseHandler(BSTracker trkInstance, SessionManager smInstance) {
        this.tracker = trkInstance;
        this.sessionManager = smInstance;
    }

    @Override
    public void onResponse(JSONObject responseObject) throws JSONException {
        if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED[SERVER->SDK]:", responseObject.toString());
        }
        if(responseObject.has("RESPONSE_CODE")) {
            InstallInfoStore.getInstance(tracker.mContext).saveResponse(responseObject);
        }
        if (responseObject.has("RESPONSE_MSG")) {
            String use = responseObject.getString("RESPONSE_MSG");

            // Any other string, or a missing key, leaves FLAG_OF_TrafficLimitExceeded at whatever
            // value it already had.
            if (use != null && use.equals("false")) {
                BSTracker.FLAG_OF_TrafficLimitExceeded = false;
                sessionManager.setLastTrafficLimitCheckState(BSTracker.FLAG_OF_TrafficLimitExceeded);
                if (CyviRoCore.FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "This Data will send to Server during in Current Session.");
                    Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "Sdk is connected by Server. ( false ).");
                }
            } else {
                if (CyviRoCore.FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "This Data won't send to Server during in Current Session.");
                    Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "Sdk isn't connected by Server. ( true ) ");
                }
            }
        } else {
            if (CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "This Data won't send to Server during in Current Session.");
                Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "Sdk isn't connected by Server. ( true ) ");

            }
        }
        // Reset after the response is handled, whatever RESPONSE_MSG held.
        tracker.checkTrafficLockFlag = false;
    }

    @Override
    public void onError(int responseCode, String msg) {
        // Reset first, on every error, whether or not a retry is scheduled below.
        tracker.checkTrafficLockFlag = false;
        if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "an Exception occurred in NSURLConnection.");
        }
        // The count is raised only by the retry runnable, so with a count of 0 or 1 a retry runs
        // one second later; at 2 or more the check is abandoned.
        if (tracker.CURRENT_RETRY_COUNT_TO_CHECK + 1 < 3) {
            // retry the check on the main thread after a short delay
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new TrafficRetryFromCallback(this), 1000L);
        } else if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED", "Give up the Traffic Limit Check. This Data won't send to Server during in Current Session.");
        }
    }

    @Override
    public void onTimeout(int timeoutMillis) {
        if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_SOCKET_TIMEOUT", "SocketTimeout Exception occurs.");
        }
    }
}
