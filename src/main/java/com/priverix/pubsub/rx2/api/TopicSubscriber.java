package com.priverix.pubsub.rx2.api;

import java.util.List;

import org.reactivestreams.Publisher;

/**
 * Subscribes to a topic of the message broker. The subscribers of one group share their place in
 * the topic; each batch holds the messages published since the last one, and may be empty.
 */
public interface TopicSubscriber {

	public Publisher<List<PubSubMessage>> subscribe(String topic, String group, boolean fromBeginning);
}
