package com.priverix.pubsub.rx2.api;

import java.util.Optional;

import org.reactivestreams.Subscriber;

/**
 * Publishes messages on the topics of the message broker.
 */
public interface TopicPublisher {

	public void create(String topic);

	public void create(String topic, Optional<Integer> partitions, Optional<Integer> replicationFactor);

	public void publish(String topic, String key, byte[] value);

	/**
	 * A subscriber that publishes each message it receives on the message's own topic, or on the
	 * default topic, requesting at most maxInFlight messages at a time.
	 */
	public Subscriber<PubSubMessage> backpressurePublisher(Optional<String> defaultTopic, int maxInFlight);
}
