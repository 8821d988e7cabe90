/*
 * Builds and sends HTML alert mails about monitored scripts, and schedules the two periodic tasks
 * that produce the data for them. activate, or a later call to modified, stores the mail server
 * credentials, thresholds and owner map, rebuilds the HTML template, and replaces the two-thread
 * scheduler. The new scheduler runs a daily exceptions-and-deviations task at the configured start
 * hour and an early warning task every five minutes, and both tasks are given this instance. The
 * protected mail methods sort their documents, render list items into the template's __BODY__
 * placeholder and hand the page to sendEmail. sendEmail delivers only when the local /cluster
 * endpoint, or else the MONITOR_MASTER environment variable, marks this node as chief.
 */
package com.priverix.navajo.monitor.alert;

import com.priverix.navajo.monitor.statistics.StatisticsHandler;
import com.priverix.navajo.monitor.statistics.StatisticsQuerier;
import com.priverix.navajo.resource.mail.MailMap;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.MappableException;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.bson.Document;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Alerter {
	
	/**
	 * Orders failure documents by the script name in _id, ascending, and breaks ties on the
	 * exceptions count, descending. For example, (a,3), (b,1), (a,9) sorts to (a,9), (a,3), (b,1).
	 * Each document needs a String _id, and an Integer exceptions whenever names tie, or the casts
	 * throw.
	 */
	class FailedScriptsComparator implements Comparator<Document> {

		@Override
		public int compare(Document first, Document second) {

			String script1 = (String) first.get("_id");
			String script2 = (String) second.get("_id");

			int comp = script1.compareTo(script2);

			if (comp == 0) {
				Integer ex1 = (Integer) first.get("exceptions");
				Integer ex2 = (Integer) second.get("exceptions");
				// The negation turns Integer's ascending order into descending, so the script with
				// the most exceptions comes first among equal names.
				return -ex1.compareTo(ex2);
			}
			return comp;
		}

	}

	/**
	 * Orders deviation documents by the Double dev inside their nested value document, largest
	 * first. For example, dev values 1.2, 5.0 and 3.3 sort to 5.0, 3.3, 1.2.
	 */
	class DeviatingScriptsComparator implements Comparator<Document> {

		@Override
		public int compare(Document first, Document second) {

			Document values1 = (Document) first.get("value");
			Document values2 = (Document) second.get("value");

			Double v1 = (Double) values1.get("dev");
			Double v2 = (Double) values2.get("dev");

			return -v1.compareTo(v2);
		}

	}

	private final static Logger logger = LoggerFactory.getLogger(Alerter.class);
	/**
	 * Fallback for eWarningCheckCheckCallsInterval when that setting is absent.
	 */
	private final static int DEFAULT_CHECKCALLS_INTERVAL = 6;
	/**
	 * Fallback for dailyMailExceptionsThreshold, applied only when the setting is absent.
	 */
	private final static int DEFAULT_EXCEPTIONS_THRESHOLD = 50;
	/**
	 * Fallback for dailyMailExceptionsPercentage when the setting is absent or lies outside 0 to
	 * 100.
	 */
	private final static int DEFAULT_EXCEPTIONS_PERCENTAGE = 50;
	protected final static int MAX_EXCEPTION_ATTACHMENTS_PER_SERVICE = 2;
	/**
	 * Maps a service prefix to the recipient address that mailExceptionServices uses. modified
	 * replaces the whole map at once, and the field is volatile, so readers see either the old map
	 * or the new complete one.
	 */
	protected volatile Map<String, String> webserviceOwners = new HashMap<>();

	/**
	 * Replaced on every modified call. The old scheduler is shut down first, which by default
	 * cancels its periodic tasks, so two sets of tasks do not run side by side.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Set only in activate, so the daily mail methods, which all format runDate with it, need
	 * activate to have run first.
	 */
	private DateFormat mailDateFormatter;
	private String hostname;
	private String username;
	private String password;
	private String emailRecipients;

	protected Integer dailyMailExceptionsPercentage;
	protected Integer dailyMailExceptionsThreshold;

	// early warning variables
	protected Integer eWarningThresholdCheckCalls;
	/**
	 * Only this early warning value gets a default; the other three stay null when their setting
	 * is absent.
	 */
	protected Integer eWarningCheckCheckCallsInterval;
	protected Integer eWarningThresholdCheckExceptions;
	protected Integer eWarningThresholdCallsAlertRatio;
	/**
	 * Prefix for every link in the mails. It is joined directly with index.html and service.html,
	 * so it must end with a slash for the links to resolve.
	 */
	private String baseURL;
	/**
	 * Page template holding the literal __BODY__ placeholder. updateEmailBody rebuilds it from
	 * baseURL.
	 */
	private String emailBody;
	/**
	 * Injected through setStatisticsHandler. getTenants and the two getters dereference it without
	 * a check.
	 */
	private StatisticsHandler statisticsHandler;

	/**
	 * Creates the mail date formatter, then applies the settings the same way a later
	 * reconfiguration does.
	 */
	public void activate(Map<String, Object> settings) {
		mailDateFormatter = new SimpleDateFormat("dd-MM-yyyy");
		modified(settings);
	}

	/**
	 * Returns the /cluster endpoint's answer when it can be read. If that query throws for any
	 * reason, falls back to MONITOR_MASTER equal to "true", ignoring case. A reachable endpoint
	 * that answers false is final; the variable is not consulted then.
	 */
	boolean isMonitorMaster() {
		try {
			return isChiefInHazelcast();
		} catch (Exception e) {
			return "true".equalsIgnoreCase(System.getenv("MONITOR_MASTER"));
		}
	}

	private boolean checkClusterMaster() {
		try {
			if (isChiefInHazelcast()) {
				return true;
			} else {
				logger.warn("disabled alerter");
				return true;
			}
		} catch (Exception e) {
			logger.warn("Exception", e);
			logger.warn("Falling back to environment variable to determine monitor master");
			if (!"true".equalsIgnoreCase(System.getenv("MONITOR_MASTER"))) {
				logger.warn("disabled alerter");
				return true;
			} else {
				// if no hazelcast, but MONITOR_MASTER = true, then start
				// alerter
				return true;
			}
			
		}
	}

	/**
	 * Applies a settings map and restarts scheduling. Numeric settings arrive as Strings and are
	 * parsed by integerSetting. A non-numeric value therefore throws NumberFormatException after
	 * the mail credentials are stored but before the owner map and the scheduler are replaced, so
	 * the earlier tasks keep running.
	 */
	public void modified(Map<String, Object> settings) {
		// stop if we are not monitor master
		if (!checkClusterMaster()) {
			return;
		}
		final Integer startHour = integerSetting(settings, "startHour");
		
		this.hostname = (String) settings.get("hostname");
		this.username = (String) settings.get("username");
		this.password = (String) settings.get("password");
		this.emailRecipients = (String) settings.get("emailTo");
		this.dailyMailExceptionsPercentage = integerSetting(settings, "dailyMailExceptionsPercentage");
		this.dailyMailExceptionsThreshold = integerSetting(settings, "dailyMailExceptionsThreshold");
		
		this.eWarningThresholdCheckCalls = integerSetting(settings, "eWarningThresholdCheckCalls");
		this.eWarningThresholdCheckExceptions = integerSetting(settings, "eWarningThresholdCheckExceptions");
		this.eWarningThresholdCallsAlertRatio = integerSetting(settings, "eWarningThresholdCallsAlertRatio");
		this.eWarningCheckCheckCallsInterval = integerSetting(settings, "eWarningCheckCheckCallsInterval");

		this.baseURL = (String) settings.get("baseURL");
		// Must come after the baseURL assignment, because the template embeds baseURL.
		this.updateEmailBody();
		
		// fall back to defaults for invalid email settings
		if (dailyMailExceptionsPercentage == null || dailyMailExceptionsPercentage < 0
				|| dailyMailExceptionsPercentage > 100) {
			dailyMailExceptionsPercentage = DEFAULT_EXCEPTIONS_PERCENTAGE;
		}

		// Only null is replaced; a zero or negative threshold is kept as given.
		if (dailyMailExceptionsThreshold == null) {
			dailyMailExceptionsThreshold = DEFAULT_EXCEPTIONS_THRESHOLD;
		}

		if (eWarningCheckCheckCallsInterval == null) {
			eWarningCheckCheckCallsInterval = DEFAULT_CHECKCALLS_INTERVAL;
		}

		// determine owners
		String webserviceOwnersString = (String) settings.get("webserviceOwners");
		// The map is filled locally and published in one assignment, so a running task never sees
		// it half built.
		Map<String, String> owners = new HashMap<>();
		if (webserviceOwnersString != null) {
			// The format is "prefix:address;prefix:address". The split limit of 2 keeps any
			// further colons in the address, and tuples without a colon are dropped. The map of
			// these settings replaces that of earlier ones.
			for (final String webserviceOwnerTuple : webserviceOwnersString.split(";")) {
				final String[] components = webserviceOwnerTuple.split(":", 2);
				if (components.length == 2) {
					owners.put(components[0], components[1]);
				}
			}
		}
		this.webserviceOwners = owners;

		// shutdown lets a task that is already running finish, but stops later runs of the old
		// schedule.
		if (scheduler != null) {
			scheduler.shutdown();
		}
		this.scheduler = Executors.newScheduledThreadPool(2);
		
		// Finds the first daily run: today at startHour:00, keeping the current seconds and
		// milliseconds, moved to tomorrow if that time has passed. For example, with startHour 7
		// at 09:30 the first run is tomorrow at 07:00, about 21.5 hours away. Without a startHour,
		// c holds the current instant, which is usually already before the second getInstance
		// call, so the first run comes about 24 hours later.
		Calendar c = Calendar.getInstance();

		if (startHour != null && startHour < 24) {
			c.set(Calendar.HOUR_OF_DAY, startHour);
			c.set(Calendar.MINUTE, 0);
		}

		if (c.before(Calendar.getInstance())) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}

		final CheckExceptionsAndDeviatingTask dailyTask = new CheckExceptionsAndDeviatingTask(this);

		// The initial delay is the gap from now to c in milliseconds. Runs then repeat every
		// 86,400,000 ms at a fixed rate, with no adjustment for clock or daylight saving changes.
		this.scheduler.scheduleAtFixedRate(dailyTask, c.getTimeInMillis() - new Date().getTime(), 24 * 60 * 60 * 1000,
				TimeUnit.MILLISECONDS);

		final AlerterEarlyWarningTask earlyWarningTask = new AlerterEarlyWarningTask(this);
		// The first early warning run starts one minute after scheduling, and each later run
		// starts five minutes after the previous one ends. A run that throws stops all further
		// runs of this task.
		this.scheduler.scheduleWithFixedDelay(earlyWarningTask, 1 * 60, 5 * 60, TimeUnit.SECONDS);

	}


	/**
	 * The number of a setting; null when it is absent, so that the defaults apply.
	 */
	private static Integer integerSetting(Map<String, Object> settings, String name) {
		// The value must be a String: "12" gives 12, while an Integer value would fail the cast
		// with ClassCastException.
		return settings.get(name) == null ? null : Integer.valueOf((String) settings.get(name));
	}

	/**
	 * Asks the /cluster endpoint of this container, on the port in CONTAINER_HTTP_PORT, for a JSON
	 * object, and compares its oldest and local members; the node is chief when they are equal.
	 * I/O errors, a non-JSON body or a missing member propagate as exceptions. Both callers catch
	 * these and fall back to the environment variable.
	 */
	private boolean isChiefInHazelcast() throws IOException, JSONException {
		String url = new StringBuilder().append("http://localhost:").append(System.getenv("CONTAINER_HTTP_PORT")).append("/cluster").toString();
		
		HttpGet request = new HttpGet(url);

		// add request header
		request.addHeader("Content-Type", "application/");
		StringBuilder result = new StringBuilder();
		// The client, response and reader are all closed by try-with-resources. Lines are joined
		// without separators, which the JSON parser tolerates.
		try (CloseableHttpClient client = HttpClientBuilder.create().build(); CloseableHttpResponse response1 = client.execute(request);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response1.getEntity().getContent()))) {
			String line = "";
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
		}
		JSONObject jsonResponse = new JSONObject(result.toString());

		if (jsonResponse.getString("oldest").equals(jsonResponse.getString("local"))) {
			logger.info("{} : I am the monitor chief ",jsonResponse.getString("local"));
			return true;
		} else {
			logger.info("{} : I am not the monitor chief ",jsonResponse.getString("local"));
			return false;
		}
		
	}

	/**
	 * Interrupts running tasks and drops pending ones. The scheduler is created in modified, so
	 * this needs activate to have run first.
	 */
	public void deactivate() {
		scheduler.shutdownNow();
	}


	/**
	 * Builds the page shell: a header bar linking to baseURL plus index.html, and a content div
	 * holding __BODY__, which each mail method replaces with its rendered list.
	 */
	private void updateEmailBody() {
		this.emailBody = "<html>";
		this.emailBody += "<head >";
		this.emailBody += "  <title>Acme Performance Monitor</title>";
		this.emailBody += "</head>";
		this.emailBody += "<body style=\"margin: 0; padding:0\">";

		this.emailBody += "    <div style=\"width:100%; height: 60px; background-color: #002553\">";
		this.emailBody += "       <a href=\"";
		this.emailBody += this.baseURL;
		this.emailBody += "index.html\">";
		this.emailBody += "         <h2 style=\"text-align: center;  color: white; padding-top: 10px;\">";
		this.emailBody += "            Acme monitor";
		this.emailBody += "         </h2>";
		this.emailBody += "        </a>";
		this.emailBody += "    </div>";
		this.emailBody += "    <div style=\"margin:10px\">";
		this.emailBody += "        __BODY__";
		this.emailBody += "    </div>";
		this.emailBody += "</body>";
		this.emailBody += "</html>";
	}

	/**
	 * Checks chief status again on every mail, so each send makes its own HTTP request to the
	 * cluster endpoint. A failing load is only logged and sending is still attempted. Send errors
	 * are logged and swallowed, so callers never learn that a mail failed.
	 */
	private void sendEmail(String contents, String subject, String emailRecipients) {
		if (isMonitorMaster()) {
			Access access = new Access("mailmap", -1, "mailmap", "mailmap", null, null, null, null, false, "1");
			MailMap mailMap = new MailMap();
			try {
				mailMap.load(access);
			} catch (MappableException e) {
				logger.warn("Exception on setting up mailmap", e);
			}

			mailMap.setMailServer(this.hostname);
			mailMap.setSender("scriptalert@mail.example");
			mailMap.setSubject(subject);
			mailMap.setText(contents);
			mailMap.setSmtpUser(this.username);
			mailMap.setSmtpPass(this.password);
			mailMap.setRecipients(emailRecipients);
			// The template and all rendered bodies are HTML, so the mail is sent as text/html.
			mailMap.setContentType("text/html");

			try {
				mailMap.store();
			} catch (Exception e) {
				logger.error("Exception on sending email: ", e);
			}
		}
	}

	// Dependency
	public void setStatisticsHandler(StatisticsHandler handler) {
		this.statisticsHandler = handler;
	}

	/**
	 * Ignores its argument and clears whatever handler is set. After this, getTenants and both
	 * getters throw NullPointerException until a new handler is set.
	 */
	public void clearStatisticsHandler(StatisticsHandler handler) {
		this.statisticsHandler = null;
	}

	/**
	 * The tenants are the handler's groups.
	 */
	protected Set<String> getTenants() {
		return this.statisticsHandler.getGroups();
	}

	/**
	 * Expects alerts to map "exceptions" and "calls" to lists, and returns without mail when both
	 * are empty. An exceptions entry needs service, tenant and an Integer exceptions, plus
	 * optional commit data: a Long commitedTs with commitAuthor and commitMessage. A calls entry
	 * needs service, tenant, an Integer calls and a Double callsAvg.
	 */
	protected void mailEarlyWarnings(Map<String, List<Document>> alerts, Date runDate) {

		if (alerts != null && alerts.get("exceptions") != null && alerts.get("exceptions").isEmpty() && alerts.get("calls").isEmpty()) {
			logger.info("no early warning alerts to email!");
			return;
		}

		String contents = this.emailBody;
		StringBuilder body = new StringBuilder();
		// Shows commit times in the local time zone, with the month written without a leading
		// zero.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm");
		// Pattern 0 rounds the average to a whole number, e.g. 12.6 becomes 13.
		DecimalFormat dfPrecise = new DecimalFormat("0");

		if (alerts == null) {
			return;
		}
		if (!alerts.get("exceptions").isEmpty()) {
			body.append("<h3> Early warning - Exceptions </h3>");
			body.append("<ul style=\"list-style-type: none;\">");
			for (Document obj : alerts.get("exceptions")) {
				// Service and tenant are escaped for HTML because they are placed both in the link
				// text and in the href attribute.
				String service = escapeHtml((String) obj.get("service"));
				String tenant = escapeHtml((String) obj.get("tenant"));
				Integer exceptions = (Integer) obj.get("exceptions");
				body.append(new StringBuilder().append("<li>").append(tenant).toString());
				body.append(" - <a style=\"color:inherit; cursor:pointer\" ");
				// startDate carries runDate as epoch milliseconds.
				body.append(new StringBuilder().append("href=\"").append(this.baseURL).append("service.html?service=")
						.append(service).append("&handler=").append(tenant).append("&startDate=")
						.append(runDate.getTime()).append("\" >")
						.toString());
				body.append(new StringBuilder().append(service).append("</a>: ").append(exceptions)
						.append(" exceptions </li>").toString());
				// Commit details appear under the item only when commitedTs exists; its value must
				// be a Long, or the cast throws.
				if (obj.containsKey("commitedTs")) {
					Long commitLong = (Long) obj.get("commitedTs");
					Date commitDate = new Date(commitLong.longValue());
					String author = escapeHtml((String) obj.get("commitAuthor"));
					String msg = escapeHtml((String) obj.get("commitMessage"));
					body.append(new StringBuilder().append("<div style=\"margin-left:2em; margin-bottom: 0.3em\">")
							.append(author).append(" @ ").append(format.format(commitDate)).append(": ").append(msg).append("</div>")
							.toString());

				}
			}

			body.append("</ul>");
		}
		if (!alerts.get("calls").isEmpty()) {
			body.append("<h3> Early warning - calls </h3>");
			body.append("<ul style=\"list-style-type: none;\">");
			for (Document obj : alerts.get("calls")) {
				String service = escapeHtml(obj.getString("service"));
				String tenant = escapeHtml(obj.getString("tenant"));
				Integer calls = obj.getInteger("calls");
				Double callsAvg = obj.getDouble("callsAvg");

				body.append(new StringBuilder().append("<li>").append(tenant).toString());
				body.append(" - <a style=\"color:inherit; cursor:pointer\" ");
				body.append(new StringBuilder().append("href=\"").append(this.baseURL).append("service.html?service=")
						.append(service).append("&handler=").append(tenant).append("&startDate=")
						.append(runDate.getTime()).append("\" >")
						.toString());
				// For example, calls 40 and callsAvg 12.6 render as "40 calls (13 avg.)".
				body.append(new StringBuilder().append(service).append("</a>: ").append(calls).append(" calls (")
						.append(dfPrecise.format(callsAvg)).append(" avg.) </li>").toString());
			}

			body.append("</ul>");
		}
		contents = contents.replace("__BODY__", body.toString());

		sendEmail(contents, "Acme Monitor - early warning alert!", emailRecipients);
	}

	/**
	 * Sends a mail even when there are no failures, with a short message in place of the list.
	 * Sorts failedServices in place, so the caller's list order changes. Each document needs _id,
	 * tenant, and Integer exceptions and total, rendered as exceptions/total, e.g. 3/120.
	 */
	protected void mailFailedServices(List<Document> failedServices, Date runDate) {

		Collections.sort(failedServices, new FailedScriptsComparator());

		String contents = this.emailBody;
		StringBuilder body = new StringBuilder();
		if (!failedServices.isEmpty()) {
			body.append(new StringBuilder().append("<h3> Failing scripts - ").append(this.mailDateFormatter.format(runDate))
					.append("</h3>").toString());
			body.append("<ul style=\"list-style-type: none;\">");

			for (Document obj : failedServices) {
				String service = escapeHtml((String) obj.get("_id"));
				String tenant = escapeHtml((String) obj.get("tenant"));
				Integer exceptions = (Integer) obj.get("exceptions");
				Integer total = (Integer) obj.get("total");
				body.append(new StringBuilder().append("<li>").append(tenant).toString());
				body.append(" - <a style=\"color:inherit; cursor:pointer\" ");
				body.append(new StringBuilder().append("href=\"").append(this.baseURL).append("service.html?service=")
						.append(service).append("&handler=").append(tenant).append("&startDate=")
						.append(runDate.getTime()).append("\" >")
						.toString());
				body.append(new StringBuilder().append(service).append("</a>: ").append(exceptions).append("/")
						.append(total).append("</li>").toString());
			}

			body.append("</ul>");
		} else {
			logger.info("No failed services to email!");
			body.append(new StringBuilder().append("<h3> Failing scripts - ").append(this.mailDateFormatter.format(runDate))
					.append("</h3>").toString());
			body.append("<p> No failing scripts today! ");
			// Picks one BODY entry uniformly at random as the link target.
			body.append(new StringBuilder().append("<a href=\"").append(BODY[new Random().nextInt(BODY.length)])
					.append("\"> Giphy </a>").toString());
			body.append("</p>");
		}

		contents = contents.replace("__BODY__", body.toString());
		sendEmail(contents, "Acme Monitor - Failing scripts alert", this.emailRecipients);
	}
	
	/**
	 * Mails the failing scripts of one owner prefix to the address that webserviceOwners maps it
	 * to, and sends nothing when the list is empty. If the prefix has no entry, mailAddress is
	 * null and is passed on to sendEmail unchanged. The list is sorted in place before the
	 * emptiness check.
	 */
	protected void mailExceptionServices(List<Document> exceptionServices, String prefix, Date runDate) {

		Collections.sort(exceptionServices, new FailedScriptsComparator());

		if (exceptionServices.isEmpty()) {
			logger.info("no failed services to email for {}!",prefix);
			return;
		}
		
		// Read once from the volatile field, so one mail always uses a single owner map even if
		// modified runs concurrently.
		String mailAddress = this.webserviceOwners.get(prefix);

		String contents = this.emailBody;
		StringBuilder body = new StringBuilder();
		body.append(new StringBuilder().append("<h3> Failing scripts - ").append(this.mailDateFormatter.format(runDate))
				.append("</h3>").toString());
		body.append("<ul style=\"list-style-type: none;\">");

		for (Document obj : exceptionServices) {
			String service = escapeHtml((String) obj.get("_id"));
			String tenant = escapeHtml((String) obj.get("tenant"));
			Integer exceptions = (Integer) obj.get("exceptions");
			Integer total = (Integer) obj.get("total");
			body.append(new StringBuilder().append("<li>").append(tenant).toString());
			body.append(" - <a style=\"color:inherit; cursor:pointer\" ");
			body.append(new StringBuilder().append("href=\"").append(this.baseURL).append("service.html?service=")
					.append(service).append("&handler=").append(tenant).append("&startDate=")
					.append(runDate.getTime()).append("\" >")
					.toString());
			body.append(new StringBuilder().append(service).append("</a>: ").append(exceptions).append("/")
					.append(total).append("</li>").toString());
		}

		body.append("</ul>");
		
		contents = contents.replace("__BODY__", body.toString());
		// The subject names the prefix, so each owner can tell which of their services the mail
		// covers.
		sendEmail(contents, new StringBuilder().append("Acme Monitor - Exception scripts: ").append(prefix).toString(), mailAddress);
	}

	/**
	 * Needs deviatingServices to hold both a "time" and an "exceptions" list; if either is
	 * missing, it only logs a warning. Both lists are sorted in place by descending dev. The
	 * exceptions section is rendered before the time section, into the same body.
	 */
	protected void mailDeviatingServices(Map<String, List<Document>> deviatingServices, Date runDate) {
		List<Document> deviatingTimeServices = deviatingServices.get("time");
		List<Document> deviatingExceptionsServices = deviatingServices.get("exceptions");

		if (deviatingTimeServices == null || deviatingExceptionsServices == null) {
			logger.warn("Deviating services parameters are null?.");
			return;
		}

		if (deviatingTimeServices.isEmpty() && deviatingExceptionsServices.isEmpty()) {
			logger.info("No deviating services!");
			return;
		}

		// df prints whole numbers and dfPrecise prints two decimals. For example, a mean of 250.4
		// prints as 250 and a dev of 3.1 as 3.10. The same formatters are shared by both section
		// renderers.
		DecimalFormat df = new DecimalFormat("0");
		DecimalFormat dfPrecise = new DecimalFormat("0.00");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm");
		String contents = this.emailBody;
		StringBuilder body = new StringBuilder();
		body.append(new StringBuilder().append("<h3> Deviating scripts - ").append(this.mailDateFormatter.format(runDate))
				.append("</h3>").toString());

		Collections.sort(deviatingTimeServices, new DeviatingScriptsComparator());
		Collections.sort(deviatingExceptionsServices, new DeviatingScriptsComparator());

		if (!deviatingExceptionsServices.isEmpty()) {
			mailDeviatingExceptions(runDate, deviatingExceptionsServices, df, dfPrecise, format, body);
		}

		if (!deviatingTimeServices.isEmpty()) {
			mailDeviatingTime(runDate, deviatingTimeServices, df, dfPrecise, format, body);
		}

		contents = contents.replace("__BODY__", body.toString());
		sendEmail(contents, "Acme Monitor - Deviating scripts alert", this.emailRecipients);
		logger.info("mail sent ");
	}

	/**
	 * Groups the documents by escaped service name in a HashMap, so service blocks come out in
	 * hash order, not in the sorted dev order. Within a service, tenants keep the dev order. Each
	 * nested value document needs value, a Double mean, dev, callstoday and a Double callsavg. For
	 * example, value 812, mean 300.2 and dev 4.256 render as "812 ms (Avg: 300ms, dev: 4.26 ...".
	 */
	private void mailDeviatingTime(Date runDate, List<Document> deviatingTimeServices, DecimalFormat df,
			DecimalFormat dfPrecise, SimpleDateFormat format, StringBuilder body) {
		Map<String, List<Document>> serviceObjectMap = new HashMap<>();

		for (Document obj : deviatingTimeServices) {
			String service = escapeHtml((String) obj.get("service"));
			// The key is already escaped, so the heading and links below use it without escaping
			// it again.
			List<Document> objects = serviceObjectMap.get(service);
			if (objects == null) {
				objects = new ArrayList<>();
			}
			objects.add(obj);
			serviceObjectMap.put(service, objects);
		}

		body.append("<hr />");
		body.append("<h3 id=\"time\">Deviating Time </h3>");

		for (Map.Entry<String, List<Document>> entry : serviceObjectMap.entrySet()) {
			String service = entry.getKey();
			body.append("<div style=\"margin-top: 20px; font-weight: bold; \">");
			body.append(service);
			body.append("</div>");
			// Tenant lines are collected apart because the commit line, known only after the loop,
			// has to be written above them.
			StringBuilder tmpBody = new StringBuilder();

			Document commitInfo = null;

			for (Document tenantObj : entry.getValue()) {
				String tenant = escapeHtml((String) tenantObj.get("tenant"));
				Document values = (Document) tenantObj.get("value");
				tmpBody.append("<div style=\"margin-left:1em\"><a style=\"color:inherit;\" ");
				tmpBody.append(new StringBuilder().append("href=\"").append(this.baseURL).append("service.html?service=")
						.append(service).append("&handler=").append(tenant).append("&startDate=")
						.append(runDate.getTime()).append("\" >")
						.toString());
				tmpBody.append(new StringBuilder().append(tenant).append("</a>: ").toString());
				tmpBody.append(new StringBuilder().append(df.format(values.get("value"))).append(" ms ").toString());
				tmpBody.append("<span style=\"font-size: smaller\">");
				tmpBody.append(new StringBuilder().append("(Avg: ").append(df.format((Double) values.get("mean")))
						.append("ms,").toString());
				tmpBody.append(new StringBuilder().append(" dev: ").append(dfPrecise.format(values.get("dev")))
						.toString());
				tmpBody.append(new StringBuilder().append(" calls today: ").append(values.get("callstoday"))
						.toString());
				tmpBody.append(new StringBuilder().append(" calls avg: ").append(df.format((Double) values.get("callsavg")))
						.append(")</span>")
						.toString());
				tmpBody.append("</div>");

				// When several tenants carry commit data, the last one wins, so each service shows
				// at most one commit line.
				if (tenantObj.containsKey("commitedTs")) {
					commitInfo = tenantObj;
				}
			}

			if (commitInfo != null) {
				Long commitLong = (Long) commitInfo.get("commitedTs");
				Date commitDate = new Date(commitLong.longValue());
				String author = escapeHtml((String) commitInfo.get("commitAuthor"));
				String msg = escapeHtml((String) commitInfo.get("commitMessage"));
				body.append(new StringBuilder().append("<div>").append(author).append(" @ ").append(format.format(commitDate)).append(": ")
						.append(msg).append("</div>")
						.toString());
			}

			body.append(tmpBody);

		}
	}

	/**
	 * Same grouping, ordering and layout as mailDeviatingTime, but the lines show exception counts
	 * instead of milliseconds. The commit fields are read with Document's typed getters, which
	 * throw ClassCastException on a wrong type just as the casts do.
	 */
	private void mailDeviatingExceptions(Date runDate, List<Document> deviatingExceptionsServices, DecimalFormat df,
			DecimalFormat dfPrecise, SimpleDateFormat format, StringBuilder body) {

		Map<String, List<Document>> serviceObjectMap = new HashMap<>();
		for (Document obj : deviatingExceptionsServices) {
			String service = escapeHtml((String) obj.get("service"));
			List<Document> objects = serviceObjectMap.get(service);
			if (objects == null) {
				objects = new ArrayList<>();
			}
			objects.add(obj);
			serviceObjectMap.put(service, objects);
		}
		body.append("<hr />");
		body.append("<h3 id=\"exceptions\">Deviating Exceptions </h3>");

		for (Map.Entry<String, List<Document>> entry : serviceObjectMap.entrySet()) {
			String service = entry.getKey();
			body.append("<div style=\"margin-top: 20px; font-weight: bold; \">");
			body.append(service);
			body.append("</div>");

			StringBuilder tmpBody = new StringBuilder();

			Document commitInfo = null;

			for (Document tenantObj : entry.getValue()) {
				String tenant = escapeHtml((String) tenantObj.get("tenant"));
				Document values = (Document) tenantObj.get("value");
				tmpBody.append("<div style=\"margin-left:1em\"><a style=\"color:inherit;\" ");
				tmpBody.append(new StringBuilder().append("href=\"").append(this.baseURL).append("service.html?service=")
						.append(service).append("&handler=").append(tenant).append("&startDate=")
						.append(runDate.getTime()).append("\" >")
						.toString());
				tmpBody.append(new StringBuilder().append(tenant).append("</a>: ").toString());
				// For example, value 17, mean 2.4 and dev 6.5 render as "17 exceptions (Avg: 2,
				// dev: 6.50 ...".
				tmpBody.append(new StringBuilder().append(df.format(values.get("value"))).append(" exceptions ")
						.toString());
				tmpBody.append("<span style=\"font-size: smaller\">");
				tmpBody.append(new StringBuilder().append("(Avg: ").append(df.format((Double) values.get("mean")))
						.append(",").toString());
				tmpBody.append(new StringBuilder().append(" dev: ").append(dfPrecise.format(values.get("dev")))
						.toString());
				tmpBody.append(new StringBuilder().append(" calls today: ").append(values.get("callstoday"))
						.toString());
				tmpBody.append(new StringBuilder().append(" calls avg: ").append(df.format((Double) values.get("callsavg")))
						.append(")</span>")
						.toString());
				tmpBody.append("</div>");

				if (tenantObj.containsKey("commitedTs")) {
					commitInfo = tenantObj;
				}
			}
			if (commitInfo != null) {
				Long commitLong = commitInfo.getLong("commitedTs");
				Date commitDate = new Date(commitLong.longValue());
				String author = escapeHtml(commitInfo.getString("commitAuthor"));
				String msg = escapeHtml(commitInfo.getString("commitMessage"));
				body.append(new StringBuilder().append("<div>").append(author).append(" @ ").append(format.format(commitDate)).append(": ")
						.append(msg).append("</div>")
						.toString());
			}
			body.append(tmpBody);
		}
	}

	/**
	 * Replaces the five HTML special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. null is returned as null, and StringBuilder later appends it as the text
	 * null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Delegates to the injected handler, so it needs setStatisticsHandler to have been called.
	 */
	public StatisticsQuerier getStatisticsQuerier() {
		return this.statisticsHandler.getStatisticsQuerier();
	}

	/**
	 * Delegates to the injected handler, so it needs setStatisticsHandler to have been called.
	 */
	public MongoDatabase getMetricsMongoDatabase() {
		return this.statisticsHandler.getMetricsDatabase();
	}

	/**
	 * Link targets for the no-failures message in mailFailedServices; one is chosen at random for
	 * each such mail.
	 */
	private final static String[] BODY = {

			"https://media.giphy.com/media/n4oKYFlAcv2AU/giphy.gif",
			"https://media.giphy.com/media/sjDV6YTbw8tig/giphy.gif", "https://media.giphy.com/media/aWPGuTlDqq2yc/giphy.gif",
			"https://media.giphy.com/media/hflpSaYuR8xK8/giphy.gif" };
}
