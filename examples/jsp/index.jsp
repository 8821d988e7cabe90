<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="urn:navajo:tags" prefix="nav" %>
<%@ page import="com.priverix.navajo.document.*, com.priverix.navajo.jsp.tags.NavajoContext" %>
<%
	// stands in for a service call of this page: its answer goes into the session's Navajo context
	NavajoFactory f = NavajoFactory.getInstance();
	Navajo answer = f.createNavajo();
	Message club = answer.addMessage(f.createMessage(answer, "Club"));
	club.addProperty(f.createProperty(answer, "ClubName", "string", "Test1", "", "out"));
	NavajoContext context = (NavajoContext) session.getAttribute(NavajoContext.ATTRIBUTE);
	if (context == null) {
		context = new NavajoContext();
		session.setAttribute(NavajoContext.ATTRIBUTE, context);
	}
	context.putNavajo("club/ProcessQueryClub", answer);
%>
<html><body>
<nav:context>
<h2>Documents</h2>
<nav:debug/>
<nav:reset>
<h2>After reset</h2>
<nav:debug/>
</nav:reset>
</nav:context>
</body></html>
