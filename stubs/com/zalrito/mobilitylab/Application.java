/*
 * Stand-in for the host application (Mobility Lab / Motion Studio), which is not to be had: a short launcher. It starts
 * an embedded Equinox with the Eclipse runtime and the plug-in, runs the registry scan, serves the plug-in's servlet and
 * the host's pages with Jetty, and shows the default view in an SWT shell.
 * Options: -Dworkspace (default ./workspace), -Djetty.port (0: any free port), -Declipse.product.
 */
package com.zalrito.mobilitylab;

import com.zalrito.mobilitylab.handshake.MobilityLabRcpClient;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.mobilitylab.views.ViewBase;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.IntStream;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import io.github.classgraph.ClassGraph;

public class Application {
	/**
	 * The Eclipse runtime jars, found on the class path.
	 */
	private static final String RUNTIME_BUNDLES = ".*/(org\\.eclipse\\.(core\\.(runtime|jobs|contenttype)"
			+ "|equinox\\.(common|registry|app|preferences))|org\\.osgi\\.service\\.prefs)-[^/]*\\.jar";
	/**
	 * The stand-in and library packages that bundles take from the class path.
	 */
	private static final String BOOT_DELEGATION = "com.zalrito,com.zalrito.mobilitylab,com.zalrito.mobilitylab.*,"
			+ "com.zalrito.motionstudio,com.zalrito.motionstudio.*,com.zalrito.common.*,com.zalrito.algorithms.*,"
			+ "com.zalrito.swig,cc.alcina.*,ncsa.*,org.eclipse.swt,org.eclipse.swt.*,javax.servlet,javax.servlet.*,"
			+ "com.fasterxml.*,org.apache.commons.*";
	private static final String ELEMENT = "org.eclipse.core.runtime.IConfigurationElement";

	public static Framework framework;
	public static Bundle plugin;
	public static Server server;

	public static void main(String[] args) throws Exception {
		start();
		Shell shell = openDefaultView();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				shell.getDisplay().sleep();
			}
		}
		stop();
	}

	/**
	 * Starts the framework with the runtime, the extra bundles (folders) and the plug-in, runs the registry scan and
	 * starts Jetty.
	 */
	public static void start(String... extraBundles) throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put("eclipse.product", System.getProperty("eclipse.product", "com.zalrito.mtbi.product"));
		properties.put("eclipse.noRegistryCache", "true");
		properties.put("eclipse.application.launchDefault", "false");
		properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString());
		properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
		properties.put(Constants.FRAMEWORK_BOOTDELEGATION, BOOT_DELEGATION);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (URI uri : new ClassGraph().getClasspathURIs()) {
			if (uri.getPath().matches(RUNTIME_BUNDLES)) {
				bundles.add(context.installBundle(uri.toString()));
			}
		}
		for (String extraBundle : extraBundles) {
			bundles.add(context.installBundle("reference:" + new File(extraBundle).toURI()));
		}
		plugin = context.installBundle("reference:" + Application.class.getProtectionDomain().getCodeSource().getLocation());
		bundles.add(plugin);
		for (Bundle bundle : bundles) {
			bundle.start();
		}

		MobilityLabRcpClient.registryScannerLauncher.run();

		ServletContextHandler handler = new ServletContextHandler();
		for (Object servlet : getElements("servlet")) {
			handler.addServlet(new ServletHolder((Servlet) call(ELEMENT, servlet, "createExecutableExtension", "class")),
					call(ELEMENT, servlet, "getAttribute", "alias") + "/*");
		}
		handler.addServlet(MobilityLabServlet.class, "/mobility_clinic/*");
		server = new Server(Integer.getInteger("jetty.port", 0));
		server.setHandler(handler);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		com.zalrito.motionstudio.Activator.setJettyPort(port);
		System.out.println("Serving on http://localhost:" + port + "/");
	}

	/**
	 * Opens a shell titled with the product name and version, showing the default view.
	 */
	public static Shell openDefaultView() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		shell.setText(com.zalrito.motionstudio.Activator.getProductName() + " "
				+ com.zalrito.motionstudio.Activator.getProductVersion());
		shell.setSize(1280, 800);
		for (Object element : getElements("view")) {
			if (call(ELEMENT, element, "getAttribute", "id").equals(Activator.getDefaultViewID())) {
				ViewBase view = (ViewBase) call(ELEMENT, element, "createExecutableExtension", "class");
				MobilityLabServlet.setView(view);
				view.createPartControl(shell);
			}
		}
		shell.open();
		return shell;
	}

	public static void stop() throws Exception {
		server.stop();
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * The plug-in's configuration elements of that name, from the extension registry inside the framework.
	 */
	private static List<Object> getElements(String name) throws Exception {
		Object registry = call("org.eclipse.core.runtime.Platform", null, "getExtensionRegistry");
		Object contributor = call("org.eclipse.core.runtime.ContributorFactoryOSGi", null, "createContributor", plugin);
		List<Object> elements = new ArrayList<>();
		for (Object extension : (Object[]) call("org.eclipse.core.runtime.IExtensionRegistry", registry, "getExtensions",
				contributor)) {
			for (Object element : (Object[]) call("org.eclipse.core.runtime.IExtension", extension,
					"getConfigurationElements")) {
				if (name.equals(call(ELEMENT, element, "getName"))) {
					elements.add(element);
				}
			}
		}
		return elements;
	}

	/**
	 * Calls a method of a runtime type as the plug-in sees it (the launcher's own copy of the runtime is another).
	 */
	private static Object call(String type, Object target, String name, Object... args) throws Exception {
		for (Method method : plugin.loadClass(type).getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length
					&& IntStream.range(0, args.length).allMatch(i -> method.getParameterTypes()[i].isInstance(args[i]))) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(type + "." + name);
	}
}
