/*
 * Messages are appended to a synchronized list per topic, and each group keeps one read position
 * per topic, shared by all of its subscriptions. On every tick a subscription copies the next
 * messages under the list's lock and moves the position past them, whether or not anything
 * downstream has read them yet.
 */
package stubs.broker;

import com.priverix.pubsub.rx2.api.PubSubMessage;
import com.priverix.pubsub.rx2.api.TopicPublisher;
import com.priverix.pubsub.rx2.api.TopicSubscriber;
import com.priverix.pubsub.rx2.factory.impl.BasePubSubMessage;

import io.reactivex.Flowable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the message broker (a Kafka-like server, not here): topics kept in memory for as
 * long as the runtime runs. Each subscriber group keeps its place in a topic; a subscription polls
 * every POLL_MILLIS and hands on what was published since, at most MAX_BATCH messages a batch.
 * No partitions, replication or persistence.
 */
public class MemoryBroker implements TopicPublisher, TopicSubscriber {

	private static final Logger logger = LoggerFactory.getLogger(MemoryBroker.class);

	private static final long POLL_MILLIS = 200;
	private static final int MAX_BATCH = 500;

	private final Map<String, List<PubSubMessage>> topics = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> offsets = new ConcurrentHashMap<>();

	private List<PubSubMessage> topic(String name) {
		return topics.computeIfAbsent(name, t -> Collections.synchronizedList(new ArrayList<>()));
	}

	@Override
	public void create(String topic) {
		topic(topic);
	}

	@Override
	public void create(String topic, Optional<Integer> partitions, Optional<Integer> replicationFactor) {
		topic(topic);
	}

	@Override
	public void publish(String topic, String key, byte[] value) {
		topic(topic).add(new BasePubSubMessage(key, value, Optional.of(topic), System.currentTimeMillis()));
	}

	@Override
	public Subscriber<PubSubMessage> backpressurePublisher(Optional<String> defaultTopic, int maxInFlight) {
		return new DisposableSubscriber<PubSubMessage>() {

			@Override
			protected void onStart() {
				request(maxInFlight);
			}

			@Override
			public void onNext(PubSubMessage message) {
				publish(message.topic().orElseGet(defaultTopic::get), message.key(), message.value());
				request(1);
			}

			@Override
			public void onError(Throwable t) {
				logger.error("Publishing stream failed: ", t);
			}

			@Override
			public void onComplete() {
			}
		};
	}

	@Override
	public Publisher<List<PubSubMessage>> subscribe(String topic, String group, boolean fromBeginning) {
		List<PubSubMessage> messages = topic(topic);
		AtomicInteger offset = offsets.computeIfAbsent(group + "/" + topic, k -> new AtomicInteger(fromBeginning ? 0 : messages.size()));
		return Flowable.interval(POLL_MILLIS, TimeUnit.MILLISECONDS).onBackpressureDrop().map(tick -> {
			synchronized (messages) {
				int from = offset.get();
				int to = Math.min(messages.size(), from + MAX_BATCH);
				offset.set(to);
				return new ArrayList<>(messages.subList(from, to));
			}
		});
	}
}
