/*
 * Collects page, goal, revenue and click data in BSMap objects keyed by page path or class name,
 * turns their sections into JSON records bound to the last document id, and queues them through
 * JsonWriteTask; a send is queued on the same executor after them. initAtApplication must run
 * first, since almost every method returns early while documentManager is null; initEnd then marks
 * the app open, checks the traffic limit, reads the launch referrer and refreshes the document.
 * Install and link referrers are kept as sessionReferrer in InstallInfoStore and reach documents
 * through updateDocument. The singleton, the static push section and the traffic-limit flag are
 * shared by everything that uses the tracker.
 */
package kr.co.cyviro.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.network.HttpMethod;
import kr.co.cyviro.insight.lib.network.HttpRequest;
import kr.co.cyviro.insight.lib.postback.PostbackManager;
import kr.co.cyviro.insight.lib.tracker.DocumentManager;
import kr.co.cyviro.insight.lib.tracker.InstallInfoStore;
import kr.co.cyviro.insight.lib.tracker.SessionManager;
import kr.co.cyviro.insight.lib.tracker.ThreadChecker;
import kr.co.cyviro.insight.lib.util.BSMap;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.DeflateCompressor;
import kr.co.cyviro.insight.lib.util.NetworkUtils;
import kr.co.cyviro.insight.lib.util.TrackerDataStore;
import kr.co.cyviro.insight.lib.values.DataType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracker behind CyviRoCore and WebTracker. It keeps the open page and builder maps, writes
 * their sections as queued records of the current document, and hands sending on to
 * DocumentManager. Until a context is set up every call is a no-op.
 */
public class BSTracker {
    /**
     * Made by the first getInstance call; every later call returns the same tracker with its maps
     * and counters.
     */
    private static BSTracker instance = null;

    /**
     * One-shot push section for the next document sent; DocumentManager clears it to null.
     */
    public static Map customPushMapData = null;

    /**
     * True while this session may not send. A traffic-limit check sets it and only a reply of
     * "false" clears it.
     */
    public static boolean FLAG_OF_TrafficLimitExceeded = true;

    Context mContext;
    /**
     * 1 makes every write send; otherwise writes send until trkCounter reaches 10.
     */
    int dataSendMode = 0;
    /**
     * Reset to 0 by sendTransaction(true), so writes begin sending again after a flush.
     */
    int trkCounter = 0;
    /**
     * Set just before a traffic-limit request goes out; while true, sendTransaction returns at
     * once and no second check starts.
     */
    boolean checkTrafficLockFlag = false;
    /**
     * Reset to 0 by initEnd and changedToForeground; an offline check schedules a retry only while
     * this plus one is below 3.
     */
    int CURRENT_RETRY_COUNT_TO_CHECK = 0;

    /**
     * Becomes true only when initEnd has passed its documentManager check and run every step.
     */
    private boolean flagInit = false;
    private SessionManager sessionManager;
    private DocumentManager documentManager;
    /**
     * Every open page and builder map; startPage replaces a map under the same key, builder reuses
     * it.
     */
    private Map pageMaps = new HashMap();
    /**
     * The last started page; cleared only when that same map is ended.
     */
    private BSMap currentPageMap;
    /**
     * Frame name to the URL last stored by injectStarted or injectRedirect.
     */
    private Map webFrames = new HashMap();

    public static BSTracker getInstance() {
        if (instance == null) {
            instance = new BSTracker();
        }
        return instance;
    }

    /* ---------------- init ---------------- */

    BSTracker initStart(Context context) {
        // Returns this so init calls can be chained.
        initAtApplication(context);
        return this;
    }

    /**
     * Sets up the stores from the context: files/cyviro/, then Config, SessionManager and
     * DocumentManager, in that order. Later calls keep the first setup.
     */
    public void initAtApplication(Context context) {
        // A non-null documentManager means setup already ran; a null context leaves everything
        // unset, so the guarded methods stay no-ops.
        if (documentManager != null || context == null) {
            return;
        }
        mContext = context;
        // mkdirs creates files/cyviro and its parents, and does nothing when the directory already
        // exists.
        new File(context.getFilesDir(), "cyviro").mkdirs();
        Config config = Config.getInstance(context);
        // The order is forced: SessionManager takes the Config, and DocumentManager takes the
        // SessionManager.
        sessionManager = SessionManager.getInstance(context, config);
        documentManager = DocumentManager.getInstance(context, sessionManager);
    }

    BSTracker initPushSet(String pushKey, String pushToken) {
        // The push token is stored as the session value pdtk.
        putSessionData("pdtk", pushToken);
        return this;
    }

    void putInitData(String key, String value) {
        TrackerDataStore.getInstance().setSessionData(key, value);
        // Before setup the value stays in TrackerDataStore and is not applied.
        if (mContext != null) {
            TrackerDataStore.getInstance().applySessionData(mContext);
        }
    }

    /**
     * Ends init: the app is open, the traffic limit is checked, and the launch intent's referrer
     * is read.
     */
    void initEnd() {
        if (documentManager == null) {
            return;
        }
        Config.getInstance(mContext).put("appOpenFlag", true);
        // The retry count starts over, so this check gets its full offline retries.
        CURRENT_RETRY_COUNT_TO_CHECK = 0;
        // The traffic check runs before checkReferrer, so when it sends a request the lock is
        // already set and the referrer's send is held while the records stay queued.
        checkTrafficLimitExeedServer();
        checkReferrer();
        updateDocument();
        // Set last, so getFlagInit is false while the steps above run.
        flagInit = true;
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_INIT", "BSTracker.initEnd finished.");
    }

    boolean getFlagInit() {
        return flagInit;
    }

    String getFacebookIdMeta() {
        // Null before setup or when the Facebook integration flag is off.
        if (mContext == null || !CyviRoCore.FLAG_OF_FACEBOOK_INTEGRATION) {
            return null;
        }
        try {
            // metaData is null when the manifest declares none, which also gives null.
            Bundle meta = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /* ---------------- pages ---------------- */

    BSMap startPage(Object object) {
        // A String is used as the path; any other object by its class name, so an activity maps to
        // its fully qualified class name.
        return startPage(pageName(object));
    }

    BSMap startPage(String path) {
        BSMap map = new BSMap(this, path);
        // The new map becomes the current page and takes over the key from any earlier map or
        // builder.
        pageMaps.put(path, map);
        currentPageMap = map;
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_PAGE", "startPage : " + path);
        return map;
    }

    void endPage(Object object) {
        endPage(pageName(object));
    }

    /**
     * Writes the page's view (counted once per map) and its open sections, then forgets it.
     */
    void endPage(String path) {
        // Removed first, so a second endPage with the same path returns at once.
        BSMap map = (BSMap) pageMaps.remove(path);
        if (map == null) {
            return;
        }
        // A map never counted gets a view record with csPV 1 even with empty page data; that
        // record clears pageData, so writeMap below then writes only goal, revenue and click
        // sections.
        if (!map.pageCounted) {
            putPageRecord(map);
        }
        writeMap(map);
        // Ending a page other than the current one leaves the current page as it was.
        if (currentPageMap == map) {
            currentPageMap = null;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_PAGE", "endPage : " + path);
    }

    BSMap builder(Object object) {
        return builder(pageName(object));
    }

    /**
     * The map registered under the id, made if there is none. It does not become the current page.
     */
    BSMap builder(String id) {
        // Unlike startPage, this never changes currentPageMap.
        BSMap map = (BSMap) pageMaps.get(id);
        if (map == null) {
            map = new BSMap(this, id);
            pageMaps.put(id, map);
        }
        return map;
    }

    BSMap getCurrentPageMap() {
        return currentPageMap;
    }

    BSMap getCurrentPageMapById(String id) {
        return (BSMap) pageMaps.get(id);
    }

    String getCurrentPagePath() {
        // "" when no page is current.
        return currentPageMap == null ? "" : currentPageMap.pagePath;
    }

    private String pageName(Object object) {
        return object instanceof String ? (String) object : object.getClass().getName();
    }

    /* ---------------- records ---------------- */

    /**
     * Writes the map's non-empty sections as records of the current document and empties them.
     */
    public void writeMap(BSMap map) {
        // A page record only when page data is waiting; an empty map writes nothing.
        if (!map.pageData.isEmpty()) {
            putPageRecord(map);
        }
        writeSection(DataType.TYPE_GOAL, map.goalData);
        writeSection(DataType.TYPE_REVENUE, map.revenueData);
        writeSection(DataType.TYPE_CLICK, map.clickData);
    }

    /**
     * A page view record: the page data with its path, time zone, seconds on the page since the
     * last record, and the view count (1 for the map's first record).
     */
    private void putPageRecord(BSMap map) {
        // Example: a map started 12,500 ms ago gives vs 12, since integer division truncates; its
        // first record has csPV 1, later ones 0.
        long now = System.currentTimeMillis();
        JSONObject record = new JSONObject(map.pageData);
        try {
            record.put("pagePath", map.pagePath);
            record.put("vtTz", Config.getCurrentVtTz());
            record.put("vs", (int) ((now - map.startTime) / 1000));
            record.put("csPV", map.pageCounted ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The clock restarts, so the next record's vs counts only the time since this one.
        map.pageData.clear();
        map.startTime = now;
        map.pageCounted = true;
        putMap(DataType.TYPE_PAGES, record);
    }

    private void writeSection(DataType type, Map section) {
        if (!section.isEmpty()) {
            // The section is copied into a record, then cleared so the same values are never
            // written twice.
            putMap(type, new JSONObject(section));
            section.clear();
        }
    }

    /**
     * Queues one record for the current document through JsonWriteTask.
     */
    void putMap(DataType type, JSONObject record) {
        if (documentManager == null) {
            return;
        }
        // The document id is taken when the record is queued, not when the task runs, so the
        // record belongs to the document that was last at this moment.
        String documentId = DocumentManager.getLastDocumentId(mContext);
        ThreadChecker.incrementMainCount(documentId, 1);
        // AsyncTask.execute runs tasks one at a time in the order they were queued.
        new JsonWriteTask(this, type, documentId).execute(record);
    }

    /* ---------------- sending ---------------- */

    /**
     * With flush, the open maps' sections are written first, and the write counter starts over so
     * that writes send again as they finish.
     */
    boolean sendTransaction(boolean flush) {
        if (documentManager == null) {
            return false;
        }
        if (flush) {
            // The counter starts over, then every open map writes its waiting sections; page
            // records appear only for maps with page data.
            trkCounter = 0;
            for (Object map : pageMaps.values()) {
                writeMap((BSMap) map);
            }
        }
        // Returns true even when the send is held by a traffic check in flight.
        sendTransaction();
        return true;
    }

    /**
     * Sends the queued documents once the records queued before this call are written: the send
     * waits its turn on the same serial executor as JsonWriteTask. Held while a traffic-limit
     * check is in flight; the records stay queued for the next send.
     */
    public void sendTransaction() {
        if (documentManager == null || checkTrafficLockFlag) {
            return;
        }
        // The background step does nothing; what matters is its place in the executor queue,
        // behind earlier writes, and onPostExecute then calls sendDocuments on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                documentManager.sendDocuments();
            }
        }.execute();
    }

    public void updateDocument() {
        if (documentManager != null) {
            documentManager.refreshLastDocument();
        }
    }

    /**
     * Asks the server whether this app is past its traffic limit. Until it answers "false"
     * nothing is sent in this session.
     */
    void checkTrafficLimitExeedServer() {
        // With the override flag on, the limit is cleared and no request is made.
        if (CyviRoCore.FLAG_DISABLE_TRAFFIC_LIMIT_FOR_WISE) {
            FLAG_OF_TrafficLimitExceeded = false;
            return;
        }
        // One check at a time, and none before setup.
        if (checkTrafficLockFlag || mContext == null) {
            return;
        }
        // Set before any outcome, so sending is blocked while offline or waiting until a reply
        // clears it.
        FLAG_OF_TrafficLimitExceeded = true;
        if (!NetworkUtils.isConnected(mContext)) {
            // Offline, a retry is posted after one second while the count plus one is below 3,
            // that is at counts 0 and 1; the count itself is not changed here.
            if (CURRENT_RETRY_COUNT_TO_CHECK + 1 < 3) {
                new Handler(Looper.getMainLooper()).postDelayed(new TrafficRetryRunnable(this), 1000L);
            }
            return;
        }
        Config config = Config.getInstance(mContext);
        JSONObject body = new JSONObject();
        try {
            body.put("ak", config.getAk());
            body.put("pfno", config.getPfno());
            body.put("uuid", config.getUuid());
            body.put("sid", sessionManager.getSessionId(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        checkTrafficLockFlag = true;
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_TRAFFIC_LIMIT_EXCEED[SDK->SERVER]:", body.toString());
        // The JSON body is deflate-compressed; the reply goes to TrafficLimitResponseHandler
        // together with this tracker and the session manager.
        new HttpRequest(config.getTrafficLimitUrl(), DeflateCompressor.compress(body.toString()), HttpMethod.POST,
                new TrafficLimitResponseHandler(this, sessionManager), CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK).execute();
    }

    /* ---------------- session ---------------- */

    void putSessionData(String key, String value) {
        if (mContext != null) {
            InstallInfoStore.getInstance(mContext).setSessionValue(key, value);
        }
    }

    String getSessionStringData(String key) {
        return mContext == null ? null : InstallInfoStore.getInstance(mContext).getValue(key);
    }

    void extensionOfSessionTime(long millis) {
        if (sessionManager != null) {
            // Milliseconds become seconds by truncation: 1,500 ms extends the session by 1 second.
            sessionManager.extendSessionTime(millis / 1000);
        }
    }

    /**
     * Back in the foreground: an expired session starts a new session and document, which opens
     * the app again and checks the traffic limit again; a live one is extended.
     */
    void changedToForeground() {
        if (documentManager == null) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        // A stored last time at or before now, in seconds, counts as expired; expiry is judged
        // before getSession(true) runs below in both cases.
        boolean expired = sessionManager.getLastTime(sessionManager.getLastSessionId()) <= now;
        sessionManager.getSession(true);
        if (expired) {
            documentManager.createDocument();
            // Repeats initEnd's opening steps for the new session, without reading the launch
            // referrer again.
            Config.getInstance(mContext).put("appOpenFlag", true);
            CURRENT_RETRY_COUNT_TO_CHECK = 0;
            checkTrafficLimitExeedServer();
        } else {
            updateDocument();
        }
    }

    void applyLaunchingSourceDataWithUnknownDevice() {
        if (sessionManager != null) {
            sessionManager.applyLaunchingSourceData();
        }
    }

    JSONObject getAuthorizationSdkData() throws JSONException {
        // Null before setup.
        if (documentManager == null) {
            return null;
        }
        Config config = Config.getInstance(mContext);
        JSONObject data = new JSONObject();
        data.put("ak", config.getAk());
        data.put("pfno", config.getPfno());
        data.put("uuid", config.getUuid());
        data.put("advtId", config.getAdvtId());
        data.put("sid", sessionManager.getSessionId(false));
        data.put("ltvt", documentManager.getLtvt());
        return data;
    }

    /* ---------------- attribution ---------------- */

    /**
     * The install referrer: postback values, then the campaign values into every queued
     * document's session.
     */
    public void broadcastInstall(Context context, Intent intent) {
        // Sets up from the given context, so the referrer is handled even before the app's own
        // init.
        initAtApplication(context);
        String referrer = intent.getStringExtra("referrer");
        // A missing or empty referrer changes nothing.
        if (documentManager == null || referrer == null || referrer.length() == 0) {
            return;
        }
        // In the job test an encoded mat_source=jobsource&mat_campaign=jobcampaign ends up as
        // those two keys in the next document's session.
        String decodeReferrer = DateUtil.decodeReferrer(referrer);
        if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_REFERRER", "broadcastInstall : " + decodeReferrer);
        PostbackManager.getInstance(mContext).parseUrl(decodeReferrer);
        InstallInfoStore.getInstance(mContext).putValue("sessionReferrer", decodeReferrer);
        documentManager.putInstallData(DateUtil.parseQuery(decodeReferrer));
        // After the values are stored, the queued sessions and the last document are updated so
        // the campaign reaches documents already waiting.
        Config.getInstance(mContext).put("INSTALL_CUSTOM_CHECKED", true);
        documentManager.updateStoredSessions();
        updateDocument();
    }

    void checkReferrer() {
        if (CyviRoCore._initIntent != null) {
            checkReferrer(CyviRoCore._initIntent);
        }
    }

    /**
     * A launch by link: its URL is the session referrer, and its postback values are kept.
     */
    void checkReferrer(Intent intent) {
        // A launch with no data URI, as from the launcher, is ignored.
        if (mContext == null || intent == null || intent.getData() == null) {
            return;
        }
        String url = intent.getData().toString();
        PostbackManager.getInstance(mContext).parseUrl(url);
        // The link is sent at once unless a traffic check holds the send.
        putSessionReferrer(url, true);
    }

    void checkIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Notification extras are read before the referrer, so the push section is set before the
        // referrer's send.
        if (intent.getExtras() != null) {
            analysisNotification(intent);
        }
        checkReferrer(intent);
    }

    /**
     * Keeps the referrer for the session; with send, the documents go out at once.
     */
    public void putSessionReferrer(String url, boolean send) {
        if (mContext == null) {
            return;
        }
        InstallInfoStore.getInstance(mContext).putValue("sessionReferrer", url);
        // The document is refreshed before the send, so it goes out with the referrer.
        updateDocument();
        if (send) {
            sendTransaction();
        }
    }

    Map getLastestSessionReferrer() {
        // Null before setup; otherwise the stored referrer split into query keys and values.
        return mContext == null ? null : DateUtil.parseQuery(InstallInfoStore.getInstance(mContext).getValue("sessionReferrer"));
    }

    /* ---------------- push and events ---------------- */

    /**
     * A notification's extras become the push section of the next document; its campaign
     * (ocmp) is kept for the session.
     */
    void analysisNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (mContext == null || extras == null) {
            return;
        }
        // Each notification replaces any unsent push section; values are turned into strings with
        // String.valueOf, so a null extra becomes "null".
        customPushMapData = new HashMap();
        for (String key : extras.keySet()) {
            customPushMapData.put(key, String.valueOf(extras.get(key)));
        }
        String campaign = extras.getString("ocmp");
        if (campaign != null) {
            InstallInfoStore.getInstance(mContext).putValue("ocmp", campaign);
            // The document is refreshed only when ocmp is present.
            updateDocument();
        }
    }

    void injectExtra(Intent intent, Intent extra) {
        intent.putExtras(extra);
    }

    void setPushMessageData(String sequence, String deviceToken, int lastVisitTime) {
        JSONObject record = new JSONObject();
        try {
            record.put("sequence", sequence);
            record.put("deviceToken", deviceToken);
            record.put("lastVisitTime", lastVisitTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Queued as a push record for the current document.
        putMap(DataType.TYPE_PUSH, record);
    }

    /**
     * An app event, queued as a click record of type EVENT.
     */
    void setInternalEvent(String tagValue, int lastVisitTime) {
        JSONObject record = new JSONObject();
        try {
            record.put("ckTp", "EVENT");
            record.put("ckData", tagValue);
            record.put("lastVisitTime", lastVisitTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putMap(DataType.TYPE_CLICK, record);
    }

    /* ---------------- web views ---------------- */

    /**
     * Lets the page's script reach the tracker through a WebTracker bridge named CyviRo.
     */
    void setWebView(WebView view) {
        // JavaScript must be on for the bridge; each call adds a new WebTracker under the same
        // name.
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new WebTracker(), "CyviRo");
    }

    void injectStarted(WebView view, String frameName) {
        // Both injectStarted and injectRedirect overwrite the entry, so injectFinished reports the
        // latest URL stored.
        webFrames.put(frameName, view.getUrl());
    }

    void injectRedirect(WebView view, String frameName) {
        webFrames.put(frameName, view.getUrl());
    }

    /**
     * Tells the loaded page its frame name and the URL the frame started with.
     */
    void injectFinished(WebView view, String frameName) {
        // JSONObject.quote makes both values valid script string literals; a frame never started
        // gives the text "null" as its url.
        view.loadUrl("javascript:window.CyviRoFrame={name:" + JSONObject.quote(frameName)
                + ",url:" + JSONObject.quote(String.valueOf(webFrames.get(frameName))) + "};");
    }
}
