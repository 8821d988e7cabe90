/*
 * JSP tag that does nothing itself and always includes its body.
 */
package com.priverix.navajo.jsp.tags;

import javax.servlet.jsp.JspException;

public class ContextTag extends BaseNavajoTag {

    @Override
	public int doStartTag() throws JspException {
        return EVAL_BODY_INCLUDE;
    }
}
