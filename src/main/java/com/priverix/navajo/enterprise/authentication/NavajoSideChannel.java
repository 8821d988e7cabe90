/*
 * Sends password-reset links, activation links and registration-attempt notices by running Navajo
 * scripts in the client's tenant. Each send method builds an input document with one message
 * holding one string property, wraps it in an Access naming the script, tenant and user, and hands
 * it to the ScriptRunner, which runs or delays it. activate registers the instance with
 * SideChannelFactory, and setScriptRunner must supply a runner before any send method is called.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.FatalException;
import com.priverix.navajo.server.ScriptRunner;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.SideChannel;
import com.priverix.oauth.api.SideChannelFactory;

public class NavajoSideChannel implements SideChannel {

	/**
	 * Set by setScriptRunner and reset to null by clearScriptRunner; every send method calls it.
	 */
	private ScriptRunner runner;
	

	public void activate() {
		SideChannelFactory.setInstance(this);
	}
	public void setScriptRunner(ScriptRunner runner) {
		this.runner = runner;
	}

	public void clearScriptRunner(ScriptRunner runner) {
		// The argument is not compared; the field is cleared whichever runner is passed.
		this.runner = null;
	}

	@Override
	public void secureTransferPasswordResetLink(Client client, String username, String passwordResetLink) {
	    final NavajoFactory factory = NavajoFactory.getInstance();
	    Navajo inDoc = factory.createNavajo();
	    Message input = factory.createMessage(inDoc, "PasswordReset");
	    // The link travels as a string property named Link inside the PasswordReset message.
	    input.addProperty(factory.createProperty(inDoc, "Link", "string", passwordResetLink, "", "out"));
	    inDoc.addMessage(input);
	    
		Access access = new Access();
		access.setScript("sidechannel/SendPasswordResetLink");
		// The tenant comes from the client, so the script runs in the client's tenant rather than
		// a fixed one.
		access.setTenant(client.getTenant());
		access.setInDoc(inDoc);
		access.setUsername(username);
		try {
			runner.runOrDelayScript(access);
		} catch (FatalException e) {
			// The checked FatalException is wrapped in an unchecked RuntimeException, so the
			// method declares no checked exception.
			throw new RuntimeException(e);
		}
	

	}

	@Override
	public void secureTransferActivationLink(Client client, String username, String activationLink) {
	    final NavajoFactory factory = NavajoFactory.getInstance();
	    Navajo inDoc = factory.createNavajo();
	    Message input = factory.createMessage(inDoc, "Activation");
	    // Same flow as the reset link, with an Activation message and the SendActivationLink
	    // script.
	    input.addProperty(factory.createProperty(inDoc, "Link", "string", activationLink, "", "out"));
	    inDoc.addMessage(input);
	    
		Access access = new Access();
		access.setScript("sidechannel/SendActivationLink");
		access.setTenant(client.getTenant());
		access.setInDoc(inDoc);
		access.setUsername(username);
		try {
			runner.runOrDelayScript(access);
		} catch (FatalException e) {
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void secureInformRegistrationAttempt(Client client, String username) {
	    final NavajoFactory factory = NavajoFactory.getInstance();
	    Navajo inDoc = factory.createNavajo();
	    Message input = factory.createMessage(inDoc, "Attempt");
	    // Here the username itself is the payload, sent as property Username of message Attempt,
	    // and it is also set as the Access user.
	    input.addProperty(factory.createProperty(inDoc, "Username", "string", username, "", "out"));
	    inDoc.addMessage(input);
	    
		Access access = new Access();
		access.setScript("sidechannel/SendInformRegistrationAttempt");
		access.setTenant(client.getTenant());
		access.setInDoc(inDoc);
		access.setUsername(username);
		try {
			runner.runOrDelayScript(access);
		} catch (FatalException e) {
			throw new RuntimeException(e);
		}
		

	}



}
