/*
 * JSP tag that resets the Navajo context before its body is evaluated.
 */
package com.priverix.navajo.jsp.tags;

import javax.servlet.jsp.JspException;

public class ResetTag extends BaseNavajoTag {

    @Override
	public int doStartTag() throws JspException {
       	getNavajoContext().reset();

        return EVAL_BODY_INCLUDE;
    }
}
