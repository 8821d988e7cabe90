package com.priverix.navajo.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * A script registered with the running program runs through its ScriptRunner. The program's
 * classes live in its bundle, so this test reaches them by name.
 */
class ScriptRunnerImplIT {

	@Test
	void registeredScriptFillsTheOutDocument() throws Exception {
		Object runner = NavajoRuntime.service("com.priverix.navajo.server.ScriptRunner");
		ClassLoader program = runner.getClass().getClassLoader();
		Class<?> scriptType = program.loadClass("com.priverix.navajo.script.api.CompiledScript");
		// demo/Greet: copies the in document's Person message to the out document, with a greeting
		Object script = Proxy.newProxyInstance(program, new Class<?>[] { scriptType }, (proxy, m, args) -> {
			if (!m.getName().equals("run")) {
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
			Object in = call(args[0], "getInDoc");
			Object out = call(args[0], "getOutDoc");
			Object person = call(in, "getMessage", "Person");
			Object name = call(call(person, "getProperty", "Name"), "getValue");
			Object greeting = call(factory(program), "createProperty", out, "Greeting", "string", "Hello " + name, "", "out");
			call(person, "addProperty", greeting);
			return call(out, "addMessage", person);
		});
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("script.name", "demo/Greet");
		NavajoRuntime.context().registerService(scriptType.getName(), script, props);

		String tml = "<tml><message name=\"Person\"><property name=\"Name\" type=\"string\" value=\"Ada\"/></message></tml>";
		Object in = call(factory(program), "createNavajo", new ByteArrayInputStream(tml.getBytes(StandardCharsets.UTF_8)));
		Object access = program.loadClass("com.priverix.navajo.script.api.Access").getConstructor().newInstance();
		call(access, "setScript", "demo/Greet");
		call(access, "setInDoc", in);
		call(runner, "runOrDelayScript", access);

		assertEquals("Ok", call(access, "getStatus").toString());
		Object out = call(access, "getOutDoc");
		StringWriter xml = new StringWriter();
		call(out, "write", xml);
		assertTrue(xml.toString().contains("name=\"Greeting\" type=\"string\" direction=\"out\" value=\"Hello Ada\""), xml.toString());
		StringWriter json = new StringWriter();
		Object jsonTml = call(program.loadClass("com.priverix.navajo.document.json.JSONTMLFactory"), "getInstance");
		call(jsonTml, "format", out, json, false);
		assertTrue(json.toString().replaceAll("\\s", "").contains("{\"Person\":{\"Name\":\"Ada\",\"Greeting\":\"HelloAda\"}}"), json.toString());
	}

	private static Object factory(ClassLoader program) throws Exception {
		return call(program.loadClass("com.priverix.navajo.document.NavajoFactory"), "getInstance");
	}

	/**
	 * Calls the public method of that name whose parameter count matches; a Class target calls a
	 * static method.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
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
