/*
 * Integration tests that drive QueryMongoAdapter against a live MongoDB datasource named test. The
 * collection is seeded before each test and released after it. Each test builds an adapter in the
 * same order: datasource, load with the shared Access, collection, then message name. It then sets
 * a query with optional parameters, projection, sort, skip and limit, and calls store() or
 * getCount(). Results are checked in the Access out document when setAppendTo("/") is used, or
 * else through the adapter's MongoResultMap accessors. The assertions also fix the call-order
 * rules, such as setters that must throw once results exist, and how '?' placeholders are matched
 * against parameters.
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
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The assertions imply the seeded Club collection. It holds four documents whose ClubIdentifier
 * values sort as BBKY84H, BBKY84I, BBKY84J, BBKY84K. Two of them (H and K) have City HAARLEM, and
 * BBKY84H has ClubName Test1. Changing the default data in MongoITHelper changes the counts
 * expected throughout this class.
 */
public class ITQueryMongoAdapter {

	/**
	 * Serves as both the collection name and the output message name. Results are therefore looked
	 * up in the out document under Club, and array elements as Club@0, Club@1 and so on.
	 */
	private static final String DEFAULT_OUTPUT_MESSAGE_NAME = "Club";
	
	/**
	 * Recreated by before() for every test, so its out document starts without the messages
	 * earlier tests appended; testQueryWithParameterRecursion also swaps its out document between
	 * iterations.
	 */
	private Access access;
	/**
	 * Obtained from MongoITHelper, checked for a connection before any data is inserted, and
	 * handed back to the helper in after().
	 */
	private MongoClient mongoClient;
	
	
	@BeforeEach
	public void before()  throws Exception {
		this.mongoClient = MongoITHelper.createMongoClient();
		// A failed assumption marks the test as skipped rather than failed, so the suite does not
		// break where no MongoDB server is reachable; the insert and Access creation below are
		// then not reached.
		Assumptions.assumeTrue(mongoClient.isConnected());
		// Reinserting the default data before every test gives each one the same four documents,
		// whatever the previous test did.
		MongoITHelper.insertDefaultData(mongoClient);
		// A fresh Access per test means assertions on getOutDoc() only see messages written by the
		// current adapter.
		this.access = MongoITHelper.createAccess();
	} 
	
	@AfterEach
	public void after()  throws Exception {
		MongoITHelper.cleanupMongoClient(mongoClient);
	} 
	
	/**
	 * Datasource is set before load(access), while collection and message name follow it.
	 * testEmptyDatasource, testEmptyCollection and testNoLoad show that store() throws when the
	 * datasource, the collection or the load call is left out.
	 */
	private QueryMongoAdapter instantiateAdapterWithDefaults() throws MappableException, AccessException {
		QueryMongoAdapter queryMongoAdapter = new QueryMongoAdapter();
		queryMongoAdapter.setDatasource("test");
		queryMongoAdapter.load(access);
		queryMongoAdapter.setCollection(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMessageName(DEFAULT_OUTPUT_MESSAGE_NAME);
		return queryMongoAdapter;
	}
	
	@Test
	public void testQuerySingle() throws Exception {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		// Queries are written as JSON text with single quotes; every string query in this class
		// relies on the adapter accepting that form.
		queryMongoAdapter.setQuery("{'ClubIdentifier':'BBKY84H'}");
		// With multiple false the match is written as one plain message, so its field is reached
		// by the path Club/ClubName instead of through an indexed array element.
		queryMongoAdapter.setMultiple(false);
		// The path "/" appends the result message at the root of the out document, which is where
		// every lookup in these tests searches.
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Property p = access.getOutDoc().getProperty("Club/ClubName");
		Assertions.assertNotNull(p);
		Assertions.assertEquals("Test1", p.getValue());
	}
	
	@Test
	public void testQueryMulti() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		// Two seeded documents have City HAARLEM, so the appended Club message is an array with
		// two elements.
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}
	
	@Test
	public void testQueryRange() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		// $gt 'R' and $lt 'S' compare strings, so only cities starting with R (other than the bare
		// string "R") fall in range; the test expects exactly one such document.
		queryMongoAdapter.setQuery("{ 'City' : { '$gt': 'R', '$lt': 'S' } } ");
		// The projection keeps three fields and drops _id; it narrows each document but does not
		// change how many are returned.
		queryMongoAdapter.setColumnFilter("{'ClubName':1,'City':1,'_id':0,'EstablishedDate':1}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(1, result.getArraySize());
	}
	
	@Test
	public void testQueryDateRange() throws MappableException, AccessException, NavajoException, ParseException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setColumnFilter("{'ClubName':1,'City':1,'_id':0,'EstablishedDate':1}");
		
		
		// Create a date range filter from 60 to 10 years ago:
		Calendar cal = Calendar.getInstance();
		// toDate is read after the first shift, and the same Calendar then moves back a further 50
		// years for fromDate. The order of the two add calls therefore makes fromDate the earlier
		// bound.
		cal.add(Calendar.YEAR, -10);
		Date toDate = cal.getTime();
		cal.add(Calendar.YEAR, -50);
		Date fromDate = cal.getTime();
		
		Document db = new Document();
		// Both bounds are inclusive ($gte and $lte) and are java.util.Date values, which the
		// driver stores as BSON dates; two seeded EstablishedDate values are expected inside the
		// window.
		db.put("EstablishedDate", new Document("$gte", fromDate).append("$lte", toDate));
		// This setQuery overload takes a Document directly, so no JSON text is parsed for this
		// query.
		queryMongoAdapter.setQuery(db);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testZeroResultsWithMultipleAtResultSet() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'AMERSFOORT'}");
		queryMongoAdapter.setMultiple(true);
		// No setAppendTo here, so nothing goes to the out document and the results are only
		// reachable through the adapter.
		queryMongoAdapter.store();
		
		// With no match, getMessage() is null but getMessages() is an empty collection, not null.
		// The next test shows the same holds with multiple false.
		Assertions.assertNull(queryMongoAdapter.getMessage());
		Assertions.assertNotNull(queryMongoAdapter.getMessages());
		Assertions.assertEquals(0, queryMongoAdapter.getMessages().size());
	}
	
	@Test
	public void testZeroResultsWithoutMultipleAtResultSet() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'AMERSFOORT'}");
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.store();
		
		Assertions.assertNull(queryMongoAdapter.getMessage());
		Assertions.assertNotNull(queryMongoAdapter.getMessages());
		Assertions.assertEquals(0, queryMongoAdapter.getMessages().size());
	}
	
	@Test
	public void testZeroResultsWithMultipleAtAppendTo() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'AMERSFOORT'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		// With multiple true an empty array message named Club is still appended. Callers can
		// check its size instead of testing for null.
		Assertions.assertNotNull(result);
		Assertions.assertEquals(0, result.getArraySize());
	}
	
	@Test
	public void testZeroResultsWithoutMultipleAtAppendTo() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'AMERSFOORT'}");
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		// With multiple false and no match nothing is appended at all, unlike the empty array in
		// the multiple case.
		Assertions.assertNull(result);
	}
	
	@Test
	public void testColumnFilterAtResultSet() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// Includes City and ClubIdentifier and excludes _id. The loop then expects getExists to be
		// false both for excluded fields and for names never present.
		queryMongoAdapter.setColumnFilter("{'City' : 1, 'ClubIdentifier' : 1, '_id' : 0 }");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.store();

		// getCount() reports the number of documents returned, here both HAARLEM clubs.
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		// getMessages() yields one MongoResultMap per returned document, each carrying only the
		// projected fields.
		for (MongoResultMap result : queryMongoAdapter.getMessages()) {
			Assertions.assertTrue(result.getExists("ClubIdentifier"));
			Assertions.assertTrue(result.getExists("City"));
			Assertions.assertFalse(result.getExists("_id"));
			Assertions.assertFalse(result.getExists("ClubName"));
			Assertions.assertFalse(result.getExists("FieldWhichDoesNotExist"));
		}
	}
	
	@Test
	public void testColumnFilterAtAppendTo() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setColumnFilter("{'City' : 1, 'ClubIdentifier' : 1, '_id' : 0 }");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		// The same projection applied on the append path: properties for excluded or unknown
		// fields are absent, so getProperty returns null.
		for (Message m : result.getAllMessages()) {
			Assertions.assertNotNull(m.getProperty("ClubIdentifier"));
			Assertions.assertNotNull(m.getProperty("City"));
			Assertions.assertNull(m.getProperty("_id"));
			Assertions.assertNull(m.getProperty("ClubName"));
			Assertions.assertNull(m.getProperty("FieldWhichDoesNotExist"));
		}
	}
	
	@Test
	public void testColumnFilterInvalidSyntaxNotADocument() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		// The ';' between key and value makes the filter text unparseable. Because setColumnFilter
		// runs inside the lambda, the expected exception may come from the setter or from store().
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setColumnFilter("{'City' : 1, 'ClubIdentifier' ; 1, '_id' : 0 }");
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testColumnFilterInvalidSyntaxButStillDocument() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			// This filter parses, but it mixes inclusion (1) with exclusion (0) on a field other
			// than _id, which a MongoDB projection does not allow.
			queryMongoAdapter.setColumnFilter("{'City' : 1, 'ClubIdentifier' : 0, '_id' : 0 }");
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testColumnFilterAfterCount() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		// getCount() here sees the results store() already produced. From that point the query
		// options are fixed, and each *AfterCount test expects its setter to throw.
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setColumnFilter("{'City' : 1, 'ClubIdentifier' : 1, '_id' : 0 }");
		});
	}
	
	@Test
	public void testUseResultSet() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// Sorting ascending on ClubIdentifier makes the iteration order fixed: BBKY84H first, then
		// BBKY84K.
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Iterator<MongoResultMap> results = queryMongoAdapter.getMessages().iterator();
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		Assertions.assertEquals("BBKY84H",r0.getProperty("ClubIdentifier"));
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r1 = results.next();
		Assertions.assertEquals("BBKY84K",r1.getProperty("ClubIdentifier"));
		Assertions.assertFalse(results.hasNext());
	}
	
	@Test
	public void testUseResultSetWithMultipleFalse() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.store();
		
		// With multiple false only the first document of the sorted result is kept, so the count
		// is 1 although two documents match. getMessage() returns that same document.
		Assertions.assertEquals(1, queryMongoAdapter.getCount());
		
		Iterator<MongoResultMap> results = queryMongoAdapter.getMessages().iterator();
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		Assertions.assertEquals("BBKY84H",r0.getProperty("ClubIdentifier"));
		Assertions.assertFalse(results.hasNext());
		
		MongoResultMap single = queryMongoAdapter.getMessage();
		Assertions.assertEquals("BBKY84H",single.getProperty("ClubIdentifier"));
	}
	
	@Test
	public void testUseResultSetAfterAppendTo() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		// Array elements are addressed by index with the @ suffix, in sort order. Appending does
		// not use up the results, because the iterator below still yields both documents.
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
		
		Iterator<MongoResultMap> results = queryMongoAdapter.getMessages().iterator();
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		Assertions.assertEquals("BBKY84H",r0.getProperty("ClubIdentifier"));
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r1 = results.next();
		Assertions.assertEquals("BBKY84K",r1.getProperty("ClubIdentifier"));
		Assertions.assertFalse(results.hasNext());
	}
	
	@Test
	public void testMongoResultMap() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Iterator<MongoResultMap> results = queryMongoAdapter.getMessages().iterator();
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r0 = results.next();
		
		Assertions.assertEquals("BBKY84H",r0.getProperty("ClubIdentifier"));
		// getPropertyOrElse returns the stored value when the field exists and the given default
		// only when it is absent.
		Assertions.assertEquals("Test1",r0.getPropertyOrElse("ClubName", "SOME_OTHER_VALUE"));
		Assertions.assertEquals("SOME_OTHER_VALUE",r0.getPropertyOrElse("FieldWhichDoesNotExist", "SOME_OTHER_VALUE"));
		Assertions.assertTrue(r0.getExists("EstablishedDate"));
		Assertions.assertFalse(r0.getExists("FieldWhichDoesNotExistV2"));
		
		// getPropertyObject returns a Navajo Property whose type follows the stored value;
		// EstablishedDate holds a date, so the type is "date".
		Property p0 = r0.getPropertyObject("EstablishedDate");
		Assertions.assertNotNull(p0);
		Assertions.assertEquals("date", p0.getType());
		
		Assertions.assertTrue(results.hasNext());
		MongoResultMap r1 = results.next();
		Assertions.assertEquals("BBKY84K",r1.getProperty("ClubIdentifier"));
		Assertions.assertFalse(results.hasNext());
	}
	
	@Test
	public void testResultSetUseProperty() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		// These adapter-level accessors answer from the first result, here BBKY84H after the
		// ascending sort, without iterating getMessages().
		Assertions.assertTrue(queryMongoAdapter.getExists("ClubIdentifier"));
		Assertions.assertEquals("BBKY84H", queryMongoAdapter.getProperty("ClubIdentifier"));
		Assertions.assertEquals("Test1", queryMongoAdapter.getPropertyOrElse("ClubName", "SOME_OTHER_VALUE"));
		Assertions.assertFalse(queryMongoAdapter.getExists("FieldWhichDoesNotExist"));
		Assertions.assertEquals("SOME_OTHER_VALUE", queryMongoAdapter.getPropertyOrElse("FieldWhichDoesNotExist", "SOME_OTHER_VALUE"));
	}
	
	@Test
	public void testSortAsc() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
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
	}
	
	@Test
	public void testSortDesc() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// A descending sort reverses the order, so index 0 holds BBKY84K and index 1 holds
		// BBKY84H.
		queryMongoAdapter.setSortDesc("ClubIdentifier");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		Message m0 = access.getOutDoc().getMessage("Club@0");
		Assertions.assertNotNull(m0);
		Assertions.assertEquals("array_element", m0.getType());
		Assertions.assertNotNull(m0.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84K", m0.getProperty("ClubIdentifier").getValue());
		Message m1 = access.getOutDoc().getMessage("Club@1");
		Assertions.assertNotNull(m1);
		Assertions.assertEquals("array_element", m1.getType());
		Assertions.assertNotNull(m1.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84H", m1.getProperty("ClubIdentifier").getValue());
	}
	
	@Test
	public void testSortAscAfterCount() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Assertions.assertThrows(Exception.class, () -> {
			// Sort options must be set before results exist; once getCount() has run, changing the
			// sort is expected to throw.
			queryMongoAdapter.setSortAsc("ClubIdentifier");
		});
	}
	
	@Test
	public void testSortDescAfterCount() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setSortDesc("ClubIdentifier");
		});
	}
	
	@Test
	public void testQueryRandomSingle() throws Exception {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// No sort is set, so which HAARLEM document is kept is not fixed; only the count and the
		// message type are checked.
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(1, queryMongoAdapter.getCount());
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		// A single result is appended as a "simple" message, while multiple results produce an
		// array whose children are "array_element".
		Assertions.assertEquals("simple", result.getType());
	}
	
	@Test
	public void testLimitMulti() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{}");
		// An empty query matches all four documents, and the limit cuts the result to three.
		queryMongoAdapter.setLimit(3);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(3, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testLimitMultiLimitTooHigh() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// A limit above the number of matches is not an error; the count is simply the two
		// matching documents.
		queryMongoAdapter.setLimit(3);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(2, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testLimitSingle() throws MappableException, AccessException, NavajoException {
		// Limit 2 but results in a single message
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// With multiple false the count is 1 whatever the limit, since only one document is kept.
		queryMongoAdapter.setLimit(2);
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(1, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testLimitAfterCount() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setLimit(2);
		});
	}
	
	@Test
	public void testSkip() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// Skipping one of the two HAARLEM documents leaves one, both in the count and in the array
		// size.
		queryMongoAdapter.setSkip(1);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(1, queryMongoAdapter.getCount());
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(1, result.getArraySize());
	}
	
	@Test
	public void testSkipTooHigh() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// Skipping as many documents as match gives a count of 0, and an empty Club array is still
		// appended.
		queryMongoAdapter.setSkip(2);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(0, queryMongoAdapter.getCount());
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(0, result.getArraySize());
	}
	
	@Test
	public void testSkipSingle() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{}"); // Intentionally a potentially large resultset (complete collection)
		queryMongoAdapter.setSortAsc("ClubIdentifier"); // Add a sort so we know exactly what result we will get
		// The sorted order is H, I, J, K. Skipping two makes BBKY84J the first result, which
		// multiple false keeps as a single message.
		queryMongoAdapter.setSkip(2);
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(1, queryMongoAdapter.getCount());

		Message m0 = access.getOutDoc().getMessage("Club");
		Assertions.assertNotNull(m0);
		Assertions.assertEquals("simple", m0.getType());
		Assertions.assertNotNull(m0.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84J", m0.getProperty("ClubIdentifier").getValue());
	}
	
	@Test
	public void testSkipAfterCount() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setSkip(2);
		});
	}
	
	@Test
	public void testSkipWithSort() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{}"); // Intentionally a potentially large resultset (complete collection)
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		// Skipping two of the four sorted documents leaves BBKY84J and BBKY84K, checked below at
		// indexes 0 and 1.
		queryMongoAdapter.setSkip(2);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		Message m0 = access.getOutDoc().getMessage("Club@0");
		Assertions.assertNotNull(m0);
		Assertions.assertEquals("array_element", m0.getType());
		Assertions.assertNotNull(m0.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84J", m0.getProperty("ClubIdentifier").getValue());
		Message m1 = access.getOutDoc().getMessage("Club@1");
		Assertions.assertNotNull(m1);
		Assertions.assertEquals("array_element", m1.getType());
		Assertions.assertNotNull(m1.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84K", m1.getProperty("ClubIdentifier").getValue());
	}
	
	@Test
	public void testSkipWithLimit() throws MappableException, AccessException, NavajoException {
		// Skip one, read the next two, sorted
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{}"); // Intentionally a potentially large resultset (complete collection)
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		// Skip 1 drops BBKY84H, and limit 2 then keeps BBKY84I and BBKY84J, leaving BBKY84K out.
		queryMongoAdapter.setSkip(1);
		queryMongoAdapter.setLimit(2);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		Message m0 = access.getOutDoc().getMessage("Club@0");
		Assertions.assertNotNull(m0);
		Assertions.assertEquals("array_element", m0.getType());
		Assertions.assertNotNull(m0.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84I", m0.getProperty("ClubIdentifier").getValue());
		Message m1 = access.getOutDoc().getMessage("Club@1");
		Assertions.assertNotNull(m1);
		Assertions.assertEquals("array_element", m1.getType());
		Assertions.assertNotNull(m1.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84J", m1.getProperty("ClubIdentifier").getValue());
	}
	
	@Test
	public void testLimitWithSkip() throws MappableException, AccessException, NavajoException {
		// Limit set before skip, sorted; the skip is still applied first
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{}"); // Intentionally a potentially large resultset (complete collection)
		queryMongoAdapter.setSortAsc("ClubIdentifier");
		queryMongoAdapter.setLimit(2);
		queryMongoAdapter.setSkip(1);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		Message m0 = access.getOutDoc().getMessage("Club@0");
		Assertions.assertNotNull(m0);
		Assertions.assertEquals("array_element", m0.getType());
		Assertions.assertNotNull(m0.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84I", m0.getProperty("ClubIdentifier").getValue());
		Message m1 = access.getOutDoc().getMessage("Club@1");
		Assertions.assertNotNull(m1);
		Assertions.assertEquals("array_element", m1.getType());
		Assertions.assertNotNull(m1.getProperty("ClubIdentifier"));
		Assertions.assertEquals("BBKY84J", m1.getProperty("ClubIdentifier").getValue());
	}
	
	@Test
	public void testCountMulti() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		// The count and the appended array size agree for a multiple query.
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}
	
	@Test
	public void testCountSingle() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(false);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();

		// The count reflects the single kept document even though the query matches two.
		Assertions.assertEquals(1, queryMongoAdapter.getCount());
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals("simple", result.getType());
	}
	
	@Test
	public void testCountDirectly() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		// No store() here; getCount() alone is expected to produce the output.
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
		
		// getCount() with no prior store() still appends the Club array, because the adapter runs
		// the query on demand.
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}

	@Test
	public void testCountWithoutOutput() throws MappableException, AccessException, NavajoException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// Neither store() nor setAppendTo is called, so getCount() has to run the query and keep
		// the results without any output path.
		queryMongoAdapter.setMultiple(true);
		// We are not calling store() nor setAppendTo() here.
		
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testInvalidSyntaxNotADocument() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		// The parameter is set before the query here; the call that is expected to fail comes only
		// inside the lambda.
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			// The ';' in place of ':' makes this query text invalid JSON, so an exception is
			// expected from setQuery or store().
			queryMongoAdapter.setQuery("{'City';'?'}");
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testInvalidSyntaxMongoError() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();

		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			// The text parses, but $marte is not an operator MongoDB knows, so running the query
			// fails; any exception type satisfies the test.
			queryMongoAdapter.setQuery("{'City': {$marte : '?'}}");
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testEmptyQuery() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			// No query was set, and store() is expected to throw rather than match the whole
			// collection; queries that want everything pass "{}" explicitly.
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testEmptyCollection() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = new QueryMongoAdapter();
		queryMongoAdapter.setDatasource("test");
		queryMongoAdapter.load(access);
		queryMongoAdapter.setQuery("{'City':'?'}");
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMessageName(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		// setCollection is never called here, and store() must fail because no collection is
		// known.
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testEmptyDatasource() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = new QueryMongoAdapter();
		// setDatasource is skipped here before load, and store() must fail.
		queryMongoAdapter.load(access);
		queryMongoAdapter.setQuery("{'City':'?'}");
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setCollection(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMessageName(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testNoLoad() throws MappableException, AccessException, IOException {
		// load(access) is never called, so the adapter has no Access, and store() must fail.
		QueryMongoAdapter queryMongoAdapter = new QueryMongoAdapter();
		queryMongoAdapter.setDatasource("test");
		queryMongoAdapter.setQuery("{'City':'?'}");
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setCollection(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMessageName(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testNewMessageName() throws MappableException, AccessException, IOException {
		// The message name is set after load() but before store()
		QueryMongoAdapter queryMongoAdapter = new QueryMongoAdapter();
		queryMongoAdapter.setDatasource("test");
		queryMongoAdapter.load(access);
		queryMongoAdapter.setQuery("{'City':'?'}");
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setCollection("Club");
		// The collection and message name differ, so output goes under Club2 and nothing appears
		// under the collection's name.
		queryMongoAdapter.setMessageName("Club2");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Assertions.assertNull(access.getOutDoc().getMessage("Club"));
		
		Message result = access.getOutDoc().getMessage("Club2");
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}
	
	@Test
	public void testNoMessageName() throws MappableException, AccessException, IOException {
		// Without an explicit message name the output message is named after the collection
		QueryMongoAdapter queryMongoAdapter = new QueryMongoAdapter();
		queryMongoAdapter.setDatasource("test");
		queryMongoAdapter.load(access);
		queryMongoAdapter.setQuery("{'City':'?'}");
		queryMongoAdapter.setParameter("HAARLEM");
		// No setMessageName call, so the output message is expected under the collection name.
		queryMongoAdapter.setCollection(DEFAULT_OUTPUT_MESSAGE_NAME);
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}
	
	@Test
	public void testQueryWithParameter() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		// Each quoted '?' is a placeholder, filled in turn by one setParameter value; here one
		// placeholder meets one parameter.
		queryMongoAdapter.setQuery("{'City':'?'}");
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}
	
	@Test
	public void testQueryWithParameterAndRegex() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{'City': { $regex : '?' }}");
		// The parameter is substituted inside the $regex operator. The unanchored pattern .*DAM
		// matches any city containing DAM, and two seeded documents are expected.
		queryMongoAdapter.setParameter(".*DAM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		queryMongoAdapter.store();
		Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
		Assertions.assertNotNull(result);
		Assertions.assertEquals(2, result.getArraySize());
	}
	
	@Test
	public void testQueryWithParameterRecursion() throws MappableException, AccessException, IOException {
		// root starts with a single placeholder and is wrapped in a deeper $and at the end of each
		// iteration.
		Document root = new Document();
		root.put("City", "?");
		// Iteration i builds a query with exactly i placeholders. i=1 is {City:?}, i=2 is
		// {$and:[{City:?},{City:?}]}, and i=3 nests that inside another $and with a third.
		// Supplying i parameters then always matches, up to thirty levels of nesting.
		for (int i = 1; i <= 30; i++) {
			QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
			
			// Document.toJson writes double-quoted JSON, so this also covers the "?" placeholder
			// in that quoting style.
			queryMongoAdapter.setQuery(root.toJson());
			// setParameter is called i times, and each call adds one value, as
			// testQueryWithTooManyParameters shows two calls counting as two.
			Collections.nCopies(i, "HAARLEM").forEach(s -> queryMongoAdapter.setParameter(s));
			queryMongoAdapter.setMultiple(true);
			queryMongoAdapter.setAppendTo("/");
			queryMongoAdapter.store();
			Message result = access.getOutDoc().getMessage(DEFAULT_OUTPUT_MESSAGE_NAME);
			Assertions.assertNotNull(result);
			Assertions.assertEquals(2, result.getArraySize());
			
			Document doc = new Document();
			// root is replaced only after this iteration's query text was built, so the next
			// iteration sees one more placeholder. The old root becomes the first element of the
			// new $and.
			doc.put("$and", List.of(root, new Document("City","?")));
			root = doc;
			
			Navajo output = NavajoFactory.getInstance().createNavajo();
			// Without a fresh out document the next iteration's getMessage would find the Club
			// message already appended, not just the new result.
			access.setOutDoc(output);
		}
	}
	
	@Test
	public void testQueryWithTooManyParameters() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{'City':'?'}");
		// Two parameters but one placeholder; the extra value is an error, not silently ignored.
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setParameter("AMSTERDAM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testQueryWithParametersAndQueryWithout() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{'City':'HAARLEM'}");
		// A parameter given for a query with no placeholder is also expected to make store()
		// throw.
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testQueryWithTooLittleParameters() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{'City':'?', 'ClubName' : '?'}");
		// Two placeholders but only one parameter, so store() must fail instead of leaving a '?'
		// in the query.
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testQueryWithNoParameters() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		// Placeholders with no parameters at all fail the same way as too few.
		queryMongoAdapter.setQuery("{'City':'?', 'ClubName' : '?'}");
		queryMongoAdapter.setMultiple(true);
		queryMongoAdapter.setAppendTo("/");
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testQueryWithInjectionAsDocumentAsString() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		// Inside $expr, '$City' is a field path and the placeholder is compared with it. The
		// parameter text looks like an operator document, yet a count of 0 shows it is compared as
		// a plain string.
		queryMongoAdapter.setQuery("{ $expr : { $eq : [ '$City', '?' ]}}");
		queryMongoAdapter.setParameter("{ $ne : 'MARTE' }");
		queryMongoAdapter.setMultiple(true);
		Assertions.assertEquals(0, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testQueryWithInjectionAsDocument() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{ 'City' : '?' }");
		queryMongoAdapter.setMultiple(true);
		
		Assertions.assertThrows(Exception.class, () -> {
			// setParameter is expected to refuse a Document value, or store() to fail with it;
			// documents are only taken through setUnsafeParameter.
			queryMongoAdapter.setParameter(new Document("$ne","MARTE"));
			queryMongoAdapter.store();
		});
	}
	
	@Test
	public void testQueryWithInjectionAsDocumentNoInjection() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{ 'City' : '?' }");
		// A leading $ in a plain parameter stays part of the literal string, so no document
		// matches and the count is 0.
		queryMongoAdapter.setParameter("$AMSTERDAM");
		queryMongoAdapter.setMultiple(true);
		Assertions.assertEquals(0, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testQueryWithInjectionAsExpression() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{ $expr : { $eq : [ '$City', '?' ]}}");
		// Were "$City" read as a field path, $eq would compare City with itself and match all four
		// documents. A count of 0 shows it is compared as the literal text.
		queryMongoAdapter.setParameter("$City");
		queryMongoAdapter.setMultiple(true);
		Assertions.assertEquals(0, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testQueryWithInjectionAsExpressionNoInjection() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{ $expr : { $eq : [ '$City', '?' ]}}");
		// The same $expr query with an ordinary value matches both HAARLEM documents, so the zero
		// counts above come from the parameter values.
		queryMongoAdapter.setParameter("HAARLEM");
		queryMongoAdapter.setMultiple(true);
		Assertions.assertEquals(2, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testQueryWithUnsafeParameter() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		queryMongoAdapter.setQuery("{ 'City' : '?' }");
		// setUnsafeParameter puts the operator document itself in place of the quoted placeholder,
		// so the query becomes City $ne MARTE and all four documents match.
		queryMongoAdapter.setUnsafeParameter(new Document("$ne","MARTE"));
		queryMongoAdapter.setMultiple(true);
		Assertions.assertEquals(4, queryMongoAdapter.getCount());
	}
	
	@Test
	public void testQueryWithUnsafeParameterFailure() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		Assertions.assertThrows(Exception.class, () -> {
			// setUnsafeParameter rejects a String, a plain Object and even an array of Documents;
			// only a single Document is accepted, as the previous test shows.
			queryMongoAdapter.setUnsafeParameter("HAARLEM");
		});
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setUnsafeParameter(new Object());
		});
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.setUnsafeParameter(new Document[0]);
		});
		
	}
	
	@Test
	public void testQueryJavaScriptIsDisabled() throws MappableException, AccessException, IOException {
		QueryMongoAdapter queryMongoAdapter = instantiateAdapterWithDefaults();
		
		// $where evaluates a JavaScript function on the server. store() is expected to throw, so
		// such queries are refused rather than run.
		queryMongoAdapter.setQuery(new Document("$where","function() { return (this.City == \"ROTTERDAM\") }"));
		queryMongoAdapter.setMultiple(true);
		
		Assertions.assertThrows(Exception.class, () -> {
			queryMongoAdapter.store();
		});
	}
	
}
