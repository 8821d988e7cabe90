/*
 * Subscribes each added trigger to the topic named from its tenant, the deployment, its datasource
 * (default when none) and its table. Every received message is turned into a request document for
 * the trigger. Messages arrive in batches, and each message is parsed, performed and logged in
 * order, together with the number of batches handled before it. Adding and removing are
 * synchronized on the listener, and removal disposes the subscription. The config and subscriber
 * are used when a trigger is added and the parser for each message, so they must be bound by then.
 */
package com.priverix.navajo.dbreplication.trigger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.navajo.dbreplication.ReplicationNaming;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.server.NavajoConfig;
import com.priverix.pubsub.rx2.api.PubSubMessage;
import com.priverix.pubsub.rx2.api.TopicSubscriber;
import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.api.ReplicationMessageParser;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

/**
 * Hands each active database trigger the replication messages of its table's topic: per message
 * the trigger performs its task with a document holding the message (message Replication with
 * Table, Operation and TransactionId; a message named after the table with the columns).
 */
public class DatabaseTriggerListener {

	private static final Logger logger = LoggerFactory.getLogger(DatabaseTriggerListener.class);
	private static final String DEFAULT_DATASOURCE = "default";

	/**
	 * Keyed by the trigger, so removal needs the instance that was added or one equal to it.
	 */
	private final Map<NavajoDatabaseTrigger, Disposable> subscriptions = new HashMap<>();
	private TopicSubscriber topicSubscriber;
	private ReplicationMessageParser replicationMessageParser;
	private NavajoConfig navajoConfig;

	public synchronized void addTrigger(NavajoDatabaseTrigger trigger) {
		String topic = ReplicationNaming.topicName(trigger.getTenant(), navajoConfig.getDeployment(), trigger.getDatasourceName().orElse(DEFAULT_DATASOURCE),
				trigger.getTableName());
		// Counts the batches this subscription has handled; each batch gets the count from before
		// its own increment, so the first batch gets 0.
		AtomicLong commitCount = new AtomicLong();
		// The trigger id and includeHistory go to the subscriber with the topic. An error ends the
		// subscription after it is logged, and the map entry stays until removeTrigger.
		Disposable subscription = Flowable.fromPublisher(topicSubscriber.subscribe(topic, trigger.getTriggerId(), trigger.includeHistory()))
				.subscribe(messages -> {
					perform(trigger, topic, messages, commitCount.get());
					commitCount.incrementAndGet();
				}, e -> logger.error("Trigger {} stopped receiving {}: ", trigger.getTriggerId(), topic, e));
		subscriptions.put(trigger, subscription);
	}

	public synchronized void removeTrigger(NavajoDatabaseTrigger trigger) {
		Disposable subscription = subscriptions.remove(trigger);
		if (subscription != null) {
			subscription.dispose();
		}
	}

	private void perform(NavajoDatabaseTrigger trigger, String topic, List<PubSubMessage> messages, long commitCount) {
		for (PubSubMessage message : messages) {
			// Optional.of(topic) tells the parser which topic the bytes came from.
			ReplicationMessage replicationMessage = replicationMessageParser.parseBytes(Optional.of(topic), message.value());
			// An exception here leaves the rest of the batch unperformed and, under RxJava's
			// lambda subscriber, ends the subscription through the error handler.
			trigger.perform(trigger.toAccess(toNavajo(replicationMessage)));
			trigger.logMessage(replicationMessage, commitCount);
		}
	}

	private Navajo toNavajo(ReplicationMessage message) {
		NavajoFactory factory = NavajoFactory.getInstance();
		Navajo navajo = factory.createNavajo();
		Message replication = factory.createMessage(navajo, "Replication");
		navajo.addMessage(replication);
		replication.addProperty(factory.createProperty(navajo, "Table", "string", message.table(), "", "in"));
		replication.addProperty(factory.createProperty(navajo, "Operation", "string", message.operation().name(), "", "in"));
		replication.addProperty(factory.createProperty(navajo, "TransactionId", "string", message.transactionId(), "", "in"));
		// The row message is named after the table, so a script reads it by that name, as
		// ClubChanged does with CLUB.
		Message row = factory.createMessage(navajo, message.table());
		navajo.addMessage(row);
		// Every column becomes a string property whatever its type; null values stay null.
		message.values().forEach((column, value) -> row.addProperty(factory.createProperty(navajo, column, "string", value == null ? null : value.toString(), "", "in")));
		return navajo;
	}

	public void setTopicSubscriber(TopicSubscriber topicSubscriber) {
		this.topicSubscriber = topicSubscriber;
	}

	public void clearTopicSubscriber(TopicSubscriber topicSubscriber) {
		this.topicSubscriber = null;
	}

	public void setReplicationMessageParser(ReplicationMessageParser replicationMessageParser) {
		this.replicationMessageParser = replicationMessageParser;
	}

	public void clearReplicationMessageParser(ReplicationMessageParser replicationMessageParser) {
		this.replicationMessageParser = null;
	}

	public void setNavajoConfig(NavajoConfig navajoConfig) {
		this.navajoConfig = navajoConfig;
	}

	public void clearNavajoConfig(NavajoConfig navajoConfig) {
		this.navajoConfig = null;
	}
}
