/*
 * Forwards messages to Android's Log at five levels, each behind its own static flag, so a call at
 * a disabled level does nothing. Verbose and debug start off and are the only levels with setters;
 * info, warn and error stay on. The flags are plain statics shared by every caller.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * Wrapper class to provide debug output to the LogCat for the SDK. This
 * wrapper makes it easier to disable debug logging without having to remove
 * references to the log calls in every file.
 */
public final class DebugLog {

	/**
	 * Verbose and debug stay silent until setVerboseEnabled or setDebugEnabled turns them on.
	 */
	private static boolean verboseEnabled = false;
	private static boolean debugEnabled = false;
	/**
	 * Info, warn and error have no setter here, so they stay enabled for the life of the process.
	 */
	private static boolean infoEnabled = true;
	private static boolean warnEnabled = true;
	private static boolean errorEnabled = true;
	
	public static void verbose(final String tag, final String msg) {
		if (verboseEnabled) {
			Log.v(tag, msg);
		}
	}

	public static void verbose(final String tag, final String msg, final Throwable tr) {
		if (verboseEnabled) {
			Log.v(tag, msg, tr);
		}
	}

	public static void debug(final String tag, final String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(final String tag, final String msg, final Throwable tr) {
		if (debugEnabled) {
			Log.d(tag, msg, tr);
		}
	}

	public static void info(final String tag, final String msg) {
		if (infoEnabled) {
			Log.i(tag, msg);
		}
	}

	public static void info(final String tag, final String msg, final Throwable tr) {
		if (infoEnabled) {
			Log.i(tag, msg, tr);
		}
	}

	public static void warn(final String tag, final String msg) {
		if (warnEnabled) {
			Log.w(tag, msg);
		}
	}

	public static void warn(final String tag, final String msg, final Throwable tr) {
		if (warnEnabled) {
			Log.w(tag, msg, tr);
		}
	}
	
	public static void error(final String tag, final String msg) {
		if (errorEnabled) {
			Log.e(tag, msg);
		}
	}
	
	public static void error(final String tag, final String msg, final Throwable tr) {
		if (errorEnabled) {
			Log.e(tag, msg, tr);
		}
	}
	
	/**
	 * Callers still build their message strings before the call even while this flag is off; only
	 * the Log call is skipped.
	 */
	public static void setDebugEnabled(final boolean debugMode) {
		debugEnabled = debugMode;
	}
	
	public static void setVerboseEnabled(final boolean verboseMode) {
		verboseEnabled = verboseMode;
	}
}
