package com.priverix.navajo.server.impl;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.priverix.navajo.repository.api.RepositoryInstance;
import com.priverix.navajo.server.NavajoConfig;

/**
 * The NavajoConfig (and RepositoryInstance) service from the settings rootPath and deployment; getInstance() gives the
 * active one to code outside the components. The service is registered once the settings are in,
 * so whoever depends on the service finds getInstance() set.
 */
public class NavajoConfigComponent implements NavajoConfig, RepositoryInstance {

	private static volatile NavajoConfigComponent instance;

	private String rootPath;
	private String deployment;

	public static NavajoConfigComponent getInstance() {
		return instance;
	}

	private ServiceRegistration<?> registration;

	public void activate(BundleContext context, Map<String, Object> settings) {
		rootPath = (String) settings.getOrDefault("rootPath", ".");
		deployment = (String) settings.get("deployment");
		instance = this;
		registration = context.registerService(new String[] { NavajoConfig.class.getName(), RepositoryInstance.class.getName() }, this, null);
	}

	public void deactivate() {
		registration.unregister();
		instance = null;
	}

	@Override
	public String getRootPath() {
		return rootPath;
	}

	@Override
	public String getDeployment() {
		return deployment;
	}
}
