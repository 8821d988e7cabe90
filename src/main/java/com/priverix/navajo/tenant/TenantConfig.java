package com.priverix.navajo.tenant;

import java.util.List;
import java.util.Map;

/**
 * The tenants this server serves, from the setting "tenants" (comma separated).
 */
public class TenantConfig {

	private List<String> tenants = List.of();

	public void activate(Map<String, Object> settings) {
		String names = (String) settings.getOrDefault("tenants", "");
		tenants = names.isBlank() ? List.of() : List.of(names.trim().split("\\s*,\\s*"));
	}

	public List<String> getTenants() {
		return tenants;
	}
}
