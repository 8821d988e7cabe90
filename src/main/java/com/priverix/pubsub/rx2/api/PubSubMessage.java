package com.priverix.pubsub.rx2.api;

import java.util.Optional;

/**
 * One message of a topic: its key, its bytes, the topic it is meant for when it names one, and
 * when it was made (epoch millis).
 */
public interface PubSubMessage {

	public String key();

	public byte[] value();

	public Optional<String> topic();

	public long timestamp();
}
