/*
 * Starts an embedded Tomcat serving the example JSP folder as the root webapp, fetches index.jsp
 * over HTTP and checks the page on each side of the reset marker. The finally block stops and
 * destroys the server even when an assertion fails.
 */
package com.priverix.navajo.jsp.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.Test;

/**
 * Renders examples/jsp/index.jsp with Jasper in an embedded Tomcat and prints the page: the
 * context's documents from the debug tag, and nothing after the reset tag.
 */
class NavajoTagsExampleTest {

	@Test
	void theExamplePageShowsAndResetsTheContext() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the system pick a free port; getConnector creates the connector, and
		// getLocalPort reads the chosen port after start.
		tomcat.setPort(0);
		tomcat.getConnector();
		// Scanning all directories lets the scanner look for tag library descriptors in class
		// folders, not only in jars.
		Context context = tomcat.addWebapp("", new File("examples/jsp").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
		tomcat.start();
		try {
			int port = tomcat.getConnector().getLocalPort();
			HttpResponse<String> page = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/index.jsp")).build(), HttpResponse.BodyHandlers.ofString());
			System.out.println(page.body());
			assertEquals(200, page.statusCode(), page.body());
			// Text before the marker must hold the debug pre block with the escaped property; text
			// after it must hold no pre block. If the marker is missing, parts has one element and
			// reading parts[1] throws.
			String[] parts = page.body().split("After reset");
			assertTrue(parts[0].contains("<pre title=\"club/ProcessQueryClub\">") && parts[0].contains("&lt;property name=\"ClubName\" type=\"string\" direction=\"out\" value=\"Test1\"/&gt;"), parts[0]);
			assertTrue(!parts[1].contains("<pre"), parts[1]);
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
