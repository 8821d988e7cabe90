package com.priverix.navajo.enterprise.entity.idempotency;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.script.api.Access;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis-based implementation of IdemPotencyManager for distributed idempotency tracking.
 * Idempotency data is stored in Redis, so it can be shared between instances.
 *
 * Thread safety: the shared circuit breaker state (circuitOpen, lastFailureTime)
 * is held in an AtomicBoolean and an AtomicLong.
 *
 * Key structure in Redis:
 * - idempotency:result:{tenant}:{username}:{entity}:{idempotency_key} - Stores idempotency results (Hash)
 * - idempotency:lock:{tenant}:{username}:{entity}:{idempotency_key} - Stores in-progress locks (String with lock timestamp)
 *
 * Both keys use the same (Base64 URL encoded) idempotency_key value and expire automatically.
 *
 * Circuit breaker behavior:
 * - A Redis connection failure opens the circuit
 * - While open, storing and reading results is skipped and new locks are rejected (fail-closed)
 * - After 30 seconds, a reconnection attempt is made
 * - A successful Redis operation closes the circuit again
 */
public class RedisIdemPotencyManager implements IdemPotencyManager {

    private static final Logger logger = LoggerFactory.getLogger(RedisIdemPotencyManager.class);

    private static final String RESULT_KEY_PREFIX = "idempotency:result:";
    private static final String LOCK_KEY_PREFIX = "idempotency:lock:";
    private static final String FIELD_SEPARATOR = ":";
    /**
     * Fixed lock expiry, separate from the result TTL, so a lock left by a stopped process is
     * released after 300 s at most.
     */
    private static final int LOCK_TIMEOUT_SECONDS = 300; // 5 minutes - reasonable upper bound for processing
    private static final long CIRCUIT_BREAKER_RESET_MILLIS = 30000; // 30 seconds before retry after failure

    private JedisPool jedisPool;
    private long ttlMillis;
    private int ttlSeconds;
    private String host;
	public int port;

    // Circuit breaker pattern to prevent blocking on connection failures
    private final AtomicBoolean circuitOpen = new AtomicBoolean(false);
    private final AtomicLong lastFailureTime = new AtomicLong(0);

    /**
     * Creates a RedisIdempotencyManager with default Redis settings (localhost:6379) and default TTL.
     */
    public RedisIdemPotencyManager() {
        // Default TTL 600000 ms, which is 600 s.
        this("localhost", 6379, 600000L);
    }

    /**
     * Creates a RedisIdempotencyManager with default TTL.
     */
    public RedisIdemPotencyManager(String host, int port) {
        this(host, port, 600000L);
    }

    /**
     * Creates a RedisIdempotencyManager with custom host, port, and TTL.
     */
    public RedisIdemPotencyManager(String host, int port, long ttlMillis) {
    	this.host = host;
    	this.port = port;
        this.ttlMillis = ttlMillis;
        // Fractions of a second are dropped: 600000 ms gives 600 s and 1500 ms gives 1 s.
        this.ttlSeconds = (int) (ttlMillis / 1000);

        JedisPoolConfig poolConfig = buildPoolConfig();
        this.jedisPool = new JedisPool(poolConfig, host, port);

        logger.info("Initialized RedisIdempotencyManager connecting to {}:{} with TTL: {} seconds",
                host, port, ttlSeconds);
    }

    /**
     * Creates a RedisIdempotencyManager with a custom JedisPool.
     */
    public RedisIdemPotencyManager(JedisPool jedisPool, long ttlMillis) {
        // The pool is taken as given; host and port stay unset, and close() closes this pool as
        // well.
        this.jedisPool = jedisPool;
        this.ttlMillis = ttlMillis;
        this.ttlSeconds = (int) (ttlMillis / 1000);

        logger.info("Initialized RedisIdempotencyManager with provided JedisPool, TTL: {} seconds", ttlSeconds);
    }

    /**
     * Builds a JedisPoolConfig with sensible defaults for production use.
     */
    private JedisPoolConfig buildPoolConfig() {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(50);
        config.setMaxIdle(20);
        config.setMinIdle(5);
        // Connections are checked on borrow, on return and while idle, so a broken connection is
        // dropped from the pool rather than handed out.
        config.setTestOnBorrow(true);
        config.setTestOnReturn(true);
        config.setTestWhileIdle(true);
        config.setBlockWhenExhausted(true);
        // Together with blocking when exhausted, getResource waits at most 5 s for one of the 50
        // connections.
        config.setMaxWaitMillis(5000); // 5s to fail fast
        return config;
    }

    /**
     * Checks if Redis is available based on circuit breaker state.
     * Returns false if circuit is open and reset timeout hasn't elapsed.
     */
    private boolean isRedisAvailable() {
        if (!circuitOpen.get()) {
            return true;
        }

        // Check if enough time has passed to retry
        long timeSinceFailure = System.currentTimeMillis() - lastFailureTime.get();
        if (timeSinceFailure >= CIRCUIT_BREAKER_RESET_MILLIS) {
            logger.info("Circuit breaker reset - will retry Redis connection");
            circuitOpen.set(false);
            return true;
        }

        return false;
    }

    /**
     * Records a Redis connection failure and opens the circuit.
     */
    private void recordFailure(Exception e) {
        // Refreshed on every failure, so repeated failures push the retry time back, while the
        // warning is logged only when the circuit first opens.
        lastFailureTime.set(System.currentTimeMillis());
        if (!circuitOpen.get()) {
            circuitOpen.set(true);
            logger.warn("Redis unavailable, circuit breaker opened. Idempotency disabled for {} seconds. Error: {}",
                    CIRCUIT_BREAKER_RESET_MILLIS / 1000, e.getMessage());
        }
    }

    /**
     * Records a successful Redis operation and closes the circuit if it was open.
     */
    private void recordSuccess() {
        if (circuitOpen.get()) {
            circuitOpen.set(false);
            logger.info("Redis connection restored, circuit breaker closed. Idempotency re-enabled.");
        }
    }

    @Override
    public void storeResult(Access access, String entityName, String idempotencyKey,
                           IdemPotencyResult result) {
        // Fail-open: If Redis is unavailable, don't block the request
        if (!isRedisAvailable()) {
            return; // Skip storing, but allow request to succeed
        }

        String redisKey = buildResultKey(access, entityName, idempotencyKey);

        try (Jedis jedis = jedisPool.getResource()) {
            // HMSET merges into an existing hash, so without this delete a payload field from an
            // earlier result would remain beside a new result that has no response.
            jedis.del(redisKey); // Remove any existing result first

            // Store result in hash
            Map<String, String> fields = new HashMap<>();
            fields.put("status", result.getStatus().name());
            // Hash values cannot be null, so a missing etag is stored as an empty string and read
            // back as null.
            fields.put("etag", result.getEtag() != null ? result.getEtag() : "");
            fields.put("timestamp", String.valueOf(result.getTimestamp()));

            // With no response the payload field is left out; getStoredResult treats a missing or
            // empty payload as no response.
            if (result.getResponse() != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                result.getResponse().write(baos);
                fields.put("payload", baos.toString("UTF-8"));
            }

            jedis.hmset(redisKey, fields);
            jedis.expire(redisKey, ttlSeconds);

            recordSuccess(); // Circuit breaker: connection successful

            logger.debug("Stored idempotency result for key: {}", redisKey);
        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            // Redis connection failure - open circuit and allow request to proceed
            recordFailure(e);
            logger.warn("Redis unavailable when storing idempotency result for key: {}", redisKey);
        } catch (Exception e) {
            logger.error("Error storing idempotency result for key: {}", redisKey, e);
        }
    }

    @Override
    public IdemPotencyResult getStoredResult(Access access, String entityName, String idempotencyKey) {
        // Fail-open: If Redis is unavailable, return null (request proceeds without idempotency)
        if (!isRedisAvailable()) {
            return null;
        }

        String redisKey = buildResultKey(access, entityName, idempotencyKey);

        try (Jedis jedis = jedisPool.getResource()) {
            Map<String, String> fields = jedis.hgetAll(redisKey);

            // Recorded before parsing, so a malformed stored hash is handled by the general catch
            // below and never opens the circuit.
            recordSuccess(); // Connection successful

            if (fields == null || fields.isEmpty()) {
                return null;
            }

            // valueOf throws on a missing or unknown status, and so does parseLong on a missing
            // timestamp; both end in the general catch, which returns null.
            Access.Status status = Access.Status.valueOf(fields.get("status"));
            String etag = fields.get("etag");
            // An empty etag is how storeResult writes a null one, so it is turned back into null
            // here.
            if (etag != null && etag.isEmpty()) {
                etag = null;
            }
            long timestamp = Long.parseLong(fields.get("timestamp"));

            Navajo response = null;
            String payload = fields.get("payload");
            if (payload != null && !payload.isEmpty()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(payload.getBytes("UTF-8"));
                response = NavajoFactory.getInstance().createNavajo(bais);
            }

            logger.debug("Retrieved stored idempotency result for key: {}", redisKey);
            return new IdemPotencyResult(response, status, etag, timestamp);

        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            // Redis connection failure - open circuit and return null
            recordFailure(e);
            logger.warn("Redis unavailable when retrieving idempotency result for key: {}", redisKey);
            return null;
        } catch (Exception e) {
            logger.error("Error retrieving idempotency result for key: {}", redisKey, e);
            return null;
        }
    }

    @Override
    public boolean isInProgress(Access access, String entityName, String idempotencyKey) {
        // Fail-open: If Redis is unavailable, assume not in progress
        if (!isRedisAvailable()) {
            return false;
        }

        String lockKey = buildLockKey(access, entityName, idempotencyKey);

        try (Jedis jedis = jedisPool.getResource()) {
            boolean exists = jedis.exists(lockKey);
            recordSuccess(); // Connection successful
            return exists;
        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            // Redis connection failure - open circuit and assume not in progress
            recordFailure(e);
            logger.warn("Redis unavailable when checking in-progress status for key: {} - assuming not in progress", lockKey);
            return false;
        } catch (Exception e) {
            logger.error("Error checking in-progress status for key: {}", lockKey, e);
            return false;
        }
    }

    @Override
    public boolean markInProgress(Access access, String entityName, String idempotencyKey) {
        // Fail-closed: If Redis is unavailable, reject the request to prevent duplicate processing
        if (!isRedisAvailable()) {
            logger.warn("Redis not available, rejecting idempotency lock (fail-closed). Duplicate request protection is unavailable for entity: {}", entityName);
            return false;
        }

        String lockKey = buildLockKey(access, entityName, idempotencyKey);

        try (Jedis jedis = jedisPool.getResource()) {
            // SETNX: Set if Not eXists, and set expiry in the same atomic operation
            // Use EVAL to atomically SETNX and EXPIRE to prevent lock leakage
            String script = "if redis.call('setnx', KEYS[1], ARGV[1]) == 1 then " +
                           "  redis.call('expire', KEYS[1], ARGV[2]) " +
                           "  return 1 " +
                           "else " +
                           "  return 0 " +
                           "end";
            Object result = jedis.eval(script,
                java.util.Collections.singletonList(lockKey),
                java.util.Arrays.asList(
                    String.valueOf(System.currentTimeMillis()),
                    String.valueOf(LOCK_TIMEOUT_SECONDS)
                )
            );

            recordSuccess(); // Connection successful

            // EVAL returns the script's integer as a Long; any other value, including 0, counts as
            // not acquired.
            if (Long.valueOf(1L).equals(result)) {
                logger.info("Lock acquired successfully for key: {}", lockKey);
                return true;
            } else {
                logger.warn("Failed to acquire lock for key: {} (already locked)", lockKey);
                return false;
            }
        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            // Redis connection failure - open circuit and reject the request
            recordFailure(e);
            logger.warn("Redis unavailable, rejecting idempotency lock (fail-closed). Duplicate request protection is unavailable for entity: {}", entityName);
            return false;
        } catch (Exception e) {
            logger.error("Error in markInProgress for key: {}", lockKey, e);
            return false;
        }
    }

    @Override
    public void clearInProgress(Access access, String entityName, String idempotencyKey) {
        // Fail-open: If Redis is unavailable, skip (lock will expire automatically)
        if (!isRedisAvailable()) {
            return;
        }

        String lockKey = buildLockKey(access, entityName, idempotencyKey);

        try (Jedis jedis = jedisPool.getResource()) {
            jedis.del(lockKey);
            recordSuccess(); // Connection successful
            logger.debug("Cleared in-progress lock for key: {}", lockKey);
        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            // Redis connection failure - open circuit
            recordFailure(e);
            logger.warn("Redis unavailable when clearing in-progress lock for key: {} - lock will expire automatically", lockKey);
        } catch (Exception e) {
            logger.error("Error clearing in-progress lock for key: {}", lockKey, e);
        }
    }

    @Override
    public void cleanup() {
        // Redis handles expiration automatically via TTL
        logger.debug("Cleanup called - Redis handles expiration automatically");
    }

    @Override
    public long getTtlMillis() {
        return ttlMillis;
    }

    /**
     * Encodes an idempotency key to be safe for use in Redis key names.
     * Uses Base64 URL encoding (no padding) for compactness (33% smaller than Hex).
     */
    private String encodeKey(String key) {
        return java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Builds the Redis key for storing the idempotency result.
     * Format: idempotency:result:{tenant}:{username}:{entity}:{idempotency_key}
     */
    private String buildResultKey(Access access, String entityName, String idempotencyKey) {
        return RESULT_KEY_PREFIX + access.getTenant() + FIELD_SEPARATOR +
                access.getUsername() + FIELD_SEPARATOR +
                entityName + FIELD_SEPARATOR +
                encodeKey(idempotencyKey);
    }

    /**
     * Builds the Redis key for storing the in-progress lock.
     * Format: idempotency:lock:{tenant}:{username}:{entity}:{idempotency_key}
     */
    private String buildLockKey(Access access, String entityName, String idempotencyKey) {
        return LOCK_KEY_PREFIX + access.getTenant() + FIELD_SEPARATOR +
                access.getUsername() + FIELD_SEPARATOR +
                entityName + FIELD_SEPARATOR +
                encodeKey(idempotencyKey);
    }

    /**
     * As a component: connects to the settings' Redis (host, port, ttl in ms) instead of the
     * default one.
     */
    public void activate(Map<String, Object> settings) {
        close();
        this.host = String.valueOf(settings.getOrDefault("host", "localhost"));
        this.port = Integer.parseInt(String.valueOf(settings.getOrDefault("port", "6379")));
        this.ttlMillis = Long.parseLong(String.valueOf(settings.getOrDefault("ttl", "600000")));
        this.ttlSeconds = (int) (ttlMillis / 1000);
        this.jedisPool = new JedisPool(buildPoolConfig(), host, port);
        logger.info("RedisIdempotencyManager connecting to {}:{} with TTL: {} seconds", host, port, ttlSeconds);
    }

    /**
     * Deactivates the Redis manager by closing the connection pool.
     */
    public void deactivate() {
        close();
    }

    /**
     * Closes the Redis connection pool.
     * Useful for shutting down the manager programmatically.
     */
    public void close() {
        if (jedisPool != null && !jedisPool.isClosed()) {
            jedisPool.close();
            logger.info("Closed Redis connection pool");
        }
    }

    /**
     * Checks if Redis is currently reachable and circuit is closed.
     * Useful for health checks and monitoring.
     */
    public boolean isHealthy() {
        // Check circuit breaker first
        if (!isRedisAvailable()) {
            return false;
        }

        try (Jedis jedis = jedisPool.getResource()) {
            String pong = jedis.ping();
            // A reply other than PONG reports unhealthy without opening the circuit.
            boolean healthy = "PONG".equals(pong);
            if (healthy) {
                recordSuccess();
            }
            return healthy;
        } catch (redis.clients.jedis.exceptions.JedisConnectionException e) {
            recordFailure(e);
            return false;
        } catch (Exception e) {
            logger.warn("Redis health check failed", e);
            return false;
        }
    }

    /**
     * Gets the current state of the circuit breaker.
     * @return true if circuit is open (Redis unavailable), false if closed (Redis available)
     */
    public boolean isCircuitOpen() {
        return circuitOpen.get();
    }
}
