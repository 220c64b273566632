/* Stand-in for the host's logging helpers, handing on to the platform's log. */
package com.zalrito.motionstudio.util;

import com.zalrito.common.util.Log;

public class LoggingUtil {
	public static void logInfo(String message) {
		Log.getInstance().logInfo(message);
	}

	public static void logEntry(int severity, String pluginId, String message, Throwable e) {
		Log.getInstance().logError(pluginId + " (severity " + severity + ") " + message, e);
	}
}
