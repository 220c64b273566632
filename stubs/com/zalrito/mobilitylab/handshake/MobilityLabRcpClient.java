/* Stand-in for the host's client: holds the launcher of the registry scan, which a plug-in may replace. */
package com.zalrito.mobilitylab.handshake;

public class MobilityLabRcpClient {
	public interface RegistryScannerLauncher {
		void run();
	}

	/**
	 * Scans with no extra class loader.
	 */
	public static RegistryScannerLauncher registryScannerLauncher = () -> new JvmClientRegistryScanner().run();
}
