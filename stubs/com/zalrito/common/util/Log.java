/* Stand-in for the platform's log: writes to the console; debug lines only with -Dlog.debug=true. */
package com.zalrito.common.util;

public class Log {
	private static final Log instance = new Log();

	public static Log getInstance() {
		return instance;
	}

	public void logDebug(String message) {
		if (Boolean.getBoolean("log.debug")) {
			System.out.println("DEBUG " + message);
		}
	}

	public void logInfo(String message) {
		System.out.println("INFO " + message);
	}

	public void logError(String message) {
		System.err.println("ERROR " + message);
	}

	public void logError(String message, Throwable e) {
		logError(message + ": " + e);
	}
}
