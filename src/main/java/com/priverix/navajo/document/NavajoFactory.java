package com.priverix.navajo.document;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import com.priverix.navajo.document.base.BaseNavajoFactoryImpl;

/**
 * Creates the documents and their parts. One instance at a time, made on first use;
 * resetImplementation() drops it, together with its settings.
 */
public abstract class NavajoFactory {

	private static volatile NavajoFactory instance;

	private volatile boolean sandboxMode;
	private volatile File tempDir = new File(System.getProperty("java.io.tmpdir"));

	public static NavajoFactory getInstance() {
		NavajoFactory f = instance;
		if (f == null) {
			synchronized (NavajoFactory.class) {
				if (instance == null) {
					instance = new BaseNavajoFactoryImpl();
				}
				f = instance;
			}
		}
		return f;
	}

	public static synchronized void resetImplementation() {
		instance = null;
	}

	public void setSandboxMode(boolean sandboxMode) {
		this.sandboxMode = sandboxMode;
	}

	public File getTempDir() {
		return tempDir;
	}

	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	public abstract Navajo createNavajo();

	/**
	 * Reads a TML (XML) document.
	 */
	public abstract Navajo createNavajo(InputStream in);

	public abstract Message createMessage(Navajo n, String name);

	public abstract Message createMessage(Navajo n, String name, String type);

	public abstract Property createProperty(Navajo n, String name, String type, String value, String description, String direction);

	/**
	 * An operation served by a script; the description is for people and is not kept.
	 */
	public Operation createOperation(Navajo n, String method, String script, Set<String> scopes, String description) {
		return new Operation(method, script, scopes);
	}
}
