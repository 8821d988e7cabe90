/*
 * Registers itself with the scheduler's trigger creator under the "database" prefix, so that
 * definitions with this prefix become NavajoDatabaseTrigger instances. The creator must be
 * injected through setTriggerAndTaskCreator before activate runs. The bundle context stored in
 * activate is handed to every trigger created here.
 */
package com.priverix.navajo.dbreplication.trigger;

import com.priverix.navajo.scheduler.triggers.IllegalTriggerException;
import com.priverix.navajo.scheduler.triggers.Trigger;
import com.priverix.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.priverix.navajo.scheduler.triggers.UserDefinedTriggerFactory;

import org.osgi.framework.BundleContext;

public class DatabaseTriggerFactory implements UserDefinedTriggerFactory {

    private TriggerAndTaskCreator triggerAndTaskCreator;
    private BundleContext bundleContext;
	public static final String TRIGGER_PREFIX = "database";

    /**
     * The context is stored before registering, because createTrigger can be called once
     * registration is done and needs it.
     */
    public void activate(BundleContext bundleContext){
        this.bundleContext = bundleContext;
        triggerAndTaskCreator.registerTrigger(TRIGGER_PREFIX,this);
    }

    public void deactivate(){
        triggerAndTaskCreator.deregisterTrigger(TRIGGER_PREFIX);
    }

    
	public void setTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = tatc;
    }

    public void clearTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
        this.triggerAndTaskCreator = null;
    }

    @Override
    public Trigger createTrigger(String definition, String tenant, String triggerId) throws IllegalTriggerException {
    	// Triggers made here never include history.
    	return new NavajoDatabaseTrigger(definition, tenant, bundleContext, triggerId, false, TRIGGER_PREFIX);
    }

    @Override
    public String getPrefix() {
        return TRIGGER_PREFIX;
    }
    
}
