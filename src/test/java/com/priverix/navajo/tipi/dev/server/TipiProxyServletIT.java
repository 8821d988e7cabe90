/*
 * Looks up the ScriptRunner service first, then requests a path under /tipi up to 50 times with
 * 100 ms pauses until the answer is 200. It then checks that the target's status, content type and
 * body come through the proxy unchanged.
 */
package com.priverix.navajo.tipi.dev.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.priverix.navajo.it.NavajoRuntime;

/**
 * The runtime's proxy (runtime/load/navajo.tipi.proxy.cfg: /tipi/* to the Google stand-in on
 * 127.0.0.1:18080) passes requests through.
 */
class TipiProxyServletIT {

	@Test
	void aRequestUnderThePrefixGetsTheTargetsAnswer() throws Exception {
		NavajoRuntime.service("com.priverix.navajo.server.ScriptRunner");
		HttpResponse<String> r = null;
		for (int i = 0; i < 50; i++) {
			r = NavajoRuntime.get("/tipi/robot/v1/metadata/x509/securetoken@system.gserviceaccount.com");
			if (r.statusCode() == 200) {
				break;
			}
			Thread.sleep(100);
		}
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("application/json", r.headers().firstValue("Content-Type").orElse(null));
		assertTrue(r.body().startsWith("{\"standin-key-1\":\"-----BEGIN CERTIFICATE-----"), r.body());
	}
}
