/*
 * Publishes the changes of one source table to a pub/sub topic. It also creates and cleans the
 * logging objects those changes are read from. The constructor builds the table description and
 * registers the instance as an OSGi ReplicationCommand. setup creates any missing log tables,
 * trigger and indexes, and start relies on them: it subscribes a never-ending poll in which
 * loadLatestTransactions finds pending transaction ids for this client, resolveTransaction reads
 * each one's rows and marks it fetched, and each result is published through the backpressure
 * subscriber. The volatile current* fields are written by that stream and read by the status
 * getters. stop disposes the subscriber and unregisters the service, and cleanup removes old log
 * entries.
 */
package com.priverix.navajo.dbreplication;

import com.priverix.navajo.dbreplication.api.NavajoReplicationMessage;
import com.priverix.navajo.dbreplication.api.ReplicationCommand;
import com.priverix.pubsub.rx2.api.PubSubMessage;
import com.priverix.pubsub.rx2.api.TopicPublisher;
import com.priverix.pubsub.rx2.factory.impl.BasePubSubMessage;
import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.api.ReplicationMessageParser;

import io.prometheus.client.Counter;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.subscribers.DisposableSubscriber;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.davidmoten.rx.jdbc.Database;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles exactly one table of one source and tenant; the constructor registers this instance
 * under the ReplicationCommand interface.
 */
public class ReplicationService implements ReplicationCommand {

	private final static Logger logger = LoggerFactory.getLogger(ReplicationService.class);
	/**
	 * Oracle data-dictionary views limited to the connecting user's schema, so objects of other
	 * schemas are not seen.
	 */
	private static final String TRIGGERQUERY = "select count(*) from user_triggers where trigger_name = ?";
	private static final String INDEXQUERY = "select count(*) from user_indexes where index_name = ?";

	private final ReplicationServiceConfiguration myConfiguration;
	private final DatabaseTable myTable;
	private final TopicPublisher topicPublisher;
	private final ReplicationMessageParser replicationMessageParser;
	private final Counter processCounter;
	private final Counter postCounter;
	private final Counter cleanCounter;

	/**
	 * Set only by start; it stays null before that, which is why stop checks it.
	 */
	private DisposableSubscriber<PubSubMessage> subscriber;
	private ServiceRegistration<ReplicationCommand> registration;

	// the transaction read now or last: its id, its fetch query with parameters, when its reading
	// began and ended (0 while it goes on), and its rows handled so far
	private volatile String currentTransactionId = "";
	private volatile String currentQuery;
	private volatile List<String> currentParameters;
	private volatile long currentStart;
	private volatile long currentEnd;
	/**
	 * Atomic because the stream thread increments it while getCurrentRowsLeft may read it from
	 * another thread; reset when each transaction fetch is subscribed.
	 */
	private final AtomicInteger currentRowsHandled = new AtomicInteger();

	/**
	 * A connection is opened only to build the table description and is closed before the
	 * constructor returns. Registration happens only after that succeeds, and any failure,
	 * registration included, is logged and rethrown wrapped in a ReplicationException.
	 */
	public ReplicationService(ReplicationServiceConfiguration config, final BundleContext bundleContext, TopicPublisher topicPublisher, ReplicationMessageParser replicationMessageParser,
			Counter processCounter, Counter postCounter, Counter cleanCounter) throws ReplicationException {
		myConfiguration = config;
		this.topicPublisher = topicPublisher;
		this.replicationMessageParser = replicationMessageParser;
		this.processCounter = processCounter;
		this.postCounter = postCounter;
		this.cleanCounter = cleanCounter;
		try {
			try(Connection conn = config.getSourceDataSource().getConnection()) {
				myTable = DatabaseTable.createReplicatedDatabaseTable(conn, myConfiguration.getDatabaseTable(),myConfiguration.getSourceDatasourceName(), 
						myConfiguration.getTenant());
				registerAsService(bundleContext);
			}
		}catch(Exception e) {
			logger.error("Error: ", e);
			throw new ReplicationException(e);
		}

	}

	/**
	 * The tenant, table and source properties let OSGi service lookups filter on them to pick this
	 * table's command.
	 */
	private void registerAsService(BundleContext bundleContext) {
		Dictionary<String, Object> settings = new Hashtable<>();
		settings.put("tenant", myConfiguration.getTenant());
		settings.put("table", myConfiguration.getDatabaseTable());
		settings.put("source", myConfiguration.getSourceDatasourceName());
		this.registration = bundleContext.registerService(ReplicationCommand.class, this, settings);
	}

	@Override
	public String describe() {
		return "Tenant: "+myConfiguration.getTenant()+" Table: "+myConfiguration.getDatabaseTable()+" Source: "+myConfiguration.getSourceDatasourceName();
	}
	
	@Override
	public String describeShort() {
		// For example tenant "t1" and table "ORDERS" give "t1-ORDERS".
		return myConfiguration.getTenant()+"-"+myConfiguration.getDatabaseTable();
	}

	/**
	 * Checks three kinds of object in turn: a table of that name in the user's schema, then a
	 * trigger, then an index. Any of them counts as existing. The name is uppercased because
	 * Oracle keeps unquoted names in upper case. Any exception yields false, so setup will attempt
	 * the creation again and only log the failure.
	 */
	private boolean objectExists(String objectName) {
		ResultSet rs = null;
		try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();) {
			DatabaseMetaData metaData = sourceConnection.getMetaData();
			rs = metaData.getTables(null, metaData.getUserName(), objectName.toUpperCase(), null);
			// The first matching table row is enough, so this loop returns at once.
			while (rs.next()) {
				return true;
			}
			boolean checkTrigger = false;
			PreparedStatement ps = sourceConnection.prepareStatement(TRIGGERQUERY);
			ps.setString(1, objectName.toUpperCase());
			ResultSet countRs = ps.executeQuery();
			while (countRs.next()) {
				int count = countRs.getInt(1);
				if (count > 0)
					checkTrigger = true;
			}
			countRs.close();
			ps.close();

			// The index dictionary is queried only when no trigger matched; despite its name,
			// checkTrigger also records an index hit.
			if (!checkTrigger) {
				// check index
				ps = sourceConnection.prepareStatement(INDEXQUERY);
				ps.setString(1, objectName.toUpperCase());
				countRs = ps.executeQuery();
				while (countRs.next()) {
					int count = countRs.getInt(1);
					if (count > 0)
						checkTrigger = true;
				}
				countRs.close();
				ps.close();
			}
			return checkTrigger;
		} catch (Exception e) {
			logger.error("Error: ", e);
			return false;
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error("Error: ", e);
				}
		}
	}

	/**
	 * Uses a fresh connection per call, and errors are only logged, so a failing index creation
	 * does not stop the rest of setup.
	 */
	private void executeSimpleStatement(String c) {
		Statement st = null;
		try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();) {
			st = sourceConnection.createStatement();
			st.executeUpdate(c);
		} catch (Exception sqle) {
			logger.error("Error: ", sqle);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.error("Error: ", e);
				}
			}
		}
	}
	
	/**
	 * Synchronized so two setups of the same instance cannot both find an object missing and
	 * create it twice. Each step creates its object only when objectExists says it is absent, and
	 * a failed step is logged without stopping later steps.
	 */
	protected synchronized void setup() {
		long now = System.currentTimeMillis();
		logger.info("======================= SETTING UP REPLICATION =========================");
		if (!objectExists("log_initialization")) {
			String c = myTable.createInitializationLogTableDDL();
			
			logger.info("Creating log_initialization table....");
			logger.info(c);
			try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();) {
				Statement st = sourceConnection.createStatement();
				st.executeUpdate(c);
				st.close();
			} catch (Exception e) {
				logger.error("Error: ", e);
			}
			logger.info("Created log_initialization table.");
		}
		if (!objectExists("log_transactions")) {
			String c = myTable.createTransactionLogTableDDL();
			
			logger.info("Creating transaction_log table....");
			logger.info(c);
			try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();) {
				Statement st = sourceConnection.createStatement();
				st.executeUpdate(c);
				st.close();
			} catch (Exception e) {
				logger.error("Error: ", e);
			}
			logger.info("Created transaction_log table.");
		}
		if (!objectExists(myTable.getLogTableName())) {
			String c = myTable.createLogTableDDL();
			
			logger.info("Creating log table....");
			logger.info(c);
			try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();) {
				PreparedStatement ps = sourceConnection.prepareStatement(c);
				ps.executeUpdate();
				ps.close();
			} catch (Exception e) {
				logger.error("Error: ", e);
			}
			logger.info("Created log table.");
		}
		// An object under either the current or the deprecated name counts as present, so a table
		// set up with the older name does not get a second trigger.
		if (!objectExists(myTable.getTriggerName()) && !objectExists(myTable.getDeprecatedTriggerName())) {
			Statement st = null;
			logger.info("Creating trigger...");
			try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();) {
				// The trigger DDL is built with the open connection, since createTriggerDDL needs
				// it.
				String trigger = myTable.createTriggerDDL(sourceConnection);
				
				logger.info(trigger);
				st = sourceConnection.createStatement();
				st.executeUpdate(trigger);
				st.close();
				logger.info("Created trigger.");
			} catch (Exception e) {
				logger.error("Error: ", e);
			}
		}
		if (!objectExists("log_transactions_indx")) {
			logger.info("Creating log_transaction index...");
			String index = myTable.createIndexDDLLogTransactions();
			executeSimpleStatement(index);
			logger.info("Created.");
		}
		// Only the current and deprecated index names are checked, yet both the transaction-id and
		// insertion-date indexes are created when neither is found.
		if (!objectExists(myTable.getIndexName()) && !objectExists(myTable.getDeprecatedIndexName())) {
			logger.info("Creating other indices...");
			String index = myTable.createIndexDDLTnxId();
			executeSimpleStatement(index);
			index = myTable.createIndexDDLInsdate();
			executeSimpleStatement(index);
			logger.info("Created indices.");
		}

		logger.info("Initialize log_initialization table...");
		// Runs on every setup, even when nothing had to be created.
		setLatestMutationTimestamp();
		long diff = (System.currentTimeMillis() - now);
		logger.info("=================== DONE ===== took: {} millis for table: {} and tenant: {} ===== ", diff, myTable.getName(), myTable.getTenant());
	}

	/**
	 * Marks the transaction as fetched by this client, stamped with the JVM clock. The update is
	 * bound with transaction id, client id and timestamp in that order. A failure while building
	 * it becomes an error Completable, so the caller's blockingAwait throws it.
	 */
	private Completable commitTransaction(DataSource sourceDataSource, final String transactionid) {
		try {
			return Database.fromBlocking(sourceDataSource).update(myTable.createTransactionFetchedQuery())
				.parameters(transactionid, myConfiguration.getClientId(), new Timestamp(System.currentTimeMillis()))
				.complete();
		} catch (Exception sqle) {
			logger.error("Error: ",sqle);
			return Completable.error(sqle);
		}
	}

	/**
	 * Deletes then inserts, so repeated setups leave at most one row per table and client.
	 * initdate comes from the database's SYSTIMESTAMP rather than the JVM clock. Both statements
	 * share one connection; if the delete throws, the insert is skipped.
	 */
	private void setLatestMutationTimestamp() {
		StringBuilder query = new StringBuilder();
		query.append("DELETE FROM log_initialization WHERE tablename = '");
		query.append(myTable.getName());
		query.append("' AND ");
		query.append(" clientid = '");
		query.append(myConfiguration.getClientId());
		query.append("'");

		String logInitializationDelete = query.toString();

		query = new StringBuilder();
		query.append("INSERT INTO log_initialization ( initdate, tablename, clientid ) VALUES ( SYSTIMESTAMP, '");
		query.append(myTable.getName());
		query.append("', '");
		query.append(myConfiguration.getClientId());
		query.append("')");

		String logInitializationInsert = query.toString();
		DataSource dataSource = myConfiguration.getSourceDataSource();
		try (Connection sourceConnection = dataSource.getConnection()){
			Statement st = sourceConnection.createStatement();
			logger.info(logInitializationDelete);
			st.executeUpdate(logInitializationDelete);
			st.close();

			st = sourceConnection.createStatement();
			logger.info(logInitializationInsert);
			st.executeUpdate(logInitializationInsert);
			st.close();
		} catch (Exception sqle) {
			logger.error("Error: ",sqle);
		}
	}


	/**
	 * The query depends on whether an id is given and on the history flag, and the parameter list
	 * must match its placeholders. With the flag there are three (client, transaction, client);
	 * without it there are two (client, transaction). Each row becomes one DatabaseTransaction.
	 * The transaction is marked fetched only on normal completion, and the blocking wait there
	 * means the next transaction in loadLatestTransactions starts only after the commit.
	 */
	private Flowable<DatabaseTransaction> resolveTransaction(final String transactionId, DataSource sourceDataSource, String clientId, final DatabaseTable table, final boolean ignoreTransactionHistory) {
		String query = table.createTransactionFetchQuery(transactionId!=null, ignoreTransactionHistory);
		List<String> parameters = ignoreTransactionHistory ? Arrays.asList(clientId, transactionId, clientId) : Arrays.asList(clientId,transactionId);
		return Database.fromBlocking(sourceDataSource)
			.select(query)
			.fetchSize(1000)
			.parameters(parameters)
			.get(in -> DatabaseTransaction.createFullTransaction(in, table, transactionId, clientId, query, myConfiguration.ignoreList()))
			.doOnSubscribe(s -> {
				// Progress fields are reset on subscription, not on creation, so they describe the
				// fetch actually running.
				currentRowsHandled.set(0);
				currentTransactionId = transactionId;
				currentQuery = query;
				currentParameters = parameters;
				currentStart = System.currentTimeMillis();
				currentEnd = 0;
			})
			.doOnNext(t -> currentRowsHandled.incrementAndGet())
			.doOnComplete(() -> commitTransaction(sourceDataSource, transactionId).blockingAwait())
			.doOnError(e -> {
					logger.info("Failed processing databasetransaction",e);
					logger.info("Query: {} ignore? {} clientId: {} id: {}",query,ignoreTransactionHistory,clientId,transactionId);
			})
			.doFinally(() -> currentEnd = System.currentTimeMillis());
	}

	/**
	 * The number of rows the query gives with these parameters; -1 when it fails.
	 */
	private int count(String query, List<String> parameters) {
		try (Connection conn = myConfiguration.getSourceDataSource().getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM (" + query + ")")) {
			for (int i = 0; i < parameters.size(); i++) {
				ps.setString(i + 1, parameters.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				// A COUNT query always returns exactly one row, so next() is not checked.
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			logger.error("Error: ", e);
			return -1;
		}
	}

	public String getCurrentTransactionId() {
		return currentTransactionId;
	}

	public long getCurrentStart() {
		return currentStart;
	}

	/**
	 * Milliseconds spent on the current (or last) transaction.
	 */
	public int getCurrentBusyTime() {
		// Example: start 1000, end 0, now 4500 gives 3500; after the fetch ends at 3000 it stays
		// 2000. Before any fetch it is 0.
		return currentStart == 0 ? 0 : (int) ((currentEnd == 0 ? System.currentTimeMillis() : currentEnd) - currentStart);
	}

	/**
	 * The rows of the current transaction not handled yet: none once it is fetched, when its fetch
	 * query gives no rows any more.
	 */
	public int getCurrentRowsLeft() {
		// The fetch query is counted again on each call. For example, 120 rows and 100 handled
		// gives 20. If count fails with -1, 0 - 100 is clamped to 0.
		return currentStart == 0 ? 0 : Math.max(0, count(currentQuery, currentParameters) - currentRowsHandled.get());
	}

	/**
	 * The transactions of the table this client has not fetched yet.
	 */
	public int getTransactionsLeftCount() {
		// The oldest-transaction query binds the client id as its only parameter, so the count
		// covers every pending transaction id it would return.
		return count(myTable.getOldestTransactionId(myConfiguration.isIgnoreTransactionHistory()), List.of(myConfiguration.getClientId()));
	}

	/**
	 * The changes logged for the table that this client has not fetched yet.
	 */
	public int getMutationsLeftCount() {
		return count(myTable.createNotFetchedQuery(), List.of(myConfiguration.getClientId()));
	}

	
	@Override
	public Flowable<NavajoReplicationMessage> createTransactions(Map<String,String> parameters) {
		DataSource source = myConfiguration.getSourceDataSource();
		List<String> values = new ArrayList<>();
		String query = createQuery(parameters, values);
		return Database.fromBlocking(source).select(query).parameters(values)
			.get(in -> DatabaseTransaction.createInitialData(in, myTable, myConfiguration.ignoreList()));
	}
	
	/**
	 * The query of an initial load; the values it binds are added to values: the seasonid for each
	 * ? of a predefined query, else one value a column, the columns' conditions joined by AND.
	 */
	private String createQuery(Map<String,String> parameters, List<String> values) {
		if(parameters.containsKey("predefquery")) {
			logger.info("USING PREDEFINED QUERY {}",parameters.get("predefquery"));
			// Counts every '?' character, including any inside string literals, and binds the
			// seasonid value to each.
			parameters.get("predefquery").chars().filter(c -> c == '?').forEach(c -> values.add(parameters.get("seasonid")));
			return parameters.get("predefquery");
		}
		StringBuffer result = new StringBuffer();
		result.append("SELECT * FROM ");
		result.append(myTable.getName());
		if(!parameters.isEmpty()) {
			result.append(" WHERE ");
		}
		for (Map.Entry<String,String> e : parameters.entrySet()) {
			// values is empty until the first condition is added, so AND goes before every
			// condition except the first. This relies on the caller passing an empty list.
			if (!values.isEmpty()) {
				result.append(" AND ");
			}
			// The key is uppercased and quoted, with embedded quotes doubled, so it is taken as
			// one identifier. For example {"code":"A1"} gives SELECT * FROM <table> WHERE "CODE" =
			// ? with values ["A1"].
			result.append('"').append(e.getKey().toUpperCase().replace("\"", "\"\"")).append('"');
			result.append(" = ?");
			values.add(e.getValue());
		}
		logger.info("USING QUERY: "+result.toString());
		return result.toString();
	}
	
	/**
	 * The topic and publisher are created before the stream subscribes. Each transaction becomes
	 * one message keyed by its queue key, with a value serialized by the parser and a timestamp
	 * from the JVM clock. The post counter rises before the publisher receives the message. The
	 * stream never completes on its own, so publishing goes on until stop disposes the subscriber.
	 */
	void start() {
		logger.info("About to start ReplicationService");
		String topicname = getTopic();
		logger.info("Using topic: {}",topicname);
		this.subscriber = createPublishEndPoint(topicname);
		eternalTransactionStream()
			.map(e->e.createReplicationMessage())
			.map(e->new BasePubSubMessage(e.queueKey(), e.toBytes(replicationMessageParser),Optional.empty(), System.currentTimeMillis()))
			.doOnNext(e->increasePostCounter())
			.subscribe(this.subscriber);
		logger.info("ReplicationService started");
	}

	@Override
	public String getTopic() {
		return ReplicationNaming.topicName(myConfiguration.getTenant(), myConfiguration.getDeployment(), myConfiguration.getSourceDatasourceName(), myConfiguration.getDatabaseTable());
	}

	@Override
	public Consumer<PubSubMessage> createConsumer(String topic) {
		// Creates the topic before returning the consumer; only each message's key and value are
		// passed on to publish.
		topicPublisher.create(topic, Optional.empty(),Optional.of(1));
		return e->topicPublisher.publish(topic,e.key(),e.value());

	}

	@Override
	public DisposableSubscriber<PubSubMessage> createPublishEndPoint(String topic) {
		topicPublisher.create(topic);
		return (DisposableSubscriber<PubSubMessage>) topicPublisher.backpressurePublisher(Optional.of(topic), 500);
	}
	
	private Flowable<DatabaseTransaction> eternalTransactionStream() {
		 // After each completed pass the stream waits polltime milliseconds and runs
		 // loadLatestTransactions again. After any error it waits 5 seconds and resubscribes.
		 // Because retryWhen wraps the repeat, an error during the wait restarts the cycle too.
		 return loadLatestTransactions()
				.repeatWhen(observable -> observable.concatMap(v -> Flowable.timer(myConfiguration.getPolltime(), TimeUnit.MILLISECONDS)))
				.retryWhen(error->error.concatMap(e->Flowable.timer(5, TimeUnit.SECONDS)));
	}

	private Flowable<DatabaseTransaction> loadLatestTransactions() {
		final DataSource sourceDataSource = myConfiguration.getSourceDataSource();
		String clientId = myConfiguration.getClientId();
		boolean ignoreTransactionHistory = myConfiguration.isIgnoreTransactionHistory();
		String oldestTransactionId = myTable.getOldestTransactionId(ignoreTransactionHistory);

		// A new counter is created for each subscription, so the count starts over on every poll
		// pass.
		AtomicLong counter = new AtomicLong();
		return Database.fromBlocking(sourceDataSource)
			.select(oldestTransactionId).parameters(clientId)
			.get(rs->rs.getString("transactionid"))
			.concatMap(transactionId->resolveTransaction(transactionId, sourceDataSource, clientId, myTable, ignoreTransactionHistory))
			.filter(transaction -> transaction.hasData() || transaction.getOperation() == ReplicationMessage.Operation.DELETE)
			.doOnNext(t->{
				increaseProcessCounter();
				// Logs at the 1000th, 2000th and so on transaction kept in a pass.
				if(counter.incrementAndGet()%1000 == 0) {
					logger.info("Processed: {} rows for table: {}", counter.get(), myTable.getName());
				}
			});
		}

	/**
	 * The subscriber is disposed first, so nothing more is published. With ignored history, this
	 * client's initialization row for the table is removed, and so are all its log_transactions
	 * rows, whatever their table.
	 */
	public void stop() {
		if(subscriber!=null) {
			subscriber.dispose();
		}
		if(myConfiguration.isIgnoreTransactionHistory()) {
			try(Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection()) {
				String deleteInitQuery1 = "DELETE FROM log_initialization WHERE clientid = ? AND tablename = ?";
				PreparedStatement ps = sourceConnection.prepareStatement(deleteInitQuery1);
				ps.setString(1,myConfiguration.getClientId());
				ps.setString(2,myConfiguration.getDatabaseTable());
				ps.executeUpdate();
				ps.close();
				String deleteInitQuery2 = "DELETE FROM log_transactions WHERE clientid = ?";
				ps = sourceConnection.prepareStatement(deleteInitQuery2);
				ps.setString(1,myConfiguration.getClientId());
				ps.executeUpdate();
				ps.close();
			} catch (Exception e) {
				logger.error("Error: ", e);
			}
		}
		if(this.registration!=null) {
			registration.unregister();
		}
	}

	@Override
	public void cleanup() {
		long now = System.currentTimeMillis();
		try {
			cleanOldTransactions(myConfiguration);
		} catch (SQLException e) {
			logger.error("Error: ", e);
		}
		long elapsed = System.currentTimeMillis() - now;
		// Only runs longer than a second are logged.
		if(elapsed > 1000) {
			logger.info("Replication cleanup for "+myConfiguration.getDatabaseTable()+" took: "+elapsed+" millis.");
		}
	}

	private void cleanOldTransactions(ReplicationServiceConfiguration myConfiguration) throws SQLException {
		final long MAX_CLEANUPS = 2000;
		// trunc compares calendar days: run on day D, it selects entries from D-2 and earlier and
		// keeps those of D-1 and D. rownum caps a run at 2000 ids, so a larger backlog takes
		// several cleanup calls.
		final String QUERY = "SELECT transactionid FROM log_transactions WHERE trunc(timestamp) < trunc(sysdate-1) AND tablename = ? AND rownum <= "
				+ String.valueOf(MAX_CLEANUPS);
		
		try (Connection sourceConnection = myConfiguration.getSourceDataSource().getConnection();){
			PreparedStatement ps = sourceConnection.prepareStatement(QUERY);
			ps.setString(1, myConfiguration.getDatabaseTable());
			ResultSet rs = ps.executeQuery();

			List<String> transactionIdList = new ArrayList<>();
			while (rs.next()) {
				String transactionId = rs.getString("transactionid");
				transactionIdList.add(transactionId);
			}
			cleanTransactions(sourceConnection, transactionIdList, myConfiguration.getDatabaseTable());
			// Counts the selected ids, not the rows actually deleted.
			increaseCleanCounter(transactionIdList.size());
			rs.close();
			ps.close();
		}
	}

	/**
	 * The table's change rows are deleted first, then the log_transactions entries. Each id uses
	 * its own statement, so one failed delete is logged and the others still run.
	 */
	private void cleanTransactions(Connection sourceConnection, List<String> transactionIdList, String tableName) {
		String query1 = "DELETE FROM " + myTable.getLogTableName() + " WHERE transactionid = ? ";

		for (String transactionId : transactionIdList) {
			try (PreparedStatement ps = sourceConnection.prepareStatement(query1)) {
				ps.setString(1, transactionId);
				ps.executeUpdate();
				ps.close();
			} catch (Exception e) {
				logger.error("Error cleaning transaction: " + transactionId + " from table: " + myTable.getLogTableName(), e);
			}
		}

		String query2 = "DELETE FROM log_transactions WHERE transactionid = ? AND tablename = ?";
		for (String transactionId : transactionIdList) {
			try (PreparedStatement ps = sourceConnection.prepareStatement(query2)) {
				ps.setString(1, transactionId);
				ps.setString(2, tableName);
				ps.executeUpdate();
				ps.close();
			} catch (Exception e) {
				logger.error("Error cleaning transaction from log: " + transactionId, e);
			}
		}
	}

	@Override
	public void increaseProcessCounter() {
		String tenant = myConfiguration.getTenant();
		String table = myConfiguration.getDatabaseTable();
		// Labels are positional, tenant then table, so the counter must be declared with exactly
		// two labels in that order; the same holds for the other two counters.
		this.processCounter.labels(tenant,table).inc();
	}
	
	@Override
	public void increasePostCounter() {
		String tenant = myConfiguration.getTenant();
		String table = myConfiguration.getDatabaseTable();
		this.postCounter.labels(tenant,table).inc();
	}
	
	private void increaseCleanCounter(int count) {
		String tenant = myConfiguration.getTenant();
		String table = myConfiguration.getDatabaseTable();
		this.cleanCounter.labels(tenant,table).inc(count);
	}
}
