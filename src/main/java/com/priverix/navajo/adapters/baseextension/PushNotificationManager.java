package com.priverix.navajo.adapters.baseextension;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the registered providers and the shared send pool. activate() publishes the static
 * instance.
 */
public class PushNotificationManager {
	
	private Set<PushNotificationProvider> providers = new HashSet<>();
	/**
	 * Null until activate() runs, and callers dereference it without a check.
	 */
	public static volatile PushNotificationManager instance;
	
	   
    // Default configuration
    private static final int DEFAULT_CORE_THREADS = 10;
    private static final int DEFAULT_MAX_THREADS = 10;
    
    private ExecutorService pushExecutor = null;
    
	public void activate() {
		instance = this;		
		// A ThreadPoolExecutor only grows past its core threads once the queue is full, so all 10
		// threads are core threads: sends run on up to 10 threads at once, up to 10000 more are
		// queued, and then the submitting thread runs the task itself.
		this.pushExecutor = new ThreadPoolExecutor(
	            DEFAULT_CORE_THREADS,
	            DEFAULT_MAX_THREADS,
	            60L, TimeUnit.SECONDS,
	            new LinkedBlockingQueue<>(10000),  // max 10K queued
	            new ThreadPoolExecutor.CallerRunsPolicy()  // Backpressure: caller runs if queue full	            
	        );
	}
	
	/**
	 * shutdown() lets queued sends finish but does not wait for them. The static instance is left
	 * set.
	 */
	public void deactivate() {
		 if (pushExecutor != null) {
			 this.pushExecutor.shutdown();
		 }
	}

	public static PushNotificationManager getInstance() {
		return instance;
	}

	public void setPushNotificationProvider(PushNotificationProvider pnp) {
		providers.add(pnp);
	}

	public void clearPushNotificationProvider(PushNotificationProvider pnp) {
		providers.remove(pnp);
	}
	
	public Set<PushNotificationProvider> getProviders() {
		return providers;
	}
	
	public ExecutorService getExecutorService() {
		return pushExecutor;
	}
}
