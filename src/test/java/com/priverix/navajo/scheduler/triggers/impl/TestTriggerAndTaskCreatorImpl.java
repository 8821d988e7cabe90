/*
 * Tests trigger creation without an OSGi framework. A TriggerAndTaskCreatorImpl is activated with
 * task settings and handed to a DatabaseTriggerFactory. The factory is then activated on a proxy
 * BundleContext that records each registration, and deactivate should unregister what was
 * registered. The second test calls createTrigger directly to check how a definition is split into
 * datasource, table and consumer count.
 */
package com.priverix.navajo.scheduler.triggers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.priverix.navajo.dbreplication.trigger.DatabaseTriggerFactory;
import com.priverix.navajo.scheduler.triggers.IllegalTriggerException;

/**
 * Tasks from the settings turned into database triggers by the "database" factory, as DS wires
 * them; the framework is a recording BundleContext.
 */
class TestTriggerAndTaskCreatorImpl {

	private final List<String> registered = new ArrayList<>();
	private final List<String> unregistered = new ArrayList<>();

	private BundleContext framework() {
		// Every call on the proxy is treated as a service registration whose third argument is the
		// properties Dictionary. It records "id datasource table tenant" and returns a
		// ServiceRegistration proxy that records the same text when any of its methods is called.
		return (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class }, (p, m, args) -> {
			Dictionary<?, ?> props = (Dictionary<?, ?>) args[2];
			String service = props.get("id") + " " + props.get("datasource") + " " + props.get("table") + " " + props.get("tenant");
			registered.add(service);
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServiceRegistration.class }, (r, u, none) -> unregistered.add(service));
		});
	}

	@Test
	void theFactorysTasksBecomeTriggerServicesUntilItLeaves() {
		TriggerAndTaskCreatorImpl creator = new TriggerAndTaskCreatorImpl();
		// Task a uses datasource ds, table orders and a number after the slash; b has one '|' too
		// many; c uses the timer factory.
		creator.activate(Map.of("task.a.trigger", "database:ds|orders/4", "task.a.tenant", "t1", "task.a.script", "s/A", "task.b.trigger", "database:a|b|c",
				"task.c.trigger", "timer:10s", "service.pid", "navajo.scheduler.tasks"));
		DatabaseTriggerFactory factory = new DatabaseTriggerFactory();
		factory.setTriggerAndTaskCreator(creator);
		factory.activate(framework());
		// b has three '|' parts and is refused; c is another factory's
		assertEquals(List.of("a ds orders t1"), registered);
		// Unregistering through the recorded registration puts a's entry into unregistered, so the
		// list matches registered.
		factory.deactivate();
		assertEquals(List.of("a ds orders t1"), unregistered);
	}

	@Test
	void aDefinitionNamesTheTableAndOptionallyDatasourceAndConsumers() throws Exception {
		DatabaseTriggerFactory factory = new DatabaseTriggerFactory();
		// With only a table name, the datasource is empty and the consumer count defaults to 1.
		var trigger = (com.priverix.navajo.dbreplication.trigger.NavajoDatabaseTrigger) factory.createTrigger("orders", "t1", "x");
		assertEquals("orders", trigger.getTableName());
		assertEquals(java.util.Optional.empty(), trigger.getDatasourceName());
		assertEquals(1, trigger.getConsumerCount());
		assertThrows(IllegalTriggerException.class, () -> factory.createTrigger("a|b|c", "t1", "x"));
		// The part after '/' is parsed as a number, so text there throws NumberFormatException
		// rather than IllegalTriggerException.
		assertThrows(NumberFormatException.class, () -> factory.createTrigger("orders/many", "t1", "x"));
	}
}
