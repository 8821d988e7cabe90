/*
 * Carries one script call from creation to finish: the caller and tenant, the in and out
 * documents, the attributes, the status and exception, the compiled script, the map statistics,
 * the logs and the timings. The script runner fills the status, the out document and the timings,
 * then marks the access finished. createChild starts a linked access for a nested call. The id,
 * creation time and thread are fixed at construction. The rest is plain mutable state, and only
 * the finished flag is volatile.
 */
package com.priverix.navajo.script.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Operation;

/**
 * One call of a script: who calls it, its in and out documents, its outcome and its timings.
 */
public class Access {

	/**
	 * The outcome of a call, with its HTTP status code.
	 */
	public enum Status {
		/**
		 * The codes repeat: UnknownVersion and ValidationError share 400 with BadRequest, so a
		 * status cannot be recovered from its code alone.
		 */
		Ok(200), NotModified(304), BadRequest(400), Unauthorized(401), Forbidden(403), NotFound(404), Conflict(409),
		EtagMismatch(412), UnknownVersion(400), ValidationError(400), TooManyRequests(429), ServerError(500);

		private final int code;

		Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final String accessId;
	/**
	 * Milliseconds at construction; the runner subtracts it from the end time to get the total
	 * time.
	 */
	private final long created = System.currentTimeMillis();
	/**
	 * The thread that created this access.
	 */
	private final Thread thread = Thread.currentThread();
	private String parentAccessId;
	private String tenant;
	/**
	 * -1 when no user id is known, as left by the no-argument constructor.
	 */
	private int userID = -1;
	private String username;
	private String script;
	private String userAgent;
	private String ipAddress;
	private String hostName;
	private Object certificate;
	private boolean betaUser;
	private String requestUrl;
	private Operation operation;
	private Navajo inDoc;
	private Navajo outDoc;
	/**
	 * createChild copies the entries, so adding or removing in a child leaves the parent's map
	 * alone, though both maps hold the same value objects.
	 */
	private Map<String, Object> attributes = new HashMap<>();
	private Status status;
	private Throwable exception;
	private CompiledScript compiledScript;
	/**
	 * getMapStatistics returns this same list, so callers add to it directly.
	 */
	private final List<MapStatistics> mapStatistics = new ArrayList<>();
	private String scriptLogging;
	private String consoleOutput;
	/**
	 * Volatile so a thread looking through the running accesses sees the flag set by the thread
	 * that ran the call.
	 */
	private volatile boolean finished;
	/**
	 * These times are milliseconds, which the runner casts to int.
	 */
	private int totaltime;
	private int processingTime;
	private int preProcessingTime;
	private int postProcessingTime;
	private int authorizationTime;

	/**
	 * Gets a fresh random id; every other field keeps its default, such as userID -1.
	 */
	public Access() {
		this.accessId = UUID.randomUUID().toString();
	}

	public Access(String tenant, int userID, String username, String script, String userAgent, String ipAddress, String hostName,
			Object certificate, boolean betaUser, String accessId) {
		// A null id gets a fresh random UUID; a given id is kept as is, so its uniqueness is up to
		// the caller.
		this.accessId = accessId == null ? UUID.randomUUID().toString() : accessId;
		this.tenant = tenant;
		this.userID = userID;
		this.username = username;
		this.script = script;
		this.userAgent = userAgent;
		this.ipAddress = ipAddress;
		this.hostName = hostName;
		this.certificate = certificate;
		this.betaUser = betaUser;
	}

	/**
	 * A new access of its own id for a call made within this one: same caller, tenant and
	 * attributes, pointing back at this access, on the thread that creates it.
	 */
	public Access createChild() {
		// The script is left null for the caller to set, and the null id gives the child a new
		// one.
		Access child = new Access(tenant, userID, username, null, userAgent, ipAddress, hostName, certificate, betaUser, null);
		child.parentAccessId = accessId;
		child.attributes = new HashMap<>(attributes);
		return child;
	}

	public String getAccessId() {
		return accessId;
	}

	public String getParentAccessId() {
		return parentAccessId;
	}

	public Thread getThread() {
		return thread;
	}

	public long getCreated() {
		return created;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public Object getCertificate() {
		return certificate;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Navajo getInDoc() {
		return inDoc;
	}

	public void setInDoc(Navajo inDoc) {
		this.inDoc = inDoc;
	}

	public Navajo getOutDoc() {
		return outDoc;
	}

	public void setOutDoc(Navajo outDoc) {
		this.outDoc = outDoc;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Keeps the given map itself, without the copy createChild makes.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public CompiledScript getCompiledScript() {
		return compiledScript;
	}

	public void setCompiledScript(CompiledScript compiledScript) {
		this.compiledScript = compiledScript;
	}

	public List<MapStatistics> getMapStatistics() {
		return mapStatistics;
	}

	/**
	 * What the script logged; null when nothing.
	 */
	public String getScriptLogging() {
		return scriptLogging;
	}

	public void setScriptLogging(String scriptLogging) {
		this.scriptLogging = scriptLogging;
	}

	/**
	 * What the script wrote to its console; null when nothing.
	 */
	public String getConsoleOutput() {
		return consoleOutput;
	}

	public void setConsoleOutput(String consoleOutput) {
		this.consoleOutput = consoleOutput;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * One way: nothing clears the flag.
	 */
	public void setFinished() {
		this.finished = true;
	}

	public int getTotaltime() {
		return totaltime;
	}

	public void setTotaltime(int totaltime) {
		this.totaltime = totaltime;
	}

	public int getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(int processingTime) {
		this.processingTime = processingTime;
	}

	public int getPreProcessingTime() {
		return preProcessingTime;
	}

	public void setPreProcessingTime(int preProcessingTime) {
		this.preProcessingTime = preProcessingTime;
	}

	public int getPostProcessingTime() {
		return postProcessingTime;
	}

	public void setPostProcessingTime(int postProcessingTime) {
		this.postProcessingTime = postProcessingTime;
	}

	public int getAuthorizationTime() {
		return authorizationTime;
	}

	public void setAuthorizationTime(int authorizationTime) {
		this.authorizationTime = authorizationTime;
	}
}
