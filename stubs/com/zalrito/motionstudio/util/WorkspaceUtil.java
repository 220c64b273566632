/* Stand-in for the host's workspace: the folder given by -Dworkspace (default ./workspace). */
package com.zalrito.motionstudio.util;

import java.io.File;

public class WorkspaceUtil {
	public static String getWorkspacePath() {
		return System.getProperty("workspace", "workspace");
	}

	/**
	 * The working data directory, <workspace>/data.
	 */
	public static File getWorkingDataDirectoryAsFile() {
		return new File(getWorkspacePath(), "data");
	}
}
