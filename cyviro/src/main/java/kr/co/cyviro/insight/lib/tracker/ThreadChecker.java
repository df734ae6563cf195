/*
 * Coordinates per-document completion between threads. Callers add a main count when work starts
 * and a sub marker when it ends, ask checkThreadFinished before moving on, and call
 * removeThreadCheck once the document is done, as DocumentCleanupRunnable does. A separate shared
 * counter hands out delays in whole seconds.
 */
package kr.co.cyviro.insight.lib.tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kr.co.cyviro.insight.CyviRoCore;

/**
 * Static per-document tracking: a main count of started work, a list of finished sub markers, and
 * the time of the last main increment. The maps are plain HashMaps, guarded by the class lock.
 */
public class ThreadChecker {
    /**
     * Document id to an Integer count of main increments.
     */
    static private Map mainCounts = new HashMap();
    /**
     * Document id to a list of true markers, one per sub increment.
     */
    static private Map subCounts = new HashMap();
    /**
     * Document id to the epoch millis of the latest main increment, used for the 30 second cutoff.
     */
    static private Map timestamps = new HashMap();

    /**
     * The count argument is not read; each call adds one and refreshes the key's timestamp, so the
     * 30 second window restarts from the newest main increment.
     */
    static synchronized public void incrementMainCount(String key, int count){
        try{
            int resultCount = 0;
            if(mainCounts.containsKey(key)){
                resultCount = (Integer)mainCounts.get(key);
                resultCount++;
                mainCounts.put(key,resultCount);
            }else{
                resultCount++;
                mainCounts.put(key,1);
            }

            Calendar nowDate = Calendar.getInstance();
            long timestamp = nowDate.getTimeInMillis();
            timestamps.put(key,timestamp);

            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                android.util.Log.i("DEBUG_CYVIRO_THREAD_CHECK","main (  documentId : " + key + ", count : " + mainCounts.get(key) + ")/" + mainCounts.size());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends one marker per call; the list size is the finished count that checkThreadFinished
     * compares against the main count.
     */
    static synchronized public void incrementSubCount(String key){
        try{
            List subThreadResults = null;
            if(subCounts.containsKey(key)){
                subThreadResults = (List) subCounts.get(key);
            }else{
                subThreadResults  = new ArrayList();
            }

            subThreadResults.add(true);
            subCounts.put(key,subThreadResults);

            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                android.util.Log.i("DEBUG_CYVIRO_THREAD_CHECK","subThread (  documentId : " + key + ", count : " + subThreadResults.size() + ")/" + subCounts.size());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when both counts exist, main exceeds sub, and a timestamp exists that is
     * at most 30 seconds old. Example: main 3 and sub 2, with the last main increment 10 seconds
     * ago, give false; 31 seconds ago gives true. A key with no sub markers yet, or one that
     * throws, counts as finished.
     */
    static synchronized public boolean checkThreadFinished(String key){
        boolean result = true;
        try{
            if(mainCounts.containsKey(key) && subCounts.containsKey(key)){
                int mainSize = (Integer) mainCounts.get(key);
                List subThreadResults = (List) subCounts.get(key);

                if(mainSize>subThreadResults.size()) {
                    if(timestamps.containsKey(key)) {
                        long timestamp = (Long) timestamps.get(key);
                        Calendar c = Calendar.getInstance();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(timestamp);
                        calendar.add(Calendar.SECOND, 30);
                        // unfinished sub threads are ignored after 30 seconds
                        if (c.getTimeInMillis() > calendar.getTimeInMillis()) {
                            result = true;
                            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                                android.util.Log.i("DEBUG_CYVIRO_THREAD_CHECK","check(true-timelimit) (  documentId : " + key + ", main : " + mainSize + ", sub : " + subThreadResults.size() + ")" );
                        } else {
                            result = false;
                            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                                android.util.Log.i("DEBUG_CYVIRO_THREAD_CHECK","check(false) (  documentId : " + key + ", main : " + mainSize + ", sub : " + subThreadResults.size() + ")" );
                        }
                    }
                }else{
                    if(CyviRoCore.FLAG_OF_PRINT_LOG)
                        android.util.Log.i("DEBUG_CYVIRO_THREAD_CHECK","check(true)  (  documentId : " + key + ", main : " + mainSize + ", sub : " + subThreadResults.size() + ")" );
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Clears all three entries for a key and skips any that are missing, so repeated calls change
     * nothing further.
     */
    static synchronized public void removeThreadCheck(String key){
        try{
            String deleteInfo = "";
            if (mainCounts.containsKey(key)) {
                deleteInfo += "M";
                mainCounts.remove(key);
            }

            if (subCounts.containsKey(key)) {
                deleteInfo += "S";
                subCounts.remove(key);
            }

            if (timestamps.containsKey(key)) {
                deleteInfo += "T";
                timestamps.remove(key);
            }

            if(CyviRoCore.FLAG_OF_PRINT_LOG)
                android.util.Log.i("DEBUG_CYVIRO_THREAD_CHECK","remove check (" + deleteInfo + ") documentId : " + key );
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared counter behind nextDelay and previousDelay; being atomic, it gives each call a
     * distinct value without the class lock.
     */
    private static AtomicLong sequence = new AtomicLong(0);
    /**
     * Counter values 1 to 10 give 1000 to 10000 ms. From 11 on, the counter keeps rising but the
     * result is 0 until previousDelay brings it back down.
     */
    static public long nextDelay() {
        long result = sequence.incrementAndGet();

        if(result>10)
            result = 0;

        return result * 1000;
    }

    /**
     * Steps the counter back, so a counter of 5 returns 4000. Below zero it returns 1000, but the
     * counter stays negative, so the next nextDelay may return 0.
     */
    static public long previousDelay() {
        long result = sequence.decrementAndGet();

        if(result<0)
            result = 1;

        return result * 1000;
    }
}
