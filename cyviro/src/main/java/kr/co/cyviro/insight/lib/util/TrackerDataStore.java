/*
 * Keeps tracking data in memory in a lazily created singleton: a bounded queue of exhibit key and
 * product pairs, and a map of session values. getExhibitData returns stored product codes ordered
 * like the requested keys. applySessionData copies collected session values into InstallInfoStore.
 * clearExhibitData must run before the exhibit methods, since it creates the exhibit map.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.tracker.InstallInfoStore;

public class TrackerDataStore {

	private static TrackerDataStore instance = null;
	InstallInfoStore installInfoStore;
	
	public static TrackerDataStore getInstance() {
		if (instance == null) {
			instance = new TrackerDataStore();
		}
		return instance;
	}
	
	/**
	 * Exhibit Setting
	 */
	private Map exhibitData = null;

	
	public void clearExhibitData() {
		if (exhibitData != null) {
			exhibitData.clear();
		} else {
			exhibitData = new HashMap();
		}
	}

	private final String exhibitKey = "exhibit";
	private final int maxExhibitSize = 40;

	/**
	 * Without a prior clearExhibitData the map is null, the exception is swallowed and the pair is
	 * dropped. The queue keeps the newest 40 pairs, so adding a 41st removes the oldest.
	 */
	public void addExhibit(String analysisKey, String prdCode) {
		try {
			if (!exhibitData.containsKey(exhibitKey)) {
				exhibitData.put(exhibitKey, new LinkedList()); 
			}
			Queue queue = (Queue) exhibitData.get(exhibitKey);
			queue.offer(new String[] { analysisKey, prdCode }); 
			if (queue.size() > maxExhibitSize) {
				queue.poll(); 
			}
		} catch (Exception e) {
		}
	}

	public String[] getExhibitData(List exhibitKey) {
		String[] exhibitData_str = null;
		try {
			List exhibitData_lst = new ArrayList();
			
			if(exhibitKey != null && exhibitKey.size() > 0){
				Queue queue = (Queue) exhibitData.get(this.exhibitKey);

				// Pairs are folded into a map in queue order, so when a key occurs more than once
				// its most recent product code wins.
				Map copy = new HashMap();
				if (queue != null && queue.size() > 0) {
					Object[] arr = queue.toArray();
					if (arr != null && arr.length > 0) {
						for (Object obj : arr) {
							try {
								String[] kv = (String[]) obj;
								copy.put(kv[0], kv[1]);
							} catch (Exception e) {
							}
						}
					}
				}
				if (copy != null) {
					// There is one slot per requested key, in request order, and unknown keys get
					// an empty string: with keys [a, b] and only a stored, the result is [codeA,
					// ""].
					for (String key : (List<String>) exhibitKey) {
						if (copy.containsKey(key)) {
							exhibitData_lst.add((String)copy.get(key));
						} else {
							exhibitData_lst.add("");
						}
					}
				}
			}

			if(CyviRoCore.FLAG_OF_PRINT_LOG){
				DebugLog.log("DEBUG_CYVIRO_EXHIBIT", "EXHIBIT DATA : " + exhibitData_lst.toString());
			}

			exhibitData_str = new String[exhibitData_lst.size()];
			for (int i = 0; i < exhibitData_lst.size(); i++) {
				exhibitData_str[i] = (String)exhibitData_lst.get(i);
			}

		} catch (Exception e) {
			// On failure the result is an array of empty strings, one per requested key.
			exhibitData_str = new String[exhibitKey.size()];
			for (int i = 0; i < exhibitKey.size(); i++) {
				exhibitData_str[i] = "";
			}
		}
		return exhibitData_str;
	}

	/**
	 * sessionData
	 */
	private Map sessionData = null;
	
	public void applySessionData(Context context) {
		installInfoStore = InstallInfoStore.getInstance(context);
		// Values are written one at a time and the map is kept, so a later call writes them again.
		if(sessionData != null && sessionData.size() > 0){
			for(Object key : sessionData.keySet()){
				installInfoStore.setSessionValue((String)key, (String)sessionData.get(key));
			}
		}
		if(CyviRoCore.FLAG_OF_PRINT_LOG){
			DebugLog.log("DEBUG_CYVIRO_INIT_DATA", "APPLY_SESSION_DATA END");
		}
	}
	
	public void setSessionData(String key, String value){
		if(sessionData == null){
			sessionData = new HashMap();
		}
		sessionData.put(key, value);
	}
	
}
