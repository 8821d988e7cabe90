package navajo;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A library of script adapters: its definition (the adapters, their fields) and what it needs.
 */
public interface ExtensionDefinition extends Serializable {

	public InputStream getDefinitionAsStream();

	public String[] getIncludes();

	public String getDescription();

	public String getId();

	public boolean isMainImplementation();

	public String requiresMainImplementation();

	public List<String> getRequiredExtensions();

	public String getConnectorId();

	public String getProjectName();

	public List<String> getDependingProjectUrls();

	public ClassLoader getExtensionClassloader();

	public void setExtensionClassloader(ClassLoader extClassloader);
}
