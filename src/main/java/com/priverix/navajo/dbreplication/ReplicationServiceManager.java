/*
 * Component that starts one ReplicationService per table listed in its settings, all sharing the
 * bound datasource, publisher and parser, and exposes their progress over JMX. The references must
 * be bound before activate, since each configuration takes the datasource at that moment. A table
 * whose setup or start throws ReplicationException is logged and skipped, so the other tables
 * still run. A single scheduled thread cleans every service, and deactivate unregisters the bean,
 * stops that thread and then the services.
 */
package com.priverix.navajo.dbreplication;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.priverix.pubsub.rx2.api.TopicPublisher;
import com.priverix.replication.api.ReplicationMessageParser;

import io.prometheus.client.Counter;

/**
 * Replicates the tables its settings name (tenant, deployment, datasource, tables, clientid,
 * polltime, ignore) from the bound datasource to their topics, one ReplicationService each, and
 * cleans their old transactions every hour.
 */
public class ReplicationServiceManager implements ReplicationServiceManagerMXBean {

	private static final Logger logger = LoggerFactory.getLogger(ReplicationServiceManager.class);

	/**
	 * The counters are static and registered once in the default registry, so every manager
	 * instance shares them, kept apart by tenant and table labels.
	 */
	private static final Counter processCounter = Counter.build().name("navajo_replication_processed").help("Transactions read from the log tables")
			.labelNames("tenant", "table").register();
	private static final Counter postCounter = Counter.build().name("navajo_replication_posted").help("Messages posted to the topics")
			.labelNames("tenant", "table").register();
	private static final Counter cleanCounter = Counter.build().name("navajo_replication_cleaned").help("Old transactions removed")
			.labelNames("tenant", "table").register();

	// by their table's name as the counters label it
	private final Map<String, ReplicationService> services = new LinkedHashMap<>();
	private DataSource dataSource;
	private TopicPublisher topicPublisher;
	private ReplicationMessageParser replicationMessageParser;
	private ScheduledExecutorService cleanupScheduler;
	private ObjectName objectName;
	private String tenant;
	private String version;

	public void activate(BundleContext bundleContext, Map<String, Object> settings) throws Exception {
		tenant = (String) settings.get("tenant");
		version = bundleContext.getBundle().getVersion().toString();
		String deployment = (String) settings.get("deployment");
		String datasource = (String) settings.get("datasource");
		String clientId = (String) settings.get("clientid");
		Object polltime = settings.get("polltime");
		// The ignore and tables settings are comma-separated; a blank or missing value gives an
		// empty list, so no tables means no services.
		List<String> ignoreList = split((String) settings.get("ignore"));
		for (String table : split((String) settings.get("tables"))) {
			ReplicationServiceConfiguration config = new ReplicationServiceConfiguration(dataSource, datasource, table, clientId, tenant, deployment, ignoreList,
					null);
			// A missing polltime becomes 0; a non-numeric one throws NumberFormatException, which
			// propagates out of activate.
			config.setPolltime(polltime == null ? 0 : Integer.parseInt(polltime.toString()));
			try {
				ReplicationService service = new ReplicationService(config, bundleContext, topicPublisher, replicationMessageParser, processCounter, postCounter,
						cleanCounter);
				// The service is kept only when setup and start both return normally.
				service.setup();
				service.start();
				services.put(config.getDatabaseTable(), service);
			} catch (ReplicationException e) {
				logger.error("Could not replicate table: {} of tenant: {}", table, tenant, e);
			}
		}
		cleanupScheduler = Executors.newSingleThreadScheduledExecutor();
		// Runs one minute after activation and then every 60 minutes on the single scheduler
		// thread, cleaning all services in turn.
		cleanupScheduler.scheduleAtFixedRate(() -> services.values().forEach(ReplicationService::cleanup), 1, 60, TimeUnit.MINUTES);
		// The quoted tenant and datasource make the name unique per pair; registering a name that
		// already exists makes activate fail.
		objectName = new ObjectName("com.priverix.navajo.dbreplication:type=ReplicationServiceManager,name=" + ObjectName.quote(tenant + "-" + datasource));
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
	}

	public void deactivate() throws Exception {
		// Relies on activate having run to its end, since that is where objectName and the
		// scheduler are set.
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
		// Stopping the scheduler first keeps new cleanup runs off services that are being stopped.
		cleanupScheduler.shutdownNow();
		services.values().forEach(ReplicationService::stop);
		services.clear();
	}

	private static List<String> split(String list) {
		return list == null || list.isBlank() ? List.of() : Arrays.stream(list.split(",")).map(String::trim).collect(Collectors.toList());
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void clearDataSource(DataSource dataSource) {
		// Only clears the field; services already running were built with the old datasource.
		this.dataSource = null;
	}

	public void setTopicPublisher(TopicPublisher topicPublisher) {
		this.topicPublisher = topicPublisher;
	}

	public void clearTopicPublisher(TopicPublisher topicPublisher) {
		this.topicPublisher = null;
	}

	public void setReplicationMessageParser(ReplicationMessageParser replicationMessageParser) {
		this.replicationMessageParser = replicationMessageParser;
	}

	public void clearReplicationMessageParser(ReplicationMessageParser replicationMessageParser) {
		this.replicationMessageParser = null;
	}

	@Override
	public boolean isWorking() {
		// Working means at least one table's service was started.
		return !services.isEmpty();
	}

	/**
	 * The service whose table had a transaction read last (before any, the first).
	 */
	private Optional<Map.Entry<String, ReplicationService>> current() {
		// Empty when no service runs, which the getters below turn into an empty string or 0.
		return services.entrySet().stream().max(Comparator.comparingLong(e -> e.getValue().getCurrentStart()));
	}

	@Override
	public String getCurrentTable() {
		return current().map(Map.Entry::getKey).orElse("");
	}

	/**
	 * The transactions read for the current table so far.
	 */
	@Override
	public int getCurrentTableMutationCount() {
		// Reads the shared counter for this tenant and table, cast to int; being static, it keeps
		// counting across activations.
		return current().map(e -> (int) processCounter.labels(tenant, e.getKey()).get()).orElse(0);
	}

	@Override
	public String getReplicatedTables() {
		// Short descriptions are joined in the order the started tables were listed.
		return services.values().stream().map(ReplicationService::describeShort).collect(Collectors.joining(","));
	}

	@Override
	public int getCurrentBusyTime() {
		return current().map(e -> e.getValue().getCurrentBusyTime()).orElse(0);
	}

	@Override
	public String getCurrentTransactionId() {
		return current().map(e -> e.getValue().getCurrentTransactionId()).orElse("");
	}

	@Override
	public int getTransactionsLeftCount() {
		// Sums over all tables, unlike the getters that look only at the current one.
		return services.values().stream().mapToInt(ReplicationService::getTransactionsLeftCount).sum();
	}

	@Override
	public int getMutationsLefForCurrentTransaction() {
		// Rows still to process in the current table's current transaction.
		return current().map(e -> e.getValue().getCurrentRowsLeft()).orElse(0);
	}

	@Override
	public int getCurrentTableMutationsLeftCount() {
		return current().map(e -> e.getValue().getMutationsLeftCount()).orElse(0);
	}

	@Override
	public String getVersion() {
		return version;
	}
}
