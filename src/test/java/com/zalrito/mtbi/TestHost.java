/*
 * Runs the program in-process. start sets the workspace and product system properties and calls
 * Application.start. After that, write puts files into that workspace, get and post send HTTP
 * requests to the Jetty port the host Activator reports, and json checks for status 200 and parses
 * the body. dispatchUntil runs the SWT event loop until a condition holds. start must come first,
 * because workspace is null until then.
 */
package com.zalrito.mtbi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.mobilitylab.Application;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * Starts the program the way the launcher does, on a workspace in a temporary folder, and talks to it.
 */
public class TestHost {
	/**
	 * Static, so the latest start call sets it for every test class in the same JVM.
	 */
	public static Path workspace;

	public static void start(Path folder, String product, String... extraBundles) throws Exception {
		workspace = folder;
		// Both properties are set before Application.start is called, so they are in place during
		// the start.
		System.setProperty("workspace", folder.toString());
		System.setProperty("eclipse.product", product);
		Application.start(extraBundles);
	}

	public static void write(String name, String text) throws IOException {
		Path file = workspace.resolve(name);
		// Parent folders are created so that names with subfolders work; an existing file's
		// content is replaced.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	private static String url(String path) {
		// The port is read again for each request from the running program.
		return "http://localhost:" + com.zalrito.motionstudio.Activator.getJettyPort() + path;
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url(path))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * POSTs the parameters (name, value, name, value …) to the plug-in's servlet.
	 */
	public static HttpResponse<String> post(String... parameters) throws Exception {
		StringJoiner form = new StringJoiner("&");
		// Parameters come in name/value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException at parameters[i + 1]. Only values are URL-encoded. For
		// example, ("protocol", "save", "x", "a b") gives "protocol=save&x=a+b".
		for (int i = 0; i < parameters.length; i += 2) {
			form.add(parameters[i] + "=" + URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
		}
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url("/moveo_mtbi/protocol")))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The body of a successful answer as JSON.
	 */
	public static JsonNode json(HttpResponse<String> response) throws IOException {
		// The body is the failure message, so a server error's text shows when the status isn't
		// 200.
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readTree(response.body());
	}

	/**
	 * Runs the event loop until the condition holds, for 20 s at most.
	 */
	public static boolean dispatchUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// readAndDispatch returns false when no event was pending, and the 10 ms sleep then
			// keeps the loop from spinning. A condition that is already true returns true at once,
			// without dispatching.
			if (!Display.getDefault().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		return true;
	}
}
