/* Stand-in for the platform's text file helpers. */
package com.zalrito.common.jvm.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {
	public static String readTextFile(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text, creating missing parent folders.
	 */
	public static void writeTextFile(String text, String path) throws IOException {
		Path file = Paths.get(path).toAbsolutePath();
		Files.createDirectories(file.getParent());
		Files.writeString(file, text, StandardCharsets.UTF_8);
	}
}
