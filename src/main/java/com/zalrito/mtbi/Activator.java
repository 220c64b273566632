/*
 * On bundle start, stores the bundle context in a static field and, only when the running product
 * ID is "com.zalrito.mtbi.product", pushes this plugin's application name, product name, bundle
 * version and default view ID into the shared mobilitylab and motionstudio activators. It also
 * installs a registry scanner launcher. The launcher makes this bundle's class loader visible to
 * ClasspathScanner through LooseContext, times the scan with MetricLogging, and then restores the
 * context. stop clears the stored context.
 */
package com.zalrito.mtbi;

import cc.alcina.framework.common.client.util.LooseContext;
import cc.alcina.framework.entity.MetricLogging;
import cc.alcina.framework.entity.util.ClasspathScanner;

import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;
import com.zalrito.mobilitylab.handshake.MobilityLabRcpClient;

import java.util.Collections;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	/**
	 * Static and shared by every caller of getContext; it is null before start runs and again
	 * after stop.
	 */
	private static BundleContext context;

	public static final String PLUGIN_ID = "com.zalrito.mtbi";
	public static final String APPLICATION_NAME = "MOVEO_MTBI";
	public static final String PRODUCT_NAME = "Moveo mTBI";
	public static final String VIEW_ID = "com.zalrito.mtbi.MtbiView";

	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		if (Platform.getProduct().getId().equals("com.zalrito.mtbi.product")) {
			com.zalrito.mobilitylab.Activator.setMobilityApplicationState(APPLICATION_NAME);
			com.zalrito.motionstudio.Activator.setProductName(PRODUCT_NAME);
			// The bundle version is turned into a string, so the product version always matches
			// this bundle's manifest version.
			com.zalrito.motionstudio.Activator.setProductVersion(bundleContext.getBundle().getVersion().toString());
			com.zalrito.mobilitylab.Activator.setDefaultViewID(VIEW_ID);
			MobilityLabRcpClient.registryScannerLauncher = new MobilityLabRcpClient.RegistryScannerLauncher() {
				// scans the registry with this bundle's class loader added to the classpath scanner
				@Override
				public void run() {
					try {
						// The extra class loader stays visible only between this push and the pop
						// in the finally block, which keeps the LooseContext stack balanced even
						// when the scan throws.
						LooseContext.pushWithKey(ClasspathScanner.CONTEXT_EXTRA_CLASSLOADERS,
								Collections.singletonList(this.getClass().getClassLoader()));
						MetricLogging.get().start("scan-registry");
						new JvmClientRegistryScanner().run();
					} catch (Throwable e) {
						// Scan failures are printed and swallowed, so whoever runs the launcher
						// never sees an exception.
						e.printStackTrace();
					} finally {
						MetricLogging.get().end("scan-registry");
						LooseContext.pop();
					}
				}
			};
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		Activator.context = null;
	}
}
