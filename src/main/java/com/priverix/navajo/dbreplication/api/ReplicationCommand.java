/*
 * Contract for a replication job: it streams NavajoReplicationMessage transactions built from a
 * settings map and supplies a publishing subscriber for a topic and a per-tenant consumer of
 * PubSubMessages. It also describes itself, counts processed and posted items, and releases its
 * resources in cleanup.
 */
package com.priverix.navajo.dbreplication.api;

import com.priverix.pubsub.rx2.api.PubSubMessage;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.Map;

public interface ReplicationCommand {
    public Flowable<NavajoReplicationMessage> createTransactions(Map<String,String> settings);
    public String describe();
    public String describeShort();
    
    public DisposableSubscriber<PubSubMessage> createPublishEndPoint(String topic);
	public Consumer<PubSubMessage> createConsumer(String tenant);

	public String getTopic();

    public void cleanup();

    public void increaseProcessCounter();

	public void increasePostCounter();
	
}
