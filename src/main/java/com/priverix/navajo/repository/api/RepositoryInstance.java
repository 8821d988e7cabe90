package com.priverix.navajo.repository.api;

/**
 * The deployment whose scripts this server runs (e.g. "test", "production").
 */
public interface RepositoryInstance {

	public String getDeployment();
}
