package com.priverix.navajo.jsp.tags;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the Navajo tags: gives a tag the NavajoContext of its page's session.
 */
public abstract class BaseNavajoTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * The session's context (made on first use), writing to the current page.
	 */
	protected NavajoContext getNavajoContext() {
		NavajoContext context = (NavajoContext) pageContext.getAttribute(NavajoContext.ATTRIBUTE, PageContext.SESSION_SCOPE);
		if (context == null) {
			context = new NavajoContext();
			pageContext.setAttribute(NavajoContext.ATTRIBUTE, context, PageContext.SESSION_SCOPE);
		}
		context.setPageContext(pageContext);
		return context;
	}
}
