package com.priverix.navajo.server;

/**
 * The settings of this server: its root folder and deployment (e.g. "test", "production").
 */
public interface NavajoConfig {

	public String getRootPath();

	public String getDeployment();
}
