/*
 * Exposes the tracking API as instance methods that forward either to the BSTracker singleton or
 * to static CyviRoCore helpers. Values go into three per-page buckets (page, goal and revenue) and
 * into session-wide data. The plain methods write to the current page map, and each ById variant
 * writes to the map that getCurrentPageMapById returns for a page id. Shared state lives in static
 * CyviRoCore flags: the context flag, set by init when no usable context is given, turns every
 * later state-touching call into a no-op, and the lock flag turns most of them into an iamLocked
 * report. Some setters need a call order: product sub-types need "pnc" stored first, and
 * setExhibit needs product and page identity set first.
 */
package kr.co.cyviro.insight;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import kr.co.cyviro.insight.lib.util.BSMap;
import kr.co.cyviro.insight.lib.util.TrackerDataStore;

/**
 * Instance facade over BSTracker and CyviRoCore. Each call checks FLAG_CONTEXT_STATUS first.
 * Most then check FLAG_SDK_LOCK_STATE, which calls iamLocked and returns a neutral value. The
 * methods that return string constants give the keys and codes written into page, goal, revenue
 * and session data.
 */
public class WebTracker {


    /**
     * Product sub-type codes TYPE1 to TYPE9. The setters that write "pncSubTp" store whatever
     * string they are given, so callers pass one of these to keep the stored codes in this fixed
     * set.
     */
    public String PRODUCT_SUB_TYPE1() {
        return "TYPE1";
    }

    public String PRODUCT_SUB_TYPE2() {
        return "TYPE2";
    }

    public String PRODUCT_SUB_TYPE3() {
        return "TYPE3";
    }

    public String PRODUCT_SUB_TYPE4() {
        return "TYPE4";
    }

    public String PRODUCT_SUB_TYPE5() {
        return "TYPE5";
    }

    public String PRODUCT_SUB_TYPE6() {
        return "TYPE6";
    }

    public String PRODUCT_SUB_TYPE7() {
        return "TYPE7";
    }

    public String PRODUCT_SUB_TYPE8() {
        return "TYPE8";
    }

    public String PRODUCT_SUB_TYPE9() {
        return "TYPE9";
    }


    /**
     * "Y" and NON_MEMBER's "N" are the membership values setMember stores under the session key
     * "mbr".
     */
    public String MEMBER() {
        return "Y";
    }

    /**
     * Returns the same key as USER_ATTRIBUTE_6, and MEMBER_CODE returns the same key as
     * USER_ATTRIBUTE_7, so either name reaches the same case in setUserAttribute.
     */
    public String MEMBER_LEVEL() {
        return "memLvl";
    }

    public String MEMBER_CODE() {
        return "memCd";
    }


    public String NON_MEMBER() {
        return "N";
    }

    /**
     * Gender codes M, F and U, stored by setGender under the session key "sex".
     */
    public String GENDER_MALE() {
        return "M";
    }

    public String GENDER_FEMALE() {
        return "F";
    }

    public String GENDER_ETC() {
        return "U";
    }

    /**
     * Age band letters A to G, stored by setAge under the session key "age". For example, an age
     * of 35 falls in AGE_30_TO_39 and is sent as "D". "F" is also GENDER_FEMALE, but the two go
     * under different session keys, so they do not collide.
     */
    public String AGE_0_TO_9() {
        return "A";
    }

    public String AGE_10_TO_19() {
        return "B";
    }

    public String AGE_20_TO_29() {
        return "C";
    }

    public String AGE_30_TO_39() {
        return "D";
    }

    public String AGE_40_TO_49() {
        return "E";
    }

    public String AGE_50_TO_59() {
        return "F";
    }

    public String AGE_60_OVER() {
        return "G";
    }


    /**
     * Goal keys g1 to g40 for setGoal and setGoalById. There is no GOAL_30 accessor: "g30" is
     * returned by PUSH_ACCEPT. The keys "g11" to "g20" are also written as literals by
     * setPaymentTypeForOllehTv, so those slots are shared with GOAL_11 to GOAL_20.
     */
    public String GOAL_1() {
        return "g1";
    }

    public String GOAL_2() {
        return "g2";
    }

    public String GOAL_3() {
        return "g3";
    }

    public String GOAL_4() {
        return "g4";
    }

    public String GOAL_5() {
        return "g5";
    }

    public String GOAL_6() {
        return "g6";
    }

    public String GOAL_7() {
        return "g7";
    }

    public String GOAL_8() {
        return "g8";
    }

    public String GOAL_9() {
        return "g9";
    }

    public String GOAL_10() {
        return "g10";
    }

    public String GOAL_11() {
        return "g11";
    }

    public String GOAL_12() {
        return "g12";
    }

    public String GOAL_13() {
        return "g13";
    }

    public String GOAL_14() {
        return "g14";
    }

    public String GOAL_15() {
        return "g15";
    }

    public String GOAL_16() {
        return "g16";
    }

    public String GOAL_17() {
        return "g17";
    }

    public String GOAL_18() {
        return "g18";
    }

    public String GOAL_19() {
        return "g19";
    }

    public String GOAL_20() {
        return "g20";
    }

    public String GOAL_21() {
        return "g21";
    }

    public String GOAL_22() {
        return "g22";
    }

    public String GOAL_23() {
        return "g23";
    }

    public String GOAL_24() {
        return "g24";
    }

    public String GOAL_25() {
        return "g25";
    }

    public String GOAL_26() {
        return "g26";
    }

    public String GOAL_27() {
        return "g27";
    }

    public String GOAL_28() {
        return "g28";
    }

    public String GOAL_29() {
        return "g29";
    }

    /**
     * Goal slot "g30", written with the value 1 by setAcceptPushReceived and
     * setAcceptPushReceivedById.
     */
    public String PUSH_ACCEPT() {
        return "g30";
    }

    public String GOAL_31() {
        return "g31";
    }

    public String GOAL_32() {
        return "g32";
    }

    public String GOAL_33() {
        return "g33";
    }

    public String GOAL_34() {
        return "g34";
    }

    public String GOAL_35() {
        return "g35";
    }

    public String GOAL_36() {
        return "g36";
    }

    public String GOAL_37() {
        return "g37";
    }

    public String GOAL_38() {
        return "g38";
    }

    public String GOAL_39() {
        return "g39";
    }

    public String GOAL_40() {
        return "g40";
    }

    /**
     * Custom MVT tag keys. The page, goal and order tag setters accept any key string, and these
     * three are the named ones.
     */
    public String CUSTOM_MVT_TAG_1() {
        return "mvt1";
    }

    public String CUSTOM_MVT_TAG_2() {
        return "mvt2";
    }

    public String CUSTOM_MVT_TAG_3() {
        return "mvt3";
    }

    /**
     * User attribute keys. setUserAttribute acts only on these seven strings and silently ignores
     * any other key.
     */
    public String USER_ATTRIBUTE_1() {
        return "uvp1";
    }

    public String USER_ATTRIBUTE_2() {
        return "uvp2";
    }

    public String USER_ATTRIBUTE_3() {
        return "uvp3";
    }

    public String USER_ATTRIBUTE_4() {
        return "uvp4";
    }

    public String USER_ATTRIBUTE_5() {
        return "uvp5";
    }

    public String USER_ATTRIBUTE_6() {
        return "memLvl";
    }

    public String USER_ATTRIBUTE_7() {
        return "memCd";
    }

    /*
      WebTracker.init returns the initialized BSTracker instance, or null without a usable context
     */
    public BSTracker init(Context context) {
        // Both a null context and a context whose getApplicationContext is null count as unusable.
        if (context == null || context.getApplicationContext() == null) {
            // Nothing in this class clears this flag. Once it is set, every later call that
            // touches tracker state, including initStart, returns at its first line.
            CyviRoCore.FLAG_CONTEXT_STATUS = true;
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_CONTEXT", "CyviRoCore.FLAG_CONTEXT_STATUS : " + CyviRoCore.FLAG_CONTEXT_STATUS);

            // Returning null here is the only sign of the failure, apart from the log line when
            // logging is on.
            return null;
        } else {
            // The log meta value is read before initialization starts. initStart below keeps the
            // same order.
            CyviRoCore.getPrintLogMetaValue(context);
            // Runs start and end back to back with nothing between them. Callers that need
            // initPushSet or putInitData use the separate initStart and initEnd methods instead,
            // so those calls can sit between the two steps.
            BSTracker tracker = CyviRoCore.initStart(context);
            tracker.initEnd();
            return tracker;
        }
    }

    /**
     * The first step of the split initialization. It returns null, as init does, when the context
     * flag is already set.
     */
    public BSTracker initStart(Context context) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        CyviRoCore.getPrintLogMetaValue(context);
        return BSTracker.getInstance().initStart(context);
    }

    /**
     * Placed between initStart and initEnd in the split sequence. It returns the tracker that
     * BSTracker.initPushSet gives back.
     */
    public BSTracker initPushSet(final String pushkey, final String pushToken) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().initPushSet(pushkey, pushToken);
    }

    /**
     * Adds a key and value pair to the initialization data. It belongs in the split sequence
     * before initEnd.
     */
    public void putInitData(final String key, final String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().putInitData(key, value);
    }

    /**
     * Closes the split initialization sequence started by initStart.
     */
    public void initEnd() {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().initEnd();
    }

    /**
     * Returns true, not false, when the context or lock flag stops the send, so the caller gets
     * the same value as after a normal send. The page path is read only to build the log line.
     */
    public boolean sendTransaction() {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return true;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return true;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " sendTransaction ");
        // The result of BSTracker.sendTransaction is passed straight back to the caller.
        return BSTracker.getInstance().sendTransaction(true);
    }

    /**
     * Returns the map that BSTracker creates for the path. It returns null when either flag blocks
     * the call, so callers must check the result.
     */
    public BSMap startPage(String currentPagePath) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().startPage(currentPagePath);
    }

    /**
     * Ends the page with the given path. It has no return value, so a blocked call cannot be told
     * apart from a normal one.
     */
    public void endPage(String currentPagePath) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        BSTracker.getInstance().endPage(currentPagePath);
    }

    /**
     * endPage runs before startPage, so the page that is closed is the one with this path, and the
     * map returned is the one the new start gives.
     */
    public BSMap endStartPage(String currentPagePath) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        BSTracker.getInstance().endPage(currentPagePath);
        return BSTracker.getInstance().startPage(currentPagePath);
    }

    /**
     * Reads the goal bucket of the current page map. It returns false both when the key is absent
     * and when either flag blocks the call.
     */
    public boolean containsGoalData(String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return false;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return false;
        }
        return BSTracker.getInstance().getCurrentPageMap().containsGoalData(key);
    }

    /**
     * Same as containsGoalData, but for the map that getCurrentPageMapById returns for pageId, not
     * the current page.
     */
    public boolean containsGoalDataById(String pageId, String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return false;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return false;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).containsGoalData(key);
    }

    /**
     * Returns the map that BSMap.putGoalData gives back, or null when blocked.
     */
    public BSMap putGoalData(String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().putGoalData(key, value);
    }

    /**
     * Writes into the goal bucket of the map for pageId. The value is stored as given.
     */
    public BSMap putGoalDataById(String pageId, String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).putGoalData(key, value);
    }

    /**
     * Writes the whole array under a single goal key of the current page map.
     */
    public BSMap putGoalDataArray(String key, String[] value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().putGoalDataArray(key, value);
    }

    /**
     * Array form of putGoalDataById. The result comes from BSMap.putGoalDataArray on the map for
     * pageId.
     */
    public BSMap putGoalDataArrayById(String pageId, String key, String[] value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).putGoalDataArray(key, value);
    }

    /**
     * Reads the page bucket of the current page map. A blocked call gives false, the same as a
     * missing key.
     */
    public boolean containsPageData(String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return false;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return false;
        }
        return BSTracker.getInstance().getCurrentPageMap().containsPageData(key);
    }

    /**
     * Same check as containsPageData, against the map for pageId.
     */
    public boolean containsPageDataById(String pageId, String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return false;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return false;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).containsPageData(key);
    }

    /**
     * Writes into the page bucket of the current page map. The setters further down write through
     * CyviRoCore.putPageData instead.
     */
    public BSMap putPageData(String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().putPageData(key, value);
    }

    /**
     * Writes a page value into the map for pageId and returns that map, or null when blocked.
     */
    public BSMap putPageDataById(String pageId, String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).putPageData(key, value);
    }

    /**
     * Returns the raw stored object. null means either that the key is absent or that a flag
     * blocked the call.
     */
    public Object getPageData(String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().getPageData(key);
    }

    /**
     * Reads a page value from the map for pageId.
     */
    public Object getPageDataById(String pageId, String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).getPageData(key);
    }

    /**
     * String form of getPageData. Any conversion is done by BSMap.getPageDataString.
     */
    public String getPageDataString(String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().getPageDataString(key);
    }

    /**
     * String read from the page bucket of the map for pageId.
     */
    public String getPageDataStringById(String pageId, String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).getPageDataString(key);
    }

    /**
     * Reads the revenue bucket of the current page map. A blocked call gives false, the same as a
     * missing key.
     */
    public boolean containsRevenueData(String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return false;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return false;
        }
        return BSTracker.getInstance().getCurrentPageMap().containsRevenueData(key);
    }

    /**
     * Same revenue check as containsRevenueData, against the map for pageId.
     */
    public boolean containsRevenueDataById(String pageId, String key) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return false;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return false;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).containsRevenueData(key);
    }

    /**
     * Writes into the revenue bucket of the current page map and returns that map.
     */
    public BSMap putRevenueData(String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().putRevenueData(key, value);
    }

    /**
     * Writes a revenue value into the map for pageId.
     */
    public BSMap putRevenueDataById(String pageId, String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).putRevenueData(key, value);
    }

    /**
     * Writes the whole array under one revenue key of the current page map.
     */
    public BSMap putRevenueDataArray(String key, String[] value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().putRevenueDataArray(key, value);
    }

    /**
     * Array form of putRevenueDataById.
     */
    public BSMap putRevenueDataArrayById(String pageId, String key, String[] value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMapById(pageId).putRevenueDataArray(key, value);
    }

    /**
     * Writes straight to BSTracker and then calls updateDocument. setMember, setGender, setAge and
     * setUserAttribute go through CyviRoCore.putSessionData instead.
     */
    public void putSessionData(String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        BSTracker.getInstance().putSessionData(key, value);
        BSTracker.getInstance().updateDocument();
    }

    /**
     * Stores the referrer URL through the current page map, not through session data, even though
     * the name says session.
     */
    public BSMap putSessionReferrer(String url) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return null;
        }
        return BSTracker.getInstance().getCurrentPageMap().putSessionReferrer(url);
    }

    /**
     * goalNum is passed through unchanged. For example, setGoal(GOAL_5(), 1) writes 1 under "g5"
     * on the current page.
     */
    public void setGoal(String GOAL_, int goalNum) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setGoal  " + GOAL_ + "/" + goalNum);
        CyviRoCore.putGoalData(GOAL_, goalNum);

    }

    /**
     * Same as setGoal but for the map for pageId. It writes no log line.
     */
    public void setGoalById(String pageId, String GOAL_, int goalNum) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataById(pageId, GOAL_, goalNum);
    }

    /**
     * Only true writes anything, as "g30" = 1. Passing false leaves any earlier "g30" value in
     * place and does not clear it.
     */
    public void setAcceptPushReceived(boolean isAcceptPush) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (isAcceptPush)
            CyviRoCore.putGoalData(PUSH_ACCEPT(), 1);
    }

    /**
     * ById form of setAcceptPushReceived. Again, false writes nothing.
     */
    public void setAcceptPushReceivedById(String pageId, boolean isAcceptPush) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (isAcceptPush)
            CyviRoCore.putGoalDataById(pageId, PUSH_ACCEPT(), 1);
    }

    /**
     * Stores an MVT tag in the goal bucket. The page form is setCustomMvtTag, and the revenue form
     * is setOrderCustomMvtTag.
     */
    public void setGoalCustomMvtTag(String MVTTAG_, String tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalData(MVTTAG_, tagValue);
    }

    /**
     * Goal MVT tag for the map for pageId.
     */
    public void setGoalCustomMvtTagById(String pageId, String MVTTAG_, String tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataById(pageId, MVTTAG_, tagValue);
    }

    /**
     * "pnc" is written first, even when it is null or empty. Arrays.asList wraps the single code
     * in a one-element list, so it uses the same exhibit lookup as the array version. "exhibit" is
     * written only when that lookup returns a non-empty array. Otherwise any earlier goal
     * "exhibit" value is left as it was.
     */
    public void setGoalProduct(String pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalData("pnc", pnc);
        if (pnc != null) {
            if (!pnc.equals("")) {
                String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
                if (exhibitData != null) {
                    if (exhibitData.length > 0) {
                        CyviRoCore.putGoalDataArray("exhibit", exhibitData);
                    }
                }
            }
        }
    }

    /**
     * Same flow as setGoalProduct, except both "pnc" and "exhibit" go to the map for pageId. The
     * lookup itself is not tied to a page.
     */
    public void setGoalProductById(String pageId, String pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataById(pageId, "pnc", pnc);
        if (pnc != null) {
            if (!pnc.equals("")) {
                String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
                if (exhibitData != null) {
                    if (exhibitData.length > 0) {
                        CyviRoCore.putGoalDataArrayById(pageId, "exhibit", exhibitData);
                    }
                }
            }
        }
    }

    /**
     * The array is stored even when it is null. The exhibit lookup is skipped only for a null or
     * zero-length array, and the elements themselves are not checked for empty strings.
     */
    public void setGoalProductArray(String[] pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataArray("pnc", pnc);
        if (pnc != null && pnc.length > 0) {
            String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
            if (exhibitData != null) {
                if (exhibitData.length > 0) {
                    CyviRoCore.putGoalDataArray("exhibit", exhibitData);
                }
            }
        }

    }

    /**
     * ById form of setGoalProductArray, with the same null and empty handling.
     */
    public void setGoalProductArrayById(String pageId, String[] pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataArrayById(pageId, "pnc", pnc);
        if (pnc != null && pnc.length > 0) {
            String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
            if (exhibitData != null) {
                if (exhibitData.length > 0) {
                    CyviRoCore.putGoalDataArrayById(pageId, "exhibit", exhibitData);
                }
            }
        }
    }

    /**
     * Writes "pncSubTp" only when the goal bucket already holds "pnc", so it has to follow
     * setGoalProduct. Called earlier, the value is dropped without any log line.
     */
    public void setGoalProductType(String pncSubTP) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.containsGoalData("pnc"))
            CyviRoCore.putGoalData("pncSubTp", pncSubTP);
    }

    /**
     * Needs "pnc" already in the goal bucket of the map for pageId. Checking the current page is
     * not enough.
     */
    public void setGoalProductTypeById(String pageId, String pncSubTP) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.containsGoalDataById(pageId, "pnc"))
            CyviRoCore.putGoalDataById(pageId, "pncSubTp", pncSubTP);
    }

    /**
     * The array form has the same rule: without a goal "pnc", nothing is written.
     */
    public void setGoalProductTypeArray(String[] pncSubTPArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.containsGoalData("pnc"))
            CyviRoCore.putGoalDataArray("pncSubTp", pncSubTPArray);
    }

    /**
     * Array form of setGoalProductTypeById, with the same rule that "pnc" must already be in the
     * goal data.
     */
    public void setGoalProductTypeArrayById(String pageId, String[] pncSubTPArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.containsGoalDataById(pageId, "pnc"))
            CyviRoCore.putGoalDataArrayById(pageId, "pncSubTp", pncSubTPArray);
    }

    /**
     * Stores the category under goal "png". Unlike the sub-type setters, it does not need "pnc"
     * first.
     */
    public void setGoalProductCategory(String png) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalData("png", png);
    }

    /**
     * Goal category for the map for pageId.
     */
    public void setGoalProductCategoryById(String pageId, String png) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataById(pageId, "png", png);
    }

    /**
     * Stores the whole category array under goal "png".
     */
    public void setGoalProductCategoryArray(String[] pngArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataArray("png", pngArray);
    }

    /**
     * Array form of setGoalProductCategoryById.
     */
    public void setGoalProductCategoryArrayById(String pageId, String[] pngArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalDataArrayById(pageId, "png", pngArray);
    }

    /**
     * Accepts exhibit data only on a product view page. For example, after setProduct("P1", ...)
     * and setPageIdentity("PDV"), the value goes into page "exhibit" and is recorded against "P1".
     * A later setGoalProduct("P1") or setOrderProduct("P1") passes "P1" to getExhibitData.
     */
    public void setExhibit(String exhibitData) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        // Both values are read from the current page map and cast to String. They are therefore
        // expected to have been set by setProduct and setPageIdentity.
        String pnc = (String) CyviRoCore.getPageData("pnc");
        String pi = (String) CyviRoCore.getPageData("pi");

        // Empty and "_N_" product codes count the same as no product.
        if (pnc != null && !pnc.equals("") && !pnc.equals("_N_")) {
            // The match is exact and case-sensitive, so "pdv" fails this check.
            if (pi != null && pi.equals("PDV")) {
                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setExhibit  " + exhibitData);
                CyviRoCore.putPageData("exhibit", exhibitData);
                // The code is read again from page data at this point and used as the key for the
                // stored exhibit value.
                TrackerDataStore.getInstance().addExhibit((String) CyviRoCore.getPageData("pnc"), exhibitData);
            } else {
                // When either check fails, nothing is stored, and the message is shown only when
                // logging is on.
                if (CyviRoCore.FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_CALLSTACK", "Please set up page identity data before to set up exhibit data.");
            }

        } else {
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_CALLSTACK", "Please set up product data before to set up exhibit data.");
        }
    }

    /**
     * Only the name is normalized: null, and "undefined" in any letter case (such as "Undefined"),
     * become "". The code is stored exactly as passed. This call is what setProductType and
     * setExhibit depend on.
     */
    public void setProduct(String pnc, String pncNm) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setProduct  " + pnc + "/" + pncNm);

        if (pncNm == null) {
            pncNm = "";
        }
        if (pncNm.equalsIgnoreCase("undefined")) {
            pncNm = "";
        }
        CyviRoCore.putPageData("pnc", pnc);
        CyviRoCore.putPageData("pncNm", pncNm);
    }

    /**
     * Same name normalization as setProduct. It writes to the map for pageId and writes no log
     * line.
     */
    public void setProductById(String pageId, String pnc, String pncNm) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (pncNm == null) {
            pncNm = "";
        }
        if (pncNm.equalsIgnoreCase("undefined")) {
            pncNm = "";
        }
        CyviRoCore.putPageDataById(pageId, "pnc", pnc);
        CyviRoCore.putPageDataById(pageId, "pncNm", pncNm);
    }

    /**
     * Writes "pncSubTp" only when the page bucket already has "pnc", so setProduct must come
     * first.
     */
    public void setProductType(String pncSubTP) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.containsPageData("pnc")) {
            CyviRoCore.putPageData("pncSubTp", pncSubTP);
        }
    }

    /**
     * Needs "pnc" already stored in the map for pageId.
     */
    public void setProductTypeById(String pageId, String pncSubTP) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.containsPageDataById(pageId, "pnc")) {
            CyviRoCore.putPageDataById(pageId, "pncSubTp", pncSubTP);
        }
    }

    /**
     * pngNm is normalized the same way as the product name in setProduct. png is stored as given.
     */
    public void setProductCategory(String png, String pngNm) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setProductCategory  " + png + "/" + pngNm);
        if (pngNm == null) {
            pngNm = "";
        }
        if (pngNm.equalsIgnoreCase("undefined")) {
            pngNm = "";
        }
        CyviRoCore.putPageData("png", png);
        CyviRoCore.putPageData("pngNm", pngNm);
    }

    /**
     * ById form of setProductCategory, with the same normalization and no log line.
     */
    public void setProductCategoryById(String pageId, String png, String pngNm) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (pngNm == null) {
            pngNm = "";
        }
        if (pngNm.equalsIgnoreCase("undefined")) {
            pngNm = "";
        }
        CyviRoCore.putPageDataById(pageId, "png", png);
        CyviRoCore.putPageDataById(pageId, "pngNm", pngNm);
    }

    /**
     * MVT tag in the revenue bucket of the current page map.
     */
    public void setOrderCustomMvtTag(String MVTTAG_, String tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        CyviRoCore.putRevenueData(MVTTAG_, tagValue);
    }

    /**
     * Each element is logged only when logging is on. The array is then stored whole under the tag
     * key.
     */
    public void setOrderCustomMvtTagArray(String MVTTAG_, String[] tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        for (String i : tagValue) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO", "setOrderCustomMvtTagArray : " + i);
        }

        CyviRoCore.putRevenueDataArray(MVTTAG_, tagValue);
    }

    /**
     * Revenue MVT tag for the map for pageId.
     */
    public void setOrderCustomMvtTagById(String pageId, String MVTTAG_, String tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        CyviRoCore.putRevenueDataById(pageId, MVTTAG_, tagValue);
    }

    /**
     * Mirrors setGoalProduct, but into the revenue bucket. "pnc" is always written, and "exhibit"
     * is written only when the lookup for a non-empty code returns a non-empty array.
     */
    public void setOrderProduct(String pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO", "setOrderProduct : " + pnc);
        CyviRoCore.putRevenueData("pnc", pnc);
        if (pnc != null) {
            if (!pnc.equals("")) {
                String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
                if (exhibitData != null) {
                    if (exhibitData.length > 0) {
                        CyviRoCore.putRevenueDataArray("exhibit", exhibitData);
                    }
                }
            }
        }
    }

    /**
     * Revenue form of setGoalProductById, writing to the map for pageId.
     */
    public void setOrderProductById(String pageId, String pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        CyviRoCore.putRevenueDataById(pageId, "pnc", pnc);
        if (pnc != null) {
            if (!pnc.equals("")) {
                String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
                if (exhibitData != null) {
                    if (exhibitData.length > 0) {
                        CyviRoCore.putRevenueDataArrayById(pageId, "exhibit", exhibitData);
                    }
                }
            }
        }
    }

    /**
     * Stores the code array under revenue "pnc". The exhibit lookup runs for the whole list at
     * once and is skipped for a null or zero-length array.
     */
    public void setOrderProductArray(String[] pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        for (String i : pnc) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO", "setOrderProductArray : " + i);
        }

        CyviRoCore.putRevenueDataArray("pnc", pnc);
        if (pnc != null && pnc.length > 0) {
            String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
            if (exhibitData != null) {
                if (exhibitData.length > 0) {
                    CyviRoCore.putRevenueDataArray("exhibit", exhibitData);
                }
            }
        }
    }

    /**
     * ById form of setOrderProductArray, with the same null and empty handling and no logging.
     */
    public void setOrderProductArrayById(String pageId, String[] pnc) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataArrayById(pageId, "pnc", pnc);
        if (pnc != null && pnc.length > 0) {
            String[] exhibitData = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(pnc));
            if (exhibitData != null) {
                if (exhibitData.length > 0) {
                    CyviRoCore.putRevenueDataArrayById(pageId, "exhibit", exhibitData);
                }
            }
        }
    }

    /**
     * Writes only after revenue "pnc" exists, so it must follow setOrderProduct or
     * setOrderProductArray.
     */
    public void setOrderProductType(String pncSubTP) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.containsRevenueData("pnc"))
            CyviRoCore.putRevenueData("pncSubTp", pncSubTP);
    }

    /**
     * Needs revenue "pnc" already stored in the map for pageId.
     */
    public void setOrderProductTypeById(String pageId, String pncSubTP) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.containsRevenueDataById(pageId, "pnc"))
            CyviRoCore.putRevenueDataById(pageId, "pncSubTp", pncSubTP);
    }

    /**
     * Array form, with the same revenue "pnc" rule.
     */
    public void setOrderProductTypeArray(String[] pncSubTPArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.containsRevenueData("pnc"))
            CyviRoCore.putRevenueDataArray("pncSubTp", pncSubTPArray);
    }

    /**
     * Array form for the map for pageId. It needs that map's revenue "pnc".
     */
    public void setOrderProductTypeArrayById(String pageId, String[] pncSubTPArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (CyviRoCore.containsRevenueDataById(pageId, "pnc"))
            CyviRoCore.putRevenueDataArrayById(pageId, "pncSubTp", pncSubTPArray);
    }

    /**
     * Stores the category under revenue "png", with no dependence on "pnc".
     */
    public void setOrderProductCategory(String png) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueData("png", png);
    }

    /**
     * Revenue category for the map for pageId.
     */
    public void setOrderProductCategoryById(String pageId, String png) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataById(pageId, "png", png);
    }

    /**
     * Stores the whole category array under revenue "png".
     */
    public void setOrderProductCategoryArray(String[] pngArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataArray("png", pngArray);
    }

    /**
     * Array form of setOrderProductCategoryById.
     */
    public void setOrderProductCategoryArrayById(String pageId, String[] pngArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataArrayById(pageId, "png", pngArray);
    }

    /**
     * The amount stays an int when it is stored under revenue "amt". It is not turned into a
     * string here.
     */
    public void setOrderAmount(int amt) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO", "setOrderAmount : " + amt);

        CyviRoCore.putRevenueData("amt", amt);
    }

    /**
     * Revenue amount for the map for pageId.
     */
    public void setOrderAmountById(String pageId, int amt) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataById(pageId, "amt", amt);
    }

    /**
     * Logs each amount only when logging is on, then stores the int array under "amt".
     */
    public void setOrderAmountArray(int[] amtArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        for (int i : amtArray) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO", "setOrderAmountArray : " + i);
        }

        CyviRoCore.putRevenueDataArray("amt", amtArray);
    }

    /**
     * Int array of amounts for the map for pageId.
     */
    public void setOrderAmountArrayById(String pageId, int[] amtArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataArrayById(pageId, "amt", amtArray);
    }

    /**
     * The quantity is stored as an int under revenue "ea".
     */
    public void setOrderQuantity(int ea) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO", "setOrderQuantity : " + ea);


        CyviRoCore.putRevenueData("ea", ea);
    }

    /**
     * Revenue quantity for the map for pageId.
     */
    public void setOrderQuantityById(String pageId, int ea) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataById(pageId, "ea", ea);
    }

    /**
     * Logs each quantity only when logging is on, then stores the int array under "ea".
     */
    public void setOrderQuantityArray(int[] eaArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        for (int i : eaArray) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO", "setOrderQuantityArray : " + i);
        }

        CyviRoCore.putRevenueDataArray("ea", eaArray);
    }

    /**
     * Int array of quantities for the map for pageId.
     */
    public void setOrderQuantityArrayById(String pageId, int[] eaArray) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueDataArrayById(pageId, "ea", eaArray);
    }

    /**
     * Stores the value under page "cp" of the current page.
     */
    public void setContents(String cp) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setContents  " + cp);
        CyviRoCore.putPageData("cp", cp);
    }

    /**
     * Page "cp" for the map for pageId.
     */
    public void setContentsById(String pageId, String cp) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageDataById(pageId, "cp", cp);
    }

    /**
     * Stores "pi". Its value "PDV" is the only one that lets setExhibit store exhibit data.
     */
    public void setPageIdentity(String pi) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPageIdentity  " + pi);
        CyviRoCore.putPageData("pi", pi);
    }

    /**
     * Page identity for the map for pageId. setExhibit reads only the current page's "pi", so this
     * does not enable it.
     */
    public void setPageIdentityById(String pageId, String pi) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageDataById(pageId, "pi", pi);
    }

    /**
     * Search keyword in the page bucket. The goal and revenue forms follow.
     */
    public void setSearchKeyword(String ikwd) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        CyviRoCore.putPageData("ikwd", ikwd);
    }

    /**
     * The same "ikwd" key, but in the goal bucket.
     */
    public void setGoalSearchKeyword(String ikwd) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putGoalData("ikwd", ikwd);
    }

    /**
     * The same "ikwd" key, in the revenue bucket.
     */
    public void setOrderSearchKeyword(String ikwd) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueData("ikwd", ikwd);
    }

    /**
     * Static, unlike the other setters, so it can be called without an instance. It depends only
     * on static CyviRoCore state.
     */
    public static void setOrderSearchKeywordArray(String[] ikwd) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        for (String i : ikwd) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO", "setOrderSearchKeywordArray : " + i);
        }
        CyviRoCore.putRevenueDataArray("ikwd", ikwd);
    }

    /**
     * Page search keyword for the map for pageId.
     */
    public void setSearchKeywordById(String pageId, String ikwd) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageDataById(pageId, "ikwd", ikwd);
    }

    /**
     * The result count is stored as an int under page "ikwdRs".
     */
    public void setSearchKeywordResult(int ikwdRs) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageData("ikwdRs", ikwdRs);
    }

    /**
     * Result count for the map for pageId.
     */
    public void setSearchKeywordResultById(String pageId, int ikwdRs) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageDataById(pageId, "ikwdRs", ikwdRs);
    }

    /**
     * Keyword category under page "ikwdGrp".
     */
    public void setSearchKeywordCategory(String ikwdGrp) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageData("ikwdGrp", ikwdGrp);
    }

    /**
     * Keyword category for the map for pageId.
     */
    public void setSearchKeywordCategoryById(String pageId, String ikwdGrp) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageDataById(pageId, "ikwdGrp", ikwdGrp);
    }

    /**
     * The session value under "mbr". MEMBER and NON_MEMBER give "Y" and "N".
     */
    public void setMember(String member) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putSessionData("mbr", member);
    }

    /**
     * Checks only the context flag, so the read still works while the lock flag is set.
     */
    public String getMember() {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getSessionStringData("mbr");
    }

    /**
     * Session "sex". Use the GENDER_ constants.
     */
    public void setGender(String gender) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putSessionData("sex", gender);
    }

    /**
     * Like getMember, this read is not blocked by the lock flag.
     */
    public String getGender() {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getSessionStringData("sex");
    }

    /**
     * Session "age". Use the AGE_ band letters.
     */
    public void setAge(String age) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putSessionData("age", age);
    }

    /**
     * A read that works while locked and returns the stored band letter.
     */
    public String getAge() {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getSessionStringData("age");
    }

    /**
     * Each case writes under the same key it matched. For example, "uvp3" is stored under "uvp3"
     * and "memLvl" under "memLvl". The switch therefore only filters keys: "uvp6" or any other
     * string writes nothing.
     */
    public void setUserAttribute(String key, String value) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        switch (key) {
            case "uvp1":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_1(), value);
                break;
            case "uvp2":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_2(), value);
                break;
            case "uvp3":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_3(), value);
                break;
            case "uvp4":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_4(), value);
                break;
            case "uvp5":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_5(), value);
                break;
            case "memLvl":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_6(), value);
                break;
            case "memCd":
                CyviRoCore.putSessionData(USER_ATTRIBUTE_7(), value);
                break;
        }
    }

    /**
     * Stores the tag in the page bucket of the current page under whatever key is given, not only
     * the mvt keys.
     */
    public void setCustomMvtTag(String mvtTag, String tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageData(mvtTag, tagValue);
    }

    /**
     * Page MVT tag for the map for pageId.
     */
    public void setCustomMvtTagById(String pageId, String mvtTag, String tagValue) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putPageDataById(pageId, mvtTag, tagValue);
    }

    /**
     * Sends a duration of 0. This path checks only the context flag; the lock check in
     * setInternalEventWithTime of this class is not on it, because the call goes to
     * CyviRoCore.
     */
    public void setInternalEvent(String eventName) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        CyviRoCore.setInternalEventWithTime(eventName, 0);
    }

    /**
     * The duration is passed to BSTracker.setInternalEvent unchanged. setInternalEvent sends 0
     * through CyviRoCore.
     */
    public void setInternalEventWithTime(String eventName, int duration) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        if (CyviRoCore.FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setInnerEvent  " + eventName);
        BSTracker.getInstance().setInternalEvent(eventName, duration);
    }

    /**
     * Stores a single date string under revenue "odt".
     */
    public void setOrderDate(String date) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }
        CyviRoCore.putRevenueData("odt", date);
    }

    /**
     * Builds count copies of one date. For example, count 3 gives a three-element array with the
     * same date in each slot. A count of 0 or less writes nothing and leaves any earlier "odt" in
     * place.
     */
    public void setOrderDateArray(String date, int count) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        if (CyviRoCore.FLAG_SDK_LOCK_STATE) {
            CyviRoCore.iamLocked();
            return;
        }

        if (count > 0) {
            String[] date_arr = new String[count];
            for (int i = 0; i < date_arr.length; i++) {
                date_arr[i] = date;
            }
            CyviRoCore.putRevenueDataArray("odt", date_arr);
        }
    }

    /**
     * Checks only the context flag, so the session is extended even while the lock flag is set.
     */
    public void extensionOfSessionTime(long millSeconds) {
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().extensionOfSessionTime(millSeconds);
    }

    /**
     * Maps a payment method and card type combination to a goal (g11 - g20).
     * Combinations not listed are not recorded.
     */
    public void setPaymentTypeForOllehTv(String method, String card) {
        // Only the context flag is checked here. The goals go through the static
        // CyviRoCore.setGoal, not through this class's setGoal and its lock check.
        if (CyviRoCore.FLAG_CONTEXT_STATUS) return;

        // Any exception thrown while setting a goal is dropped. The caller gets no sign of it.
        try {
            // Null arguments become "" so the equals checks below cannot throw on them. For
            // example, a null card counts as "".
            if (method == null) {
                method = "";
            }
            if (card == null) {
                card = "";
            }

            // The else-if chain records at most one goal, and comparisons are case-sensitive. For
            // example, "HP" with a null card gives g11, "HP" with "TP" gives g17, and "NP" with no
            // card matches nothing.
            if (method.equals("HP") && card.equals("")) {
                CyviRoCore.setGoal("g11", 1);
            } else if (method.equals("SA") && card.equals("")) {
                CyviRoCore.setGoal("g12", 1);
            } else if (method.equals("DP") && card.equals("")) {
                CyviRoCore.setGoal("g13", 1);
            } else if (method.equals("CD") && card.equals("")) {
                CyviRoCore.setGoal("g14", 1);
            } else if (method.equals("NC") && card.equals("")) {
                CyviRoCore.setGoal("g15", 1);
            } else if (method.equals("NP") && card.equals("TP")) {
                CyviRoCore.setGoal("g16", 1);
            } else if (method.equals("HP") && card.equals("TP")) {
                CyviRoCore.setGoal("g17", 1);
            } else if (method.equals("SA") && card.equals("TP")) {
                CyviRoCore.setGoal("g18", 1);
            } else if (method.equals("DP") && card.equals("TP")) {
                CyviRoCore.setGoal("g19", 1);
            } else if (method.equals("CD") && card.equals("TP")) {
                CyviRoCore.setGoal("g20", 1);
            }
        } catch (Exception e) {}


    }

}
