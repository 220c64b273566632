/*
 * Starts the program once for the class under the plug-in's own product, on a temporary workspace.
 * It then checks three things: the host state and protocol handlers set at bundle start, the
 * default view's pages and configured flag, and plug-in pages served over HTTP. All tests share
 * the one running program. The view test rewrites application.properties to V2.1, and that change
 * stays for any test that runs after it.
 */
package com.zalrito.mtbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrito.common.util.FeatureList;
import com.zalrito.mobilitylab.Application;
import com.zalrito.mobilitylab.cs.device.TrialRecordingState;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.mobilitylab.views.MobilityLabView;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the mTBI product: bundle start, main view and plug-in content.
 */
public class StartTest {
	@TempDir
	static Path workspace;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start(workspace, "com.zalrito.mtbi.product");
		// Written after the start. The view test shows the file is read when the default view
		// opens, because rewriting it and opening again changes isConfigured.
		TestHost.write("application.properties", "configured_hardware_type=V2\n");
	}

	@Test
	void bundleStartSetsHostStateAndRegistersTheHandlers() throws Exception {
		assertEquals("MOVEO_MTBI", com.zalrito.mobilitylab.Activator.getMobilityApplicationState());
		assertEquals("Moveo mTBI", com.zalrito.motionstudio.Activator.getProductName());
		assertEquals(Application.plugin.getVersion().toString(), com.zalrito.motionstudio.Activator.getProductVersion());
		assertEquals("com.zalrito.mtbi.MtbiView", com.zalrito.mobilitylab.Activator.getDefaultViewID());
		// Every protocol must have a handler, and its class loader must be the one from the
		// bundle's wiring. The protocol name is the failure message.
		for (ModelProtocol protocol : ModelProtocol.values()) {
			// found through the bundle's own class loader
			assertSame(Application.plugin.adapt(org.osgi.framework.wiring.BundleWiring.class).getClassLoader(),
					JvmClientRegistryScanner.getHandler(protocol).getClass().getClassLoader(), protocol.name());
		}
	}

	@Test
	void mainViewShowsLoadingPageThenMainPageWhenDataIsReady() throws Exception {
		Shell shell = Application.openDefaultView();
		MobilityLabView view = (MobilityLabView) MobilityLabServlet.getView();
		// The browser is expected to be the shell's first child.
		Browser browser = (Browser) shell.getChildren()[0];
		assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE), shell.getBackground());
		assertTrue(browser.getUrl().endsWith("/mobility_clinic/html/loading.html"), browser.getUrl());
		assertEquals(TrialRecordingState.IDLE, view.getStateMachine().getTrialRecordingState());
		assertTrue(view.isConfigured());

		// The switch from the loading page to main.html happens only while the SWT event loop
		// runs, so the test dispatches events for up to 20 s.
		assertTrue(TestHost.dispatchUntil(() -> browser.getUrl().endsWith("/moveo_mtbi/html/main.html")));
		assertEquals(List.of("MOBILITY_LAB_V2_RESEARCH", "MOBILITY_LAB_KINEMATICS"), FeatureList.getInstance().getFeatures());

		// With an unknown hardware type, a newly opened view, fetched again from the servlet,
		// reports that it is not configured.
		TestHost.write("application.properties", "configured_hardware_type=V2.1\n");
		Application.openDefaultView();
		assertFalse(((MobilityLabView) MobilityLabServlet.getView()).isConfigured());
	}

	@Test
	void pluginContentIsServedFromTheBundle() throws Exception {
		HttpResponse<String> page = TestHost.get("/moveo_mtbi/html/main.html");
		assertEquals(200, page.statusCode());
		// The page must contain script that calls uiRequest and names get_live_metrics; a missing
		// file under the same folder gives 404.
		assertTrue(page.body().contains("uiRequest(") && page.body().contains("get_live_metrics"));
		assertEquals(404, TestHost.get("/moveo_mtbi/html/missing.html").statusCode());
	}
}
