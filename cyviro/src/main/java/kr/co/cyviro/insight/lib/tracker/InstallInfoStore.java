/*
 * Wraps one PreferenceStore behind a process-wide singleton. It holds plain string values behind
 * named getters, revenue counters updated by markRevenue, campaign traces joined with '>' and
 * their expiry time, and first-visit markers. It also has helpers that judge a server reply and
 * copy its code and message to Config. getInstance keeps the application-wide context rather than
 * the caller's. Every method reads or writes the store at once and keeps no copy in memory.
 */
package kr.co.cyviro.insight.lib.tracker;

import android.content.Context;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.util.PreferenceStore;

import org.json.JSONObject;

/**
 * Install, campaign and user values that outlive sessions, kept in the store "profileDB": the
 * values the session section of every document is built from, the campaign traces and the revenue
 * counters.
 */
public class InstallInfoStore {
	private static InstallInfoStore instance = null;

	/**
	 * Traces are kept this many days when the campaign gave no mat_period.
	 */
	private static final long DEFAULT_TRACE_DAYS = 30;

	private Context context;
	private PreferenceStore store;

	private InstallInfoStore(Context context) {
		this.context = context;
		this.store = new PreferenceStore(context, "profileDB");
	}

	public static synchronized InstallInfoStore getInstance(Context context) {
		// Only the first caller's context is used; later calls get the same instance whatever
		// context they pass.
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new InstallInfoStore(appContext != null ? appContext : context);
		}
		return instance;
	}

	/**
	 * "" when the key is missing.
	 */
	public String getValue(String key) {
		return this.store.getString(key);
	}

	/**
	 * A null value removes the key.
	 */
	public void putValue(String key, String value) {
		this.store.putString(key, value);
	}

	/**
	 * A session value set by the app (member, gender, age, user attributes, push token).
	 */
	public void setSessionValue(String key, String value) {
		putValue(key, value);
	}

	public long getLong(String key) {
		return this.store.getLong(key);
	}

	public void putLong(String key, long value) {
		this.store.putLong(key, value);
	}

	public String getMbr() {
		return getValue("mbr");
	}

	public String getMemLvl() {
		return getValue("memLvl");
	}

	public String getMemCd() {
		return getValue("memCd");
	}

	public String getSex() {
		return getValue("sex");
	}

	public String getAge() {
		return getValue("age");
	}

	public String getUvp1() {
		return getValue("uvp1");
	}

	public String getUvp2() {
		return getValue("uvp2");
	}

	public String getUvp3() {
		return getValue("uvp3");
	}

	public String getUvp4() {
		return getValue("uvp4");
	}

	public String getUvp5() {
		return getValue("uvp5");
	}

	public String getConversionValue(String key) {
		return getValue(key);
	}

	/**
	 * Lifetime count of revenues.
	 */
	public int getLtrvnc() {
		return this.store.getInt("ltrvnc");
	}

	/**
	 * Lifetime sum of the whole days between consecutive revenues.
	 */
	public int getLtrvni() {
		return this.store.getInt("ltrvni");
	}

	/**
	 * Revenues in a row, each within recent-start days of the one before.
	 */
	public int getUdRvnc() {
		return this.store.getInt("udRvnc");
	}

	/**
	 * Counts a revenue, the way DocumentManager counts visits (ltvt, ltvi, udVt): the lifetime
	 * count goes up by one, the whole days since the previous revenue are added to the interval,
	 * and the recent count restarts at 1 when that gap reaches the recent-start days.
	 */
	public void markRevenue() {
		// Times here are epoch seconds. For example, with the previous revenue 259200 s (3 days)
		// ago and 7 recent-start days, ltrvnc and udRvnc each go up by 1 and ltrvni by 3. A gap of
		// 7 days or more resets udRvnc to 1. With no previous revenue, last is 0: ltrvni is left
		// alone, and days is large enough to reset udRvnc to 1.
		long now = System.currentTimeMillis() / 1000;
		long last = this.store.getLong("recentRevenuePtm");
		long days = (now - last) / 60 / 60 / 24;

		this.store.putInt("ltrvnc", getLtrvnc() + 1);
		if (last > 0) {
			this.store.putInt("ltrvni", getLtrvni() + (int) days);
		}
		int recentStartDays = Config.getInstance(this.context).getRecentStartDays();
		if (recentStartDays > 0) {
			this.store.putInt("udRvnc", days >= recentStartDays ? 1 : getUdRvnc() + 1);
		}
		// Stored last, so the gap above is measured against the previous revenue.
		this.store.putLong("recentRevenuePtm", now);
	}

	/**
	 * The campaign values seen since the trace expiry, joined with '>'.
	 */
	public String getTrace(String key) {
		return this.store.getString(key);
	}

	public void addTrace(String key, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		String trace = getTrace(key);
		// For example, trace "a>b" plus "c" becomes "a>b>c". The first value is stored alone, and
		// null or empty values are ignored.
		this.store.putString(key, trace.length() == 0 ? value : trace + ">" + value);
	}

	public void clearTrace(String key) {
		this.store.remove(key);
	}

	/**
	 * True once the expiry set by resetTraceExpiry has passed, and when none was set.
	 */
	public boolean isTraceExpired() {
		// Compared in epoch milliseconds, unlike the second-based times kept by markRevenue and
		// prepareFirstVisit.
		return System.currentTimeMillis() > this.store.getLong("traceExpireTime");
	}

	/**
	 * The traces now live mat_period days (the campaign's period), or 30 days without one.
	 */
	public void resetTraceExpiry() {
		long days = this.store.getLong("mat_period");
		if (days <= 0) {
			days = DEFAULT_TRACE_DAYS;
		}
		// For example, mat_period 7 gives now + 604800000 ms.
		this.store.putLong("traceExpireTime", System.currentTimeMillis() + days * 24 * 60 * 60 * 1000L);
	}

	/**
	 * Keeps the time of the first visit (epoch seconds) unless one is kept already.
	 */
	public void prepareFirstVisit() {
		// 0 means no time is kept yet, so the first call sets it and later calls leave it.
		if (this.store.getLong("firstVisitTime") == 0) {
			this.store.putLong("firstVisitTime", System.currentTimeMillis() / 1000);
		}
	}

	/**
	 * Marks the first visit as counted.
	 */
	public void finishFirstVisit() {
		this.store.putBoolean("firstVisitDone", true);
	}

	/**
	 * Whether documents may be sent: with checkLock, not while the SDK is locked or disabled.
	 */
	public boolean shouldSend(boolean checkLock) {
		// Without checkLock this always returns true.
		return !checkLock || !(CyviRoCore.FLAG_SDK_LOCK_STATE || CyviRoCore.FLAG_CONTEXT_STATUS);
	}

	/**
	 * True when the reply carries a RESPONSE_CODE other than RES001, so the send is tried again.
	 */
	public boolean isFailCheck(JSONObject reply) {
		// A reply without RESPONSE_CODE is not a failure, and neither is "RES001".
		return reply.has("RESPONSE_CODE") && !"RES001".equals(reply.optString("RESPONSE_CODE"));
	}

	/**
	 * Keeps the reply's RESPONSE_CODE and RESPONSE_MSG in Config.
	 */
	public void saveResponse(JSONObject reply) {
		// optString gives "" for a missing field, which then replaces the previous value.
		Config.getInstance(this.context).put("RESPONSE_CODE", reply.optString("RESPONSE_CODE"));
		Config.getInstance(this.context).put("RESPONSE_MSG", reply.optString("RESPONSE_MSG"));
	}
}
