/*
 * Collects one page's values in four insertion-ordered maps filled through chaining put methods.
 * send then passes the whole map to its BSTracker's writeMap and posts a TransactionSender for it
 * on the main thread. startTime and pageCounted are public state that the tracker can read and
 * change between records. putSessionReferrer goes straight to the tracker instead of into a
 * section.
 */
package kr.co.cyviro.insight.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.cyviro.insight.BSTracker;

/**
 * The data of one page or builder: page, goal, revenue and click sections of key/value pairs.
 * Values are String, Integer, String[] or int[]. BSTracker writes each section as one record.
 */
public class BSMap {

	/**
	 * May be null: send then skips writing but still posts the TransactionSender.
	 * putSessionReferrer, unlike send, needs it set.
	 */
	public BSTracker targetTracker;

	/**
	 * The page path (or builder id) this map is registered under.
	 */
	public final String pagePath;

	/**
	 * Start of the time on the page not yet written, in milliseconds.
	 */
	public long startTime = System.currentTimeMillis();

	/**
	 * True once a page record of this map was written, so later records don't count the view
	 * again.
	 */
	public boolean pageCounted = false;

	/**
	 * Raw maps kept in insertion order; a key put again keeps its first place but takes the new
	 * value.
	 */
	public final Map pageData = new LinkedHashMap();
	public final Map goalData = new LinkedHashMap();
	public final Map revenueData = new LinkedHashMap();
	public final Map clickData = new LinkedHashMap();

	public BSMap(BSTracker tracker, String pagePath) {
		this.targetTracker = tracker;
		this.pagePath = pagePath;
	}

	/**
	 * Writes this map's sections, then sends on the main thread.
	 */
	public void send() {
		if (targetTracker != null) {
			targetTracker.writeMap(this);
		}
		new Handler(Looper.getMainLooper()).post(new TransactionSender(this));
	}

	/* goal */
	public boolean containsGoalData(String key) {
		return goalData.containsKey(key);
	}

	public BSMap putGoalData(String key, Object value) {
		goalData.put(key, value);
		return this;
	}

	public BSMap putGoalData(String key, String value) {
		goalData.put(key, value);
		return this;
	}

	public BSMap putGoalDataArray(String key, String[] value) {
		goalData.put(key, value);
		return this;
	}

	/* page */
	public boolean containsPageData(String key) {
		return pageData.containsKey(key);
	}

	public BSMap putPageData(String key, String value) {
		pageData.put(key, value);
		return this;
	}

	public BSMap putPageData(String key, Object value) {
		pageData.put(key, value);
		return this;
	}

	public Object getPageData(String key) {
		return pageData.get(key);
	}

	/**
	 * Any stored value becomes text through String.valueOf, so arrays give their default object
	 * text, not their contents.
	 */
	public String getPageDataString(String key) {
		Object value = pageData.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/* revenue */
	public boolean containsRevenueData(String key) {
		return revenueData.containsKey(key);
	}

	public BSMap putRevenueData(String key, String value) {
		revenueData.put(key, value);
		return this;
	}

	public BSMap putRevenueData(String key, Object value) {
		revenueData.put(key, value);
		return this;
	}

	public BSMap putRevenueDataArray(String key, String[] value) {
		revenueData.put(key, value);
		return this;
	}

	public BSMap putRevenueDataArray(String key, int[] value) {
		revenueData.put(key, value);
		return this;
	}

	/* click */
	public BSMap putClickData(String key, String value) {
		clickData.put(key, value);
		return this;
	}

	/* session */
	public BSMap putSessionReferrer(String url) {
		// Passes true as the second argument. There is no null check here, so targetTracker must
		// be set.
		targetTracker.putSessionReferrer(url, true);
		return this;
	}
}
