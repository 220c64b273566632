/*
 * Starts the program under a product other than the plug-in's own, with an extra bundle taken from
 * the test resources. It expects the host's application state, product name and default view to
 * stay null, and no protocol to have a handler. It then expects the plug-in's Activator context to
 * be set until the bundle stops.
 */
package com.zalrito.mtbi;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalrito.mobilitylab.Application;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bundle start on another product: the host state is left alone and no handler of the plug-in is registered.
 */
public class OtherProductTest {
	@TempDir
	Path workspace;

	@Test
	void otherProductKeepsHostStateAndStopClearsTheContext() throws Exception {
		String otherBundle = Paths.get(getClass().getResource("/otherproduct").toURI()).toString();
		TestHost.start(workspace, "com.zalrito.other.product", otherBundle);
		assertNull(com.zalrito.mobilitylab.Activator.getMobilityApplicationState());
		assertNull(com.zalrito.motionstudio.Activator.getProductName());
		assertNull(com.zalrito.mobilitylab.Activator.getDefaultViewID());
		for (ModelProtocol protocol : ModelProtocol.values()) {
			assertNull(JvmClientRegistryScanner.getHandler(protocol));
		}

		// The class is loaded through the running bundle so that the static context read is the
		// one that bundle set. invoke(null) works only because getContext is static.
		Method getContext = Application.plugin.loadClass(Activator.class.getName()).getMethod("getContext");
		assertNotNull(getContext.invoke(null));
		// After stop, the same static getter must return null.
		Application.plugin.stop();
		assertNull(getContext.invoke(null));
	}
}
