/*
 * Stand-in for the host's registry scan: finds, with ClassGraph, the protocol handlers in the extra class loaders on the
 * LooseContext (those loaders only, not their parents) and registers one of each by the protocol it handles.
 */
package com.zalrito.mobilitylab.handshake;

import cc.alcina.framework.common.client.logic.reflection.Registration;
import cc.alcina.framework.common.client.util.LooseContext;
import cc.alcina.framework.entity.util.ClasspathScanner;

import com.zalrito.common.util.Log;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

public class JvmClientRegistryScanner {
	private static final Map<ModelProtocol, ModelProtocolHandler> handlers = new ConcurrentHashMap<>();

	public static ModelProtocolHandler getHandler(ModelProtocol protocol) {
		return handlers.get(protocol);
	}

	public void run() {
		List<ClassLoader> loaders = LooseContext.get(ClasspathScanner.CONTEXT_EXTRA_CLASSLOADERS);
		if (loaders == null || loaders.isEmpty()) {
			return;
		}
		try (ScanResult scan = new ClassGraph().overrideClassLoaders(loaders.toArray(new ClassLoader[0]))
				.ignoreParentClassLoaders().enableAnnotationInfo().scan()) {
			for (Class<?> type : scan.getClassesWithAnnotation(Registration.class.getName()).loadClasses()) {
				if (Arrays.asList(type.getAnnotation(Registration.class).value()).contains(ModelProtocolHandler.class)) {
					try {
						ModelProtocolHandler handler = (ModelProtocolHandler) type.getDeclaredConstructor().newInstance();
						handlers.put(handler.handlesRequest(), handler);
						Log.getInstance().logInfo("Registered " + handler.handlesRequest() + ": " + type.getName());
					} catch (ReflectiveOperationException e) {
						Log.getInstance().logError("Cannot register " + type.getName(), e);
					}
				}
			}
		}
	}
}
