/* Stand-in for the host's application properties, read from <workspace>/application.properties. */
package com.zalrito.motionstudio.properties;

import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class ApplicationPropertyManager {
	private static final ApplicationPropertyManager instance = new ApplicationPropertyManager();

	public static ApplicationPropertyManager getInstance() {
		return instance;
	}

	/**
	 * The value of the key, or "" when the key or the file is missing.
	 */
	public String getPropertyValue(String key) {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(WorkspaceUtil.getWorkspacePath(), "application.properties"))) {
			properties.load(reader);
		} catch (IOException e) {
			// no file: no properties
		}
		return properties.getProperty(key, "");
	}
}
