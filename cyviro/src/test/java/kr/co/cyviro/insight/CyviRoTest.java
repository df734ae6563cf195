package kr.co.cyviro.insight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.FileWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.tracker.DocumentManager;
import kr.co.cyviro.insight.lib.tracker.SessionManager;
import kr.co.cyviro.insight.lib.util.DebugLog;
import kr.co.cyviro.stubs.TrackingServer;
import kr.co.cyviro.tracker.CyviRo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's jobs as an app runs them, read back from what the tracking-server stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class CyviRoTest {
    private TrackingServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A limit of 100 is well above what any one test sends; trafficLimitExceededStopsSending
        // restarts the server with 0 instead.
        server = TestSupport.startServer(100);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tests that send go through this helper, so nothing is sent before the traffic-limit check
     * has finished.
     */
    private void init() throws Exception {
        CyviRo.init(activity);
        awaitTrafficCheck();
    }

    private void awaitTrafficCheck() throws Exception {
        TestSupport.waitFor("the traffic-limit check", new Callable<Boolean>() {
            public Boolean call() {
                // The check is over once checkTrafficLockFlag is cleared again; the tests only
                // send after that.
                return !BSTracker.getInstance().checkTrafficLockFlag;
            }
        });
    }

    /** Sends and returns the document the server receives. */
    private JSONObject send() throws Exception {
        // Counting first lets the helper wait for exactly the next document, even when earlier
        // sends in the same test already reached the server.
        int before = server.getDocuments().size();
        CyviRo.sendTransaction();
        return awaitDocument(before + 1);
    }

    /** Waits for the server's n-th document and for the SDK to take the reply, and returns it. */
    private JSONObject awaitDocument(final int n) throws Exception {
        TestSupport.waitFor("document " + n, new Callable<Boolean>() {
            public Boolean call() {
                return server.getDocuments().size() >= n;
            }
        });
        // About 200 ms of looper time and 200 ms of wall time, so the SDK can handle the server's
        // reply on the main thread before the next step starts.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Documents are counted from 1 but the list is indexed from 0, so the n-th document is at
        // n - 1.
        return server.getDocuments().get(n - 1);
    }

    private static JSONObject first(JSONObject document, String section) throws Exception {
        return document.getJSONArray(section).getJSONObject(0);
    }

    @Test
    public void startsInStepsWithPushTokenAndInitData() throws Exception {
        // Init in steps: the app key, push token and init data are set between initStart and
        // initEnd, and all of them show up in the first session.
        CyviRo.setCyviroAppkey("APP-KEY");
        CyviRo.initStart(activity);
        CyviRo.initPushSet("push", "token-1");
        CyviRo.putInitData("uvp2", "from-init");
        CyviRo.initEnd();
        awaitTrafficCheck();
        assertTrue(CyviRo.checkCyviroSDKInitState());

        JSONObject session = send().getJSONObject("TYPE_SESSION");
        assertEquals("Y", session.getString("visitNew"));
        assertEquals("APP-KEY", session.getString("ak"));
        // 77 is the service number that TestSupport.startServer puts into the manifest key,
        // reported here as pfno.
        assertEquals(77, session.getInt("pfno"));
        assertEquals("token-1", session.getString("pdtk"));
        assertEquals("from-init", session.getString("uvp2"));
        assertTrue(session.getBoolean("appOpenFlag"));
        // The session id that was sent matches the one the SDK hands out through
        // getAuthorizationSdkData.
        assertEquals(session.getString("sid"), CyviRo.getAuthorizationSdkData().getString("sid"));
    }

    @Test
    public void pageViewCarriesItsPageData() throws Exception {
        init();
        CyviRo.startPage("detail");
        CyviRo.setPageIdentity("PDV");
        CyviRo.setProduct("P100", "Shoes");
        CyviRo.setProductCategory("C1", "Footwear");
        CyviRo.setSearchKeyword("boots");
        CyviRo.setCustomMvtTag(CyviRo.CUSTOM_MVT_TAG_1, "A");
        CyviRo.endPage("detail");

        JSONObject page = first(send(), "TYPE_PAGES");
        assertEquals("PDV", page.getString("pi"));
        assertEquals("P100", page.getString("pnc"));
        assertEquals("Shoes", page.getString("pncNm"));
        assertEquals("C1", page.getString("png"));
        assertEquals("boots", page.getString("ikwd"));
        assertEquals("A", page.getString("mvt1"));
        // One startPage/endPage pair counts as one page view.
        assertEquals(1, page.getInt("csPV"));
    }

    @Test
    public void goalsWithExhibitMapping() throws Exception {
        init();
        CyviRo.startPage("detail");
        CyviRo.setProduct("P100");
        CyviRo.setPageIdentity("PDV");
        CyviRo.setExhibit("EX-1");
        // Goal data only counts when a product is set. The exhibit is kept only after the product
        // and the PDV identity are both set, which is why setExhibit comes after setPageIdentity.
        CyviRo.setGoal(CyviRo.GOAL_1, 1);
        CyviRo.setGoalProduct("P100");
        CyviRo.setGoalProductType(CyviRo.PRODUCT_SUB_TYPE2);
        CyviRo.setGoalProductCategory("C1");
        CyviRo.setGoalCustomMvtTag(CyviRo.CUSTOM_MVT_TAG_2, "B");
        CyviRo.setAcceptPushReceived(true);
        CyviRo.setGoalSearchKeyword("boots");

        JSONObject goal = first(send(), "TYPE_GOAL");
        assertEquals(1, goal.getInt("g1"));
        assertEquals("P100", goal.getString("pnc"));
        assertEquals("EX-1", goal.getJSONArray("exhibit").getString(0));
        assertEquals("TYPE2", goal.getString("pncSubTp"));
        assertEquals("C1", goal.getString("png"));
        assertEquals("B", goal.getString("mvt2"));
        // Accepting a received push appears in the goal record as g30 with value 1.
        assertEquals(1, goal.getInt("g30"));
        assertEquals("boots", goal.getString("ikwd"));
    }

    @Test
    public void orderOfTwoProductsCountsRevenue() throws Exception {
        init();
        CyviRo.startPage("order");
        CyviRo.setOrderProductArray(new String[] {"P1", "P2"});
        CyviRo.setOrderAmountArray(new int[] {1000, 2500});
        CyviRo.setOrderQuantityArray(new int[] {1, 2});
        CyviRo.setOrderNo("O-1");
        // The date is repeated once per product, so a count of 2 gives an odt array of two
        // entries.
        CyviRo.setOrderDateArray("20261215", 2);

        JSONObject revenue = first(send(), "TYPE_REVENUE");
        assertEquals("P2", revenue.getJSONArray("pnc").getString(1));
        assertEquals(2500, revenue.getJSONArray("amt").getInt(1));
        assertEquals(2, revenue.getJSONArray("ea").getInt(1));
        assertEquals("O-1", revenue.getString("ordNo"));
        assertEquals(2, revenue.getJSONArray("odt").length());

        // The click gives the second send something to carry. Its session now counts ltrvnc as 1
        // after the one order.
        CyviRo.setClickData("BANNER", "after-order");
        assertEquals(1, send().getJSONObject("TYPE_SESSION").getInt("ltrvnc"));
    }

    @Test
    public void clicksAndPushClicks() throws Exception {
        init();
        CyviRo.startPage("main");
        CyviRo.setClickData("BANNER", "top");
        // The banner click and the push click go into the same document in call order, at index 0
        // and 1 of TYPE_CLICK.
        CyviRo.endStartPage("main");
        CyviRo.setPushMessageClickData("spring");

        JSONObject document = send();
        JSONObject click = first(document, "TYPE_CLICK");
        assertEquals("BANNER", click.getString("ckTp"));
        assertEquals("top", click.getString("ckData"));
        JSONObject push = document.getJSONArray("TYPE_CLICK").getJSONObject(1);
        assertEquals("PUSH", push.getString("ckTp"));
        assertEquals("spring", push.getString("ocmp"));
    }

    @Test
    public void userDataGoesIntoTheSession() throws Exception {
        init();
        CyviRo.setMember(CyviRo.MEMBER);
        CyviRo.setGender(CyviRo.GENDER_FEMALE);
        CyviRo.setAge(CyviRo.AGE_20_TO_29);
        CyviRo.setUserAttribute(CyviRo.USER_ATTRIBUTE_1, "gold");
        assertEquals("Y", CyviRo.getMember());

        JSONObject session = send().getJSONObject("TYPE_SESSION");
        assertEquals("Y", session.getString("mbr"));
        assertEquals("F", session.getString("sex"));
        // AGE_20_TO_29 is sent as the code C.
        assertEquals("C", session.getString("age"));
        assertEquals("gold", session.getString("uvp1"));
    }

    @Test
    public void trkPageIdentityAndBuilderSendAtOnce() throws Exception {
        init();
        CyviRo.startPage("main");
        // trkPageIdentity sends by itself, so the test waits for document 1 instead of calling
        // send.
        CyviRo.trkPageIdentity("MAIN");
        assertEquals("MAIN", first(awaitDocument(1), "TYPE_PAGES").getString("pi"));

        // builder(...).send() also sends at once and becomes the second document.
        CyviRoCore.getTracker().builder("promo").putGoalData(CyviRo.GOAL_5, 1).send();
        assertEquals(1, first(awaitDocument(2), "TYPE_GOAL").getInt("g5"));
    }

    @Test
    public void anUnreadableDocumentAfterARestartGivesWayToANewOne() throws Exception {
        init();
        String documentId = DocumentManager.getLastDocumentId(activity);
        // Overwrites the stored file of the last document with JSON cut off partway, so it can't
        // be read after the restart.
        FileWriter truncated = new FileWriter(activity.getFilesDir() + "/cyviro/" + documentId + ".CyviRo");
        truncated.write("{\"TYPE_SESSION\":");
        truncated.close();

        // reset plus a new init acts as a process restart: the statics are gone, but the files
        // stay.
        TestSupport.reset();
        init();
        CyviRo.setMember(CyviRo.MEMBER);
        CyviRo.setInternalEvent("restarted");
        // Sends again on each poll until a document arrives.
        TestSupport.waitFor("the new document", new Callable<Boolean>() {
            public Boolean call() {
                CyviRo.sendTransaction();
                return !server.getDocuments().isEmpty();
            }
        });
        // The first document received carries the member flag set after the restart, so the
        // cut-off document was not sent.
        assertEquals("Y", server.getDocuments().get(0).getJSONObject("TYPE_SESSION").getString("mbr"));
    }

    @Test
    public void sessionIsExtendedAndRenewed() throws Exception {
        init();
        String firstSid = send().getJSONObject("TYPE_SESSION").getString("sid");
        SessionManager sessions = SessionManager.getInstance(null, null);
        // The expiry is read in seconds: extending by 600000 ms moves it by 600.
        long expiry = sessions.getLastTime(firstSid);
        CyviRo.extensionOfSessionTime(600000);
        assertEquals(expiry + 600, (long) sessions.getLastTime(firstSid));

        // Pulls the stored time back by its own value, to 0, so the session has expired before the
        // app returns to the foreground.
        sessions.extendSessionTime(-expiry);
        CyviRo.changedToForeground();
        awaitTrafficCheck();
        JSONObject session = send().getJSONObject("TYPE_SESSION");
        assertEquals("Y", session.getString("visitNew"));
        // A new visit with a new sid shows that the expired session was replaced, not extended.
        assertFalse(firstSid.equals(session.getString("sid")));
    }

    @Test
    public void installReferrerAndDeepLink() throws Exception {
        init();
        // The referrer is URL-encoded; %3D and %26 decode to = and &.
        CyviRo.broadcastInstall(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "mat_source%3Dnaver%26mat_campaign%3Dspring"));
        CyviRo.checkReferrer(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?mat_source=mail&mat_campaign=may")));
        // The deep link's mat_source replaces the one from the install referrer as the latest
        // session referrer.
        assertEquals("mail", CyviRo.getLastestSessionReferrer("mat_source"));

        JSONObject document = awaitDocument(1);
        JSONObject session = document.getJSONObject("TYPE_SESSION");
        // In the session, the install referrer's mat_source is sent as iat_source and mat_campaign
        // keeps its name. The deep link's full URI goes in sessionReferrer, and its query string
        // goes to TYPE_POSTBACK.
        assertEquals("naver", session.getString("iat_source"));
        assertEquals("spring", session.getString("mat_campaign"));
        assertTrue(session.getBoolean("INSTALL_CUSTOM_CHECKED"));
        assertEquals("myapp://open?mat_source=mail&mat_campaign=may", session.getString("sessionReferrer"));
        assertEquals("mat_source=mail&mat_campaign=may", document.getJSONObject("TYPE_POSTBACK").getString("referrer"));
    }

    @Test
    public void pushMessageAndNotification() throws Exception {
        init();
        CyviRo.setPushMessageData("7", "token-1");
        // setPushMessageData sends at once, as document 1.
        assertEquals("7", awaitDocument(1).getJSONObject("TYPE_PUSH").getString("sequence"));

        Intent opened = new Intent();
        // injectExtra copies the ocmp extra into the opened intent, which checkIntent then reads.
        // The internal event gives the next send something to carry.
        CyviRo.injectExtra(opened, new Intent().putExtra("ocmp", "spring"));
        CyviRo.checkIntent(opened);
        CyviRo.setInternalEvent("opened");
        JSONObject document = send();
        assertEquals("spring", document.getJSONObject("TYPE_PUSH").getString("ocmp"));
        assertEquals("spring", document.getJSONObject("TYPE_SESSION").getString("ocmp"));
    }

    @Test
    public void internalEventIsQueued() throws Exception {
        init();
        CyviRo.setInternalEvent("signup");
        JSONObject event = first(send(), "TYPE_CLICK");
        assertEquals("EVENT", event.getString("ckTp"));
        assertEquals("signup", event.getString("ckData"));
    }

    @Test
    public void webViewGetsTheBridgeAndTheFrameScript() throws Exception {
        init();
        WebView view = new WebView(activity);
        CyviRo.setWebView(view);
        // The bridge is registered under the JavaScript name CyviRo, and JavaScript is turned on
        // for the view.
        assertTrue(shadowOf(view).getJavascriptInterface("CyviRo") instanceof WebTracker);
        assertTrue(view.getSettings().getJavaScriptEnabled());

        view.loadUrl("https://shop.test/a");
        CyviRo.injectStarted(view, "main");
        CyviRo.injectFinished(view, "main");
        String script = shadowOf(view).getLastLoadedUrl();
        // The script loaded last holds the page name in quotes and the current URL with its
        // slashes escaped.
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"main\"") && script.contains("https:\\/\\/shop.test\\/a"));
    }

    @Test
    public void trafficLimitExceededStopsSending() throws Exception {
        server.stop();
        // With a limit of 0, the traffic check reports the limit as exceeded, which the next
        // assertion checks.
        server = TestSupport.startServer(0);
        init();
        assertTrue(BSTracker.FLAG_OF_TrafficLimitExceeded);
        CyviRo.setClickData("BANNER", "top");
        CyviRo.sendTransaction();
        // About 400 ms, twice the wait in awaitDocument, during which no document may arrive.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(server.getDocuments().isEmpty());
    }

    @Test
    public void manifestFlagsTurnTheTrafficCheckOffAndSetTheTimeout() throws Exception {
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // These manifest flags are read by init, so they must be set before it is called. Once the
        // check is off there is nothing to wait for, so plain init is used.
        meta.putBoolean("disableTrafficLimitForWise", true);
        meta.putInt("connectionTimeoutForSDK", 3000);
        CyviRo.init(activity);
        assertFalse(BSTracker.FLAG_OF_TrafficLimitExceeded || BSTracker.getInstance().checkTrafficLockFlag);
        // 3000 replaces the 5000 that TestSupport.reset sets.
        assertEquals(3000, CyviRo.SOCKET_TIMEOUT_WITH_RESTTASK);
        assertEquals("Y", send().getJSONObject("TYPE_SESSION").getString("visitNew"));
    }

    @Test
    public void debugLogIsBroadcastWhileTheDebugFlagIsSet() throws Exception {
        init();
        // Turning on debugFlag makes DebugLog broadcast its lines. The test passes once a
        // DEBUG_LOG broadcast ends with the tag and the message.
        Config.getInstance(activity).put("debugFlag", true);
        DebugLog.log("DEBUG_CYVIRO_TEST", "hello");
        TestSupport.waitFor("the debug broadcast", new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if ("cyviro.intent.action.DEBUG_LOG".equals(intent.getAction())
                            && intent.getStringExtra("message").endsWith("DEBUG_CYVIRO_TEST : hello")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void productTypesNeedAProductFirst() {
        // Runs without init. A product type is dropped while the page, goal or revenue data has no
        // product, and kept once one is set.
        CyviRo.startPage("p");
        CyviRo.setGoalProductType(CyviRo.PRODUCT_SUB_TYPE1);
        CyviRo.setProductType(CyviRo.PRODUCT_SUB_TYPE1);
        CyviRo.setOrderProductType(CyviRo.PRODUCT_SUB_TYPE1);
        assertFalse(CyviRo.containsGoalData("pncSubTp") || CyviRo.containsPageData("pncSubTp") || CyviRo.containsRevenueData("pncSubTp"));

        CyviRo.setGoalProduct("P");
        CyviRo.setGoalProductType(CyviRo.PRODUCT_SUB_TYPE1);
        assertTrue(CyviRo.containsGoalData("pncSubTp"));
    }

    @Test
    public void exhibitOnlyOnAProductPage() {
        CyviRo.startPage("p");
        // The first setExhibit has no product and the second has no PDV identity, so both are
        // ignored until setPageIdentity("PDV").
        CyviRo.setExhibit("E");
        CyviRo.setProduct("P");
        CyviRo.setExhibit("E");
        assertNull(CyviRo.getPageData("exhibit"));

        CyviRo.setPageIdentity("PDV");
        CyviRo.setExhibit("E");
        assertEquals("E", CyviRo.getPageDataString("exhibit"));
    }

    @Test
    public void orderDateArrayRepeatsTheDateCountTimes() {
        CyviRo.startPage("p");
        // A count of 0 leaves odt unset instead of storing an empty array.
        CyviRo.setOrderDateArray("20261215", 0);
        assertFalse(CyviRo.containsRevenueData("odt"));
        CyviRo.setOrderDateArray("20261215", 3);
        assertEquals(3, ((String[]) BSTracker.getInstance().getCurrentPageMap().revenueData.get("odt")).length);
    }

    @Test
    public void initWithoutContextDisablesTheSdk() {
        // After init(null), startPage and initStart return null, sendTransaction returns true, and
        // the SDK reports itself as not initialised.
        assertNull(CyviRo.init(null));
        assertNull(CyviRo.startPage("p"));
        assertTrue(CyviRo.sendTransaction());
        assertNull(CyviRo.initStart(activity));
        assertFalse(CyviRo.checkCyviroSDKInitState());
    }
}
