/*
 * Serves as a base for monitoring tasks that send HTML warning mails. modified reads baseUrl and
 * sender from the settings and rebuilds an HTML page template whose __BODY__ marker is left for
 * the caller to replace. sendEmail sends the finished page through a MailMap. navajoConfig must be
 * injected before activate because getSetting reads its deployment. deactivate stops the
 * scheduler, which this class never assigns.
 */
package com.priverix.navajo.monitor.alert;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.resource.mail.MailMap;
import com.priverix.navajo.server.NavajoConfig;
import com.priverix.navajo.server.impl.NavajoConfigComponent;
import com.priverix.navajo.tenant.TenantConfig;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseWarningTask {

	private static final Logger logger = LoggerFactory.getLogger(BaseWarningTask.class);

	/** Maximum exception attachments included in an output email for a single script */
	protected static final int MAX_EXCEPTION_ATTACHMENTS_PER_SCRIPT = 2;

	private String sender;
	
	/**
	 * Prefix for links in the mail; "scripts.html" is appended to it directly with no separator
	 * added.
	 */
	protected String baseUrl = null;
	protected String emailBody = null;
	
	protected MongoClient mongoClient;
	protected ScheduledExecutorService scheduler;
	protected TenantConfig tenantConfig;

	private NavajoConfig navajoConfig;
	
	
	/**
	 * Final, so every task goes through modified for its initial settings.
	 */
	public final void activate(Map<String,Object> settings) {
		modified(settings);
	}
	
	/**
	 * shutdownNow interrupts any running task and drops tasks still queued.
	 */
	public void deactivate() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}
	
	public void modified(Map<String,Object> settings) {
		baseUrl = getSetting(settings, "baseUrl");
		
		sender = getSetting(settings, "sender");
		
		updateEmailBody();
	}
	
	/**
	 * Rebuilt on every settings change because the link depends on baseUrl.
	 */
	private void updateEmailBody() {
		emailBody = "<html>";
		emailBody += "  <head>";
		emailBody += "    <title>Navajo Monitor</title>";
		emailBody += "  </head>";
		emailBody += "  <body style=\"margin: 0; padding:0\">";
		emailBody += "    <div style=\"width:100%; height: 60px; background-color: #7bafd4\">";
		emailBody += "      <a href=\"" + baseUrl + "scripts.html\">";
		emailBody += "        <h2 style=\"text-align: center;  color: white; padding-top: 10px;\">";
		emailBody += "          Navajo monitor";
		emailBody += "        </h2>";
		emailBody += "      </a>";
		emailBody += "    </div>";
		emailBody += "    <div style=\"margin:10px\">";
		// Placeholder that callers replace with their own content before passing the page to
		// sendEmail.
		emailBody += "        __BODY__";
		emailBody += "    </div>";
		emailBody += "  </body>";
		emailBody += "</html>";
	}
	
	/**
	 * The emailBody parameter hides the template field, so callers pass the already filled page.
	 */
	protected void sendEmail(String emailBody, String mailtitle, String email) { 
		MailMap map = new MailMap();
		map.setResource("monitor_mail");
		
		try {
			map.setFrom(sender);
			map.setSubject(mailtitle);
			map.setHtmlText(emailBody);
			map.setTo(email);
	
			map.store();
		} catch (Exception e) {
			logger.error("Exception on sending email: ", e);
		}
	}

	protected String getSetting(Map<String,Object> settings, String settingKey) {
		return getSetting(settings, settingKey, null);
	}
	
	/**
	 * A deployment-prefixed key wins over the plain key; with a null default, an absent key gives
	 * null, and the value is cast to String.
	 */
	protected String getSetting(Map<String,Object> settings, String settingKey, String defaultValue) {
		String key = settingKey;
		if(settings.containsKey(navajoConfig.getDeployment() + "/" + settingKey)) {
			key = NavajoConfigComponent.getInstance().getDeployment() + "/" + settingKey;
		}
		return defaultValue != null ? settings.getOrDefault(key, defaultValue).toString() : (String) settings.get(key);
	}

	public void setNavajoConfig(NavajoConfig navajoConfig) {
		this.navajoConfig = navajoConfig;
	}
	
	/**
	 * Leaves getSetting unusable until a new config is injected.
	 */
	public void clearNavajoConfig(NavajoConfig navajoConfig) {
		this.navajoConfig = null;
	}

	public void setTenantConfig(TenantConfig tenantConfig) {
		this.tenantConfig = tenantConfig;
	}
	
	public void clearTenantConfig(TenantConfig tenantConfig) {
		this.tenantConfig = null;
	}

	public void setMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}
}
