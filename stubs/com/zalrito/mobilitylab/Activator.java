/* Stand-in for the host's mobility-lab plug-in state: the application state and the default view, read by the launcher. */
package com.zalrito.mobilitylab;

public class Activator {
	private static String mobilityApplicationState;
	private static String defaultViewID;

	public static String getMobilityApplicationState() {
		return mobilityApplicationState;
	}

	public static void setMobilityApplicationState(String state) {
		mobilityApplicationState = state;
	}

	public static String getDefaultViewID() {
		return defaultViewID;
	}

	public static void setDefaultViewID(String viewId) {
		defaultViewID = viewId;
	}
}
