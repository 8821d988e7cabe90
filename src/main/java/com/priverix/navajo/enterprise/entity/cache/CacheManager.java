package com.priverix.navajo.enterprise.entity.cache;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.enterprise.entity.Entity;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.server.ScriptRunner;

/**
 * Runs the script of an entity call, or answers it from the cache where the entity's caching
 * settings allow.
 */
public interface CacheManager {

    /**
     * The out document of the call; key identifies the request (its parameters).
     */
    public Navajo cacheResult(String method, String key, Entity entity, Access access, ScriptRunner runner) throws Exception;
}
