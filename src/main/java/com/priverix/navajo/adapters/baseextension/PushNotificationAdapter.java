/*
 * Sends push notifications through providers registered with PushNotificationManager, picking one
 * per token by tenant and by token format. setSend sends one message to deviceToken.
 * setDeviceTokens and setStreamResult gather trimmed, non-blank tokens into batches of batchSize;
 * each batch is sent concurrently on the manager's executor and finishes before the next one
 * starts. Results update shared counters, and tokens answered with 404 or 410 go into
 * invalidTokens, which setRemoveInvalidTokens deletes from the prune collection. load() must run
 * first, since provider lookup and pruning read the tenant from the stored Access.
 */
package com.priverix.navajo.adapters.baseextension;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.mongo.MongoManager;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.result.DeleteResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navajo adapter for sending push notifications, either to a single device
 * token or in batches to many tokens. The provider is chosen by tenant and
 * detected token type (APNs or FCM).
 */
public class PushNotificationAdapter implements Mappable {
    
    private static final Logger logger = LoggerFactory.getLogger(PushNotificationAdapter.class);
    
    // Configuration
 	// single
    private String deviceToken;
    private String title;    
    private String body;    
    private Message payload;
    private Integer badge;
    private Access myAccess;        
    // bulk
    private String tokenField = "deviceToken";
    /**
     * Tokens per concurrent batch; 0 sends each token as its own batch, and a negative value makes
     * the ArrayList constructor throw.
     */
    private int batchSize = 500;  

	private String pruneDatasource;
	private String pruneCollection;

    // Results         
    private int successCount;
    /**
     * setSend overwrites these counts; the bulk setters reset them and then add to them batch by
     * batch.
     */
    private int failureCount;
    private int totalCount;
    
    // Failed tokens that should be removed from database
    private List<String> invalidTokens = new ArrayList<>();

    public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
    
    public void setTitle(String title) {
		this.title = title;
	}
    
    public void setBody(String body) {
		this.body = body;
	}
    
    public void setPayload(Message payload) {
		this.payload = payload;
	}
    
    public void setBadge(Integer badge) {
		this.badge = badge;
	}    

	public void setTokenField(String tokenField) {
		this.tokenField = tokenField;
	}
	
	public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
	
	public void setPruneDatasource(String pruneDatasource) {
		this.pruneDatasource = pruneDatasource;
	}

	public void setPruneCollection(String pruneCollection) {
		this.pruneCollection = pruneCollection;
	}


	/**
	 * Deletes the collected invalid tokens from the prune datasource and collection.
	 * 
	 * @param removeInvalidTokens
	 * @throws MappableException when no prune datasource or collection is set
	 */
	public void setRemoveInvalidTokens(boolean removeInvalidTokens) throws MappableException {
		if (this.pruneDatasource == null || this.pruneCollection == null) {
			throw new MappableException("removeInvalidTokens requires a datasource and collection");
		}

		if (this.invalidTokens.isEmpty()) {
			// No invalid tokens to remove
			return;
		}

		try {
			// Deletes every document whose token field equals any collected token, in a single
			// deleteMany call.
			Document filter = new Document(this.tokenField, new Document("$in", this.invalidTokens));

			DeleteResult result = MongoManager.getInstance()
					.getMongoClient(myAccess.getTenant(), this.pruneDatasource).getMongoDatabase()
					.getCollection(this.pruneCollection).deleteMany(filter);
			logger.info("Pruned {} invalid push token(s) from {}.{}", result.getDeletedCount(), this.pruneDatasource,
					this.pruneCollection);
		} catch (Exception e) {
			logger.warn("Failed to prune {} invalid push token(s) from {}.{}", this.invalidTokens.size(),
					this.pruneDatasource, this.pruneCollection, e);
		}
	}
		
	public int getSuccessCount() {
        return successCount;
    }
	
	public int getFailureCount() {
        return failureCount;
    }
	
	public int getTotalCount() {
        return totalCount;
    }
	
	public List<String> getInvalidTokens() {
        return invalidTokens;
    }
	

	/**
	 * The argument is ignored. body, badge and payload may be null and are passed to the provider
	 * unchanged.
	 */
	public void setSend(boolean send) throws Exception {

		// Validate
		if (deviceToken == null || deviceToken.isEmpty()) {
			throw new MappableException("deviceToken is required");
		}
		if (title == null || title.isEmpty()) {
			throw new MappableException("title is required");
		}

		PushNotificationProvider.TokenType tokenType = detectTokenType(this.deviceToken);

		// Find matching provider for tenant AND token type
		PushNotificationProvider provider = findProvider(tokenType);

		if (provider == null) {
			throw new MappableException("No provider found for token type: " + tokenType);
		}

		// Send notification
		PushNotificationResponse response = provider.sendNotification(
				this.deviceToken, this.title, this.body, this.badge, this.payload);

		// A single send sets the counts to 1/0 or 0/1 instead of adding to earlier totals.
		this.successCount = response.getSuccess() ? 1 : 0;
		this.failureCount = response.getSuccess() ? 0 : 1;
		this.totalCount = 1;

		// A token is queued for pruning only on a failed response with code 404 or 410.
		if (!response.getSuccess() && isInvalidTokenResponse(response.getResponseCode())) {
			invalidTokens.add(this.deviceToken);
		}

	}
    
	public void setStreamResult(FindIterable<Message> messageStream) throws Exception {
		validateBulkFields();
		resetCounters();

		List<String> batch = new ArrayList<>(batchSize);

		for (Message msg : messageStream) {
			Property tokenProperty = msg.getProperty(this.tokenField);
			// A token value that is not a String makes this cast throw ClassCastException.
			String token = tokenProperty != null ? (String) tokenProperty.getTypedValue() : null;
			if (token != null && !token.trim().isEmpty()) {
				batch.add(token.trim());

				// Send batch when full
				if (batch.size() >= batchSize) {
					processBatch(batch, this.title, this.body, this.badge, this.payload, this::updateProgress);
					batch.clear();
				}
			}
		}

		// Send remaining
		if (!batch.isEmpty()) {
			processBatch(batch, this.title, this.body, this.badge, this.payload, this::updateProgress);
		}

		// Log results
		logResult();
	}

	public void setDeviceTokens(List<String> tokens) throws Exception {
		validateBulkFields();
		resetCounters();

		sendToIterator(tokens.iterator(), title, body, badge, payload, this::updateProgress);

		// Log results
		logResult();
	}

	private void sendToIterator(
			Iterator<String> tokenIterator,
			String title,
			String body,
			Integer badge,
			Message payload,
			Consumer<BulkProgress> progressCallback) {

		List<String> batch = new ArrayList<>(batchSize);

		while (tokenIterator.hasNext()) {
			String token = tokenIterator.next();
			if (token != null && !token.trim().isEmpty()) {
				batch.add(token.trim());

				if (batch.size() >= batchSize) {
					processBatch(batch, title, body, badge, payload, progressCallback);
					batch.clear();
				}
			}
		}

		// Process remaining
		if (!batch.isEmpty()) {
			processBatch(batch, title, body, badge, payload, progressCallback);
		}
	}

	/**
	 * Starts one async task per token on the manager's executor, then joins them in batch order.
	 * The running totals are changed only here on the calling thread, after each join, never
	 * inside the worker lambdas.
	 */
	private void processBatch(
			List<String> batch,
			String title,
			String body,
			Integer badge,
			Message payload,
			Consumer<BulkProgress> progressCallback) {

		AtomicInteger batchSuccess = new AtomicInteger(0);
		AtomicInteger batchFailure = new AtomicInteger(0);

		List<CompletableFuture<PushResult>> futures = batch.stream()
				.map(token -> CompletableFuture.supplyAsync(() -> {
					try {
						PushNotificationProvider.TokenType tokenType = detectTokenType(token);
						PushNotificationProvider provider = findProvider(tokenType);

						if (provider == null) {
							logger.warn("No provider for token type {} (token: {}...)",
									tokenType, token.substring(0, Math.min(20, token.length())));
							// A missing provider counts as a failure with status -1 and never
							// marks the token for removal.
							return new PushResult(token, false, false, -1);
						}

						PushNotificationResponse response = provider.sendNotification(token, title, body, badge,
								payload);

						boolean shouldRemove = isInvalidTokenResponse(response.getResponseCode());
						return new PushResult(token, response.getSuccess(), shouldRemove, response.getResponseCode());

					} catch (Exception e) {
						logger.warn("Push error for token {}...: {}",
								token.substring(0, Math.min(20, token.length())), e.getMessage());
						return new PushResult(token, false, false, -1);
					}
				}, PushNotificationManager.getInstance().getExecutorService()))
				.collect(Collectors.toList());

		// Collect results
		for (CompletableFuture<PushResult> future : futures) {
			// If the executor's queue is full, its CallerRunsPolicy has already run this send on
			// the calling thread.
			PushResult result = future.join(); // Blocks until complete

			if (result.success) {
				batchSuccess.incrementAndGet();
				successCount++; // Update adapter's running total
			} else {
				batchFailure.incrementAndGet();
				failureCount++; // Update adapter's running total

				if (result.shouldRemoveToken) {
					synchronized (invalidTokens) {
						invalidTokens.add(result.token);
					}
				}
			}
			totalCount++; // Update adapter's running total
		}

		// Update progress
		if (progressCallback != null) {
			// The progress object carries totals since the last reset, not this batch's own
			// counts.
			progressCallback.accept(new BulkProgress(totalCount, successCount, failureCount));
		}

		logger.debug("Processed batch of {} tokens. Running total: {} success, {} failed",
				batch.size(), successCount, failureCount);
	}
	
    

	/**
	 * A string of exactly 64 hex characters is APNS, and this check comes first. A string longer
	 * than 100 characters that contains a colon is FCM. Anything else, such as 64 characters with
	 * one non-hex letter, is UNKNOWN.
	 */
	public static PushNotificationProvider.TokenType detectTokenType(String token) {
		if (token == null || token.isEmpty()) {
			return PushNotificationProvider.TokenType.UNKNOWN;
		}

		// APNs token: exactly 64 hex characters
		if (token.length() == 64 && token.matches("^[a-fA-F0-9]+$")) {
			return PushNotificationProvider.TokenType.APNS;
		}

		// FCM token: longer than 100 characters and contains a colon (:)
		if (token.contains(":") && token.length() > 100) {
			return PushNotificationProvider.TokenType.FCM;
		}

		// Unknown token format
		return PushNotificationProvider.TokenType.UNKNOWN;
	}

	/**
	 * Providers come from a HashSet, so if several match the tenant and type, set iteration order
	 * decides which is returned.
	 */
	private PushNotificationProvider findProvider(PushNotificationProvider.TokenType tokenType) {
		for (PushNotificationProvider provider : PushNotificationManager.getInstance().getProviders()) {
			// Check if provider is for this tenant
			if (!provider.getInstance().equals(myAccess.getTenant())) {
				continue;
			}

			// Check if provider supports this token type
			if (provider.supportsToken(tokenType)) {
				return provider;
			}
		}
		return null;
	}

	private boolean isInvalidTokenResponse(int responseCode) {
		// Response codes that mark a token as no longer valid
		if (responseCode == 404 || responseCode == 410) {
			return true;
		}
		return false;
	}

	private void validateBulkFields() throws MappableException {
		if (title == null || title.isEmpty()) {
			throw new MappableException("title is required for bulk send");
		}
	}
	
	/**
	 * Replaces the list instead of clearing it, so a list returned earlier by getInvalidTokens
	 * keeps its old contents.
	 */
	private void resetCounters() {
		successCount = 0;
		failureCount = 0;
		totalCount = 0;
		invalidTokens = new ArrayList<>();
	}

	private void updateProgress(PushNotificationAdapter.BulkProgress progress) {
		logger.trace("Progress: {}/{} sent ({} failed)",
				progress.successCount, progress.processedCount, progress.failureCount);
	}

	private void logResult() {
		logger.info("Bulk push complete for tenant {}: {} success, {} failed, {} invalid tokens",
				myAccess.getTenant(), successCount, failureCount, invalidTokens.size());
	}

    @Override
    public void load(Access access) throws MappableException, AccessException {
        this.myAccess = access;
    }

    /**
     * Sends happen inside the setters, so there is nothing to commit here or to release in kill().
     */
    @Override
    public void store() throws MappableException, AccessException {}

    @Override
    public void kill() {}
    
    
    // Simple container for individual push results
    private static class PushResult {
        final String token;
        final boolean success;
        final boolean shouldRemoveToken;
        final int statusCode;
        
        PushResult(String token, boolean success, boolean shouldRemove, int statusCode) {
            this.token = token;
            this.success = success;
            this.shouldRemoveToken = shouldRemove;
            this.statusCode = statusCode;
        }
    }
    
    /**
     * Progress information for bulk sends.
     */
    public static class BulkProgress {
        public final int processedCount;  // How many tokens processed so far
        public final int successCount;    // How many successfully sent
        public final int failureCount;    // How many failed
        
        public BulkProgress(int processedCount, int successCount, int failureCount) {
            this.processedCount = processedCount;
            this.successCount = successCount;
            this.failureCount = failureCount;
        }       
    }
}
