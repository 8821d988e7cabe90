/*
 * Holds a named message and its parts in the order they were added, for lookup by name or as a
 * list.
 */
package com.priverix.navajo.tools.wsdl.dom;

import java.util.ArrayList;
import java.util.List;

public class WsdlMessage {

	private String name;
	private List<WsdlPart> parts = new ArrayList<WsdlPart>();
	
	public WsdlMessage(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	public List<WsdlPart> getParts() {
		return this.parts;
	}
	
	/**
	 * Linear scan; with duplicate names the first added part wins, and null means no match.
	 */
	public WsdlPart getPart(String name) {
		for (WsdlPart pp : this.parts) {
			if (pp.getName().equals(name)) {
				return pp;
			}
		}
		return null;
	}
	
	public void addPart(WsdlPart p) {
		this.parts.add(p);
	}
	
	@Override
	public String toString() {
		return "Message:" + this.name + "parts:" + this.parts + "end of message: " + this.name + "\n";
	}
}
