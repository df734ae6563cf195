/*
 * Static facade that app code and WebView JavaScript call to feed an analytics tracker. Nearly
 * every method first checks two shared static flags and then forwards to the BSTracker singleton,
 * or to a page map that BSTracker returns. getPrintLogMetaValue copies manifest meta-data into
 * static options before the tracker starts. A null Context given to init or initAtApplication sets
 * FLAG_CONTEXT_STATUS, which turns almost all later calls into no-ops. Setters write into three
 * groups of a page map (page data, goal data and revenue data), and the ById forms use a page map
 * looked up by id instead of the current one. Some setters depend on call order: type setters
 * store nothing until a product code is present, and setExhibit needs both a product and a page
 * identity on the current page.
 */
package kr.co.cyviro.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Map;

import kr.co.cyviro.insight.lib.util.BSMap;
import kr.co.cyviro.insight.lib.util.TrackerDataStore;

import org.json.JSONObject;

/**
 * CyviRo main class (core policy)
 */

public class CyviRoCore {
	public static final String SDK_VERSION = "21.2.44";
	
	/**
	 * Controls every debug Log.i call in this class. The manifest key CyviRoLogState can only
	 * raise it to true, while setCyviroDebugMode may set it either way.
	 */
	public static boolean FLAG_OF_PRINT_LOG = false;
	/**
	 * Raised to true only by the manifest key CyviRoFbSdkIntegrationStatus; nothing in this class
	 * lowers it again.
	 */
	public static boolean FLAG_OF_FACEBOOK_INTEGRATION = false;
	/**
	 * Raised to true only by the manifest key disableTrafficLimitForWise; never lowered here.
	 */
	public static boolean FLAG_DISABLE_TRAFFIC_LIMIT_FOR_WISE = false;
	/**
	 * Set to true when init or initAtApplication receives a null Context, or when init gets one
	 * whose getApplicationContext is null. Nothing here resets it, so from then on almost every
	 * method returns at once with its skip value (null, false, true or nothing).
	 */
	public static boolean FLAG_CONTEXT_STATUS = false;
	public static boolean FLAG_REFERRER_SENDER_STATUS = true;
	/**
	 * Raised to true only by the manifest key CyviRoAdidHasToHash.
	 */
	public static boolean FLAG_ADVERTISINGID_HASTOHASH = false;
	/**
	 * Starts at 5000 and is replaced only by a positive connectionTimeoutForSDK manifest integer,
	 * so a zero or negative entry keeps the current value.
	 */
	public static int SOCKET_TIMEOUT_WITH_RESTTASK = 5000;
	/**
	 * Written only by setCyviroAppkey, which has no guard, so it can be set even after a context
	 * failure.
	 */
	public static String CYVIRO_APPKEY = "";
	/**
	 * Becomes true on any call to setCyviroDebugMode, even one passing false. After that the
	 * manifest's CyviRoLogState is ignored.
	 */
	public static boolean CYVIRO_DEBUG_VALUE = false;
	/**
	 * Raised to true only by the manifest key useServerFingerprint.
	 */
	public static boolean FLAG_SERVER_FINGERPRINT = false;
	/**
	 * Second guard, checked after FLAG_CONTEXT_STATUS: while it is true, guarded methods call
	 * iamLocked and return their skip value. Nothing in this class assigns it, and
	 * getPrintLogMetaValue also skips manifest reading while it is set.
	 */
	public static boolean FLAG_SDK_LOCK_STATE = false;
	
	
	
	/* singleton instance */ 
	private static CyviRoCore tracker = null;
	
	/**
	 * Creates the single CyviRoCore on the first call and returns the same object afterwards.
	 * Because the constructor is protected, code outside this package can create other instances
	 * only through subclasses. This is how callers reach the instance method builder(String).
	 */
	public static CyviRoCore getTracker() {
		if (tracker == null) 
			tracker = new CyviRoCore();
		
		return tracker;
	}
	
	/**
	 * Hands out the BSTracker singleton directly, so calls made on it bypass every guard in this
	 * class.
	 */
	public static BSTracker getInstance(){
		return BSTracker.getInstance();
	}
	
	/* protected constructor */
	protected CyviRoCore(){
	}
	
	/**
	 * Reached from guarded methods while FLAG_SDK_LOCK_STATE is set. It only writes a log line,
	 * and only when FLAG_OF_PRINT_LOG is true.
	 */
	public static void iamLocked(){
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_LOCKED", "Sdk is locked by System.");
	}

	
	
	/**
	 * Copies switch-on options from the application's manifest meta-data into the static fields.
	 * Boolean keys can only turn a flag on, and the timeout accepts only positive values. Repeated
	 * reads therefore never undo earlier ones, which matters because init reads twice: once
	 * directly and once through initStart.
	 */
	protected static void getPrintLogMetaValue(Context context){

		// After a recorded context failure there is no usable context, so nothing is read.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}
		
		ApplicationInfo ai;
		try {
			// GET_META_DATA fills ai.metaData. If the app declares no meta-data that bundle is
			// null, the first containsKey below throws, and the catch at the end leaves every
			// field as it was.
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bu = ai.metaData;
            
			if(FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_DEBUGMODE", "CYVIRO_DEBUG_VALUE : " + CYVIRO_DEBUG_VALUE);
			
			// The manifest may switch logging on only until setCyviroDebugMode has run. After
			// that the explicit choice wins, including an explicit false.
			if(CYVIRO_DEBUG_VALUE == false){
				if(bu.containsKey("CyviRoLogState")){
					boolean flag = bu.getBoolean("CyviRoLogState");
					if(flag)
						FLAG_OF_PRINT_LOG = flag;
				}
			}
			
			if(bu.containsKey("CyviRoAdidHasToHash")){
				boolean flag = bu.getBoolean("CyviRoAdidHasToHash");
				if(flag)
					FLAG_ADVERTISINGID_HASTOHASH = flag;
			}
			
			if(bu.containsKey("CyviRoFbSdkIntegrationStatus")){
				boolean flag = bu.getBoolean("CyviRoFbSdkIntegrationStatus");
				if(flag)
					FLAG_OF_FACEBOOK_INTEGRATION = flag;
			}
			
			if(bu.containsKey("disableTrafficLimitForWise")){
				boolean flag = bu.getBoolean("disableTrafficLimitForWise");
				if(flag)
					FLAG_DISABLE_TRAFFIC_LIMIT_FOR_WISE = flag;
			}
			
			// Bundle.getInt returns 0 when the key holds another type, for example a string, and
			// the positive check then ignores it. With an entry of 10000,
			// SOCKET_TIMEOUT_WITH_RESTTASK becomes 10000.
			if(bu.containsKey("connectionTimeoutForSDK")){
				int time = bu.getInt("connectionTimeoutForSDK");
				if(time > 0)
					SOCKET_TIMEOUT_WITH_RESTTASK = time;
			}
			
			if(bu.containsKey("useServerFingerprint")){
				boolean flag = bu.getBoolean("useServerFingerprint");
				if(flag)
					FLAG_SERVER_FINGERPRINT = flag;
			}
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Unguarded: reports BSTracker's own init flag even after a context failure or while the lock
	 * is set.
	 */
	public static boolean checkCyviroSDKInitState(){
		return BSTracker.getInstance().getFlagInit();
	}
	
	/**
	 * Checks the context flag but not the lock.
	 */
	public static String getFacebookIdMeta() {
		
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		return BSTracker.getInstance().getFacebookIdMeta();
	}
	
	/**
	 * Reads manifest options before BSTracker.initAtApplication, so flags such as logging already
	 * hold during tracker setup. A null context does not throw; it sets FLAG_CONTEXT_STATUS, which
	 * disables later calls.
	 */
	public static void initAtApplication(Context context){
		if(context != null){
			getPrintLogMetaValue(context);
			BSTracker.getInstance().initAtApplication(context);
		} else {
			FLAG_CONTEXT_STATUS = true;
		}
	}
	
	/**
	 * Context guard only; the lock state is not checked before the intent is forwarded.
	 */
	public static void checkIntent(Intent intent) {
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		BSTracker.getInstance().checkIntent(intent);
	}
	
	/* intent passed to initWithIntent */
	public static Intent _initIntent = null;
	public static kr.co.cyviro.insight.service.InsightService _cyviroService;

	/* CyviRo keyword application */
	public static final String PRODUCT_SUB_TYPE1 = "TYPE1";
	public static final String PRODUCT_SUB_TYPE2 = "TYPE2";
	public static final String PRODUCT_SUB_TYPE3 = "TYPE3";
	public static final String PRODUCT_SUB_TYPE4 = "TYPE4";
	public static final String PRODUCT_SUB_TYPE5 = "TYPE5";
	public static final String PRODUCT_SUB_TYPE6 = "TYPE6";
	public static final String PRODUCT_SUB_TYPE7 = "TYPE7";
	public static final String PRODUCT_SUB_TYPE8 = "TYPE8";
	public static final String PRODUCT_SUB_TYPE9 = "TYPE9";

	/**
	 * Member and gender codes; each is also exposed to JavaScript by a same-named accessor further
	 * down.
	 */
	public static final String MEMBER = "Y";
	/**
	 * MEMBER_LEVEL and MEMBER_CODE hold the same strings as USER_ATTRIBUTE_6 and USER_ATTRIBUTE_7,
	 * so either name reaches the same case in setUserAttribute.
	 */
	public static final String MEMBER_LEVEL = "memLvl";
	public static final String MEMBER_CODE = "memCd";
	public static final String NON_MEMBER = "N";
	public static final String GENDER_MALE = "M";
	public static final String GENDER_FEMALE = "F";
	public static final String GENDER_ETC = "U";

	/**
	 * One letter per age band, from A for 0 to 9 up to G for 60 and over, used as values for
	 * setAge.
	 */
	public static final String AGE_0_TO_9 = "A";
	public static final String AGE_10_TO_19 = "B";
	public static final String AGE_20_TO_29 = "C";
	public static final String AGE_30_TO_39 = "D";
	public static final String AGE_40_TO_49 = "E";
	public static final String AGE_50_TO_59 = "F";
	public static final String AGE_60_OVER = "G";

	/**
	 * Goal keys g1 to g40. Slot g30 is named PUSH_ACCEPT, and it is the key that
	 * setAcceptPushReceived writes.
	 */
	public static final String GOAL_1 = "g1";
	public static final String GOAL_2 = "g2";
	public static final String GOAL_3 = "g3";
	public static final String GOAL_4 = "g4";
	public static final String GOAL_5 = "g5";
	public static final String GOAL_6 = "g6";
	public static final String GOAL_7 = "g7";
	public static final String GOAL_8 = "g8";
	public static final String GOAL_9 = "g9";
	public static final String GOAL_10 = "g10";
	public static final String GOAL_11 = "g11";
	public static final String GOAL_12 = "g12";
	public static final String GOAL_13 = "g13";
	public static final String GOAL_14 = "g14";
	public static final String GOAL_15 = "g15";
	public static final String GOAL_16 = "g16";
	public static final String GOAL_17 = "g17";
	public static final String GOAL_18 = "g18";
	public static final String GOAL_19 = "g19";
	public static final String GOAL_20 = "g20";
	public static final String GOAL_21 = "g21";
	public static final String GOAL_22 = "g22";
	public static final String GOAL_23 = "g23";
	public static final String GOAL_24 = "g24";
	public static final String GOAL_25 = "g25";
	public static final String GOAL_26 = "g26";
	public static final String GOAL_27 = "g27";
	public static final String GOAL_28 = "g28";
	public static final String GOAL_29 = "g29";
	public static final String PUSH_ACCEPT = "g30";
	public static final String GOAL_31 = "g31";
	public static final String GOAL_32 = "g32";
	public static final String GOAL_33 = "g33";
	public static final String GOAL_34 = "g34";
	public static final String GOAL_35 = "g35";
	public static final String GOAL_36 = "g36";
	public static final String GOAL_37 = "g37";
	public static final String GOAL_38 = "g38";
	public static final String GOAL_39 = "g39";
	public static final String GOAL_40 = "g40";

	/**
	 * Key names for setCustomMvtTag and setGoalCustomMvtTag, which store under the key string
	 * exactly as given.
	 */
	public static final String CUSTOM_MVT_TAG_1 = "mvt1";
	public static final String CUSTOM_MVT_TAG_2 = "mvt2";
	public static final String CUSTOM_MVT_TAG_3 = "mvt3";
	
	/**
	 * setUserAttribute stores only these seven keys and drops any other key.
	 */
	public static final String USER_ATTRIBUTE_1 = "uvp1";
	public static final String USER_ATTRIBUTE_2 = "uvp2";
	public static final String USER_ATTRIBUTE_3 = "uvp3";
	public static final String USER_ATTRIBUTE_4 = "uvp4";
	public static final String USER_ATTRIBUTE_5 = "uvp5";
	public static final String USER_ATTRIBUTE_6 = "memLvl";
	public static final String USER_ATTRIBUTE_7 = "memCd";


	/**
	 * intent must not be null, because getExtras is called on it unconditionally. It is kept in
	 * _initIntent only when it carries extras, so an intent without extras leaves any earlier
	 * stored one in place. In both cases initialization continues through init.
	 */
	public static BSTracker initWithIntent(final Context ctx, Intent intent) {

		if (FLAG_OF_PRINT_LOG)
			Log.i("DEBUG_CYVIRO_INIT", "CyviRoCore.initWithIntent() called. ");

		if (intent.getExtras() != null) {
			_initIntent = intent;
			if (_initIntent.getExtras() != null) {
				if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CONTEXT", "CyviRoCore.initWithIntent : " + _initIntent.getExtras());
			} else {
				if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CONTEXT", "CyviRoCore.initWithIntent bundle data is null. ");
			}
		} else {
			if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CONTEXT", "CyviRoCore.initWithIntent bundle data is null. ");
		}


		if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_INIT", "CyviRoCore.initWithIntent() --> CyviRoCore.init() redirection. ");

		return init(ctx);

	}


	/*----------------------------------------------------
	 * SDK initializer
	 ----------------------------------------------------*/
	@JavascriptInterface
	public static BSTracker init(Context context) {
		// Full start-up: reads manifest options, then runs initStart and initEnd on the tracker
		// that initStart returns.
		if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_INIT", "CyviRoCore.init() called. ");

		// Either kind of missing context records a permanent context failure and returns null
		// without touching BSTracker.
		if (context == null || context.getApplicationContext() == null ) {
			FLAG_CONTEXT_STATUS = true;
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CONTEXT", "CyviRoCore.FLAG_CONTEXT_STATUS : " + FLAG_CONTEXT_STATUS);
			return null;
		}

		// Read before initStart so logging and timeout settings apply during start-up. initStart
		// reads them again, which changes nothing because values move only one way.
		getPrintLogMetaValue(context);

		BSTracker tracker = initStart(context);
		// Second phase of start-up, run on the tracker object that initStart returned.
		tracker.initEnd();
		return tracker;
	}


	/**
	 * First phase on its own. Unlike init, it does not test the context for null; it only honours
	 * a context failure that is already recorded.
	 */
	@JavascriptInterface
	public static BSTracker initStart(Context context){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		getPrintLogMetaValue(context);
		
		return BSTracker.getInstance().initStart(context);
	}
	
	/**
	 * Forwards the push key and token to the tracker's init step; returns null after a context
	 * failure.
	 */
	@JavascriptInterface
	public static BSTracker initPushSet(String pushKey,String pushToken){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		return BSTracker.getInstance().initPushSet(pushKey,pushToken);
	}
	
	/**
	 * Adds one key/value pair to the tracker's init data. Context guard only, with no lock check.
	 */
	@JavascriptInterface
	public static void putInitData(String key, String value){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		BSTracker.getInstance().putInitData(key, value);
	}
	
	
	/**
	 * The two referrer checks apply the same two guards and differ only in whether an intent is
	 * passed on to BSTracker.
	 */
	public static void checkReferrer(){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}
		
		BSTracker.getInstance().checkReferrer();
	}
	
	public static void checkReferrer(Intent intent) {
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}
		
		BSTracker.getInstance().checkReferrer(intent);
	}
	
	
	
	/**
	 * Context guard only, so the second start-up phase still runs while the lock is set.
	 */
	@JavascriptInterface
	public static void initEnd() {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		BSTracker.getInstance().initEnd();
	}
	
	/**
	 * A skipped send reports true, so callers cannot tell it apart from a send that returned true.
	 * Otherwise the result comes from BSTracker.sendTransaction(true).
	 */
	@JavascriptInterface
	public static boolean sendTransaction(){

		if(FLAG_CONTEXT_STATUS)
			return true;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return true;
		}
		
		if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " sendTransaction ");
		
		return BSTracker.getInstance().sendTransaction(true);
	}
	
	
	/*----------------------------------------------------
	 * SDK api function
	 ----------------------------------------------------*/
	public static BSMap startPage(Object object) {

		// The Object overload carries no JavaScript annotation; the String overload below is the
		// one exposed to the bridge.
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}
		
		return BSTracker.getInstance().startPage(object);
	}

	@JavascriptInterface
	public static BSMap startPage(String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}
		
		return BSTracker.getInstance().startPage(object);
	}
	
	
	public static void endPage(Object object){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}
		
		BSTracker.getInstance().endPage(object);
	}
	
	@JavascriptInterface
	public static void endPage(String object){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}
		
		BSTracker.getInstance().endPage(object);
	}
	
	
	
	/**
	 * Ends the page named by object and starts it again in one call. endPage runs first, and the
	 * map that startPage returns is the result.
	 */
	@JavascriptInterface
	public static BSMap endStartPage(String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}
		
		BSTracker.getInstance().endPage(object);
		return BSTracker.getInstance().startPage(object);
	}
	
	

	/**
	 * Returns null when either guard blocks the call, otherwise whatever BSTracker.builder
	 * returns.
	 */
	public static BSMap builder(Object object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}
		
		return BSTracker.getInstance().builder(object);
	}
	
	
	/**
	 * The only instance method here, so it has to be reached through getTracker().
	 */
	public BSMap builder(String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}
		
		return BSTracker.getInstance().builder(object);
	}
	
	
	
	/**
	 * Asks the current page map whether its goal group holds key. Any exception, such as a null
	 * current page map, is swallowed and reported as false.
	 */
	@JavascriptInterface
	/* PageMap goal setter */
	public static boolean containsGoalData(String key){
	
		if(FLAG_CONTEXT_STATUS)
			return false;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return false;
		}
		boolean result = false;
		
		try{
			result = BSTracker.getInstance().getCurrentPageMap().containsGoalData(key);
		} catch(Exception e){
			
		}
		
		return result;
	}
	
	
	/**
	 * Same check against the page map that BSTracker finds for pageId.
	 */
	@JavascriptInterface
	public static boolean containsGoalDataById(String pageId, String key){
	
		if(FLAG_CONTEXT_STATUS)
			return false;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return false;
		}		
	
		boolean result = false;
		
		try{
			result = BSTracker.getInstance().getCurrentPageMapById(pageId).containsGoalData(key);
		} catch(Exception e){
			
		}
		
		return result;
	}
	
	
	
	/**
	 * Object overload. Int goal values from setGoal and setAcceptPushReceived are boxed to Integer
	 * and arrive here. Returns the page map's result, or null when skipped or when any exception
	 * occurs.
	 */
	public static BSMap putGoalData(String key, Object object){
	
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putGoalData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * Same as putGoalData(String, Object), but for the page map found by pageId; a lookup that
	 * yields null ends in the catch and returns null.
	 */
	public static BSMap putGoalDataById(String pageId, String key, Object object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putGoalData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * String overload, the one exposed to JavaScript; Java callers passing a String also resolve
	 * here.
	 */
	@JavascriptInterface
	public static BSMap putGoalData(String key, String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putGoalData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	@JavascriptInterface
	public static BSMap putGoalDataById(String pageId, String key, String object){ 

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putGoalData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * Stores a whole String array under one goal key. The goal product, type, category and exhibit
	 * array setters use it.
	 */
	@JavascriptInterface
	public static BSMap putGoalDataArray(String key, String[] object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putGoalDataArray(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	@JavascriptInterface
	public static BSMap putGoalDataArrayById(String pageId, String key, String[] object){ 

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putGoalDataArray(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	

	/* PageMap core setter */
	
	@JavascriptInterface
	public static boolean containsPageData(String key){

		// Page-data check that setProductType relies on to require a product code first.
		if(FLAG_CONTEXT_STATUS)
			return false;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return false;
		}		
	
		boolean result = false;
		
		try{
			result = BSTracker.getInstance().getCurrentPageMap().containsPageData(key);
		} catch(Exception e){
	
		}
		
		return result;
	}
	
	
	@JavascriptInterface
	public static boolean containsPageDataById(String pageId, String key){
		
		if(FLAG_CONTEXT_STATUS)
			return false;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return false;
		}		
	
		boolean result = false;
		
		try{
			result = BSTracker.getInstance().getCurrentPageMapById(pageId).containsPageData(key);
		} catch(Exception e){
	
		}
		
		return result;
	}
	

	/**
	 * String overload for JavaScript. Boxed numbers such as search result counts use the Object
	 * overload below.
	 */
	@JavascriptInterface
	public static BSMap putPageData(String key, String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
	
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putPageData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	@JavascriptInterface
	public static BSMap putPageDataById(String pageId, String key, String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putPageData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * Receives boxed values: setSearchKeywordResult(12) ends here with Integer 12 under ikwdRs.
	 */
	public static BSMap putPageData(String key, Object object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putPageData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	public static BSMap putPageDataById(String pageId, String key, Object object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putPageData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * Returns the stored object unchanged, or null when skipped, when the map has no value, or on
	 * any exception.
	 */
	@JavascriptInterface
	public static Object getPageData(String key){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		Object object;
	
		try{
			object = BSTracker.getInstance().getCurrentPageMap().getPageData(key);
		} catch(Exception e){
			object = null;
		}
		
		return object;
	}
	
	@JavascriptInterface
	public static Object getPageDataById(String pageId, String key){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		Object object;

		try{
			object = BSTracker.getInstance().getCurrentPageMapById(pageId).getPageData(key);
		} catch(Exception e){
			object = null;
		}
		
		return object;
	}
	
	
	/**
	 * Leaves the conversion to text to the page map's getPageDataString; the guards and
	 * null-on-exception rule match getPageData.
	 */
	@JavascriptInterface
	public static String getPageDataString(String key){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		String object;
	
		try{
			object = BSTracker.getInstance().getCurrentPageMap().getPageDataString(key);
		} catch(Exception e){
			object = null;
		}
		
		return object;
	}
	
	
	@JavascriptInterface
	public static String getPageDataStringById(String pageId, String key){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		String object;
		
		try{
			object = BSTracker.getInstance().getCurrentPageMapById(pageId).getPageDataString(key);
		} catch(Exception e){
			object = null;
		}
		
		return object;
	}

	
	
	
	/* PageMap revenue setter */
	
	
	@JavascriptInterface
	public static boolean containsRevenueData(String key){

		// Revenue-group check that the order type setters rely on to require an order product code
		// first.
		if(FLAG_CONTEXT_STATUS)
			return false;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return false;
		}		
		
		boolean result = false;
		
		try{
			result = BSTracker.getInstance().getCurrentPageMap().containsRevenueData(key);
		} catch(Exception e){
	
		}
		
		return result;
	}
	
	
	@JavascriptInterface
	public static boolean containsRevenueDataById(String pageId, String key){

		if(FLAG_CONTEXT_STATUS)
			return false;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return false;
		}		
	
		boolean result = false;
		
		try{
			result = BSTracker.getInstance().getCurrentPageMapById(pageId).containsRevenueData(key);
		} catch(Exception e){
	
		}
		
		return result;
	}
	
	
	/**
	 * String revenue value for the current page map. Any exception, including a null map, gives
	 * null.
	 */
	@JavascriptInterface
	public static BSMap putRevenueData(String key, String object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
		
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putRevenueData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	@JavascriptInterface
	public static BSMap putRevenueDataById(String pageId, String key, String object){
		
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
		
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putRevenueData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * Object overload reached by setOrderAmount and setOrderQuantity with boxed ints.
	 */
	public static BSMap putRevenueData(String key, Object object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
		
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putRevenueData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	public static BSMap putRevenueDataById(String pageId, String key, Object object){ 

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
	
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putRevenueData(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	

	/**
	 * String array form. The int[] overload below carries amounts and quantities.
	 */
	@JavascriptInterface
	public static BSMap putRevenueDataArray(String key, String[] object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try {
			map = BSTracker.getInstance().getCurrentPageMap().putRevenueDataArray(key, object);
		} catch (Exception e) {
			map = null;
		}
		
		return map;
	}
	
	
	@JavascriptInterface
	public static BSMap putRevenueDataArrayById(String pageId, String key, String[] object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
	
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putRevenueDataArray(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	/**
	 * int array overload used by setOrderAmountArray and setOrderQuantityArray.
	 */
	public static BSMap putRevenueDataArray(String key, int[] object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
	
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putRevenueDataArray(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}
	
	
	public static BSMap putRevenueDataArrayById(String pageId, String key, int[] object){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
	
		try{
			map = BSTracker.getInstance().getCurrentPageMapById(pageId).putRevenueDataArray(key, object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}

	
	
	
	
	
	/*----------------------------------------------------
	 * SDK api base function
	 ----------------------------------------------------*/

	/* session setter */
	@JavascriptInterface
	public static void putSessionData(String key, String object) {

		// Session data goes to the tracker rather than to a page map, and updateDocument follows
		// every write. setNotificationToken writes session data without that second step.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
	
		BSTracker.getInstance().putSessionData(key, object);
		BSTracker.getInstance().updateDocument();
	}

	
	/**
	 * Unlike putSessionData, the referrer is stored through the current page map and returns that
	 * map.
	 */
	@JavascriptInterface
	public static BSMap putSessionReferrer(String object) {

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
	
		BSMap map;
		
		try{
			map = BSTracker.getInstance().getCurrentPageMap().putSessionReferrer(object);
		} catch(Exception e){
			map = null;
		}
		
		return map;
	}

	
	/* goal setter */
	@JavascriptInterface
	public static void setGoal(String key, int object) {

		// The int is boxed to Integer, so putGoalData(String, Object) is the overload chosen, and
		// it checks both guards again.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setGoal  " + key + "/" + object);
        
		putGoalData(key, object);
	}
	
	
	/**
	 * Same as setGoal for the page found by pageId, but without the log line.
	 */
	@JavascriptInterface
	public static void setGoalById(String pageId, String key, int object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
        
		putGoalDataById(pageId, key, object);

	}

	
	/**
	 * Only a true argument writes anything: goal PUSH_ACCEPT (g30) is set to 1. false leaves any
	 * earlier value in place.
	 */
	@JavascriptInterface
	public static void setAcceptPushReceived(boolean isPushReceived) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (isPushReceived) {
			putGoalData(PUSH_ACCEPT, 1);
		}
	}
	

	@JavascriptInterface
	public static void setAcceptPushReceivedById(String pageId, boolean isPushReceived) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (isPushReceived) {
			putGoalDataById(pageId, PUSH_ACCEPT, 1);
		}
	}
	

	/**
	 * String-valued goal tag. For example, setGoalCustomMvtTag(CUSTOM_MVT_TAG_1, "A") stores "A"
	 * under goal key mvt1.
	 */
	@JavascriptInterface
	public static void setGoalCustomMvtTag(String key, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalData(key, object);
	}
	

	@JavascriptInterface
	public static void setGoalCustomMvtTagById(String pageId, String key, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalDataById(pageId, key, object);
	}
	

	/**
	 * Stores the product code under goal key pnc, then adds any exhibit values TrackerDataStore
	 * returns for that code as a goal array. A null or empty code is still stored but skips the
	 * lookup.
	 */
	@JavascriptInterface
	public static void setGoalProduct(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalData("pnc", object);
		// start exhibit mapping
		if (object != null && !object.equals("")) {
			// getExhibitData takes a list, so the single code is wrapped in one; a null or empty
			// result adds no exhibit key. The same TrackerDataStore instance receives addExhibit
			// calls from setExhibit.
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(new String[] { object }));
			if (exhibits != null && exhibits.length > 0)
				putGoalDataArray("exhibit", exhibits);
		}
		// end exhibit mapping
	}
	

	@JavascriptInterface
	public static void setGoalProductById(String pageId, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalDataById(pageId, "pnc", object);
		// start exhibit mapping
		if (object != null && !object.equals("")) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(new String[] { object }));
			if (exhibits != null && exhibits.length > 0)
				putGoalDataArrayById(pageId, "exhibit", exhibits);
		}
		// end exhibit mapping
	}
	

	/**
	 * Array form: all codes go into one lookup, and the exhibits come back as one array.
	 */
	@JavascriptInterface
	public static void setGoalProductArray(String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		// pnc is written before the null check, so a null array is passed on to putGoalDataArray
		// unchanged.
		putGoalDataArray("pnc", object);
		// start exhibit mapping
		if (object != null && object.length > 0) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(object));
			if (exhibits != null && exhibits.length > 0)
				putGoalDataArray("exhibit", exhibits);
		}
		// end exhibit mapping		
	}
	

	@JavascriptInterface
	public static void setGoalProductArrayById(String pageId, String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalDataArrayById(pageId, "pnc", object);
		// start exhibit mapping
		if (object != null && object.length > 0) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(object));
			if (exhibits != null && exhibits.length > 0)
				putGoalDataArrayById(pageId, "exhibit", exhibits);
		}
		// end exhibit mapping		
	}
	

	/**
	 * Requires pnc in the current page's goal data; the empty branch means the type is dropped
	 * when no goal product is set. For example, after setGoalProduct("P1"),
	 * setGoalProductType(PRODUCT_SUB_TYPE2) stores "TYPE2" under pncSubTp.
	 */
	@JavascriptInterface
	public static void setGoalProductType(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (!containsGoalData("pnc")) {

		} else {
			putGoalData("pncSubTp", object);
		}
	}
	

	/**
	 * Same prerequisite, checked on the page found by pageId.
	 */
	@JavascriptInterface
	public static void setGoalProductTypeById(String pageId, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (!containsGoalDataById(pageId, "pnc")) {

		} else {
			putGoalDataById(pageId, "pncSubTp", object);
		}
	}
	

	@JavascriptInterface
	public static void setGoalProductTypeArray(String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (!containsGoalData("pnc")) {

		} else {
			putGoalDataArray("pncSubTp", object);
		}
	}
	

	@JavascriptInterface
	public static void setGoalProductTypeArrayById(String pageId, String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (!containsGoalDataById(pageId, "pnc")) {

		} else {
			putGoalDataArrayById(pageId, "pncSubTp", object);
		}
	}
	
	
	/**
	 * Category has no prerequisite, unlike product type.
	 */
	@JavascriptInterface
	public static void setGoalProductCategory(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalData("png", object);

	}
	
	@JavascriptInterface
	public static void setGoalProductCategoryById(String pageId, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalDataById(pageId, "png", object);

	}
	
	
	@JavascriptInterface
	public static void setGoalProductCategoryArray(String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalDataArray("png", object);

	}
	

	@JavascriptInterface
	public static void setGoalProductCategoryArrayById(String pageId, String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalDataArrayById(pageId, "png", object);

	}
	

	/* page setter - product */
	public static void setProduct(String product) {

		// The one-argument form stores an empty product name.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		setProduct(product, "");
	}

	
	public static void setProductById(String pageId, String product) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		setProductById(pageId, product, "");
	}

	
	
	/**
	 * Records the exhibit a product appeared in. It requires the current page to hold a product
	 * code under pnc that is neither empty nor "_N_", and a page identity pi equal to "PDV". When
	 * both hold, exhibit is stored as page data and added to TrackerDataStore for that product;
	 * otherwise only a log line is written.
	 */
	@JavascriptInterface
	public static void setExhibit(String exhibit) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		
		// Both values are cast to String, so they must have been stored as strings, as setProduct
		// and setPageIdentity store them.
		String product = (String) getPageData("pnc");
		String page= (String) getPageData("pi");
		
		if (product != null && !product.equals("") && !product.equals("_N_")) {
			if (page != null && page.equals("PDV")) {
		        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setExhibit  " + exhibit);
				putPageData("exhibit", exhibit);
				// addExhibit writes to the TrackerDataStore instance that the product setters
				// later query with getExhibitData.
				TrackerDataStore.getInstance().addExhibit((String) getPageData("pnc"), exhibit);
			} else {
		        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", "Please set up page identity data before to set up exhibit data.");
				return ;
			}
		} else {
	        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", "Please set up product data before to set up exhibit data.");
			return ;
		}
	}
	
	
	/**
	 * productName is normalised: null, and "undefined" in any letter case, both become the empty
	 * string.
	 */
	@JavascriptInterface
	public static void setProduct(String product, String productName) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setProduct  " + product + "/" + productName);
        
		if (productName == null)
			productName = "";
		if (productName.equalsIgnoreCase("undefined"))
			productName = "";

		// setProductType and setExhibit act on this page only once pnc is set.
		putPageData("pnc", product);
		putPageData("pncNm", productName);
	}

	
	@JavascriptInterface
	public static void setProductById(String pageId, String product, String productName) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (productName == null)
			productName = "";
		if (productName.equalsIgnoreCase("undefined"))
			productName = "";

		putPageDataById(pageId, "pnc", product);
		putPageDataById(pageId, "pncNm", productName);
	}

	
	/**
	 * Dropped unless the current page already holds pnc.
	 */
	@JavascriptInterface
	public static void setProductType(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (!containsPageData("pnc")) {

		} else {
			putPageData("pncSubTp", object);
		}
	}
	

	@JavascriptInterface
	public static void setProductTypeById(String pageId, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (!containsPageDataById(pageId, "pnc")) {

		} else {
			putPageDataById(pageId, "pncSubTp", object);
		}
	}
	
	
	/**
	 * The one-argument form stores an empty category name.
	 */
	public static void setProductCategory(String category){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		setProductCategory(category, "");
	}
	
	
	public static void setProductCategoryById(String pageId, String category) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		setProductCategoryById(pageId, category, "");
	}
	
	
	/**
	 * Same normalisation as setProduct, applied to categoryName; the values are stored under png
	 * and pngNm.
	 */
	@JavascriptInterface
	public static void setProductCategory(String category, String categoryName){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setProductCategory  " + category + "/" + categoryName);
        
		if(categoryName == null) categoryName = "";
		if(categoryName.equalsIgnoreCase("undefined")) categoryName = "";
		
		putPageData("png", category);
		putPageData("pngNm", categoryName);
	}
	
	
	@JavascriptInterface
	public static void setProductCategoryById(String pageId, String category, String categoryName) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if(categoryName == null) categoryName = "";
		if(categoryName.equalsIgnoreCase("undefined")) categoryName = "";
		
		putPageDataById(pageId, "png", category);
		putPageDataById(pageId, "pngNm", categoryName);
	}
	
	

	/* revenue setter - order */
	@JavascriptInterface
	public static void setOrderCustomMvtTag(String key,String orderMvt) {

		// Order tags go to the revenue group, whereas setCustomMvtTag writes page data.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueData(key, orderMvt);
	}
	
	
	@JavascriptInterface
	public static void setOrderCustomMvtTagArray(String key,String[] orderMvtArray) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		// orderMvtArray must not be null, because this loop dereferences it even when logging is
		// off.
		for(String s : orderMvtArray){
			if (FLAG_OF_PRINT_LOG)
				Log.i("DEBUG_CYVIRO", "setOrderCustomMvtTagArray : " + s);
		}
		
		putRevenueDataArray(key, orderMvtArray);
	}

	
	@JavascriptInterface
	public static void setOrderCustomMvtTagById(String pageId, String key, String orderMvt) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataById(pageId, key, orderMvt);
	}
	
	
	/**
	 * Revenue counterpart of setGoalProduct: pnc, plus any exhibits mapped to the code as a
	 * revenue array.
	 */
	@JavascriptInterface
	public static void setOrderProduct(String orderProduct) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (FLAG_OF_PRINT_LOG)
			Log.i("DEBUG_CYVIRO", "setOrderProduct : " + orderProduct);
		
		putRevenueData("pnc", orderProduct);
		
		// start exhibit mapping
		if (orderProduct != null && !orderProduct.equals("")) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(new String[] { orderProduct }));
			if (exhibits != null && exhibits.length > 0)
				putRevenueDataArray("exhibit", exhibits);
		}
		// end exhibit mapping		
	}
	
	
	@JavascriptInterface
	public static void setOrderProductById(String pageId, String orderProduct) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
			
		putRevenueDataById(pageId, "pnc", orderProduct);
		
		// start exhibit mapping
		if (orderProduct != null && !orderProduct.equals("")) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(new String[] { orderProduct }));
			if (exhibits != null && exhibits.length > 0)
				putRevenueDataArrayById(pageId, "exhibit", exhibits);
		}
		// end exhibit mapping		
	}
	
	
	/**
	 * Requires a non-null array, since the logging loop reads it before anything is stored.
	 */
	@JavascriptInterface
	public static void setOrderProductArray(String[] orderProductArray) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		

		for(String s : orderProductArray){
			if (FLAG_OF_PRINT_LOG)
				Log.i("DEBUG_CYVIRO", "setOrderProductArray : " + s);
		}
		
		putRevenueDataArray("pnc", orderProductArray);
		
		// start exhibit mapping
		if (orderProductArray != null && orderProductArray.length > 0) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(orderProductArray));
			if (exhibits != null && exhibits.length > 0)
				putRevenueDataArray("exhibit", exhibits);
		}
		// end exhibit mapping		
	}
	
	
	@JavascriptInterface
	public static void setOrderProductArrayById(String pageId, String[] orderProductArray) {
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataArrayById(pageId, "pnc", orderProductArray);
		
		// start exhibit mapping
		if (orderProductArray != null && orderProductArray.length > 0) {
			String[] exhibits = TrackerDataStore.getInstance().getExhibitData(Arrays.asList(orderProductArray));
			if (exhibits != null && exhibits.length > 0)
				putRevenueDataArrayById(pageId, "exhibit", exhibits);
		}
		// end exhibit mapping		
	}
	
	
	/**
	 * Stores the type only when the revenue group already holds pnc; otherwise nothing is written.
	 */
	@JavascriptInterface
	public static void setOrderProductType(String orderProductType) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (containsRevenueData("pnc")) {
			putRevenueData("pncSubTp", orderProductType);
		}
	}
	
	
	@JavascriptInterface
	public static void setOrderProductTypeById(String pageId, String orderProductType) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (containsRevenueDataById(pageId, "pnc")) {
			putRevenueDataById(pageId, "pncSubTp", orderProductType);
		}
	}
	
	
	@JavascriptInterface
	public static void setOrderProductTypeArray(String[] orderProductTypeArray) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (containsRevenueData("pnc")) {
			putRevenueDataArray("pncSubTp", orderProductTypeArray);
		}
	}
	
	
	@JavascriptInterface
	public static void setOrderProductTypeArrayById(String pageId, String[] orderProductTypeArray) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (containsRevenueDataById(pageId, "pnc")) {
			putRevenueDataArrayById(pageId, "pncSubTp", orderProductTypeArray);
		}
	}
	
	
	/**
	 * Order category under png in the revenue group, with no prerequisite.
	 */
	@JavascriptInterface
	public static void setOrderProductCategory(String orderProductCategory) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueData("png", orderProductCategory);		
	}
	
	
	@JavascriptInterface
	public static void setOrderProductCategoryById(String pageId, String orderProductCategory) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataById(pageId, "png", orderProductCategory);		
	}
	
	
	@JavascriptInterface
	public static void setOrderProductCategoryArray(String[] orderProductCategory) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataArray("png", orderProductCategory);
	}
	
	
	@JavascriptInterface
	public static void setOrderProductCategoryArrayById(String pageId, String[] orderProductCategory) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataArrayById(pageId, "png", orderProductCategory);
	}
	
	
	/**
	 * The amount goes in as a boxed Integer under amt.
	 */
	@JavascriptInterface
	/* transaction setter - order */
	public static void setOrderAmount(int orderAmount) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (FLAG_OF_PRINT_LOG)
			Log.i("DEBUG_CYVIRO", "setOrderAmount : " + orderAmount);
	
		putRevenueData("amt", orderAmount);
	}
	

	@JavascriptInterface
	public static void setOrderAmountById(String pageId, int orderAmount) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataById(pageId, "amt", orderAmount);
	}

	
	/**
	 * Requires a non-null array, since the logging loop reads it first.
	 */
	@JavascriptInterface
	public static void setOrderAmountArray(int[] orderAmount) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		for(int i : orderAmount){
			if (FLAG_OF_PRINT_LOG)
				Log.i("DEBUG_CYVIRO", "setOrderAmountArray : " + i);
		}
		
		putRevenueDataArray("amt", orderAmount);
	}
	

	@JavascriptInterface
	public static void setOrderAmountArrayById(String pageId, int[] orderAmount) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataArrayById(pageId, "amt", orderAmount);
	}
	
	
	/* extra setter */
	@JavascriptInterface
	public static void setOrderNo(String orderNo) {

		// Order number under ordNo in the revenue group.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (FLAG_OF_PRINT_LOG)
			Log.i("DEBUG_CYVIRO", "setOrderNo : " + orderNo);
		
		putRevenueData("ordNo", orderNo);
	}

	
	@JavascriptInterface
	public static void setOrderNoById(String pageId, String orderNo) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataById(pageId, "ordNo", orderNo);
	}

	
	/**
	 * Quantity under ea, boxed to Integer.
	 */
	@JavascriptInterface
	public static void setOrderQuantity(int quantity) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if (FLAG_OF_PRINT_LOG)
			Log.i("DEBUG_CYVIRO", "setOrderQuantity : " + quantity);
		
		putRevenueData("ea", quantity);
	}

	
	@JavascriptInterface
	public static void setOrderQuantityById(String pageId, int quantity) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataById(pageId, "ea", quantity);
	}


	@JavascriptInterface
	public static void setOrderQuantityArray(int[] quantity) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		for(int i : quantity){
			if (FLAG_OF_PRINT_LOG)
				Log.i("DEBUG_CYVIRO", "setOrderQuantityArray : " + i);
		}
		
		putRevenueDataArray("ea", quantity);
	}
	

	@JavascriptInterface
	public static void setOrderQuantityArrayById(String pageId, int[] quantity) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueDataArrayById(pageId, "ea", quantity);
	}
	

	
	/* contents setter */
	@JavascriptInterface
	public static void setContents(String contents){

		// Contents value under page key cp.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setContents  " + contents);
        
		putPageData("cp", contents);
	}
	
	@JavascriptInterface
	public static void setContentsById(String pageId, String contents) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageDataById(pageId, "cp", contents);
	}

	
	/**
	 * Sets the contents and sends at once. Calling BSTracker directly skips sendTransaction's log
	 * line, but this method has already applied the same two checks, including reporting true when
	 * skipped.
	 */
	public static boolean trkContents(String contents){

		if(FLAG_CONTEXT_STATUS)
			return true;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return true;
		}		
		
		setContents(contents);
		return BSTracker.getInstance().sendTransaction(true);
	}
	

	/* page identity setter */
	@JavascriptInterface
	public static void setPageIdentity(String pageId) {
 
		// Page identity under pi; setExhibit acts only when this value is "PDV".
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPageIdentity  " + pageId);
        
		putPageData("pi", pageId);
	}
	
	@JavascriptInterface
	public static void setPageIdentityById(String pageId, String pageIdentity) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageDataById(pageId, "pi", pageIdentity);
	}

	
	/**
	 * Same pattern as trkContents, for page identity.
	 */
	public static boolean trkPageIdentity(String pageId) {

		if(FLAG_CONTEXT_STATUS)
			return true;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return true;
		}		
		
		setPageIdentity(pageId);
		return BSTracker.getInstance().sendTransaction(true);
	}
	


	
	/* search keyword setter */
	@JavascriptInterface
	public static void setSearchKeyword(String object){

		// Search keyword under ikwd in page data; the goal and order variants below use the same
		// key in their groups.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setSearchKeyword  " + "ikwd" + "/" + object);
        
		putPageData("ikwd", object);
	}
	
	@JavascriptInterface
	public static void setGoalSearchKeyword(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putGoalData("ikwd", object);
	}
	
	
	@JavascriptInterface
	public static void setOrderSearchKeyword(String object) {
	
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueData("ikwd", object);
	}
	
	
	/**
	 * Requires a non-null array for its logging loop.
	 */
	@JavascriptInterface
	public static void setOrderSearchKeywordArray(String[] object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		for(String s : object){
			if (FLAG_OF_PRINT_LOG)
				Log.i("DEBUG_CYVIRO", "setOrderSearchKeywordArray : " + s);
		}
		
		putRevenueDataArray("ikwd", object);
	}
	
	
	@JavascriptInterface
	public static void setSearchKeywordById(String pageId, String object){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageDataById(pageId, "ikwd", object);
	}
	
	
	/**
	 * The result count is boxed to Integer and stored under ikwdRs.
	 */
	@JavascriptInterface
	public static void setSearchKeywordResult(int object){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageData("ikwdRs", object);
	}
	
	
	@JavascriptInterface
	public static void setSearchKeywordResultById(String pageId, int object) {
	
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageDataById(pageId, "ikwdRs", object);
	}
	
	
	/**
	 * Keyword category under ikwdGrp.
	 */
	@JavascriptInterface
	public static void setSearchKeywordCategory(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageData("ikwdGrp", object);
	}
	
	@JavascriptInterface
	public static void setSearchKeywordCategoryById(String pageId, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageDataById(pageId, "ikwdGrp", object);
	}
	
	
	/**
	 * Member status under session key mbr, for example MEMBER ("Y") or NON_MEMBER ("N");
	 * putSessionData also runs updateDocument.
	 */
	@JavascriptInterface
	/* session/user data setter */
	public static void setMember(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putSessionData("mbr", object);
	}

	/**
	 * The session getters check only the context flag, so they still answer while the lock is set.
	 */
	@JavascriptInterface
	public static String getMember(){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		return BSTracker.getInstance().getSessionStringData("mbr");
	}
	
	
	/**
	 * Gender code under session key sex.
	 */
	@JavascriptInterface
	public static void setGender(String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putSessionData("sex", object);
	}

	
	@JavascriptInterface
	public static String getGender(){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		return BSTracker.getInstance().getSessionStringData("sex");
	}
	
	
	/**
	 * Age band code under session key age.
	 */
	@JavascriptInterface
	public static void setAge(String object){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putSessionData("age", object);
	}
	
	
	@JavascriptInterface
	public static String getAge() {

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		return BSTracker.getInstance().getSessionStringData("age");
	}
	
	
	/**
	 * Accepts only the seven USER_ATTRIBUTE keys and stores the value under that same key; any
	 * other key is ignored. For example, setUserAttribute("memLvl", "3") matches USER_ATTRIBUTE_6
	 * and stores session memLvl=3. A null key throws NullPointerException from the String switch.
	 */
	@JavascriptInterface
	public static void setUserAttribute(String key, String object) {
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		switch (key) {
		case USER_ATTRIBUTE_1:
			putSessionData(USER_ATTRIBUTE_1, object);
			break;
		case USER_ATTRIBUTE_2:
			putSessionData(USER_ATTRIBUTE_2, object);
			break;
		case USER_ATTRIBUTE_3:
			putSessionData(USER_ATTRIBUTE_3, object);
			break;
		case USER_ATTRIBUTE_4:
			putSessionData(USER_ATTRIBUTE_4, object);
			break;
		case USER_ATTRIBUTE_5:
			putSessionData(USER_ATTRIBUTE_5, object);
			break;
		case USER_ATTRIBUTE_6:
			putSessionData(USER_ATTRIBUTE_6, object);
			break;
		case USER_ATTRIBUTE_7:
			putSessionData(USER_ATTRIBUTE_7, object);
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * The key is used as the page-data key as given, so any string is accepted, not only the
	 * CUSTOM_MVT_TAG values.
	 */
	@JavascriptInterface
	public static void setCustomMvtTag(String key, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setCustomMvtTag  " + key + "/" + object);
        
		putPageData(key, object);

	}
	
	@JavascriptInterface
	public static void setCustomMvtTagById(String pageId, String key, String object) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putPageDataById(pageId, key, object);
	}


	/* webview setter */
	public static void setWebView(WebView view) {

		// Hands the WebView to the tracker. The inject methods below pass a view again on each
		// call.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().setWebView(view);
	}


	
	/**
	 * Each inject pair forwards a view and a frame name to BSTracker's method of the same name,
	 * after the usual two guards.
	 */
	public static void injectStarted(WebView view) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		// The overloads of injectStarted, injectRedirect and injectFinished that take no frame
		// name all use "CyviRoFrameDefault", so they address the same frame.
		BSTracker.getInstance().injectStarted(view, "CyviRoFrameDefault");
	}

	public static void injectStarted(WebView view, String frameName) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().injectStarted(view, frameName);
	}

	public static void injectRedirect(WebView view){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().injectRedirect(view, "CyviRoFrameDefault");
	}
	
	public static void injectRedirect(WebView view, String frameName){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().injectRedirect(view, frameName);
	}
	
	public static void injectFinished(WebView view){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().injectFinished(view, "CyviRoFrameDefault");
	}
	
	public static void injectFinished(WebView view, String frameName){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().injectFinished(view, frameName);
	}	
	
	
	
	
	/*----------------------------------------------------
	 * SDK api enum function
	 ----------------------------------------------------*/
	//A.1 상품세부유형
	@JavascriptInterface public static String PRODUCT_SUB_TYPE1() { return PRODUCT_SUB_TYPE1; }
	/**
	 * This accessor and the neighbouring one-line ones return the constants above under the same
	 * names, so code using the JavaScript bridge can read the codes; they have no guards.
	 */
	@JavascriptInterface public static String PRODUCT_SUB_TYPE2() { return PRODUCT_SUB_TYPE2; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE3() { return PRODUCT_SUB_TYPE3; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE4() { return PRODUCT_SUB_TYPE4; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE5() { return PRODUCT_SUB_TYPE5; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE6() { return PRODUCT_SUB_TYPE6; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE7() { return PRODUCT_SUB_TYPE7; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE8() { return PRODUCT_SUB_TYPE8; }
	@JavascriptInterface public static String PRODUCT_SUB_TYPE9() { return PRODUCT_SUB_TYPE9; }

	//A.2 회원
	@JavascriptInterface public static String MEMBER() { return MEMBER; }
	@JavascriptInterface public static String MEMBER_LEVEL() { return MEMBER_LEVEL; }
	@JavascriptInterface public static String MEMBER_CODE() { return MEMBER_CODE; }
	@JavascriptInterface public static String NON_MEMBER() { return NON_MEMBER; }

	//A.3 성별
	@JavascriptInterface public static String GENDER_MALE() { return GENDER_MALE; }
	@JavascriptInterface public static String GENDER_FEMALE() { return GENDER_FEMALE; }
	@JavascriptInterface public static String GENDER_ETC() { return GENDER_ETC; }

	//A.4 연령
	@JavascriptInterface public static String AGE_0_TO_9() { return AGE_0_TO_9; }
	@JavascriptInterface public static String AGE_10_TO_19() { return AGE_10_TO_19; }
	@JavascriptInterface public static String AGE_20_TO_29() { return AGE_20_TO_29; }
	@JavascriptInterface public static String AGE_30_TO_39() { return AGE_30_TO_39; }
	@JavascriptInterface public static String AGE_40_TO_49() { return AGE_40_TO_49; }
	@JavascriptInterface public static String AGE_50_TO_59() { return AGE_50_TO_59; }
	@JavascriptInterface public static String AGE_60_OVER() { return AGE_60_OVER; }

	//A.5 목표
	@JavascriptInterface public static String GOAL_1() { return GOAL_1; }
	@JavascriptInterface public static String GOAL_2() { return GOAL_2; }
	@JavascriptInterface public static String GOAL_3() { return GOAL_3; }
	@JavascriptInterface public static String GOAL_4() { return GOAL_4; }
	@JavascriptInterface public static String GOAL_5() { return GOAL_5; }
	@JavascriptInterface public static String GOAL_6() { return GOAL_6; }
	@JavascriptInterface public static String GOAL_7() { return GOAL_7; }
	@JavascriptInterface public static String GOAL_8() { return GOAL_8; }
	@JavascriptInterface public static String GOAL_9() { return GOAL_9; }
	@JavascriptInterface public static String GOAL_10() { return GOAL_10; }
	@JavascriptInterface public static String GOAL_11() { return GOAL_11; }
	@JavascriptInterface public static String GOAL_12() { return GOAL_12; }
	@JavascriptInterface public static String GOAL_13() { return GOAL_13; }
	@JavascriptInterface public static String GOAL_14() { return GOAL_14; }
	@JavascriptInterface public static String GOAL_15() { return GOAL_15; }
	@JavascriptInterface public static String GOAL_16() { return GOAL_16; }
	@JavascriptInterface public static String GOAL_17() { return GOAL_17; }
	@JavascriptInterface public static String GOAL_18() { return GOAL_18; }
	@JavascriptInterface public static String GOAL_19() { return GOAL_19; }
	@JavascriptInterface public static String GOAL_20() { return GOAL_20; }
	@JavascriptInterface public static String GOAL_21() { return GOAL_21; }
	@JavascriptInterface public static String GOAL_22() { return GOAL_22; }
	@JavascriptInterface public static String GOAL_23() { return GOAL_23; }
	@JavascriptInterface public static String GOAL_24() { return GOAL_24; }
	@JavascriptInterface public static String GOAL_25() { return GOAL_25; }
	@JavascriptInterface public static String GOAL_26() { return GOAL_26; }
	@JavascriptInterface public static String GOAL_27() { return GOAL_27; }
	@JavascriptInterface public static String GOAL_28() { return GOAL_28; }
	@JavascriptInterface public static String GOAL_29() { return GOAL_29; }
	/**
	 * JavaScript name for goal g30, the key setAcceptPushReceived writes.
	 */
	@JavascriptInterface public static String PUSH_ACCEPT() { return PUSH_ACCEPT; }
	@JavascriptInterface public static String GOAL_31() { return GOAL_31; }
	@JavascriptInterface public static String GOAL_32() { return GOAL_32; }
	@JavascriptInterface public static String GOAL_33() { return GOAL_33; }
	@JavascriptInterface public static String GOAL_34() { return GOAL_34; }
	@JavascriptInterface public static String GOAL_35() { return GOAL_35; }
	@JavascriptInterface public static String GOAL_36() { return GOAL_36; }
	@JavascriptInterface public static String GOAL_37() { return GOAL_37; }
	@JavascriptInterface public static String GOAL_38() { return GOAL_38; }
	@JavascriptInterface public static String GOAL_39() { return GOAL_39; }
	@JavascriptInterface public static String GOAL_40() { return GOAL_40; }	

	//A.6 사용자 정의 MVT 태그
	@JavascriptInterface public static String CUSTOM_MVT_TAG_1() { return CUSTOM_MVT_TAG_1; }
	@JavascriptInterface public static String CUSTOM_MVT_TAG_2() { return CUSTOM_MVT_TAG_2; }
	@JavascriptInterface public static String CUSTOM_MVT_TAG_3() { return CUSTOM_MVT_TAG_3; }

	//A.7 사용자 속성
	@JavascriptInterface public static String USER_ATTRIBUTE_1() { return USER_ATTRIBUTE_1; }
	@JavascriptInterface public static String USER_ATTRIBUTE_2() { return USER_ATTRIBUTE_2; }
	@JavascriptInterface public static String USER_ATTRIBUTE_3() { return USER_ATTRIBUTE_3; }
	@JavascriptInterface public static String USER_ATTRIBUTE_4() { return USER_ATTRIBUTE_4; }
	@JavascriptInterface public static String USER_ATTRIBUTE_5() { return USER_ATTRIBUTE_5; }
	/**
	 * Returns "memLvl", the same string as MEMBER_LEVEL().
	 */
	@JavascriptInterface public static String USER_ATTRIBUTE_6() { return USER_ATTRIBUTE_6; }
	@JavascriptInterface public static String USER_ATTRIBUTE_7() { return USER_ATTRIBUTE_7; }

	
	
	
	
	/*----------------------------------------------------
	 * SDK additional function (for apply to code easily.)
	 ----------------------------------------------------*/
	
	
	public static void broadcastInstall(Context ctx, Intent intent) {

		// Forwards an install broadcast and its intent to the tracker when neither flag blocks it.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().broadcastInstall(ctx, intent);
	}

	/**
	 * Stores the token as session key pdtk directly on BSTracker, without the updateDocument call
	 * that putSessionData makes.
	 */
	public static void setNotificationToken(String deviceToken) {
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().putSessionData("pdtk", deviceToken);
	}
	
	
	
	/**
	 * Hands a notification intent to BSTracker for processing, after both guards.
	 */
	public static void analysisNotification(Intent intent){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().analysisNotification(intent);
	}
	
	

	public static void injectExtra(Intent intent, Intent extra){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		BSTracker.getInstance().injectExtra(intent, extra);
	} 
	
	
	
	/**
	 * Looks up one value in the tracker's latest session referrer map. Returns null after a
	 * context failure. It returns "" when locked, when the map is null or lacks key, or when the
	 * value is not a String, because the cast throws and is caught.
	 */
	public static String getLastestSessionReferrer(String key){

		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return "";
		}		
		
		Map map;
		String result = "";
		
		try {
			map = BSTracker.getInstance().getLastestSessionReferrer();
			
			if(map != null && map.containsKey(key)){
				result = (String)map.get(key);
			}
		} catch (Exception e) {
			
		}

		return result;
	}
	
	/**
	 * Resets a session key to the empty string.
	 */
	public static void initSessionData(String key) {
		
		initSessionData(key, "");
	}
	
	/**
	 * Writes TrackerDataStore directly rather than through BSTracker.putSessionData.
	 */
	public static void initSessionData(String key, String value) {
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		TrackerDataStore.getInstance().setSessionData(key, value);
        if (FLAG_OF_PRINT_LOG)
        	Log.i("DEBUG_CYVIRO", "RESET_INIT_DATA : key=" + key + " / value=" + value);
	}


	/**
	 * No context or lock guard; any exception is printed and dropped.
	 */
	public static void applyLaunchingSourceDataWithUnknownDevice() {
		
		try {
			BSTracker.getInstance().applyLaunchingSourceDataWithUnknownDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	
	
	
	/**
	 * Passes 0 as lastVisitTime; the lock check happens inside setInternalEventWithTime.
	 */
	@JavascriptInterface
	public static void setInternalEvent(String tagValue) {
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		setInternalEventWithTime(tagValue, 0);
	}

	
	@JavascriptInterface
	public static void setInternalEventWithTime(String tagValue, int lastVisitTime) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setInnerEvent  " + tagValue);
         
		BSTracker.getInstance().setInternalEvent(tagValue, lastVisitTime);
	}

	/**
	 * The public form fixes lastVisitTime at 0; the three-argument form is private.
	 */
	public static void setPushMessageData(String sequence, String deviceToken) {
		
		setPushMessageData(sequence, deviceToken, 0);
	}
	
	private static void setPushMessageData(String sequence, String deviceToken, int lastVisitTime) {

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPushMessageData : " + sequence + "/" + deviceToken + "/" + lastVisitTime);
        
		BSTracker.getInstance().setPushMessageData(sequence, deviceToken, lastVisitTime);
	}
	
	

	/**
	 * Checks the context flag but not the lock. An exception from the tracker is printed instead
	 * of reaching the caller.
	 */
	public static void changedToForeground(){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		try {
			BSTracker.getInstance().changedToForeground();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Calls sendTransaction without a check of its own, so sendTransaction's guards decide whether
	 * anything is sent.
	 */
	public static void changedToBackground(){
		
		if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "changedToBackground called for sendTransaction(); ");
		
		sendTransaction();

	}
	
	
	/**
	 * Returns null when the context flag is set or when the tracker throws.
	 */
	public static JSONObject getAuthorizationSdkData(){
		
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		JSONObject jsonData = null;
		
		try {
			jsonData = BSTracker.getInstance().getAuthorizationSdkData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	
	/**
	 * Order date under odt in the revenue group.
	 */
	@JavascriptInterface
	public static void setOrderDate(String date){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		putRevenueData("odt", date);
	}

	
	/**
	 * Repeats one date count times in the odt array: setOrderDateArray("D", 3) stores {"D", "D",
	 * "D"}, and a count of 0 or less stores nothing.
	 */
	@JavascriptInterface
	public static void setOrderDateArray(String date, int count){
		
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		if(count > 0){
			String[] arr = new String[count];
			
			for(int i=0; i<arr.length; i++){
				arr[i] = date;
			}
			
			putRevenueDataArray("odt", arr);
		}
	}
	
	

	
	/**
	 * Context check only; the lock does not block it.
	 */
	@JavascriptInterface
	public static void extensionOfSessionTime(long time){

		if(FLAG_CONTEXT_STATUS)
			return ;
		
		BSTracker.getInstance().extensionOfSessionTime(time);
	}
	
	
	/**
	 * Turns a payment method and gbn pair into a goal with value 1. With an empty gbn, HP, SA, DP,
	 * CD and NC set GOAL_11 to GOAL_15 in that order. With gbn "TP", NP, HP, SA, DP and CD set
	 * GOAL_16 to GOAL_20. Null inputs count as empty, and any other pair records nothing.
	 */
	@JavascriptInterface
	public static void setPaymentTypeForOllehTv(String payMthd, String gbn){

		// There is no lock check here; setGoal applies it for each matched pair.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		try{
			
			// Nulls become "" so the equals calls below cannot throw and a null gbn matches the
			// empty-gbn cases.
			payMthd = (payMthd==null)?"":payMthd;
			gbn = (gbn==null)?"":gbn;
			
			if(payMthd.equals("HP") && gbn.equals("")){
				setGoal(GOAL_11, 1);
			} else if(payMthd.equals("SA") && gbn.equals("")){
				setGoal(GOAL_12, 1);
			} else if(payMthd.equals("DP") && gbn.equals("")){
				setGoal(GOAL_13, 1);
			} else if(payMthd.equals("CD") && gbn.equals("")){
				setGoal(GOAL_14, 1);
			} else if(payMthd.equals("NC") && gbn.equals("")){
				setGoal(GOAL_15, 1);
			} else if(payMthd.equals("NP") && gbn.equals("TP")){
				setGoal(GOAL_16, 1);
			} else if(payMthd.equals("HP") && gbn.equals("TP")){
				setGoal(GOAL_17, 1);
			} else if(payMthd.equals("SA") && gbn.equals("TP")){
				setGoal(GOAL_18, 1);
			} else if(payMthd.equals("DP") && gbn.equals("TP")){
				setGoal(GOAL_19, 1);
			} else if(payMthd.equals("CD") && gbn.equals("TP")){
				setGoal(GOAL_20, 1);
			}
			
		} catch(Exception e) {
		}		
	}

	
    /**
     * Has no guard of any kind, so the key can be set before init and even after a context
     * failure.
     */
    public static void setCyviroAppkey(String appKey) {
        if(FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_APPKEY", "setCyviRoAppKey is called.");
        CYVIRO_APPKEY = appKey;
    }
    
    /**
     * From now on logging follows flag. CYVIRO_DEBUG_VALUE becomes true whatever flag is, so
     * a later getPrintLogMetaValue no longer applies CyviRoLogState. Calling this before init
     * therefore stops the manifest from switching logging on.
     */
    public static void setCyviroDebugMode(boolean flag) {
    	
        // This line tests the old flag value, so switching logging on is not logged while
        // switching it off is.
        if(FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_DEBUGMODE", "setCyviroDebugMode is called.");
        FLAG_OF_PRINT_LOG = flag;
       
        CYVIRO_DEBUG_VALUE = true;
        
    } 
	
	
	
	/*----------------------------------------------------
	 * SDK extra function 
	 ----------------------------------------------------*/
	
	/* click data setter */
	@JavascriptInterface
	public static void setClickData(String key, String object) {
		
		// putClickData repeats both guards; this wrapper adds only the log line.
		if(FLAG_CONTEXT_STATUS)
			return ;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return ;
		}		
		
		
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setClickData  " + key + "/" + object);
        
		putClickData( key, object );
		
	}
	
	
	/**
	 * Stores key under ckTp and object under ckData on the current page map, so the click type and
	 * data sit under two fixed keys rather than under key itself. Returns the map, or null when
	 * skipped or on any exception.
	 */
	@JavascriptInterface
	public static BSMap putClickData(String key, String object) {
		
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
		
		BSMap map = null;
		try{			
			
			map = BSTracker.getInstance().getCurrentPageMap();
			map.putClickData( "ckTp", key );
			map.putClickData( "ckData", object );
			
		} catch(Exception e) {
			map = null;
		}
		
		return map;
	}
		
	
	/**
	 * Push click marker: a fixed ckTp of "PUSH" and a fixed ckData text, plus the campaign under
	 * ocmp.
	 */
	@JavascriptInterface
	public static BSMap setPushMessageClickData(String campaign) {
	
	
		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
		
		BSMap map = null;
		try{			
			
			map = BSTracker.getInstance().getCurrentPageMap();
			map.putClickData( "ckTp", "PUSH" );
			map.putClickData( "ckData", "푸시클릭" );
			map.putClickData( "ocmp", campaign );
			
		} catch(Exception e) {
			map = null;
		}
		
		return map;

		
	}
	
	
	/**
	 * Same marker, with the four mat_ values stored under their own names in place of ocmp.
	 */
	@JavascriptInterface
	public static BSMap setPushMessageClickData(String mat_source, String mat_campaign, String mat_medium, String mat_kwd){


		if(FLAG_CONTEXT_STATUS)
			return null;
		
		if(FLAG_SDK_LOCK_STATE){
			iamLocked();
			return null;
		}		
		
		BSMap map = null;
		
		try{			
			
			map = BSTracker.getInstance().getCurrentPageMap();
			map.putClickData( "ckTp", "PUSH" );
			map.putClickData( "ckData", "푸시클릭" );

			map.putClickData( "mat_source", mat_source );
			map.putClickData( "mat_campaign", mat_campaign );
			map.putClickData( "mat_medium", mat_medium );
			map.putClickData( "mat_kwd", mat_kwd );
			
		} catch(Exception e) {
			map = null;
		}
		
		return map;
		
	}
	
	

	
}
