/*
 * Keeps app sessions as separate preference stores, one per random UUID, listed oldest first under
 * "sessions" in the BS_SESSION store, and shares them through a single instance. Each session
 * store holds its expiry in epoch seconds under "lastTime", plus its time zone and an app slot
 * number. getSession returns the newest session while its expiry lies ahead, optionally pushing
 * the expiry forward, and otherwise creates a new session. Creating a session resets
 * TrackerDataStore's session data and starts InsightService with SEND_TRANSACTION. checkVisitNew
 * compares the current session with the stored lastSessionID to mark a visit as new.
 */
package kr.co.cyviro.insight.lib.tracker;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.PreferenceStore;
import kr.co.cyviro.insight.lib.util.TrackerDataStore;
import kr.co.cyviro.insight.service.InsightService;

public class SessionManager {
    /**
     * Used to open every preference store and to start InsightService.
     */
    Context context;
    private static SessionManager instance = null;
    /**
     * Index store holding appId, lastSessionID, currentSessionID, lastTrafficLimitCheckState and
     * the "sessions" id list.
     */
    private PreferenceStore sessionStore = null;
    /**
     * Maps each id in sessionIds to its open PreferenceStore; the constructor and createSession
     * keep the two in step.
     */
    private HashMap sessionMap = null;
    /**
     * Session ids, oldest first; the last entry is the session that getSession and
     * extendSessionTime check.
     */
    private ArrayList sessionIds;
    /**
     * Supplies the time zone and slot count for new sessions; the expiry length comes from
     * Config.getInstance(context) instead.
     */
    private Config config;

    /**
     * Loads the stored id list, trims it, opens a store for each kept id, and starts a fresh
     * session when none remain, so that later getSession calls have a last id to read.
     */
    private SessionManager(Context context, Config config) {
        this.context = context;
        this.config = config;
        this.sessionStore = new PreferenceStore(context, "BS_SESSION");
        this.sessionMap = new HashMap();
        this.sessionIds = this.sessionStore.getStringList("sessions");

        if(sessionStore != null && CyviRoCore.FLAG_OF_PRINT_LOG){
            android.util.Log.i("DEBUG_CYVIRO_SESSION_TIME","SESSION DB : " + sessionStore.getAll().toString());
        }

        // keep at most two stored sessions, dropping the oldest ones
        if (sessionIds.size() > 2) {
            // Example: stored ids [a, b, c, d] become [c, d], and the stores of a and b are
            // cleared. The trimmed list is written back only when createSession next saves it.
            while (sessionIds.size() > 2) {
                String sessionId = (String) sessionIds.get(0);
                sessionIds.remove(0);

                PreferenceStore session = new PreferenceStore(context, sessionId);
                session.clear();
            }
        }

        for (int i = 0; i < sessionIds.size(); i++) {
            String sessionId = (String) sessionIds.get(i);
            PreferenceStore sessionData = new PreferenceStore(context, sessionId);
            sessionMap.put(sessionId, sessionData);
        }

        // On a first run, or when no ids remain, resetSessionData writes a new appId and the "_"
        // marker, then creates the first session.
        if(sessionIds.size() == 0){
            this.resetSessionData();
        }
    }

    /**
     * Creates the instance on first use; later calls ignore their arguments and return the same
     * instance.
     */
    public static SessionManager getInstance(Context context, Config config) {
        if (instance == null) {
            instance = new SessionManager(context, config);
        }

        return instance;
    }

    /**
     * lastSessionID is set to "_", which no UUID session id equals, so the next checkVisitNew
     * reports the new session as a new visit.
     */
    public void resetSessionData() {
        UUID appId = UUID.randomUUID();
        sessionStore.putString("appId", appId.toString());
        sessionStore.putString("lastSessionID", "_");
        createSession();
    }

    /**
     * Returns the same id as getSession(current), with that call's expiry extension or new session
     * as its only effect.
     */
    public String getSessionId(boolean current) {
        String sessionId = getSession(current);
        PreferenceStore sessionStore = (PreferenceStore) sessionMap.get(sessionId);
        Long lastTime = sessionStore.getLong("lastTime");
        return sessionId;
    }

    /**
     * Returns 0 for an id with no open store, because the null cast and the call throw into the
     * empty catch.
     */
    public Long getLastTime(String sessionId){
        Long lastTime = 0L;
        try{
            lastTime = ((PreferenceStore) this.sessionMap.get(sessionId)).getLong("lastTime");
        }catch (Exception e){

        }

        return lastTime;
    }

    /**
     * Precondition: sessionIds is not empty. "lastTime" holds an expiry in epoch seconds, not a
     * last use time. Example: with expiry 1000, now 900 and getSessionExpiry 1800, current true
     * stores 2700 and returns the same id. Once now reaches 1000 or later, a new session is
     * created and returned.
     */
    public String getSession(boolean current) {
        String lastSessionID = (String) this.sessionIds.get(this.sessionIds.size() - 1);
        PreferenceStore sessionStore = (PreferenceStore) this.sessionMap.get(lastSessionID);
        Long expireDate = sessionStore.getLong("lastTime");
        Long nowDate = System.currentTimeMillis() / 1000L;
        if (expireDate > nowDate) {
            if (current) {
                Long newExpireDate = nowDate + Config.getInstance(context).getSessionExpiry();
                sessionStore.putLong("lastTime", newExpireDate);

                if(CyviRoCore.FLAG_OF_PRINT_LOG){
                    android.util.Log.i("DEBUG_CYVIRO_SESSION_TIME","getSession called.(true)(" + expireDate + "-->" + newExpireDate + ")");
                }
            }else{
                if(CyviRoCore.FLAG_OF_PRINT_LOG)
                    android.util.Log.i("DEBUG_CYVIRO_SESSION_TIME","getSession called.(false)!!!! ");
            }

            return lastSessionID;
        } else {
            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                android.util.Log.i("DEBUG_CYVIRO_SESSION_TIME","new Create Session!!!");
            return createSession();
        }
    }

    /**
     * Adds to the stored expiry, not to now, and only while the newest session is still live; for
     * example, expiry 1000, now 900 and extension 600 give 1600. An expired session is left for
     * getSession to replace. Errors are printed, not thrown.
     */
    public void extendSessionTime(long extensionOfSessionTime){
        try {
            String lastSessionID = (String) this.sessionIds.get(this.sessionIds.size() - 1);
            PreferenceStore sessionData = (PreferenceStore) this.sessionMap.get(lastSessionID);
            Long expireDate = sessionData.getLong("lastTime");
            Long nowDate = System.currentTimeMillis() / 1000L;
            if (expireDate > nowDate) {
                Long newExpireDate = expireDate + extensionOfSessionTime;
                sessionData.putLong("lastTime", newExpireDate);

                if(CyviRoCore.FLAG_OF_PRINT_LOG)
                    android.util.Log.i("DEBUG_CYVIRO_SESSION_TIME","extensionOfSessionTime called.(" + expireDate + "-->" + newExpireDate + ")");
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a store for a new UUID and sets its expiry to now plus getSessionExpiry. It saves the
     * time zone and slot number, appends the session to sessionIds and sessionMap, and persists
     * the list and currentSessionID.
     */
    public String createSession() {
        String sessionId = "";
        try {
            Long nowDate = System.currentTimeMillis() / 1000L;
            Long expireDate = nowDate + Config.getInstance(context).getSessionExpiry();
            sessionId = UUID.randomUUID().toString();
            PreferenceStore sessionStore = new PreferenceStore(context, sessionId);
            sessionStore.putLong("lastTime", expireDate);
            sessionStore.putString("vtTz", this.config.getVtTimezone());
            int maxSlotCount = this.config.getSlotCount();
            int appSlotCount = 0;

            // The slot is the absolute hash modulo the slot count: hash -7 with 5 slots gives 7 %
            // 5 = 2. A slot count of 0 throws ArithmeticException, which the catch prints, so the
            // id is returned without being added to sessionIds or sessionMap.
            if (sessionId.hashCode() < 0) {
                appSlotCount = -sessionId.hashCode() % maxSlotCount;
            } else {
                appSlotCount = sessionId.hashCode() % maxSlotCount;
            }

            sessionStore.putInt("appSlotNo", appSlotCount);
            sessionIds.add(sessionId);
            sessionMap.put(sessionId, sessionStore);
            this.sessionStore.putString("currentSessionID", sessionId);
            this.sessionStore.putStringList("sessions", sessionIds);

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                android.util.Log.i("DEBUG_CYVIRO_CREATE_SESSION", "createSession ! .(" + DateUtil.formatDate(nowDate) + " > " + DateUtil.formatDate(expireDate) + ")");

                android.util.Log.i("DEBUG_CYVIRO_CREATE_SESSION", "NEW SESSION ID! .(" + sessionId + ")");

                android.util.Log.i("DEBUG_CYVIRO_CREATE_SESSION", "createSession-newSession! .(" + sessionStore.getAll().toString() + ")");
                android.util.Log.i("DEBUG_CYVIRO_CREATE_SESSION", "add session sessions : " + sessionIds.toString());
                android.util.Log.i("DEBUG_CYVIRO_CREATE_SESSION", "createSession ! .(" + sessionMap.toString() + ")");
            }
            // A new session starts with cleared exhibit data and reapplied session data in
            // TrackerDataStore.
            TrackerDataStore.getInstance().clearExhibitData();

            TrackerDataStore.getInstance().applySessionData(context);
            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                android.util.Log.i("DEBUG_CYVIRO_CREATE_SESSION"," SessionForWise.applySessionData called");

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Runs after the try block, so the service is started even when session setup threw.
        Intent intent = new Intent(context, InsightService.class);
        intent.setAction("SEND_TRANSACTION");
        context.startService(intent);

        return sessionId;
    }

    /**
     * Callers record here the session a visit was last counted for; checkVisitNew compares that
     * value with the current session.
     */
    public void setLastSessionId(String sessionId) {
        this.sessionStore.putString("lastSessionID", sessionId);
    }

    public String getLastSessionId() {
        return this.sessionStore.getString("lastSessionID");
    }

    public void setLastTrafficLimitCheckState(boolean trafficLimitExceeded) {
        this.sessionStore.putBoolean("lastTrafficLimitCheckState", trafficLimitExceeded);
    }

    /**
     * Non-read-only form, so it may write DOCUMENT_ID into the current session.
     */
    public String isVisitNew(String sessionId) {
        return checkVisitNew(sessionId, false);
    }

    /**
     * Returns "Y" whenever lastSessionID differs from the current session id, and "N" when they
     * match ignoring case. getSession(false) creates a new session if the current one expired,
     * which makes the ids differ. Unless isReadOnly is set, the first id passed in for a session
     * is saved as its DOCUMENT_ID; a later, different id still yields "Y".
     */
    public String checkVisitNew(String sessionId, boolean isReadOnly) {
        String siteNewFlag = "N";
        String lastSessionID = this.getLastSessionId();
        String currentSessionID = this.getSession(false);

        if(CyviRoCore.FLAG_OF_PRINT_LOG){
            android.util.Log.i("DEBUG_CYVIRO_VISITNEW","getVisitNew called.(" + lastSessionID + "-->" + currentSessionID + ")");
        }

        if (!lastSessionID.equalsIgnoreCase(currentSessionID)) {
            PreferenceStore sessionData = (PreferenceStore) this.sessionMap.get(currentSessionID);

            String documentKeyId = sessionData.getString("DOCUMENT_ID");
            if (documentKeyId.equalsIgnoreCase("")){
                if(!isReadOnly){
                    sessionData.putString("DOCUMENT_ID", sessionId);
                    if(CyviRoCore.FLAG_OF_PRINT_LOG){
                        android.util.Log.i("DEBUG_CYVIRO_VISITNEW","getVisitNew called.(isReadyOnly false).");
                    }
                }
            }else{
                if (!documentKeyId.equalsIgnoreCase(sessionId)) {
                    if(CyviRoCore.FLAG_OF_PRINT_LOG)
                        android.util.Log.i("DEBUG_CYVIRO_VISITNEW"," why it is a N???? ");
                }
            }

            siteNewFlag = "Y";

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                android.util.Log.i("DEBUG_CYVIRO_VISITNEW", " (documentKeyId : " + documentKeyId + ", documentId : " + sessionId + ")");
                android.util.Log.i("DEBUG_CYVIRO_VISITNEW", "TinyDB ( " + sessionData.getAll().toString() + ")");
                android.util.Log.i("DEBUG_CYVIRO_VISITNEW", "sessionDB.( " + this.sessionStore.getAll().toString() + ")");
            }
        } else {
            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                android.util.Log.i("DEBUG_CYVIRO_VISITNEW", " lastSessionID != currentSessionID).");
            }
        }

        return siteNewFlag;
    }

    public Config getConfig() {
        return this.config;
    }

    /**
     * Both getters throw NullPointerException for an id that is not in sessionMap.
     */
    public int getAppSlotNo(String sessionId) {
        return ((PreferenceStore) this.sessionMap.get(sessionId)).getInt("appSlotNo");
    }

    public String getVtTz(String sessionId) {
        return ((PreferenceStore) this.sessionMap.get(sessionId)).getString("vtTz");
    }


    /**
     * Only logs when debug logging is on; it reads and changes no session state.
     */
    public void applyLaunchingSourceData(){
        try {
            if(CyviRoCore.FLAG_OF_PRINT_LOG){
                android.util.Log.i("DEBUG_CYVIRO", "applyLaunchingSourceData : finished.");
            }
        }catch (Exception e){

        }
    }

}
