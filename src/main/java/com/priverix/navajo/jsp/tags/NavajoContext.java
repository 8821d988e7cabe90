package com.priverix.navajo.jsp.tags;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import com.priverix.navajo.document.Navajo;

/**
 * The Navajo documents of a session's service calls, by service name, for the pages that show
 * them.
 */
public class NavajoContext {

	public static final String ATTRIBUTE = "navajoContext";

	private final Map<String, Navajo> documents = new LinkedHashMap<>();
	private transient PageContext pageContext;

	void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	public synchronized void putNavajo(String service, Navajo navajo) {
		documents.put(service, navajo);
	}

	/**
	 * Writes every document, as escaped TML under its service name, to the current page.
	 */
	public synchronized void debug() throws JspException {
		try {
			for (Map.Entry<String, Navajo> e : documents.entrySet()) {
				StringWriter tml = new StringWriter();
				e.getValue().write(tml);
				pageContext.getOut().write("<pre title=\"" + e.getKey() + "\">"
						+ tml.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>\n");
			}
		} catch (IOException e) {
			throw new JspException(e);
		}
	}

	public synchronized void reset() {
		documents.clear();
	}
}
