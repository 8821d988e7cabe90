/*
 * Carries one message part: its name, top element name, schema element and a URI; only the URI can
 * change after construction.
 */
package com.priverix.navajo.tools.wsdl.dom;

import com.priverix.navajo.ant.nanoxml.XMLElement;

public class WsdlPart {

	private String name;
	private String topElementName;
	private XMLElement schema;
	private String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public WsdlPart(String name, String topElementName, XMLElement schema, String uri) {
		this.name = name;
		this.topElementName = topElementName;
		this.schema = schema;
		this.uri = uri;
	}
	
	public String getName() {
		return name;
	}

	public String getTopElementName() {
		return topElementName;
	}

	public XMLElement getSchema() {
		return schema;
	}

	/**
	 * Spans several lines and prints the whole schema element between the header and the end
	 * marker.
	 */
	@Override
	public String toString() {
		return "Part:" + this.name + ":::" + topElementName + "\n" + this.schema + "\n----- end of part: " + this.name;
	}
}
