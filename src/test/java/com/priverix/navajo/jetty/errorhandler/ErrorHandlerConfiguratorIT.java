/*
 * Checks against the running program on its test port that an unknown path is answered with the
 * Navajo error page, which carries the status but echoes neither the requested path nor its query.
 * It also checks that a context handler added and started after startup gets that same handler.
 * The second test first runs the first one, so the HTTP service is known to be serving before the
 * test reaches into Jetty by reflection through the HTTP service's private fields.
 */
package com.priverix.navajo.jetty.errorhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

class ErrorHandlerConfiguratorIT {

	@Test
	void unknownPathGetsNavajoErrorPageWithoutInternals() throws Exception {
		NavajoRuntime.service("org.osgi.service.http.HttpService");
		HttpResponse<String> r = null;
		// Polls for up to about 10 s (100 tries, 100 ms apart) until the body is the Navajo error
		// page, since other handling may answer at first. After the loop r holds the last answer,
		// so a timeout shows up in the assertions below.
		for (int i = 0; i < 100; i++) {
			r = NavajoRuntime.get("/no/such/path?q=%3Cscript%3E");
			if (r.body().contains("Navajo error")) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("Navajo error 404"), r.body());
		// The query decodes to a script tag; neither the tag nor the path may appear, so the page
		// reflects nothing from the request.
		assertFalse(r.body().contains("script"), r.body());
		assertFalse(r.body().contains("/no/such/path"), r.body());
	}

	@Test
	void contextAddedAfterStartGetsNavajoErrorHandler() throws Exception {
		unknownPathGetsNavajoErrorPageWithoutInternals();
		// the runtime's Jetty classes live in its HTTP bundle: reach them the way Felix holds them
		Object http = NavajoRuntime.service("org.osgi.service.http.HttpService");
		Object api = field(field(http, "contextManager"), "context");
		Object root = call(api, "getContextHandler");
		Object server = call(root, "getServer");
		ClassLoader jetty = server.getClass().getClassLoader();
		Class<?> contextClass = jetty.loadClass("org.eclipse.jetty.server.handler.ContextHandler");
		Class<?> collectionClass = jetty.loadClass("org.eclipse.jetty.server.handler.ContextHandlerCollection");
		// getDescendant searches the server's handler tree for the ContextHandlerCollection,
		// taking the class loaded from the server's own loader.
		Object collection = server.getClass().getMethod("getDescendant", Class.class).invoke(server, collectionClass);
		Object later = contextClass.getConstructor(String.class).newInstance("/later");
		collectionClass.getMethod("addHandler", jetty.loadClass("org.eclipse.jetty.server.Handler")).invoke(collection, later);
		call(later, "start");

		// Compared by simple name, because the handler's class comes from the bundle's loader and
		// not from the test class path.
		assertEquals("NavajoErrorHandler", call(later, "getErrorHandler").getClass().getSimpleName());
		HttpResponse<String> r = NavajoRuntime.get("/later/missing");
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("Navajo error 404"), r.body());
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}
}
