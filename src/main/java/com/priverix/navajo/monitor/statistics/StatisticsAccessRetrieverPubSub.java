/*
 * Subscribes a StatisticsHandler to seven publish-subscribe topics of the current deployment and
 * sends each batch of messages to the matching handler method. activate reads the settings, passes
 * the skip list to the handler and calls start. start builds one RxJava Flowable per topic on the
 * io scheduler and keeps each Disposable, and deactivate disposes them all. The handler, the topic
 * subscriber and the repository instance must all be bound before activate, because the skip-list
 * step and start use them immediately.
 */
package com.priverix.navajo.monitor.statistics;

import com.priverix.navajo.repository.api.RepositoryInstance;
import com.priverix.pubsub.rx2.api.TopicSubscriber;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsAccessRetrieverPubSub {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsAccessRetrieverPubSub.class);

	private StatisticsHandler handler;
	private TopicSubscriber topicSubscriber;
	/**
	 * Created anew at the top of activate, before the develop-mode check, so deactivate finds a
	 * list that is empty when start was skipped.
	 */
	private List<Disposable> subscriptions;
	private RepositoryInstance repositoryInstance;
	private String name = null;
		
	public void activate(Map<String, Object> settings) throws Exception {
		subscriptions = new ArrayList<Disposable>(); 
		logger.info("Activating StatisticsAccessRetriever PubSub");
		if ("true".equals(System.getenv("DEVELOP_MODE"))) {
			logger.warn("Disabled StatisticsAccessRetriever service since we are in develop_mode");
			return;
		}
		name = (String) settings.get("name");

		// The value is split on commas into a set: "a,b,a" gives {a, b}, and StringTokenizer drops
		// empty pieces, so "a,,b" also gives {a, b}.
		if ( settings.containsKey("skipAccessScripts") ) {
			String skipAccessScriptsS = (String) settings.get("skipAccessScripts");
			StringTokenizer st = new StringTokenizer(skipAccessScriptsS,",");
			Set<String> skipAccessScripts = new HashSet<>();
			while (st.hasMoreElements()) {
				skipAccessScripts.add((String)st.nextToken());				
			}
			handler.setSkipAccessScripts(skipAccessScripts);
		}
		start();

	}
	
	public void deactivate() {
		logger.info("Deactivating StatisticsAccessRetriever");
		// Disposing cancels each subscription, so no further batches reach the handler.
		for(Disposable s: subscriptions) {
			s.dispose();
		}
		subscriptions.clear();
	}
	
	public String getName() {
		return name;
	}
	
	public void setStatisticsHandler(StatisticsHandler handler) {
		logger.debug("Set StatisticsHandler!");
		this.handler = handler;
	}
	
	public void clearStatisticsHandler(StatisticsHandler client) {
		logger.info("removed StatisticsHandler!");
		this.handler = null;
	}

	public void setTopicSubscriber(TopicSubscriber topicSubscriber) {
		this.topicSubscriber = topicSubscriber;
	}
	
	public void clearTopicSubscriber(TopicSubscriber topicSubscriber) {
		this.topicSubscriber = null;
	}
	
	public void setRepositoryInstance(RepositoryInstance instance) {
		this.repositoryInstance = instance;
	}
	
	public void clearRepositoryInstance(RepositoryInstance instance) {
		this.repositoryInstance = null;
	}

	private void start() {
		// Topic names end with the deployment, so for a deployment named test this is
		// NAVAJO-FINISHED-test with id navajo-monitor-test. retry(100) resubscribes after an error
		// up to 100 times, so the doOnError placed after it logs only an error that outlasts those
		// retries. The filter drops empty batches before they reach the handler.
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-FINISHED-"+repositoryInstance.getDeployment(),getApplicationId(), true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.doOnError(e -> logger.error("Problem in navajo monitor: ", e))
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} messages", messages.size()))
				.subscribe(messages -> handler.process(messages)));
		// Same topic as above, but under the application id with "-metrics" appended, which gives
		// the two subscriptions on this topic different ids; its batches go to processMetrics
		// instead of process.
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-FINISHED-"+repositoryInstance.getDeployment(),getApplicationId()+"-metrics",true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} messages metrics", messages.size()))
				.doOnError(e -> logger.error("Problem in navajo monito metrics: ", e))
				.subscribe(messages -> handler.processMetrics(messages))
		);
		// The remaining subscriptions follow one pattern: a topic prefix plus the deployment, the
		// plain application id, and one handler method per topic, covering piggyback data,
		// workflow logs, workflow events, audits and async messages.
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-PIGGYBACK-"+repositoryInstance.getDeployment(),getApplicationId(), true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} messages piggyback", messages.size()))
				.doOnError(e -> logger.error("Problem in navajo monito piggyback: ", e))
				.subscribe(messages -> handler.processPiggyBackData(messages))
		);
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-WORKFLOW-LOG-"+repositoryInstance.getDeployment(),getApplicationId(), true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} workflow log messages", messages.size()))
				.doOnError(e -> logger.error("Problem in navajo log workflow : ", e))
				.subscribe(messages -> handler.processWorkflowLogs(messages))
		);
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-WORKFLOW-EVENT-"+repositoryInstance.getDeployment(),getApplicationId(), true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} workflow event messages", messages.size()))
				.doOnError(e -> logger.error("Problem in navajo event workflow : ", e))
				.subscribe(messages -> handler.processWorkflowEvents(messages))
		);
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-AUDIT-"+repositoryInstance.getDeployment(),getApplicationId(), true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} audit messages", messages.size()))
				.doOnError(e -> logger.error("Problem in navajo audit  : ", e))
				.subscribe(messages -> handler.processNavajoAudits(messages))
		);
		subscriptions.add(Flowable.fromPublisher(topicSubscriber.subscribe("NAVAJO-ASYNC-"+repositoryInstance.getDeployment(),getApplicationId(), true))
				.subscribeOn(Schedulers.io())
				.retry(100)
				.filter(messages -> messages.size() != 0)
				.doOnNext(messages -> logger.debug("Processing {} async messages", messages.size()))
				.doOnError(e -> logger.error("Problem in navajo async  : ", e))
				.subscribe(messages -> handler.processNavajoAsyncMessages(messages))
		);
	}
	
	/**
	 * For deployment test this gives navajo-monitor-test, the id every subscription uses except
	 * the metrics one, which adds a suffix.
	 */
	private String getApplicationId() {
		return "navajo-monitor-"+repositoryInstance.getDeployment();
	}

}
