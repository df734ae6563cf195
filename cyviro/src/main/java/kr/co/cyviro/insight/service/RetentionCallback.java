/*
 * Handles the server's answer to a retention send for InsightService. A reply that
 * InstallInfoStore flags as failed schedules a RetentionRetryTask on the main looper, which calls
 * service.sendRetention again. A reply with code RES001 stores both forms of the send date in
 * service.preferences, and any other reply is only logged. onResponse and onError clear the
 * service's shared isSending flag, while onTimeout only logs.
 */
package kr.co.cyviro.insight.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.network.ResponseListener;
import kr.co.cyviro.insight.lib.tracker.InstallInfoStore;
import kr.co.cyviro.insight.lib.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

class RetentionCallback implements ResponseListener {
    /**
     * Service object
     */
    final InsightService service;
    
    /**
     * Sending a Date(long)
     */
    final long sendDate;
    
    /**
     * Sending a Date(String)
     */
    final String sendDateString;
    
    /**
     * Default Constructor
     *
     * @param service        Service object
     * @param sendDate       Sending a Date(long)
     * @param sendDateString Sending a Date(String)
     */
    RetentionCallback(InsightService service, long sendDate, String sendDateString) {
        this.service = service;
        this.sendDate = sendDate;
        this.sendDateString = sendDateString;
    }
    
    @Override
    public void onResponse(JSONObject jsonObject) throws JSONException {
        // Cleared first, so the flag is already down if the getString calls below throw
        // JSONException for a missing RESPONSE_CODE.
        service.isSending = false;
        if (InstallInfoStore.getInstance(service.context).isFailCheck(jsonObject)) {
            // The delay is the configured seconds times 1000, so a setting of 5 posts the retry
            // 5000 ms later; passing this callback lets the task reach the same service.
            new Handler(Looper.getMainLooper()).postDelayed(new RetentionRetryTask(this), Config.getInstance(service.context).getRetryDelaySeconds() * 1000);
        } else if (jsonObject.getString("RESPONSE_CODE") != null && jsonObject.getString("RESPONSE_CODE").equals("RES001")) {
            // save retention sent date
            service.preferences.put("retentionSendDate", sendDate);
            // Both date forms are written only on RES001, so a failed or retried send leaves the
            // previously stored retention date untouched.
            service.preferences.put("retentionSendDateString", sendDateString);
            if (CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_RETENTION", jsonObject.toString() + "/" + sendDateString + "/" + sendDate);
            }
        } else if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            // Any code other than RES001 is logged here and nothing is stored or retried.
            Log.i("DEBUG_CYVIRO_RETENTION_FAIL", jsonObject.getString("RESPONSE_CODE"));
        }
    }
    
    @Override
    public void onError(int responseCode, String errorMessage) {
        // error message
        service.isSending = false;
        // Only the message is logged; no retry is scheduled for transport errors.
        DebugLog.log(errorMessage);
    }
    
    @Override
    public void onTimeout(int timeoutMillis) {
        // This callback only logs and leaves isSending as it is.
        if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_SOCKET_TIMEOUT", "SocketTimeout Exception occurs.(" + CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK + ")");
        }
    }
}
