/*
 * Hands every HTTP request to a task on the container's async context. service starts async mode,
 * then submits an EntityMethodInvocation built from the five collaborators set through the
 * setters. The fields are volatile, so a request thread reads the value that a setter most
 * recently stored.
 */
package com.priverix.navajo.enterprise.entity.servlet;

import com.priverix.navajo.authentication.api.AuthenticationMethodRegistry;
import com.priverix.navajo.enterprise.entity.EntityManager;
import com.priverix.navajo.enterprise.entity.idempotency.IdemPotencyManager;
import com.priverix.navajo.server.ScriptRunner;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.osgi.service.event.EventAdmin;

/**
 * The entity REST API at /entity/*: each call runs as an EntityMethodInvocation on its async
 * context.
 */
public class EntityServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private volatile AuthenticationMethodRegistry authenticationMethodRegistry;
	private volatile EntityManager entityManager;
	private volatile ScriptRunner scriptRunner;
	private volatile EventAdmin eventAdmin;
	private volatile IdemPotencyManager idemPotencyManager;

	public void setAuthenticationMethodRegistry(AuthenticationMethodRegistry registry) {
		this.authenticationMethodRegistry = registry;
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}

	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public void setIdemPotencyManager(IdemPotencyManager idemPotencyManager) {
		this.idemPotencyManager = idemPotencyManager;
	}

	/**
	 * Sets the manager to null whatever instance is passed. Later requests then hand a null
	 * manager to their invocation.
	 */
	public void clearIdemPotencyManager(IdemPotencyManager idemPotencyManager) {
		this.idemPotencyManager = null;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		// startAsync keeps the request and response open after service returns, so the reply can
		// be written from the task started below.
		AsyncContext context = request.startAsync();
		// Each field is read once here. A binding changed afterwards does not reach an invocation
		// that has already been built.
		context.start(new EntityMethodInvocation(context, authenticationMethodRegistry, entityManager, scriptRunner, eventAdmin, idemPotencyManager));
	}
}
