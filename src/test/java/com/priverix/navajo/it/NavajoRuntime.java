package com.priverix.navajo.it;

import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Hashtable;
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

	/**
	 * The body of a script: runs with the program's Access object.
	 */
	public interface ScriptBody {
		void run(Object access) throws Exception;
	}

	/**
	 * Registers a CompiledScript service under the name, as a deployment would.
	 */
	public static void registerScript(String name, ScriptBody body) throws Exception {
		ClassLoader program = service("com.priverix.navajo.server.ScriptRunner").getClass().getClassLoader();
		Class<?> scriptType = program.loadClass("com.priverix.navajo.script.api.CompiledScript");
		Object script = Proxy.newProxyInstance(program, new Class<?>[] { scriptType }, (proxy, m, args) -> {
			if (!m.getName().equals("run")) {
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
			body.run(args[0]);
			return null;
		});
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("script.name", name);
		context().registerService(scriptType.getName(), script, props);
	}

	/**
	 * Runs the script through the program's ScriptRunner with the TML as in document; returns the
	 * program's Access.
	 */
	public static Object runScript(String name, String inTml) throws Exception {
		Object runner = service("com.priverix.navajo.server.ScriptRunner");
		ClassLoader program = runner.getClass().getClassLoader();
		Object factory = call(program.loadClass("com.priverix.navajo.document.NavajoFactory"), "getInstance");
		Object access = program.loadClass("com.priverix.navajo.script.api.Access").getConstructor().newInstance();
		call(access, "setScript", name);
		call(access, "setInDoc", call(factory, "createNavajo", new ByteArrayInputStream(inTml.getBytes(StandardCharsets.UTF_8))));
		call(runner, "runOrDelayScript", access);
		return access;
	}

	/**
	 * Calls the public method of that name whose parameters take the arguments, on a runtime
	 * object (the test class path does not share the program's classes); a Class target calls a
	 * static method.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m, args)) {
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean accepts(Method m, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Class<?> p = m.getParameterTypes()[i];
			if (args[i] != null && !p.isPrimitive() && !p.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
