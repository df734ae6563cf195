/*
 * Handles the server's reply to a document send for DocumentManager and decides what runs next.
 * Each outcome clears sendLocked first. Then it either sends the next queued document at once, or
 * posts a Runnable on sender.handler and keeps it in pendingRunnable. RetryRunnable is posted
 * after the configured retry delay when the reply fails the fail check, ErrorRetryRunnable after
 * one second on an error, and NextDocumentRunnable after one second on a timeout. A reply may also
 * carry a new visit time and a referrer; the referrer is checked against its click period and then
 * stored for an install or an app open.
 */
package kr.co.cyviro.insight.lib.tracker;

import android.util.Log;

import java.util.Calendar;
import java.util.Map;

import kr.co.cyviro.insight.BSTracker;
import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.network.ResponseListener;
import kr.co.cyviro.insight.lib.postback.PostbackManager;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

class SendCallback implements ResponseListener {
    /**
     * The DocumentManager whose queue, lock, handler and stores every callback method reads and
     * updates.
     */
    final DocumentManager sender;

    SendCallback(DocumentManager ref) {
        sender = ref;
    }

    @Override
    public void onResponse(JSONObject jsonObject) throws JSONException {

        if(CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_JSON_THREAD(toDoInBackground):", String.valueOf(Thread.currentThread().getId()));

        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_JSON[SERVER->SDK]:", jsonObject.toString());

        // Released before any branch, so the posted runnables or sendNextDocument below can start
        // a new send.
        sender.sendLocked = false;

        // An empty visitNewServerTime is not stored, so a value saved earlier stays in Config.
        if (jsonObject.has("visitNewServerTime")) {
            String visitNewServerTime = jsonObject.getString("visitNewServerTime");
            if (visitNewServerTime != null && !visitNewServerTime.equals("")) {
                Config.getInstance(sender.context).put("visitNewServerTime", visitNewServerTime);
            }
        }

        if(CyviRoCore.FLAG_SERVER_FINGERPRINT) {
            if (jsonObject.has("referrer")) {
                String referrer = jsonObject.getString("referrer");
                // A reply that carries referrer must also carry target; getString throws
                // JSONException otherwise, which ends onResponse before the fail check.
                String target = jsonObject.getString("target");

                if (referrer != null && !referrer.equals("")) {
                    String decodeReferrer = DateUtil.decodeReferrer(referrer);
                    Map<String, String> params = DateUtil.parseQuery(decodeReferrer);
                    boolean lastReferrerValid = true;
                    if(params != null) {
                        // a referrer older than its click period is ignored
                        if ((params.containsKey("mat_click_period") || params.containsKey("_wtckp")) && (params.containsKey("_wtclkTime"))) {
                            // When both mat_click_period and _wtckp are present, _wtckp is parsed
                            // second and its value is the one used.
                            int period = 0;
                            if(params.containsKey("mat_click_period"))
                                period = DateUtil.parsePeriod(params.get("mat_click_period"));
                            if(params.containsKey("_wtckp"))
                                period =  DateUtil.parsePeriod(params.get("_wtckp"));

                            // A period of 0 or less skips the age check, and the referrer stays
                            // valid.
                            if (period > 0) {
                                long current = Calendar.getInstance().getTimeInMillis();
                                long fromCDN = DateUtil.parseClickTime(params.get("_wtclkTime"));

                                long interval = DateUtil.getInterval(current, fromCDN);
                                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "period : " + period);
                                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "interval : " + interval);
                                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "now : " + current + " fromCDN : " + fromCDN);
                                // Example: period 7 and interval 9 give 7 < 9, so the referrer is
                                // dropped; period 9 with interval 9 keeps it, because equal values
                                // pass.
                                if (period < interval) {
                                    lastReferrerValid = false;
                                } else {
                                    if (CyviRoCore.FLAG_OF_PRINT_LOG)
                                        Log.i("DEBUG_CYVIRO_VER21.2.11", "period > interval.");
                                }
                            } else {
                                if(CyviRoCore.FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "interval is 0.");
                            }
                        } else {
                            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                                Log.i("DEBUG_CYVIRO_VER21.2.11", "period parameter is null.");
                        }

                        // A valid referrer goes to the install store, plus install data, when
                        // target is appInstall, or to BSTracker's session referrer when target is
                        // appOpen; any other target stores nothing.
                        if (lastReferrerValid) {
                            if (target.equals("appInstall")) {
                                InstallInfoStore.getInstance(sender.context).putValue("sessionReferrer", decodeReferrer);
                                sender.putInstallData(params);
                            } else if (target.equals("appOpen")) {
                                BSTracker.getInstance().putSessionReferrer(decodeReferrer, false);
                            }
                        }
                    }
                }
            }
        }
        // On a failed reply the queue is left unchanged and the whole send restarts after the
        // delay; this path does not remove the postback referrer.
        if (sender.installInfoStore.isFailCheck(jsonObject)) {
            sender.pendingRunnable = new RetryRunnable(this);

            // getRetryDelaySeconds is in seconds and postDelayed takes milliseconds, so 5 becomes
            // 5000.
            sender.handler.postDelayed(sender.pendingRunnable, Config.getInstance(sender.context).getRetryDelaySeconds() * 1000);

            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_JSON", "failCheck is true. ");

            return;
        }

        // Reached only when the reply passed the fail check, so the postback referrer is cleared
        // only after the server accepted the send.
        PostbackManager.getInstance(sender.context).removeReferrer();

        if (CyviRoCore.FLAG_OF_PRINT_LOG) {
            DebugLog.log("DEBUG_CYVIRO_JSON", "CyviroPostback.getInstance(mContext).removePostbackReferrer();");
        }

        try {
            // With no queued document names, a fresh current document is created and sending stops
            // until more names are queued; otherwise the next document is sent right away.
            if(sender.documentNames.isEmpty()){
                sender.currentDocument = sender.createDocument();
                if(CyviRoCore.FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_JSON","skip by documetNameList size is zero. ");
                return;
            }else{
                if(CyviRoCore.FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_JSON","nextSendDocument asap called.(postion 1.**)/" + Thread.currentThread().getId());
                sender.sendNextDocument();
            }

        }catch (Exception e){
            // Any exception here is only logged, and nothing is posted to resume sending.
            DebugLog.logException(e,this);
        }
    }

    @Override
    public void onError(int statusCode, String reason) {

        if(CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_WARNING","RESULT : (" +  statusCode + "/" + reason + ") ");

        // Unlocks, then schedules a full restart one second later; the reason is logged after
        // scheduling.
        sender.sendLocked = false;
        sender.pendingRunnable = new ErrorRetryRunnable(this);

        sender.handler.postDelayed(sender.pendingRunnable, 1000);

        DebugLog.log(reason);
    }

    @Override
    public void onTimeout(int timeoutMillis) {
        if(CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_SOCKET_TIMEOUT","SocketTimeout Exception occurs. (" +  CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK + ")");

        // A timeout skips ahead to sendNextDocument after one second instead of restarting the
        // whole send.
        sender.sendLocked = false;
        sender.pendingRunnable = new NextDocumentRunnable(this);
        sender.handler.postDelayed(sender.pendingRunnable, 1000);
    }
}
