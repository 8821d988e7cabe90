/*
 * Runs integration tests of AggregateMongoAdapter against a live MongoDB server, with
 * MongoITHelper seeding the same data before each test and handing the client back after it. Each
 * test configures an adapter through setters: datasource, load with the shared Access, collection,
 * message name, query, '?' parameters, multiple, appendTo and limit. It then triggers the
 * aggregation with store() or getCount(). It checks either the Club message appended to the Access
 * output document or the MongoResultMap list the adapter keeps. Failure cases assert only that
 * some Exception is thrown, not which type, and the success assertions rely on fixed counts and
 * identifiers from the seeded data.
 */
package com.priverix.navajo.mongo.adapter;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoException;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.mongo.resultset.MongoResultMap;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.MappableException;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ITAggregateMongoAdapter {
	/**
	 * Name under which most tests read appended results; it equals both the collection name and
	 * the message name set by the defaults helper.
	 */
	private static final String DEFAULT_OUTPUT_MESSAGE_NAME = "Club";
	/**
	 * Created anew for each test; appended results are read back from its output document, so
	 * every test queries through this same object.
	 */
	private Access access;
	/**
	 * Used only to seed and release data around each test; the adapter is never handed this client
	 * and reaches the data through the 'test' datasource instead.
	 */
	private MongoClient mongoClient;

	@BeforeEach
	public void before() throws Exception {
		mongoClient = MongoITHelper.createMongoClient();
		// Turns every test into a skip rather than a failure when no server is reachable, and sits
		// before the insert so seeding is only attempted on a live connection.
		Assumptions.assumeTrue(mongoClient.isConnected());
		// The assertions in this class assume this data yields two documents with City HAARLEM,
		// whose ClubIdentifier values are BBKY84H and BBKY84K in that order.
		MongoITHelper.insertDefaultData(mongoClient);

		// Created after seeding; testZeroResultsWithoutMultipleAtAppendTo expects no Club message
		// in its output document unless the adapter appends one.
		access = MongoITHelper.createAccess();
	}

	@AfterEach
	public void after() throws Exception {
		// Pairs with createMongoClient in before(), so each test gets and releases its own client.
		MongoITHelper.cleanupMongoClient(mongoClient);
	}

	/**
	 * Applies the setup most tests share, in a fixed order: datasource first, then load with the
	 * shared Access, then collection and message name. Query, parameters, multiple, appendTo and
	 * limit are left to each test.
	 */
	private AggregateMongoAdapter instantiateAdapterWithDefaults() throws MappableException, AccessException {
		AggregateMongoAdapter aggregateMongoAdapter = new AggregateMongoAdapter();
		aggregateMongoAdapter.setDatasource("test");
		aggregateMongoAdapter.load(access);
		aggregateMongoAdapter.setCollection("Club");
		aggregateMongoAdapter.setMessageName("Club");
		return aggregateMongoAdapter;
	}

	@Test
	public void testAggregateHugePipelineStage() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		StringBuilder sb = new StringBuilder();
		// Builds a 32-stage pipeline: one $match, one $project copying City into Stad, then 30
		// $project stages that each copy Stad onto itself. The count must stay 2, so the extra
		// stages must not change which documents come back.
		sb
				.append("[{ $match : {'City':'HAARLEM'}}")
				.append(", { $project : { 'Stad' : '$City'}}");
		for (int i = 1; i <= 30; i++)
			sb
					.append(", { $project : { 'Stad' : '$Stad'}}");
		sb.append("]");
		aggregateMongoAdapter.setQuery(sb.toString());
		// multiple true with appendTo '/' writes the results as an array message at the root of
		// the output document.
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// The array size equals the number of matched documents, here the two HAARLEM clubs.
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testEmptyDatasource() throws MappableException, AccessException, IOException {
		// Every setter before store is outside the assertThrows lambda, so they must succeed
		// without a datasource; the expected failure surfaces only at store.
		AggregateMongoAdapter aggregateMongoAdapter = new AggregateMongoAdapter();
		aggregateMongoAdapter.load(access); // Not setting the datasource
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setCollection("Club");
		aggregateMongoAdapter.setMessageName("Club");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testNoLoad() throws MappableException, AccessException, IOException {
		// Mirror of the previous test: the datasource is set but load is never called, and store
		// is expected to throw.
		AggregateMongoAdapter aggregateMongoAdapter = new AggregateMongoAdapter();
		aggregateMongoAdapter.setDatasource("test"); // datasource is set
		// No load method
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setCollection("Club");
		aggregateMongoAdapter.setMessageName("Club");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testQueryNotAPipeline() throws MappableException, AccessException, IOException {
		// setQuery sits inside the lambda below, so the test passes whether the bare filter
		// document is rejected when set or only when stored.
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> {
			aggregateMongoAdapter.setQuery("{ $match : {'City':'HAARLEM'}}"); //  Note that it is not a pipeline but a filter
			aggregateMongoAdapter.store();
		});
	}

	@Test
	public void testQueryNotADocument() throws MappableException, AccessException, IOException {
		// As in the previous test, the rejection may come from setQuery or from store, since both
		// run inside the lambda.
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> {
			aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}"); // Unfinished list of documents
			aggregateMongoAdapter.store();
		});
	}

	@Test
	public void testQueryInvalidSyntaxMongoError() throws MappableException, AccessException, IOException {
		// Here the text is a well-formed array of documents and only the stage name $marte is
		// unknown, so the failure cannot come from JSON parsing.
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> {
			aggregateMongoAdapter.setQuery("[{ $marte : {'City':'HAARLEM'}}]"); // Unknown stage name
			aggregateMongoAdapter.store();
		});
	}

	@Test
	public void testEmptyCollection() throws MappableException, AccessException, IOException {
		// The collection is never set; all setters before store must still succeed, and store is
		// expected to throw.
		AggregateMongoAdapter aggregateMongoAdapter = new AggregateMongoAdapter();
		aggregateMongoAdapter.setDatasource("test");
		aggregateMongoAdapter.load(access);
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		// Not setting the collection of the query
		aggregateMongoAdapter.setMessageName("Club");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testEmptyMessageName() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = new AggregateMongoAdapter();
		aggregateMongoAdapter.setDatasource("test");
		aggregateMongoAdapter.load(access);
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setCollection("Club");
		// Not setting the MessageName (optional parameter)
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// The result is still found under 'Club'. Because that is also the collection name, this
		// test cannot tell a fixed default name from one taken from the collection.
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testDifferentMessageName() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = new AggregateMongoAdapter();
		aggregateMongoAdapter.setDatasource("test");
		aggregateMongoAdapter.load(access);
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setCollection("Club");
		// A name that differs from the collection shows the output message name follows
		// setMessageName rather than the collection.
		final String messageName = "Club2";
		aggregateMongoAdapter.setMessageName(messageName);
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(messageName);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testZeroResultsWithMultipleAtResultSet() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		// The assertions below expect AMERSFOORT to match no document in the seeded data.
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'AMERSFOORT'}}]");
		aggregateMongoAdapter.setMultiple(true);

		// Action
		aggregateMongoAdapter.store();

		// With no matches and no appendTo, getMessage is null while getMessages is an empty,
		// non-null list.
		Assertions.assertNull(aggregateMongoAdapter.getMessage());
		Assertions.assertNotNull(aggregateMongoAdapter.getMessages());
		Assertions.assertEquals(0, aggregateMongoAdapter.getMessages().size());
	}

	@Test
	public void testZeroResultsWithoutMultipleAtResultSet() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'AMERSFOORT'}}]");
		// multiple false leaves the same empty result state as multiple true when nothing matches.
		aggregateMongoAdapter.setMultiple(false);

		// Action
		aggregateMongoAdapter.store();

		Assertions.assertNull(aggregateMongoAdapter.getMessage());
		Assertions.assertNotNull(aggregateMongoAdapter.getMessages());
		Assertions.assertEquals(0, aggregateMongoAdapter.getMessages().size());
	}

	@Test
	public void testZeroResultsWithMultipleAtAppendTo() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'AMERSFOORT'}}]");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// With multiple true, an empty array message named Club is still appended, with size 0.
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(0, result.getArraySize());
	}

	@Test
	public void testZeroResultsWithoutMultipleAtAppendTo() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'AMERSFOORT'}}]");
		aggregateMongoAdapter.setMultiple(false);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Without multiple, nothing at all is appended when nothing matches, unlike the empty
		// array written in the previous test.
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNull(result);
	}

	@Test
	public void testUseResultSet() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(true);

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());
		// The asserted order BBKY84H then BBKY84K is the order in which the server returns
		// documents, since the pipeline has no $sort stage.
		Iterator<MongoResultMap> results = aggregateMongoAdapter.getMessages().iterator();

		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		Assertions.assertEquals("BBKY84H", r0.getProperty("ClubIdentifier"));

		Assertions.assertTrue(results.hasNext());
		MongoResultMap r1 = results.next();
		Assertions.assertEquals("BBKY84K", r1.getProperty("ClubIdentifier"));

		// Exactly two result maps, matching the count of 2 asserted above.
		Assertions.assertFalse(results.hasNext());
	}

	@Test
	public void testUseResultSetWithMultipleFalse() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(false);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Assertions.assertEquals(1, aggregateMongoAdapter.getCount());
		// With multiple false only the first match is kept. Two documents match HAARLEM, yet the
		// count is 1 and getMessages holds a single map.
		Iterator<MongoResultMap> results = aggregateMongoAdapter.getMessages().iterator();

		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		Assertions.assertEquals("BBKY84H", r0.getProperty("ClubIdentifier"));

		Assertions.assertFalse(results.hasNext());

		// getMessage returns that same first result, BBKY84H.
		MongoResultMap single = aggregateMongoAdapter.getMessage();
		Assertions.assertEquals("BBKY84H", single.getProperty("ClubIdentifier"));
	}

	@Test
	public void testUseResultSetAfterAppendTo() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// The appended array's elements are addressed as 'Club@0' and 'Club@1'; each element has
		// type array_element and carries the matching document's fields as properties.
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());

		// Verify
		Message m0 = access.getOutDoc().getMessage("Club@0");
		Assertions.assertNotNull(m0);
		Assertions.assertEquals("array_element", m0.getType());
		Assertions.assertNotNull(m0.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84H", m0.getProperty("ClubIdentifier").getValue());

		Message m1 = access.getOutDoc().getMessage("Club@1");
		Assertions.assertNotNull(m1);
		Assertions.assertEquals("array_element", m1.getType());
		Assertions.assertNotNull(m1.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84K", m1.getProperty("ClubIdentifier").getValue());

		// Result set verification is still ok
		Iterator<MongoResultMap> results = aggregateMongoAdapter.getMessages().iterator();

		// Appending to the output document leaves the adapter's own result maps intact and in the
		// same order.
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		Assertions.assertEquals("BBKY84H", r0.getProperty("ClubIdentifier"));

		Assertions.assertTrue(results.hasNext());
		MongoResultMap r1 = results.next();
		Assertions.assertEquals("BBKY84K", r1.getProperty("ClubIdentifier"));

		Assertions.assertFalse(results.hasNext());
	}

	@Test
	public void testMongoResultMap() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(true);

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());
		Iterator<MongoResultMap> results = aggregateMongoAdapter.getMessages().iterator();

		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();

		Assertions.assertEquals("BBKY84H", r0.getProperty("ClubIdentifier"));
		// getPropertyOrElse returns the stored value when the field exists and the fallback
		// otherwise. For example, ClubName gives Test1, while a missing field gives
		// SOME_OTHER_VALUE.
		Assertions.assertEquals("Test1", r0.getPropertyOrElse("ClubName", "SOME_OTHER_VALUE"));
		Assertions.assertEquals("SOME_OTHER_VALUE", r0.getPropertyOrElse("FieldWhichDoesNotExist", "SOME_OTHER_VALUE"));

		// getExists reports whether the field is present in this result document.
		Assertions.assertTrue(r0.getExists("EstablishedDate"));
		Assertions.assertFalse(r0.getExists("FieldWhichDoesNotExistV2"));

		// getPropertyObject returns a typed Property; EstablishedDate is expected to come back
		// with type 'date'.
		Property p0 = r0.getPropertyObject("EstablishedDate");
		Assertions.assertNotNull(p0);
		Assertions.assertEquals("date", p0.getType());

		Assertions.assertTrue(results.hasNext());
		MongoResultMap r1 = results.next();
		Assertions.assertEquals("BBKY84K", r1.getProperty("ClubIdentifier"));

		Assertions.assertFalse(results.hasNext());
	}

	@Test
	public void testResultSetUseProperty() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());

		// These getters are called on the adapter itself and answer for the first result:
		// ClubIdentifier gives BBKY84H, not the second club's BBKY84K.
		Assertions.assertTrue(aggregateMongoAdapter.getExists("ClubIdentifier"));
		Assertions.assertEquals("BBKY84H", aggregateMongoAdapter.getProperty("ClubIdentifier"));
		Assertions.assertEquals("Test1", aggregateMongoAdapter.getPropertyOrElse("ClubName", "SOME_OTHER_VALUE"));

		Assertions.assertFalse(aggregateMongoAdapter.getExists("FieldWhichDoesNotExist"));
		Assertions.assertEquals("SOME_OTHER_VALUE", aggregateMongoAdapter.getPropertyOrElse("FieldWhichDoesNotExist", "SOME_OTHER_VALUE"));

	}

	@Test
	public void testBaseLimitValue() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		// The pipeline has no $limit stage, so setLimit(3) caps the result.
		// testAggregateWithUnsafeParameter finds four documents with a City other than MARTE, so
		// more than three documents have City and the 3 here comes from the limit.
		aggregateMongoAdapter.setLimit(3);
		aggregateMongoAdapter.setQuery("[{ $match : {'City': {$exists : true}}}]"); // Note that this query has no "$limit : 3" element
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(3, result.getArraySize());
	}

	@Test
	public void testOverrideBaseLimitValue() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		// When both are present, the query's own $limit of 3 prevails over setLimit(2) and three
		// results come back, so the adapter limit applies only when the pipeline sets none.
		aggregateMongoAdapter.setLimit(2); // Adapter limit = 2
		aggregateMongoAdapter.setQuery("[{ $match : {'City': {$exists : true}}}, {$limit : 3}]"); // Query limit = 3
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(3, result.getArraySize());
	}

	@Test
	public void testCountMulti() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());
		// multiple true makes the appended message an array whose size equals the count.
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);

		Assertions.assertEquals("array", result.getType());
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testCountSingle() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(false);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Assertions.assertEquals(1, aggregateMongoAdapter.getCount());
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);

		Assertions.assertEquals("simple", result.getType());
	}

	@Test
	public void testCountDirectly() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		aggregateMongoAdapter.setMultiple(true);
		// store is never called, yet the Club array appears in the output after getCount, so
		// getCount alone runs the aggregation and performs the append.
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());

		// Verify
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);

		Assertions.assertEquals("array", result.getType());
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testCountWithoutOutput() throws MappableException, AccessException, NavajoException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");
		// Without appendTo, getCount still runs the query and returns the number of matches.
		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());

	}

	@Test
	public void testAggregateWithParametersInMultiplePipelineStages() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		// The '?' placeholders are filled by the setParameter calls in call order: the '?' in
		// $match gets HAARLEM and the '?' in $project gets $City.
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'?'}}, { $project : { 'Stad' : '?'}}]");

		aggregateMongoAdapter.setParameter("HAARLEM");
		// The assertion checks only the count of matches, so it does not show whether this value
		// is read as a field path or as a literal.
		aggregateMongoAdapter.setParameter("$City");

		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testAggregateWithParameter() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'?'}}]");
		aggregateMongoAdapter.setParameter("HAARLEM");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testAggregateWithParameterAndRegex() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City': { $regex : '?' }}}]");
		// The parameter becomes the $regex pattern; .*DAM is expected to match two seeded
		// documents.
		aggregateMongoAdapter.setParameter(".*DAM");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action
		aggregateMongoAdapter.store();

		// Verify
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	// Not annotated with @Test, so it is not run by the test engine
	@SuppressWarnings("unused")
	public void testAggregateWithParameterRecursion() throws MappableException, AccessException, IOException {
		// Starts from the filter {City: '?'}, and each round wraps the previous filter in $and
		// with one more {City: '?'}. Round i therefore has exactly i placeholders and receives i
		// copies of HAARLEM.
		Document root = new Document();
		root.put("City", "?");

		for (int i = 1; i <= 30; i++) {
			AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
			aggregateMongoAdapter.setQuery("[{ $match : " + root.toJson() + "}]");

			// nCopies(i, ...) keeps the number of parameters equal to the number of placeholders
			// in round i.
			Collections.nCopies(i, "HAARLEM").forEach(s -> aggregateMongoAdapter.setParameter(s));
			aggregateMongoAdapter.setMultiple(true);
			aggregateMongoAdapter.setAppendTo("/");

			// Action
			aggregateMongoAdapter.store();

			// Verify
			Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
			Assertions.assertNotNull(result);
			Assertions.assertEquals(2, result.getArraySize());

			Document doc = new Document();
			// The filter grows by nesting, not flattening. After two wraps it is {$and: [{$and:
			// [{City:'?'}, {City:'?'}]}, {City:'?'}]}, with three placeholders.
			doc.put("$and", List.of(root, new Document("City", "?")));
			root = doc;
			Navajo output = NavajoFactory.getInstance().createNavajo();
			// A fresh output document for every round means the next round's getMessage reads only
			// its own Club array.
			access.setOutDoc(output);
		}

	}

	@Test
	public void testAggregateWithTooManyParameters() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'?'}}]");

		aggregateMongoAdapter.setParameter("HAARLEM");
		// One placeholder but two parameters: store is expected to throw rather than ignore the
		// extra value.
		aggregateMongoAdapter.setParameter("AMSTERDAM");

		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testAggregateWithParametersAndAggregateWithout() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'HAARLEM'}}]");

		// A parameter supplied for a query with no placeholder at all also makes store throw.
		aggregateMongoAdapter.setParameter("HAARLEM");

		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testAggregateWithTooLittleParameters() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'?', 'ClubName' : '?'}}]");

		// Two placeholders but only one parameter: store is expected to throw.
		aggregateMongoAdapter.setParameter("HAARLEM");

		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testAggregateWithNoParameters() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();
		// Placeholders with no setParameter call make store throw, so an unfilled '?' is not sent
		// to the server as-is.
		aggregateMongoAdapter.setQuery("[{ $match : {'City':'?', 'ClubName' : '?'}}]");
		aggregateMongoAdapter.setMultiple(true);
		aggregateMongoAdapter.setAppendTo("/");

		// Action + Verify
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.store());
	}

	@Test
	public void testAggregateWithInjectionAsDocumentAsString() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		aggregateMongoAdapter.setQuery("[{ $match : { $expr : { $eq : [ '$City', '?' ]}}}]");
		// $expr compares the City field to the parameter value. The document-like text arrives as
		// a plain string that no City equals, so the count is 0 rather than every club not named
		// MARTE.
		aggregateMongoAdapter.setParameter("{ $ne : 'MARTE' }");

		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertEquals(0, aggregateMongoAdapter.getCount());
	}

	@Test
	public void testAggregateWithInjectionAsDocument() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		aggregateMongoAdapter.setQuery("[{ $match : { 'City' : '?' }}]");

		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertThrows(Exception.class, () -> {
			// A Document passed to setParameter is expected to be rejected. Both calls are inside
			// the lambda, so the rejection may come at the setter or at store.
			aggregateMongoAdapter.setParameter(new Document("$ne", "MARTE"));
			aggregateMongoAdapter.store();
		});
	}

	@Test
	public void testAggregateWithInjectionAsDocumentNoInjection() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		aggregateMongoAdapter.setQuery("[{ $match : { 'City' : '?' }}]");
		// A value starting with $ is matched as literal text in a plain equality filter, and no
		// City equals '$AMSTERDAM', giving 0.
		aggregateMongoAdapter.setParameter("$AMSTERDAM");

		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertEquals(0, aggregateMongoAdapter.getCount());
	}

	@Test
	public void testAggregateWithInjectionAsExpression() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		aggregateMongoAdapter.setQuery("[{ $match : { $expr : { $eq : [ '$City', '?' ]}}}]");
		// Read as a field path, '$City' would compare City with itself and match every document. A
		// count of 0 shows the parameter is kept as literal text inside $expr.
		aggregateMongoAdapter.setParameter("$City");

		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertEquals(0, aggregateMongoAdapter.getCount());
	}

	@Test
	public void testAggregateWithInjectionAsExpressionNoInjection() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		aggregateMongoAdapter.setQuery("[{ $match : { $expr : { $eq : [ '$City', '?' ]}}}]");
		// Counterpart to the previous test: the same $expr with a plain value matches the two
		// HAARLEM documents.
		aggregateMongoAdapter.setParameter("HAARLEM");

		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertEquals(2, aggregateMongoAdapter.getCount());
	}

	@Test
	public void testAggregateWithUnsafeParameter() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		aggregateMongoAdapter.setQuery("[{ $match : { 'City' : '?' }}]");

		// setUnsafeParameter places the Document into the filter as an operator, so it becomes
		// City $ne MARTE and four documents match, unlike the rejection in
		// testAggregateWithInjectionAsDocument.
		aggregateMongoAdapter.setUnsafeParameter(new Document("$ne", "MARTE"));

		aggregateMongoAdapter.setMultiple(true);

		// Action
		Assertions.assertEquals(4, aggregateMongoAdapter.getCount());
	}

	@Test
	public void testAggregateWithUnsafeParameterFailure() throws MappableException, AccessException, IOException {
		AggregateMongoAdapter aggregateMongoAdapter = instantiateAdapterWithDefaults();

		// Each call is expected to throw at the setter itself, since store is never called: a
		// String, a plain Object and an empty Document array are all refused.
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.setUnsafeParameter("HAARLEM"));
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.setUnsafeParameter(new Object()));
		Assertions.assertThrows(Exception.class, () -> aggregateMongoAdapter.setUnsafeParameter(new Document[0]));
	}
}
