/*
 * Registers the Firebase adapters as a Navajo extension whose definition is read from
 * firebaseadapters.xml beside this class. It declares no includes, dependencies, connector,
 * project or classloader, and is not a main implementation.
 */
package com.priverix.navajo.enterprise.firebase.adapters;

import java.io.InputStream;
import java.util.List;

import navajo.ExtensionDefinition;

public class FirebaseAdapterLibrary implements ExtensionDefinition {

	private static final long serialVersionUID = 5521447611471062039L;

	@Override
	public InputStream getDefinitionAsStream() {
		// Resolved relative to this class's package; returns null when the resource is absent.
		return getClass().getResourceAsStream("firebaseadapters.xml");
	}

	@Override
	public String[] getIncludes() {
		return null;
	}

	@Override
	public String getDescription() {
		return "Firebase Adapter Library";
	}

	@Override
	public String getId() {
		return "FirebaseAdapters";

	}

	@Override
	public boolean isMainImplementation() {
		return false;
	}

	@Override
	public String requiresMainImplementation() {
		return null;
	}
	
    @Override
    public List<String> getRequiredExtensions() {
        return null;
    }

    @Override
    public String getConnectorId() {
        return null;
    }

    @Override
    public String getProjectName() {
        return null;
    }

    @Override
    public List<String> getDependingProjectUrls() {
        return null;
    }

    @Override
    public ClassLoader getExtensionClassloader() {
        return null;
    }

    @Override
    public void setExtensionClassloader(ClassLoader extClassloader) {
    }
}
