package com.priverix.navajo.enterprise.entity.idempotency;

import com.priverix.navajo.script.api.Access;

/**
 * Keeps the results of requests by (tenant, user, entity, Idempotency-Key), and marks the ones in
 * progress.
 */
public interface IdemPotencyManager {

    public void storeResult(Access access, String entityName, String idempotencyKey, IdemPotencyResult result);

    public IdemPotencyResult getStoredResult(Access access, String entityName, String idempotencyKey);

    public boolean isInProgress(Access access, String entityName, String idempotencyKey);

    /**
     * False when another request with the key is in progress (or progress cannot be recorded).
     */
    public boolean markInProgress(Access access, String entityName, String idempotencyKey);

    public void clearInProgress(Access access, String entityName, String idempotencyKey);

    public void cleanup();

    public long getTtlMillis();
}
