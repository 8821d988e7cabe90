package com.priverix.navajo.tml.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.authentication.api.AuthenticationMethod;
import com.priverix.navajo.authentication.api.AuthenticationMethodRegistry;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.AuthenticationException;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * One HTTP call on an async context: the Access made from the request (tenant from the header
 * X-Navajo-Tenant), authentication through the registry by the Authorization header, the
 * invocation, its output (gzip or jzlib when the client accepts it) and the completion.
 */
public abstract class BaseInvocationFromHttp implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(BaseInvocationFromHttp.class);

	public static final String TENANT_HEADER = "X-Navajo-Tenant";

	private final AsyncContext asyncContext;
	private final AuthenticationMethodRegistry authenticationMethodRegistry;
	protected final Access access;

	protected BaseInvocationFromHttp(AsyncContext asyncContext, AuthenticationMethodRegistry authenticationMethodRegistry) {
		this.asyncContext = asyncContext;
		this.authenticationMethodRegistry = authenticationMethodRegistry;
		HttpServletRequest request = getHttpRequest();
		this.access = new Access(request.getHeader(TENANT_HEADER), -1, null, null, request.getHeader("User-Agent"), request.getRemoteAddr(),
				request.getRemoteHost(), null, false, null);
		StringBuffer url = request.getRequestURL();
		access.setRequestUrl(url == null ? null : url.toString());
	}

	protected HttpServletRequest getHttpRequest() {
		return (HttpServletRequest) asyncContext.getRequest();
	}

	protected HttpServletResponse getHttpResponse() {
		return (HttpServletResponse) asyncContext.getResponse();
	}

	protected abstract void runInvocation();

	protected abstract void writeOutput() throws IOException;

	@Override
	public void run() {
		try {
			runInvocation();
			writeOutput();
		} catch (Throwable t) {
			fail(t);
		} finally {
			asyncContext.complete();
		}
	}

	/**
	 * Sets the access's user (and attributes) by the method for the Authorization header.
	 */
	protected void authenticate() throws AccessException {
		String header = getHttpRequest().getHeader("Authorization");
		AuthenticationMethod method = authenticationMethodRegistry == null ? null : authenticationMethodRegistry.getAuthenticationMethod(header);
		if (method == null) {
			throw new AuthenticationException(header == null ? "No Authorization header" : "Unknown authorization scheme");
		}
		long start = System.currentTimeMillis();
		method.process(access);
		access.setAuthorizationTime((int) (System.currentTimeMillis() - start));
	}

	/**
	 * A server error, unless the response has gone out already.
	 */
	protected void fail(Throwable t) {
		logger.error("Call {} failed", access.getAccessId(), t);
		try {
			if (!getHttpResponse().isCommitted()) {
				getHttpResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (IOException e) {
			logger.warn("Could not send the error of call {}: {}", access.getAccessId(), e.getMessage());
		}
	}

	/**
	 * The response body, compressed as the request's Accept-Encoding allows (gzip, jzlib); closing
	 * it finishes the compression.
	 */
	protected OutputStream encodedStream(OutputStream out) throws IOException {
		String accepted = getHttpRequest().getHeader("Accept-Encoding");
		if (accepted != null && accepted.contains("gzip")) {
			getHttpResponse().setHeader("Content-Encoding", "gzip");
			return new GZIPOutputStream(out);
		}
		if (accepted != null && accepted.contains("jzlib")) {
			getHttpResponse().setHeader("Content-Encoding", "jzlib");
			return new DeflaterOutputStream(out);
		}
		return out;
	}

	/**
	 * The request body, decompressed by its Content-Encoding (gzip, jzlib).
	 */
	protected InputStream decodedStream(InputStream in) throws IOException {
		String encoding = getHttpRequest().getHeader("Content-Encoding");
		if ("gzip".equals(encoding)) {
			return new GZIPInputStream(in);
		}
		if ("jzlib".equals(encoding)) {
			return new InflaterInputStream(in);
		}
		return in;
	}
}
