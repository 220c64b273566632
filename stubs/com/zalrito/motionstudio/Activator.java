/* Stand-in for the host's motion-studio plug-in state: product name and version, and the port Jetty got. */
package com.zalrito.motionstudio;

public class Activator {
	private static String productName;
	private static String productVersion;
	private static int jettyPort;

	public static String getProductName() {
		return productName;
	}

	public static void setProductName(String name) {
		productName = name;
	}

	public static String getProductVersion() {
		return productVersion;
	}

	public static void setProductVersion(String version) {
		productVersion = version;
	}

	public static int getJettyPort() {
		return jettyPort;
	}

	public static void setJettyPort(int port) {
		jettyPort = port;
	}
}
