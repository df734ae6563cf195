/*
 * Writes SDK messages to Logcat when CyviRoCore.FLAG_OF_PRINT_LOG is set. log also passes them to
 * a DebugLogTask while Config reports debug; logException only writes a Logcat warning with the
 * stack trace.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;
import android.util.Log;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.Config;

/**
 * Log output of the SDK. Nothing here throws.
 */
public class DebugLog {

	/**
	 * Logs msg when FLAG_OF_PRINT_LOG is set, and also broadcasts it through DebugLogTask while
	 * Config's debugFlag is set.
	 */
	public static void log(String tag, String msg) {
		// Any exception, for example from Config or the task, is dropped, so logging never
		// interrupts the caller.
		try {
			if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.i(tag, String.valueOf(msg));
			Context context = Config.getAppContext();
			if (context != null && Config.getInstance(context).getDebug()) {
				new DebugLogTask(context, tag + " : " + msg).execute();
			}
		} catch (Exception e) {
		}
	}

	public static void log(String msg) {
		log("DEBUG_CYVIRO", msg);
	}

	public static void logException(Exception e) {
		if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.w("DEBUG_CYVIRO", e);
	}

	/**
	 * The tag names the class of source, the object the exception was caught in.
	 */
	public static void logException(Exception e, Object source) {
		if (CyviRoCore.FLAG_OF_PRINT_LOG) Log.w("DEBUG_CYVIRO_" + (source == null ? "" : source.getClass().getSimpleName()), e);
	}
}
