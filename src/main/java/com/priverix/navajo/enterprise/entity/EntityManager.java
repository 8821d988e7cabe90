package com.priverix.navajo.enterprise.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Operation;
import com.priverix.navajo.enterprise.entity.cache.CacheManager;
import com.priverix.navajo.enterprise.entity.throttle.ThrottleManager;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;

/**
 * The entities of the deployment. An entity is activated on its first lookup from its definition,
 * the TML file NAME.xml under the folder "path" (club.Member: club/Member.xml); one lookup at a
 * time activates a given entity. Settings: path, throttle_limit and throttle_window (ms).
 */
public class EntityManager {

	private static final Logger logger = LoggerFactory.getLogger(EntityManager.class);

	public enum LookupStatus {
		FOUND, NOT_FOUND, ACTIVATION_ERROR
	}

	/**
	 * The outcome of a lookup: the entity, or why there is none.
	 */
	public static final class EntityLookup {
		private final LookupStatus status;
		private final Entity entity;

		EntityLookup(LookupStatus status, Entity entity) {
			this.status = status;
			this.entity = entity;
		}

		public LookupStatus getStatus() {
			return status;
		}

		public boolean isFound() {
			return status == LookupStatus.FOUND;
		}

		public Entity getEntity() {
			return entity;
		}
	}

	private final Map<String, Entity> entities = new ConcurrentHashMap<>();
	private final Map<String, String> activationErrors = new ConcurrentHashMap<>();
	private final Map<List<String>, ReentrantLock> locks = new ConcurrentHashMap<>();
	private volatile File path;
	private volatile ThrottleManager throttleManager = new ThrottleManager(0, 0);
	private volatile CacheManager cacheManager;

	public void activate(Map<String, Object> settings) {
		if (settings == null) {
			return;
		}
		if (settings.get("path") != null) {
			path = new File((String) settings.get("path"));
		}
		Object limit = settings.get("throttle_limit");
		if (limit != null) {
			throttleManager = new ThrottleManager(Integer.parseInt(limit.toString()),
					Long.parseLong(String.valueOf(settings.getOrDefault("throttle_window", "60000"))));
		}
		logger.info("Entities from {}", path);
	}

	public void deactivate() {
		entities.clear();
		activationErrors.clear();
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void clearCacheManager(CacheManager cacheManager) {
		this.cacheManager = null;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public ThrottleManager getThrottleManager() {
		return throttleManager;
	}

	public void registerEntity(Entity entity) {
		entities.put(entity.getName(), entity);
		activationErrors.remove(entity.getName());
	}

	public void setEntityActivationError(String entityName, String error) {
		activationErrors.put(entityName, error);
	}

	public void clearEntityActivationError(String entityName) {
		activationErrors.remove(entityName);
	}

	/**
	 * The lock for one key of one entity; it stays the same object for as long as the manager
	 * lives.
	 */
	public ReentrantLock getLock(String entityName, String key) {
		return locks.computeIfAbsent(List.of(entityName, key), k -> new ReentrantLock());
	}

	public void releaseLock(String entityName, String key, ReentrantLock lock) {
		lock.unlock();
	}

	/**
	 * A registered entity is found without locking; an unknown one is activated from the
	 * deployment under its lock.
	 */
	public EntityLookup lookupEntity(String entityName) {
		if (entityName == null) {
			return new EntityLookup(LookupStatus.NOT_FOUND, null);
		}
		Entity entity = entities.get(entityName);
		if (entity != null) {
			return new EntityLookup(LookupStatus.FOUND, entity);
		}
		if (activationErrors.containsKey(entityName)) {
			return new EntityLookup(LookupStatus.ACTIVATION_ERROR, null);
		}
		File dir = path;
		File file = dir == null ? null : new File(dir, entityName.replace('.', '/') + ".xml");
		if (file == null || !file.isFile()) {
			return new EntityLookup(LookupStatus.NOT_FOUND, null);
		}
		ReentrantLock lock = getLock(entityName, "get-entity");
		lock.lock();
		try {
			if (!entities.containsKey(entityName) && !activationErrors.containsKey(entityName)) {
				try (InputStream in = new FileInputStream(file)) {
					registerEntity(new Entity(entityName, NavajoFactory.getInstance().createNavajo(in)));
					logger.info("Activated entity {} from {}", entityName, file);
				} catch (Exception e) {
					logger.error("Entity {} could not be activated from {}", entityName, file, e);
					setEntityActivationError(entityName, String.valueOf(e.getMessage()));
				}
			}
		} finally {
			releaseLock(entityName, "get-entity", lock);
		}
		return lookupEntity(entityName);
	}

	public Entity getEntity(String entityName) {
		return lookupEntity(entityName).getEntity();
	}

	/**
	 * The entity's operation for the method; a method it does not offer is a bad request.
	 */
	public Operation getOperation(String entityName, String method) throws AccessException {
		Entity entity = getEntity(entityName);
		Operation operation = entity == null ? null : entity.getOperation(method);
		if (operation == null) {
			throw new AccessException(Access.Status.BadRequest, "No " + method + " operation on " + entityName);
		}
		return operation;
	}
}
