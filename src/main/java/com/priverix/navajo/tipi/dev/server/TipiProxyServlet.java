/*
 * Transparent Jetty proxy servlet; all request forwarding is inherited unchanged from
 * ProxyServlet.Transparent.
 */
package com.priverix.navajo.tipi.dev.server;

import org.eclipse.jetty.ee10.proxy.ProxyServlet;

public class TipiProxyServlet extends ProxyServlet.Transparent {

}
