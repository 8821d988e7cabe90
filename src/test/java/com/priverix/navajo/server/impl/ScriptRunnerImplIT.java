package com.priverix.navajo.server.impl;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * A script registered with the running program runs through its ScriptRunner. The program's
 * classes live in its bundle, so this test reaches them by name.
 */
class ScriptRunnerImplIT {

	@Test
	void registeredScriptFillsTheOutDocument() throws Exception {
		// demo/Greet: copies the in document's Person message to the out document, with a greeting
		NavajoRuntime.registerScript("demo/Greet", access -> {
			Object out = call(access, "getOutDoc");
			Object person = call(call(access, "getInDoc"), "getMessage", "Person");
			Object name = call(call(person, "getProperty", "Name"), "getValue");
			Object factory = call(out.getClass().getClassLoader().loadClass("com.priverix.navajo.document.NavajoFactory"), "getInstance");
			call(person, "addProperty", call(factory, "createProperty", out, "Greeting", "string", "Hello " + name, "", "out"));
			call(out, "addMessage", person);
		});

		Object access = NavajoRuntime.runScript("demo/Greet",
				"<tml><message name=\"Person\"><property name=\"Name\" type=\"string\" value=\"Ada\"/></message></tml>");

		assertEquals("Ok", call(access, "getStatus").toString());
		Object out = call(access, "getOutDoc");
		StringWriter xml = new StringWriter();
		call(out, "write", xml);
		assertTrue(xml.toString().contains("name=\"Greeting\" type=\"string\" direction=\"out\" value=\"Hello Ada\""), xml.toString());
		StringWriter json = new StringWriter();
		Object jsonTml = call(out.getClass().getClassLoader().loadClass("com.priverix.navajo.document.json.JSONTMLFactory"), "getInstance");
		call(jsonTml, "format", out, json, false);
		assertTrue(json.toString().replaceAll("\\s", "").contains("{\"Person\":{\"Name\":\"Ada\",\"Greeting\":\"HelloAda\"}}"), json.toString());
	}
}
