/*
 * JSP tag that calls debug on the Navajo context when opened, then includes its body and continues
 * the page.
 */
package com.priverix.navajo.jsp.tags;

import javax.servlet.jsp.JspException;

public class DebugTag extends BaseNavajoTag {

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	public void setProperty(String property) {

	}

	@Override
	public int doStartTag() throws JspException {
		getNavajoContext().debug();
		return EVAL_BODY_INCLUDE;
	}
}
