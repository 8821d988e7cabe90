/*
 * A scheduler trigger bound to one database table, parsed from a definition such as
 * "datasource|table/count". Once activated, it registers itself as an OSGi service whose
 * properties (tenant, optional datasource, table, id and prefix) let other components find it, and
 * removeTrigger undoes that registration. Work arrives through perform(Access), and logMessage
 * counts the messages handed to it.
 */
package com.priverix.navajo.dbreplication.trigger;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.scheduler.triggers.IllegalTriggerException;
import com.priverix.navajo.scheduler.triggers.Trigger;
import com.priverix.navajo.script.api.Access;
import com.priverix.replication.api.ReplicationMessage;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavajoDatabaseTrigger extends Trigger {

	private static final long serialVersionUID = 3714560382187585317L;

	private static final Logger logger = LoggerFactory.getLogger(NavajoDatabaseTrigger.class);

	private final transient BundleContext bundleContext;
	private transient ServiceRegistration<NavajoDatabaseTrigger> registration;
	private final String triggerId;
	
	private final AtomicLong messageCount = new AtomicLong(0);

	private String datasourceName;

	private String tableName;

	private String description;

	private final boolean includeHistory;

	private final String triggerPrefix;

	private final int consumerCount;
	



	public NavajoDatabaseTrigger(String definition, String tenant, BundleContext bundleContext, String triggerId, boolean includeHistory, String triggerPrefix) throws IllegalTriggerException {
		super(tenant);
		this.triggerId = triggerId;
		this.triggerPrefix = triggerPrefix;
		this.bundleContext = bundleContext;
		this.description = definition;
        // The text after the first slash is the consumer count, and any further slash parts are
        // ignored. For example, "db|orders/4" gives def "db|orders" with 4 consumers, while
        // "orders" gives 1 consumer. A non-numeric count throws NumberFormatException.
        String[] descParts = definition.split("/");
        String def = descParts.length==1?definition:descParts[0];
        definition = def;
        consumerCount  = descParts.length==1 ? 1 : Integer.parseInt(descParts[1]);
		String[] parameters = def.split("\\|");

		switch (parameters.length) {
			case 1 :
				this.datasourceName = null;
				// At this point definition already holds the slash-stripped text, such as
				// "orders".
				this.tableName = definition;
				break;
			case 2 :
				this.datasourceName = parameters[0];
				this.tableName = parameters[1];
				break;
			default :
				// Three or more pipe-separated parts, such as "a|b|c", are rejected.
				throw new IllegalTriggerException("Could not instantiate trigger: " + definition);
		}
		this.includeHistory = includeHistory;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSingleEvent() {
		return false;
	}
	public boolean includeHistory() {
		return includeHistory;
	}
	public String triggerPrefix() {
		return triggerPrefix;
	}
	/**
	 * The value is ignored, and isSingleEvent always reports false.
	 */
	public void setSingleEvent(boolean b) {
	}
	
	public int getConsumerCount() {
		return consumerCount;
	}


	public void activateTrigger() {
        // The registration is kept so that removeTrigger can unregister it.
        registration = bundleContext.registerService(NavajoDatabaseTrigger.class, this, createSettings());
	}


	private Dictionary<String, Object> createSettings() {
		Dictionary<String, Object> result = new Hashtable<>();
	    result.put("tenant", this.getTenant());
	    // The datasource key is left out when the definition had no pipe, because Hashtable
	    // rejects null values.
	    if (getDatasourceName().isPresent()) {
			result.put("datasource", getDatasourceName().get());
		}
		result.put("table", getTableName());
		result.put("id", triggerId);
		result.put("triggerPrefix", triggerPrefix);
		return result;
	}

	public String getTriggerId() {
		return triggerId;
	}

	@Override
	public void removeTrigger() {
		logger.debug("In NavajoDatabaseTrigger.removeTrigger");
        // The registration is null if activateTrigger never ran, and removal then does nothing.
        if (this.registration != null) {
            this.registration.unregister();
        }
	}


	public Optional<String> getDatasourceName() {
		return Optional.ofNullable(datasourceName);
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Any exception from perform() is logged and swallowed, so a failed invocation never reaches
	 * the caller.
	 */
	public void perform(Access access ) {
		try {
			setAccess(access);
			perform();
		} catch (Exception e) {
			logger.error("Error in performing trigger (this trigger invocation failed: ",e);
		}
	}
	

	/**
	 * The same document serves as both input and output, run for this trigger's tenant under the
	 * internal user "_internal_".
	 */
	public Access toAccess(Navajo navajo) {
		Access access = new Access();
		access.setInDoc(navajo);
		access.setOutDoc(navajo);
		access.setTenant(this.getTenant());
		access.setUsername("_internal_");
		return access;
	}

	/**
	 * Only the count and commitCount are logged, and msg is not read. The atomic counter gives
	 * each concurrent caller its own count.
	 */
	public void logMessage(ReplicationMessage msg, long commitCount) {
		long cnt = messageCount.incrementAndGet();
		// If the LOG_ALL_KAFKA environment variable is set to any value, every message is logged.
		// Otherwise only counts 1000, 2000 and so on are logged.
		if (System.getenv("LOG_ALL_KAFKA") != null) {
			logger.info("Trigger: {} processed {} messages. CommitCount: {}",datasourceName+"-"+tableName+"-"+triggerId,cnt,commitCount);	
		} else if (cnt % 1000 ==0) {
			logger.info("Periodical trigger log: {} processed {} messages. CommitCount: {}",datasourceName+"-"+tableName+"-"+triggerId,cnt,commitCount);	
		}
	}
	
}
