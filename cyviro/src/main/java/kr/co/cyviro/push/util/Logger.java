/*
 * Writes Android log entries whose tag starts with the calling class's simple name, method and
 * line number, found by walking the current thread's stack trace past the Logger frames. The
 * shorter overloads pass a null tag and throwable.
 */
package kr.co.cyviro.push.util;

import android.util.Log;

public class Logger {

	public static void log(LogLevel logLevel, String tag, String msg, Throwable tr) {
		// Fallback frame index, used if the loop never reaches a frame past Logger.
		final int MSG_STACK = 3;
		int currentIndex = MSG_STACK;

		StackTraceElement[] arrays = Thread.currentThread().getStackTrace();
		String currentClazz = Logger.class.getPackage().getName();
		String clazz = Logger.class.getName();

		// Find the first stack frame after the Logger frames, i.e. the caller
		if (arrays != null) {
			boolean isLoggerPassed = false;
			// Frames run innermost first: the first Logger frame sets the flag, and the next
			// non-Logger frame is the caller, so an overload's extra Logger frame is skipped too.
			for (int i = 0, size = arrays.length; i < size ; i++) {
				currentClazz = Thread.currentThread().getStackTrace()[i].getClassName();
				if (clazz.equals(Thread.currentThread().getStackTrace()[i].getClassName()))
					isLoggerPassed = true;

				if (isLoggerPassed && !(clazz.equals(currentClazz))) {
					currentIndex = i;
					break;
				}
			}
		}

		String fullClassName = Thread.currentThread().getStackTrace()[currentIndex].getClassName();
		String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
		String methodName = Thread.currentThread().getStackTrace()[currentIndex].getMethodName();
		int lineNumber = Thread.currentThread().getStackTrace()[currentIndex].getLineNumber();
		// A null tag gives only the location, e.g. Foo.bar(42); otherwise Foo.bar(42): Push.
		tag = (tag == null) ? "" : ": " + tag;
		tag = className + "." + methodName + "(" + lineNumber + ")" + tag;

		switch (logLevel) {
		case TRACE:
			Log.v(tag, msg, tr);
			break;

		case DEBUG:
			Log.d(tag, msg, tr);
			break;

		case INFO:
			Log.i(tag, msg, tr);
			break;

		case WARN:
			Log.w(tag, msg, tr);
			break;

		case ERROR:
			Log.e(tag, msg, tr);
			break;

		case FATAL:
			// Log.wtf may do more than write an entry, depending on platform settings.
			Log.wtf(tag, msg, tr);
			break;

		default:
			Log.i(tag, msg, tr);
			break;
		}
	}

	public static void log(LogLevel logLevel, String tag, String msg) {
		log(logLevel, tag, msg, null);
	}

	public static void log(LogLevel logLevel, String msg) {
		log(logLevel, null, msg, null);
	}
}
