/*
 * Serves one HTTP request against an entity under /entity/ by filling the shared access object and
 * then writing out its output document. runInvocation authenticates the caller and resolves the
 * entity, version and operation. It builds an input document from query parameters or a JSON body,
 * validates it, and runs the operation's script through the cache manager. It then validates the
 * output and sets ETag and Cache-Control headers. Any failure is turned into an "errors" document
 * by handleAccessException. writeOutput then serializes whatever out doc was left on access as
 * JSON, raw binary or XML. When an idempotency manager is supplied, POST requests carrying an
 * idempotency key are replayed from a stored result, or guarded against concurrent duplicates by
 * an in-progress marker.
 */
package com.priverix.navajo.enterprise.entity.servlet;

import com.priverix.navajo.authentication.api.AuthenticationMethodRegistry;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Operation;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.json.JSONTML;
import com.priverix.navajo.document.json.JSONTMLFactory;
import com.priverix.navajo.document.types.Binary;
import com.priverix.navajo.enterprise.entity.Entity;
import com.priverix.navajo.enterprise.entity.EntityManager;
import com.priverix.navajo.enterprise.entity.EntityValidator;
import com.priverix.navajo.enterprise.entity.idempotency.IdemPotencyManager;
import com.priverix.navajo.enterprise.entity.idempotency.IdemPotencyResult;
import com.priverix.navajo.enterprise.entity.throttle.ThrottleException;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.server.ScriptRunner;
import com.priverix.navajo.tml.servlet.BaseInvocationFromHttp;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMethodInvocation extends BaseInvocationFromHttp {

	private static final Logger logger = LoggerFactory.getLogger(EntityMethodInvocation.class);

	private static final String DEFAULT_OUTPUT_FORMAT = "json";
	/**
	 * Matched both against the suffix after the last dot in the URL and against the subtype of
	 * each Accept entry; "bin" writes the raw bytes of a binary property.
	 */
	private static final Set<String> SUPPORTED_OUTPUT_FORMATS = new HashSet<>(Arrays.asList("json", "xml", "tml", "bin"));
	/**
	 * Looked up first; the legacy header is read only when this one is absent.
	 */
	private static final String IDEMPOTENCY_KEY_HEADER = "Idempotency-Key";
	private static final String IDEMPOTENCY_KEY_HEADER_LEGACY = "X-Idempotency-Key";
	/**
	 * Only POST gets stored results, replays and in-progress markers; a key on any other method is
	 * merely logged.
	 */
	private static final Set<String> IDEMPOTENCY_SUPPORTED_METHODS = new HashSet<>(Arrays.asList("POST"));

	private EntityManager entityManager;
	private ScriptRunner runner;
	private EventAdmin eventAdmin;
	/**
	 * Null when the five-argument constructor is used, which switches off all idempotency
	 * handling.
	 */
	private IdemPotencyManager idempotencyManager;

	public EntityMethodInvocation(AsyncContext asyncContext, AuthenticationMethodRegistry authenticationMethodRegistry, EntityManager entityManager, ScriptRunner runner, EventAdmin eventAdmin) {
		this(asyncContext, authenticationMethodRegistry, entityManager, runner, eventAdmin, null);
	}

	public EntityMethodInvocation(AsyncContext asyncContext, AuthenticationMethodRegistry authenticationMethodRegistry, EntityManager entityManager, ScriptRunner runner, EventAdmin eventAdmin, IdemPotencyManager idempotencyManager) {
		super(asyncContext, authenticationMethodRegistry);
		this.entityManager = entityManager;
		this.runner = runner;
		this.eventAdmin = eventAdmin;
		this.idempotencyManager = idempotencyManager;
	}

	@Override
	protected void runInvocation() {
		Entity entity = null;
		String idempotencyKey = null;
		String entityName = null;
		boolean idempotencyLockAcquired = false;

		try {
			// The request URI excludes the query string, so /entity/shop/Order.json?id=1 leaves
			// path "shop/Order.json", which becomes entity name "shop.Order".
			String pathInfo = getHttpRequest().getRequestURI();
			if(!pathInfo.startsWith("/entity/")) {
				throw new AccessException(Access.Status.BadRequest, "Incorrect path: " + pathInfo);
			}
			String path = pathInfo.substring("/entity/".length());

		    entityName = getEntityName(path);
		    if ( entityName.equals("") ) {
		    	logger.error("No entity name found in request. Request URI: {}", getHttpRequest().getRequestURI());
		        throw new AccessException(Access.Status.BadRequest, "Incorrect input");
		    }

		    // Both branches log and rethrow, so the outer handlers still map the failure to a
		    // status and the finally block still runs.
		    try {
		    	authenticate();
		    } catch(AccessException ae) {
		    	logger.info("Could not authorize call for entity: {} -> {}", entityName, ae.getMessage());
		    	throw ae;
		    } catch(Throwable t) {
		    	logger.error("General error for entity call: {} -> {}", entityName, t.getLocalizedMessage());
		    	throw t;
		    }
		    // A tenant is required even after successful authentication.
		    if ( access.getTenant() == null ) {
		    	throw new AccessException(Access.Status.BadRequest, "Missing tenant for " + getHttpRequest().getRequestURI());
		    }

		    String method = getHttpRequest().getMethod();

		    logger.debug("Entity request {} ({}, {})", entityName, method, access.getIpAddress());

		    // Idempotency key handling for retry-safe requests
		    idempotencyKey = getIdempotencyKey();
		    if (idempotencyKey != null) {
		    	if (!isIdempotencySupported(method)) {
		    		logger.warn("Idempotency-Key header provided for method {} which doesn't require it", method);
		    	}

		    	// Check if we have a cached result for this idempotency key
		    	if (idempotencyManager != null && IDEMPOTENCY_SUPPORTED_METHODS.contains(method)) {
		    		IdemPotencyResult cachedResult = idempotencyManager.getStoredResult(access, entityName, idempotencyKey);
		    		// A replay restores the stored out doc, status and ETag, and it returns before
		    		// the entity lookup or any script run. The lock flag stays false, so the
		    		// finally block clears nothing but still posts the access event.
		    		if (cachedResult != null) {
		    			logger.debug("Returning cached idempotent response for key: {}", idempotencyKey);
		    			// Return the cached result
		    			access.setOutDoc(cachedResult.getResponse());
		    			access.setStatus(cachedResult.getStatus());
		    			getHttpResponse().setStatus(cachedResult.getStatus().getCode());
		    			getHttpResponse().setHeader("Idempotent-Replayed", "true");
		    			if (cachedResult.getEtag() != null) {
		    				getHttpResponse().setHeader("ETag", cachedResult.getEtag());
		    			}
		    			return; // Return early with the cached response
		    		}

		    		// Try to mark this request as in-progress to prevent duplicate execution
		    		if (!idempotencyManager.markInProgress(access, entityName, idempotencyKey)) {
		    			// Another request with same key is being processed - return 409 Conflict
		    			getHttpResponse().setHeader("Retry-After", "2");
		    			throw new AccessException(Access.Status.Conflict, "A request with this Idempotency-Key is currently being processed");
		    		}
		    		// Set only after the marker is taken, so the catch and finally blocks act only
		    		// on a marker this request owns.
		    		idempotencyLockAcquired = true;
		    	}
		    }

		    // The lookup follows marker acquisition, so a POST to an unknown entity under a key
		    // stores its 404, because NotFound is not transient.
		    entity = entityManager.getEntity(entityName);
		    if (entity == null) {
		    	throw new AccessException(Access.Status.NotFound, "Entity not found : " + entityName);
		    }

	    	// May throw ThrottleException, which becomes 429; that path stores no idempotent
	    	// result, but the marker is still cleared.
	    	entityManager.getThrottleManager().rateLimit(entity, access);

		    String version = getEntityVersion(entity);
		    Message entityMessage = entity.getMessage(version);

		    // These attributes are later handed to the script's child access, so they must be set
		    // before the child is created.
		    access.getAttributes().put("entity_version", version);
		    access.getAttributes().put("entity_name", entity.getMessageName());
		    access.getAttributes().put("entity_full_name", entity.getName());
		    access.getAttributes().put("entity_method", method);
		    if (idempotencyKey != null) {
		    	access.getAttributes().put("idempotency_key", idempotencyKey);
		    }

		    Navajo inDoc = createIndoc(entity, method, version, entityMessage);
			// Used as the cache key for cacheResult; parameters are sorted so their order in the
			// URL does not matter.
			String entityKey = createStringListFromParameters();

			access.setInDoc(inDoc);

		    // OPTIONS still needs a valid entity and input document, but it skips validation and
		    // the script and returns an empty out doc.
		    if ( method.equals("OPTIONS")) { // return HTTP 200 with CORS headers
		        processOptions(entity, getHttpResponse());
		        access.setOutDoc(NavajoFactory.getInstance().createNavajo());
		        return;
		    }

		    Operation operation = entityManager.getOperation(entity.getName(), method);
		    access.setOperation(operation);
	        access.setScript(entity.getName() + "-" + method);
            String requestIfMatchEtag = getHttpRequest().getHeader("If-Match");
            long preProcessingStartTime = System.currentTimeMillis();
			// Receives the If-Match value so the pre-validation can perform the optimistic lock
			// check before the script runs.
			EntityValidator.cleanAndValidateInDoc(entity, version, operation, access, runner, requestIfMatchEtag);// Performs pre-validation, including optimistic lock check
			access.setPreProcessingTime((int)(System.currentTimeMillis() - preProcessingStartTime));

			// The child is created after pre-validation so the script sees the cleaned in doc and
			// any out doc the validation produced.
			Access scriptAccess = access.createChild(); // apply pre-script results to script access
			scriptAccess.setScript(operation.getScript());
			scriptAccess.setInDoc(access.getInDoc());
			scriptAccess.setOutDoc(access.getOutDoc());
			scriptAccess.setAttributes(access.getAttributes());

			long postProcessingStartTime = System.currentTimeMillis();
			// notify() must be called while holding scriptAccess's monitor, which this block
			// provides; it wakes any thread waiting on that object after the result and checks are
			// done.
			synchronized (scriptAccess) {
	    		Navajo cachedDoc = entityManager.getCacheManager().cacheResult(method, entityKey, entity, scriptAccess, runner);
	    		// The out doc is set before the error checks because handleAccessException reads
	    		// ConditionErrors from access's out doc to list violations.
	    		access.setOutDoc(cachedDoc);
		        if ( access.getOutDoc().getMessage("error") != null ) {
		            throw new AccessException(Access.Status.ServerError, access.getOutDoc().getMessage("error").getProperty("message").getValue());
		        }
		        if (access.getOutDoc().getMessage("ConditionErrors") != null) {
		            throw new AccessException(Access.Status.ValidationError);
		        }

		        // DELETE output is not validated against the entity definition.
		        if (!method.equals("DELETE")) {
					EntityValidator.cleanAndValidateOutDoc(entity, version, access);
				}
		        scriptAccess.notify();
			}

	        // Every successful non-OPTIONS response must contain the entity message, even after a
	        // DELETE.
	        Message resultEntity = access.getOutDoc().getMessage(entityMessage.getName());
	        if (resultEntity == null ) {
	            throw new AccessException(Access.Status.NotFound, "Message " + entityMessage.getName() + " not present in output");
	        }
			// Generate etag
            String resultEtag = resultEntity.generateEtag();
            // For GET or HEAD, a differing If-Match gives EtagMismatch, and an If-None-Match equal
            // to the fresh etag gives NotModified. For example, If-None-Match "abc" with a result
            // etag of "abc" returns 304 with caching headers and no error body.
            if ( method.equals("GET") || method.equals("HEAD") ) {
	            // Optimistic lock check
	            if (requestIfMatchEtag != null && !resultEtag.equals(requestIfMatchEtag) ) {
	            	throw new AccessException(Access.Status.EtagMismatch);
	            }
	        	String requestIfNoneMatchEtag = getHttpRequest().getHeader("If-None-Match");
	        	if (requestIfNoneMatchEtag != null && resultEtag.equals(requestIfNoneMatchEtag) ) {
	        		throw new AccessException(Access.Status.NotModified);
	        	}
			}
            // Set etag
            getHttpResponse().setHeader("ETag", resultEtag);

            // Cache-Control and Vary are sent only when the entity configures caching.
            if (entity.getCaching().size() > 0) {
            	setCachingHeader(entity);
            }
			access.setPostProcessingTime((int)(System.currentTimeMillis() - postProcessingStartTime));
			access.setStatus(Access.Status.Ok);

			// Store successful result for idempotency if key was provided
			storeIdempotentResult(idempotencyKey, entityName, Access.Status.Ok, resultEtag);

		} catch (AccessException exception) {
			handleAccessException(exception, entity);

			// Only store final results (not transient errors like 429, 500, etc.)
			// This ensures we don't cache temporary failures. Only the request that holds the
			// key's in-progress marker stores: a 409 for a duplicate in progress is no result.
			if (idempotencyLockAcquired && !isTransientError(exception.getStatus())) {
				storeIdempotentResult(idempotencyKey, entityName, exception.getStatus(), null);
			}
			return;
		} catch (ThrottleException te) {
			// Throttling always becomes 429 and is never stored.
			handleAccessException(new AccessException(Access.Status.TooManyRequests, te), entity);
			return;

        } catch (Exception exception) {
        	handleAccessException(new AccessException(Access.Status.ServerError, exception), entity);
            return;
        } finally {
        	// Always clear in-progress marker if we acquired one
        	if (idempotencyLockAcquired && idempotencyKey != null && idempotencyManager != null && entityName != null) {
        		idempotencyManager.clearInProgress(access, entityName, idempotencyKey);
        	}
        	// Posted for every outcome, including replays, OPTIONS and errors.
        	if (eventAdmin != null) {
        		eventAdmin.postEvent(new Event("script/access", Map.of("access",access)));
        	}
        }

	}

	/**
	 * Returns the trimmed key, or null when the header is blank or longer than 256 characters. An
	 * oversized key is ignored rather than rejected, so the request proceeds without idempotency.
	 */
	private String getIdempotencyKey() {
		// Support both Idempotency-Key and X-Idempotency-Key (legacy)
		String key = getHttpRequest().getHeader(IDEMPOTENCY_KEY_HEADER);
		if (key == null) {
			key = getHttpRequest().getHeader(IDEMPOTENCY_KEY_HEADER_LEGACY);
		}

		if (key != null) {
			key = key.trim();
			if (key.isEmpty()) {
				return null;
			}
			// Validate key length (max 256 characters)
			if (key.length() > 256) {
				logger.warn("Idempotency key exceeds maximum length of 256 characters");
				return null;
			}
		}

		return key;
	}

	private boolean isIdempotencySupported(String method) {
		return IDEMPOTENCY_SUPPORTED_METHODS.contains(method);
	}

	/**
	 * Statuses that may succeed on a retry; they are excluded from the stored results.
	 */
	private boolean isTransientError(Access.Status status) {
		// Transient errors that should not be cached (client should retry)
		return status == Access.Status.TooManyRequests ||
			   status == Access.Status.ServerError ||
			   status == Access.Status.Unauthorized ||
			   status == Access.Status.Forbidden;
	}

	/**
	 * Rechecks key, manager, entity name and POST, so callers need not. The stored result is the
	 * current out doc with status, etag and timestamp; for failures the out doc is the error
	 * document built by handleAccessException.
	 */
	private void storeIdempotentResult(String idempotencyKey, String entityName, Access.Status status, String etag) {
		if (idempotencyKey != null && idempotencyManager != null && entityName != null) {
			String method = getHttpRequest().getMethod();
			if (IDEMPOTENCY_SUPPORTED_METHODS.contains(method)) {
				try {
					IdemPotencyResult result = new IdemPotencyResult(
						access.getOutDoc(),
						status,
						etag,
						System.currentTimeMillis()
					);
					idempotencyManager.storeResult(access, entityName, idempotencyKey, result);
					logger.debug("Stored idempotent result for key: {}", idempotencyKey);
				} catch (Exception e) {
					logger.warn("Failed to store idempotent result for key: {}", idempotencyKey, e);
					// Don't fail the main request if we can't store the result
				}
			}
		}
	}

	/**
	 * Read once at class initialization; a missing or non-numeric ENTITY_MAX_REQUEST_SIZE gives
	 * 10485760 bytes.
	 */
	private static final int MAX_REQUEST_BODY_SIZE = getMaxRequestBodySize();

	private static int getMaxRequestBodySize() {
		String envValue = System.getenv("ENTITY_MAX_REQUEST_SIZE");
		if (envValue != null) {
			try {
				return Integer.parseInt(envValue);
			} catch (NumberFormatException e) {
				// Fall through to default
			}
		}
		return 10 * 1024 * 1024; // Default: 10 MB
	}

	/**
	 * OPTIONS, GET and DELETE build input from query parameters; every other method parses the
	 * request body as JSON.
	 */
	private Navajo createIndoc(Entity entity, String method, String version, Message entityMessage) throws AccessException {
		Navajo inDoc;
		if (method.equals("OPTIONS") || method.equals("GET") || method.equals("DELETE")) {
			inDoc = createIndocFromParameters(entity, version);
		} else {
			// A declared length over the limit is refused before any read; an unknown length (-1)
			// passes here and is caught by the bounded read below.
			int contentLength = getHttpRequest().getContentLength();
			if (contentLength > MAX_REQUEST_BODY_SIZE) {
				logger.warn("Request body too large: {} bytes from {} (max: {})",
					contentLength, getHttpRequest().getRemoteAddr(), MAX_REQUEST_BODY_SIZE);
				throw new AccessException(Access.Status.BadRequest,
					"Request body too large (max " + (MAX_REQUEST_BODY_SIZE / (1024 * 1024)) + " MB)");
			}
			JSONTML json = JSONTMLFactory.getInstance();
			// The entity's root document is the template the JSON parser uses to interpret the
			// body.
			json.setEntityTemplate(entityMessage.getRootDoc());
			try {
				// read to one byte past the limit, so that a body of unknown length (chunked) is held
				// to it too
				byte[] body = getHttpRequest().getInputStream().readNBytes(MAX_REQUEST_BODY_SIZE + 1);
				if (body.length > MAX_REQUEST_BODY_SIZE) {
					logger.warn("Request body too large: more than {} bytes from {}", MAX_REQUEST_BODY_SIZE, getHttpRequest().getRemoteAddr());
					throw new AccessException(Access.Status.BadRequest,
						"Request body too large (max " + (MAX_REQUEST_BODY_SIZE / (1024 * 1024)) + " MB)");
				}
				inDoc = json.parse(decodedStream(new ByteArrayInputStream(body)), entityMessage.getName());
			} catch (AccessException e) {
				throw e;
			} catch (Exception e) {
				logger.error("Error parsing input JSON from {} (content-length: {})",
					getHttpRequest().getRemoteAddr(), getHttpRequest().getContentLength(), e);
				throw new AccessException(Access.Status.BadRequest, "Error in parsing input JSON");
			}
		}
		// Parsed JSON without the entity message, for example a body wrapped under another name,
		// is refused as a bad request.
		if (inDoc.getMessage(entityMessage.getName()) == null) {
		    logger.error("Entity name {} not found in input - format incorrect or bad request", entityMessage.getName());
			throw new AccessException(Access.Status.BadRequest);
		}
		return inDoc;
	}

	/**
	 * Only parameters naming a property of the requested version's entity message are copied;
	 * others are dropped. Each copy is a clone of the definition, so it keeps the declared type,
	 * and it takes only the first value of a repeated parameter.
	 */
	private Navajo createIndocFromParameters(Entity entity, String version) {
		Navajo result = NavajoFactory.getInstance().createNavajo();

		Message inDocEntityMessage = NavajoFactory.getInstance().createMessage(result, entity.getMessageName());
		result.addMessage(inDocEntityMessage);
		Map<String, String[]> parameters = getHttpRequest().getParameterMap();
		for ( String parameterName : getHttpRequest().getParameterMap().keySet() ) {
			Property entityProperty = entity.getMessage(version).getProperty(parameterName);
			if ( entityProperty != null ) {
				Property inDocProperty = (Property) entityProperty.clone();
				inDocProperty.setUnCheckedStringAsValue(parameters.get(parameterName)[0]);
				inDocEntityMessage.addProperty(inDocProperty);
			}
		}
		return result;
	}

	/**
	 * For ?b=2&a=1&a=3 the key is "a=1,b=2": the TreeSet sorts the entries and only the first
	 * value per name is kept.
	 */
	private String createStringListFromParameters() {
		Map<String, String[]> parameters = getHttpRequest().getParameterMap();
		Set<String> stringList = new TreeSet<>();
		for ( String parameterName : getHttpRequest().getParameterMap().keySet() ) {
			stringList.add(parameterName + "=" + parameters.get(parameterName)[0]);
		}
		return String.join(",", stringList);
	}

	/**
	 * A missing X-Navajo-Entity-Version header selects version "0" without checking it against the
	 * entity's versions; an unlisted version yields UnknownVersion.
	 */
	private String getEntityVersion(Entity entity) throws AccessException {
		String version = getHttpRequest().getHeader("X-Navajo-Entity-Version");
		if (version == null) {
			logger.debug("Request on default entity");
			version = "0";
		} else if (entity.getVersions().contains(version)) {
			logger.debug("Requesting entity {} version {}", entity.getName(), version);
		} else {
			logger.error("Request on unknown entity {} version {}", entity.getName(), version);
			throw new AccessException(Access.Status.UnknownVersion);
		}
		return version;
	}

	/**
	 * Any ".." is rejected outright. A suffix after the last dot is removed only when that dot is
	 * not the first character, then slashes become dots: "shop/Order.json" and "shop/Order" both
	 * give "shop.Order".
	 */
	private String getEntityName(String path) throws AccessException {
		// Prevent path traversal attacks
		if (path.contains("..")) {
			logger.warn("Path traversal attempt blocked in entity name: {}", path);
			throw new AccessException(Access.Status.BadRequest, "Invalid entity name");
		}
		// remove possible output designation (from URL input only)
		int dotIndex = path.lastIndexOf('.');
		String entityName;
		if (dotIndex > 0) {
			entityName = path.substring(0, dotIndex);
		} else {
			entityName = path;
		}
		entityName = entityName.replace("/", ".");
		return entityName;
	}

	/**
	 * Directives are emitted in the iteration order of the caching map, and unrecognised keys are
	 * ignored. For public plus max-age 60 the text grows to " public, max-age=60,", which the trim
	 * and the trailing-comma removal turn into "public, max-age=60".
	 */
	private void setCachingHeader(Entity entity) {
		String cacheHeader = "";
		for (Map.Entry<String, String> cacheEntry : entity.getCaching().entrySet()) {
			switch (cacheEntry.getKey()) {
				case "public":
					cacheHeader = cacheHeader + " public,";
					break;
				case "private":
					cacheHeader = cacheHeader + " private,";
					break;
				case "max-age":
					cacheHeader = cacheHeader + " max-age=" + cacheEntry.getValue() + ",";
					break;
				case "s-maxage":
					cacheHeader = cacheHeader + " s-maxage=" + cacheEntry.getValue() + ",";
					break;
				case "no-store":
					cacheHeader = cacheHeader + " no-store,";
					break;
				case "no-cache":
					cacheHeader = cacheHeader + " no-cache,";
					break;
				case "no-transform":
					cacheHeader = cacheHeader + " no-transform,";
					break;
				case "must-revalidate":
					cacheHeader = cacheHeader + " must-revalidate,";
					break;
				case "proxy-revalidate":
					cacheHeader = cacheHeader + " proxy-revalidate,";
					break;
			}
		}
		cacheHeader = cacheHeader.trim();
		if(cacheHeader.endsWith(",")) {
			cacheHeader = cacheHeader.substring(0, cacheHeader.length() -1);
		}
		getHttpResponse().setHeader("Cache-Control", cacheHeader);
		// The body depends on the requested entity version, so shared caches must key on that
		// header.
		getHttpResponse().setHeader("Vary", "X-Navajo-Entity-Version");
	}

	/**
	 * Allow-Methods lists each configured operation's method, for example "GET, POST"; the allowed
	 * headers include both idempotency key spellings.
	 */
	private void processOptions(Entity entity, HttpServletResponse response) {
        Map<String, Operation> operations = entity.getOperations();
        String allowed = operations.values().stream().map(Operation::getMethod).collect(Collectors.joining(", "));
		response.setHeader("Access-Control-Allow-Methods", allowed);
		response.setHeader("Access-Control-Allow-Headers", "Content-Type,Authorization,Idempotency-Key,X-Idempotency-Key");
	}

	/**
	 * Sets the HTTP status and closes the connection for every handled failure; apart from
	 * NotModified, it replaces access's out doc with an "errors" document that writeOutput then
	 * serializes.
	 */
	private void handleAccessException(AccessException exception, Entity entity) {
			access.setStatus(exception.getStatus());
			getHttpResponse().setStatus(exception.getStatus().getCode());
			getHttpResponse().addHeader("Connection", "close");

			// For NotModified only the status and caching headers change, and the out doc is not
			// replaced.
			if (exception.getStatus() == Access.Status.NotModified) {
				if (entity != null && entity.getCaching().size() > 0) {
					setCachingHeader(entity);
				}
				return;
			}

			// Validation errors are neither logged with a stack trace nor recorded as an exception
			// on access.
			if (exception.getStatus() == Access.Status.ValidationError) {
				access.setException(null);  // don't write a full stacktrace for validation errors
			} else {
				logger.error(exception.getDetails(), exception);
				access.setException(exception);
			}
			String entityDisplayName = (entity != null ? entity.getName() : "null");
			if (exception.getStatus() != Access.Status.ValidationError) {
				logger.warn("EntityException in handling entity request: {}. Going to try to handle it nicely.", entityDisplayName);
			}
			Navajo result = NavajoFactory.getInstance().createNavajo();
			Message errorMessage = NavajoFactory.getInstance().createMessage(result, "errors");
			result.addMessage(errorMessage);
			errorMessage.addProperty(NavajoFactory.getInstance().createProperty(result, "Error", "boolean", "true", null, null));
			errorMessage.addProperty(NavajoFactory.getInstance().createProperty(result, "Status", "string", String.valueOf(exception.getStatus().getCode()), null, null));
			errorMessage.addProperty(NavajoFactory.getInstance().createProperty(result, "Message", "string", String.valueOf(exception.getMessage()), null, null));
			Navajo navajo = access.getOutDoc();
			// Each ConditionErrors entry adds a property named by its Id, holding its Description,
			// under Violations, and ViolationCodes holds the Id list as text, for example "[C1,
			// C2]".
			if (exception.getStatus() == Access.Status.ValidationError && navajo != null && navajo.getMessage("ConditionErrors") != null) {
				Message violationsMessage = NavajoFactory.getInstance().createMessage(result, "Violations");
				List<String> violations = new ArrayList<>();
				for (Message conditionError : navajo.getMessage("ConditionErrors").getAllMessages()) {
					String id = conditionError.getProperty("Id").getValue();
					violations.add(id);
					String description = conditionError.getProperty("Description").getValue();
					violationsMessage.addProperty(NavajoFactory.getInstance().createProperty(result, id, "string", description, null, null));
				}
				errorMessage.addProperty(NavajoFactory.getInstance().createProperty(result, "ViolationCodes", "list", violations.toString(), null, null));
				errorMessage.addMessage(violationsMessage);
			} else if (exception.getStatus() == Access.Status.ServerError) {
				// Add a generic message with a reference ID for server errors
				errorMessage.addProperty(NavajoFactory.getInstance().createProperty(result, "Message", "string", "Server error (reference: " + access.getAccessId() + ")", null, null));
			}
			access.setOutDoc(result);
	}


	/**
	 * /entity/shop/Order.xml answers as XML even when Accept asks for JSON.
	 */
	private String getOutputFormat() {
		// an output format in the URL takes precedence over the Accept header
		String outputFormat = getOutputFormatFromUrl();
		if (outputFormat != null) {
			return outputFormat;
		}
		return getOutputFormatFromHeader();
	}

	private String getOutputFormatFromUrl() {
		String dotString = null;
		// The suffix is taken from the whole URI, so it only counts when it is exactly one of the
		// supported format names.
		if ( getHttpRequest().getRequestURI().contains(".") ) {
			dotString = getHttpRequest().getRequestURI();
		}
		if ( dotString != null ) {
			String trailing = dotString.substring(dotString.lastIndexOf('.') + 1);
			if ( SUPPORTED_OUTPUT_FORMATS.contains(trailing) ) {
				return trailing;
			}
		}
		return null;
	}

	private String getOutputFormatFromHeader() {
		// derive output type from HTTP Accept header
		String header = getHttpRequest().getHeader("Accept");
		if ( header == null ) {
			return DEFAULT_OUTPUT_FORMAT;
		}
		try {
			String[] acceptedTypes = header.split(",");
			for (String acceptedType : acceptedTypes) {
				// remove possible weight suffix
				int separatorIndex = acceptedType.indexOf(';');
				String mime = acceptedType;
				if ( separatorIndex > 0 ) {
					mime = acceptedType.substring(0, separatorIndex);
				}
				String mimeResult = new MimeType(mime).getSubType();
				if ( SUPPORTED_OUTPUT_FORMATS.contains(mimeResult) ) {
					return mimeResult;
				}
			}
			// for json, xml, tml, * / *, omitted Accept: header and other, return default (here:JSON)
			logger.debug("No supported output format requested - using default output: {}", DEFAULT_OUTPUT_FORMAT);
		} catch (MimeTypeParseException e) {
			logger.warn("MimeTypeParseException in getting mime-types from Accept header - using default output");
		}
		return DEFAULT_OUTPUT_FORMAT;
	}


    /**
     * Serializes access's out doc, which runInvocation or handleAccessException must have left
     * there; a null out doc fails the request.
     */
    protected void writeOutput() throws IOException {
        Navajo outDoc = access.getOutDoc();
        if (outDoc == null) {
            fail(new ServletException("No output found"));
            return;
        }

		// Only send empty body for 304 Not Modified (when no actual data changed)
		if (outDoc.getMessage("errors") != null ) {
			String status = outDoc.getMessage("errors").getProperty("Status").toString();
			if (status.equals("304")) {
				logger.debug("Returning HTTP code 304 - not modified");
				return;
			}
			getHttpResponse().setHeader("Connection", "close");
			// Note: For error responses, we still need to write the error body below
		}

	    String outputFormat = getOutputFormat();
		// The try-with-resources closes the encoded stream on every format branch, including the
		// early return after a JSON formatting failure.
		try (OutputStream out = encodedStream(getHttpResponse().getOutputStream())) {
		    if (outputFormat.equals("json")) {
				getHttpResponse().setHeader("content-type","application/json");
				Writer w = new OutputStreamWriter(out);
				JSONTML json = JSONTMLFactory.getInstance();
				try {
					json.format(outDoc, w, true);
				} catch (Exception formatException) {
					logger.error("Error in writing entity output in JSON!", formatException);
					fail(new ServletException("Error producing output"));
					return;
				}
				// Closing the writer flushes its buffered characters into the encoded stream
				// before that stream is closed.
				w.close();
		    } else if (outputFormat.equals("bin")) {
				Property outDocBinaryProperty = null;
				// Writes the first binary-typed property of the first message under the root; with
				// none, the response body is empty. No content type is set on this branch.
				for (Property outDocProperty : outDoc.getRootMessage().getMessage(0).getAllProperties()) {
					if ("binary".equals(outDocProperty.getType())) {
						outDocBinaryProperty = outDocProperty;
						break;
					}
				}
				if (outDocBinaryProperty != null) {
					out.write(((Binary) outDocBinaryProperty.getTypedValue()).getData());
				}
				out.flush();
				out.close();
		    } else { // fall-back: (legacy) TML/XML output
				getHttpResponse().setHeader("content-type","text/xml");
				outDoc.write(out);
		    }
		}
	}

}
