/*
 * Holds one pub/sub message. The constructor stores the key, bytes, optional topic and timestamp,
 * and each accessor returns its field as stored.
 */
package com.priverix.pubsub.rx2.factory.impl;

import com.priverix.pubsub.rx2.api.PubSubMessage;

import java.util.Optional;

public class BasePubSubMessage implements PubSubMessage {

	private final String key;
	private final byte[] value;
	private final Optional<String> topic;
	private final long timestamp;

	public BasePubSubMessage(String key, byte[] value, Optional<String> topic, long timestamp) {
		this.key = key;
		// The array is stored as given and value() returns that same array, so changing it
		// afterwards changes this message.
		this.value = value;
		this.topic = topic;
		this.timestamp = timestamp;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public byte[] value() {
		return value;
	}

	@Override
	public Optional<String> topic() {
		return topic;
	}

	@Override
	public long timestamp() {
		return timestamp;
	}
}
