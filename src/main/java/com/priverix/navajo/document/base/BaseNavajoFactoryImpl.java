/*
 * Builds documents with the JDK's DOM parser. createNavajo(InputStream) parses the whole XML, then
 * walks the root element's children, turning message elements into messages through readMessage
 * and operation elements into operations. readMessage recurses over nested messages, setting an
 * array's definition child aside instead of adding it as an element, and makes every message and
 * property through this factory's own create methods. Any failure other than a NavajoException is
 * wrapped as "Unreadable TML".
 */
package com.priverix.navajo.document.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoException;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.types.Binary;

/**
 * The factory's implementation: plain documents, and TML read with the JDK's XML parser.
 */
public class BaseNavajoFactoryImpl extends NavajoFactory {

	@Override
	public Navajo createNavajo() {
		return new Navajo();
	}

	@Override
	public Navajo createNavajo(InputStream in) {
		try {
			// The whole input becomes a DOM tree before any message is built; the root element's
			// name is not checked.
			Element tml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Navajo n = createNavajo();
			for (Node c = tml.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element && "message".equals(c.getNodeName())) {
					n.addMessage(readMessage(n, (Element) c));
				} else if (c instanceof Element && "operation".equals(c.getNodeName())) {
					Element o = (Element) c;
					// DOM answers "" for a missing attribute, so absent scopes give an empty set;
					// "read , write" splits into read and write, and a repeated scope makes Set.of
					// throw, which surfaces as "Unreadable TML".
					String scopes = o.getAttribute("scopes");
					n.addOperation(createOperation(n, o.getAttribute("method"), o.getAttribute("service"),
							scopes.isBlank() ? Set.of() : Set.of(scopes.split("\\s*,\\s*")), o.getAttribute("description")));
				}
			}
			return n;
		} catch (NavajoException e) {
			throw e;
		} catch (Exception e) {
			throw new NavajoException("Unreadable TML", e);
		}
	}

	private Message readMessage(Navajo n, Element e) throws Exception {
		String type = e.getAttribute("type");
		// An empty type attribute becomes null, which Message turns into simple.
		Message m = createMessage(n, e.getAttribute("name"), type.isEmpty() ? null : type);
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element)) {
				continue;
			}
			Element child = (Element) c;
			// Only under an array message is a definition child set aside; anywhere else it is
			// added as an ordinary sub message.
			if ("message".equals(child.getNodeName()) && Message.MSG_TYPE_DEFINITION.equals(child.getAttribute("type")) && m.isArrayMessage()) {
				m.setDefinitionMessage(readMessage(n, child));
			} else if ("message".equals(child.getNodeName())) {
				// On an array, addMessage numbers the element and retypes it, so index attributes
				// in the input are not read.
				m.addMessage(readMessage(n, child));
			} else if ("property".equals(child.getNodeName())) {
				String ptype = child.getAttribute("type");
				// hasAttribute tells a missing value (null) from value="" (empty text, which
				// counts as no value for non-string types); a missing description arrives as "".
				Property p = createProperty(n, child.getAttribute("name"), ptype.isEmpty() ? null : ptype,
						child.hasAttribute("value") ? child.getAttribute("value") : null, child.getAttribute("description"),
						child.hasAttribute("direction") ? child.getAttribute("direction") : null);
				if (child.hasAttribute("key")) {
					p.setKey(child.getAttribute("key"));
				}
				// The MIME decoder accepts line breaks in the content; setAnyValue makes the type
				// binary and drops any value attribute.
				if (Property.BINARY_PROPERTY.equals(ptype) && !child.getTextContent().isBlank()) {
					p.setAnyValue(new Binary(new ByteArrayInputStream(Base64.getMimeDecoder().decode(child.getTextContent().trim()))));
				}
				// addProperty replaces an earlier property of the same name, so the last one wins.
				m.addProperty(p);
			}
		}
		return m;
	}

	@Override
	public Message createMessage(Navajo n, String name) {
		return new Message(n, name, null);
	}

	@Override
	public Message createMessage(Navajo n, String name, String type) {
		return new Message(n, name, type);
	}

	@Override
	public Property createProperty(Navajo n, String name, String type, String value, String description, String direction) {
		return new Property(n, name, type, value, description, direction);
	}
}
