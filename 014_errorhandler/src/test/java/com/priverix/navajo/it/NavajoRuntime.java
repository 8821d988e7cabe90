package com.priverix.navajo.it;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The program as bin/start runs it (runtime/conf/config.properties, the bundles in
 * target/runtime/bundle, the settings in runtime/load), started once in the test JVM on its own
 * port and cache folder.
 */
public final class NavajoRuntime {

	public static final int PORT = Integer.getInteger("navajo.it.port", 18181);

	private static Framework framework;

	private NavajoRuntime() {
	}

	public static synchronized BundleContext context() throws Exception {
		if (framework == null) {
			System.setProperty("felix.config.properties", "file:runtime/conf/config.properties");
			Map<String, String> props = new HashMap<>(Main.loadConfigProperties());
			props.put("org.osgi.framework.storage", "target/it-felix-cache");
			props.put("org.osgi.service.http.port", String.valueOf(PORT));
			Framework f = new FrameworkFactory().newFramework(props);
			f.init();
			AutoProcessor.process(props, f.getBundleContext());
			f.start();
			framework = f;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					f.stop();
					f.waitForStop(10000);
				} catch (Exception e) {
					// the JVM is going anyway
				}
			}));
		}
		return framework.getBundleContext();
	}

	/**
	 * Waits up to 20 s for a service of the type (and filter) and returns it.
	 */
	public static <T> T service(Class<T> type, String filter) throws Exception {
		BundleContext ctx = context();
		for (int i = 0; i < 200; i++) {
			var refs = ctx.getServiceReferences(type, filter);
			if (!refs.isEmpty()) {
				ServiceReference<T> ref = refs.iterator().next();
				return ctx.getService(ref);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " service " + filter);
	}

	/**
	 * A service whose type the test class path does not share with the runtime's bundles.
	 */
	public static Object service(String type) throws Exception {
		BundleContext ctx = context();
		for (int i = 0; i < 200; i++) {
			ServiceReference<?>[] refs = ctx.getAllServiceReferences(type, null);
			if (refs != null) {
				return ctx.getService(refs[0]);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type + " service");
	}

	public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
