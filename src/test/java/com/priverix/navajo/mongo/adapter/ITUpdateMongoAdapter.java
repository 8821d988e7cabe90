/*
 * Integration tests run UpdateMongoAdapter against a live database. Each test builds an adapter
 * for the Club collection of the test datasource and sets a query and an update, given as JSON
 * text, a BSON Document or a message, with positional '?' placeholders. It fills those
 * placeholders through setQueryParameter and setUpdateParameter, may set multiple and options,
 * then calls store and reads the collection back through the shared client. Before each test a
 * client is created and seeded, and the test is skipped if the client is not connected. The tests
 * cover placeholder counting, update versus replacement, upsert and validation bypass. They also
 * check that parameters bind as literal values unless passed through the unsafe setters.
 */
package com.priverix.navajo.mongo.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.MappableException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test builds its own adapter, so no adapter state carries across tests; only the client
 * field is shared between the lifecycle methods and the test bodies.
 */
public class ITUpdateMongoAdapter {
    /**
     * The client seeds and cleans the database and reads results back directly, so every assertion
     * checks what store actually wrote rather than anything the adapter reports. It is replaced
     * before every test.
     */
    private MongoClient mongoClient;

    @BeforeEach
    public void before() throws Exception {
        mongoClient = MongoITHelper.createMongoClient();
        // assumeTrue aborts the test instead of failing it when no server is reachable, so a run
        // without a database reports skipped tests rather than errors. The check comes before
        // seeding because seeding needs the connection.
        assumeTrue(mongoClient.isConnected());
        // The counts asserted below rest on this seed: four clubs in all, two with City HAARLEM,
        // one with ROTTERDAM, and identifiers such as BBKY84H and BBKY84K already present while
        // NEW is absent.
        MongoITHelper.insertDefaultData(mongoClient);
    }

    @AfterEach
    public void after() throws Exception {
        // Runs after every test, whether it passed or failed, and releases the client created in
        // before.
        MongoITHelper.cleanupMongoClient(mongoClient);
    }

    /**
     * Only the datasource and collection are preset. Query, update, parameters, multiple and
     * options are left for each test, so a test that omits one of them exercises the adapter's
     * handling of that missing piece.
     */
    private UpdateMongoAdapter instantiateAdapterWithDefaults() {
        UpdateMongoAdapter updateMongoAdapter = new UpdateMongoAdapter();
        updateMongoAdapter.setDatasource("test");
        updateMongoAdapter.setCollection("Club");
        return updateMongoAdapter;
    }

    /**
     * collMod changes the existing Club collection in place and attaches a $jsonSchema validator
     * that requires City. From then on any write that leaves a document without City is rejected
     * unless validation is bypassed. Tests call this before building the adapter, so the rule is
     * active when store runs.
     */
    private void addDocumentValidator() {
        Document addValidator = new Document("collMod", "Club");
        addValidator.put("validator", new Document("$jsonSchema", new Document("required", List.of("City"))));
        mongoClient.getMongoDatabase().runCommand(addValidator);
    }

    /**
     * No query is set, so store must refuse to run. The update and its parameter are valid, so the
     * missing filter is the only cause of failure.
     */
    @Test
    public void testUpdateWithEmptyQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * The mirror case: a complete query with its parameter but no update at all, which store must
     * reject.
     */
    @Test
    public void testUpdateWithEmptyUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * A ';' where ':' belongs makes the query text unparsable as a document. setQuery sits inside
     * the lambda, so the test passes whether the setter parses eagerly and throws or store fails
     * later.
     */
    @Test
    public void testUpdateWithInvalidSyntaxInQueryNotADocument() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' ; '?'}");
            updateMongoAdapter.store();
        });
    }

    /**
     * The query is valid JSON but uses an operator the server does not know, so it can only fail
     * when it reaches the database. The lambda still accepts a failure raised by either call.
     */
    @Test
    public void testUpdateWithInvalidSyntaxInQueryMongoError() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' : {$anna :  '?'}}");
            updateMongoAdapter.store();
        });
    }

    /**
     * Same unparsable-syntax check as for the query, applied to the update text, with the setter
     * inside the lambda.
     */
    @Test
    public void testUpdateWithInvalidSyntaxInUpdateNotADocument() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setUpdate("{ $set : { 'ClubName' ; '?' }}");
            updateMongoAdapter.store();
        });
    }

    /**
     * The update parses, but its top-level key is an unknown operator. The server rejects it when
     * store runs.
     */
    @Test
    public void testUpdateWithInvalidSyntaxInUpdateMongoError() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setUpdate("{ $anna : { 'ClubName' : '?' }}");
            updateMongoAdapter.store();
        });
    }

    /**
     * Placeholders are filled from two separate ordered lists: the single query '?' takes BBKY84H
     * and the update '?' takes UpdatedTest1. The check reads the collection's first document, so
     * it relies on the BBKY84H club being returned first from the seed.
     */
    @Test
    public void testUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        assertEquals("UpdatedTest1", mongoClient.getMongoDatabase().getCollection("Club").find().first().get("ClubName"));
    }

    /**
     * Same flow as testUpdate, but the query is passed as a Document whose value is the '?'
     * string. Placeholders are therefore found in Document input as well as in JSON text.
     */
    @Test
    public void testUpdateWithQueryAsDocument() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery(new Document("ClubIdentifier", "?"));
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        assertEquals("UpdatedTest1", mongoClient.getMongoDatabase().getCollection("Club").find().first().get("ClubName"));
    }

    /**
     * The Document form for the update, with the placeholder nested one level down under $set.
     */
    @Test
    public void testUpdateWithUpdateAsDocument() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(new Document("$set", new Document("ClubName", "?")));
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        assertEquals("UpdatedTest1", mongoClient.getMongoDatabase().getCollection("Club").find().first().get("ClubName"));
    }

    /**
     * An update document with no top-level operator acts as a replacement. The matched club is
     * swapped for the new document, so City, which the new document does not list, must be gone
     * afterwards. The update parameters fill placeholders left to right: BBKY84H goes into
     * ClubIdentifier and UpdatedTest1 into ClubName.
     */
    @Test
    public void testUpdateIsReplace() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : '?', 'ClubName' : '?', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        // The lookup uses ClubIdentifier because the replacement writes it back only through the
        // first update placeholder. A wrong parameter order would leave result null here.
        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("ClubIdentifier", "BBKY84H")).first();
        assertNotNull(result);
        assertEquals("UpdatedTest1", result.get("ClubName"));
        assertEquals("TestValue1", result.get("TestField"));
        assertNull(result.get("City"));
    }

    /**
     * With multiple set, every match is updated. The two HAARLEM clubs both move to the new value,
     * so zero remain under HAARLEM and two carry UpdatedTest1.
     */
    @Test
    public void testUpdateWithMultipleTrue() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate("{ $set : { 'City' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("City", "HAARLEM")));
        assertEquals(2, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("City", "UpdatedTest1")));
    }

    /**
     * multiple is left at its default, and only one matching document changes. One HAARLEM club
     * keeps its city and the other gets UpdatedTest1.
     */
    @Test
    public void testUpdateWithMultipleFalse() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate("{ $set : { 'City' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("City", "HAARLEM")));
        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("City", "UpdatedTest1")));
    }

    /**
     * A replacement document, which has no operator, combined with multiple true is expected to
     * make store throw.
     */
    @Test
    public void testUpdateAsReplaceWithMultipleTrue() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate("{ 'City' : '?', 'ClubName' : 'TestClubName', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.setMultiple(true);

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * Without multiple, the replacement hits one of the two HAARLEM clubs. Its new document has no
     * ClubIdentifier, so only three of the four clubs still match on that field.
     */
    @Test
    public void testUpdateAsReplaceWithMultipleFalse() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate("{ 'City' : '?', 'ClubName' : 'TestClubName', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("City", "HAARLEM")));
        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("City", "UpdatedTest1")));
        // The $exists filter is compared against 3 because the replaced document is the only one
        // that lost ClubIdentifier.
        assertEquals(3, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubIdentifier", new Document("$exists", "true"))));
    }

    /**
     * The $unset of City would break the validator added above. The byPassDocumentValidation key
     * in the options JSON lets store write the document anyway, and the new name proves the write
     * happened.
     */
    @Test
    public void testSuccesfullyByPassDocumentValidationAsUpdate() throws MappableException, AccessException, IOException {
        addDocumentValidator();

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }, $unset : { 'City' : '' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.setOptions("{ byPassDocumentValidation : 'true' }");
        updateMongoAdapter.store();

        assertEquals("UpdatedTest1", mongoClient.getMongoDatabase().getCollection("Club").find().first().get("ClubName"));
    }

    /**
     * The same update as the previous test without the bypass option. Removing City violates the
     * required-field rule, and the server rejects the write from store.
     */
    @Test
    public void testByPassDocumentValidationAsUpdate() throws MappableException, AccessException, IOException {
        addDocumentValidator();

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }, $unset : { 'City' : '' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * A replacement that omits City would fail validation. The bypass option lets the new
     * document, with ClubName and TestField but no City, be written.
     */
    @Test
    public void testSuccesfullyByPassDocumentValidationAsReplace() throws MappableException, AccessException, IOException {
        addDocumentValidator();

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : '?', 'ClubName' : '?', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.setOptions("{ byPassDocumentValidation : 'true' }");
        updateMongoAdapter.store();

        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("ClubIdentifier", "BBKY84H")).first();
        assertNotNull(result);
        assertEquals("UpdatedTest1", result.get("ClubName"));
        assertEquals("TestValue1", result.get("TestField"));
        assertNull(result.get("City"));
    }

    /**
     * Replacement without bypass: the new document lacks City, so the validator rejects it and
     * store throws.
     */
    @Test
    public void testByPassDocumentValidationAsReplace() throws MappableException, AccessException, IOException {
        addDocumentValidator();

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : '?', 'ClubName' : '?', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * No club has identifier NEW. With upsert enabled, the update that matches nothing inserts a
     * document instead, and the total rises from the seeded four to five.
     */
    @Test
    public void testUpsertResultsInInsert() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("NEW");
        updateMongoAdapter.setUpdate("{ 'ClubName' : '?' }");
        updateMongoAdapter.setUpdateParameter("Upserted");
        updateMongoAdapter.setOptions("{ upsert : 'true' }");
        updateMongoAdapter.store();

        assertEquals(5, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());
    }

    /**
     * BBKY84K already exists, so upsert only modifies that club and the total stays at four. The
     * update has no operator, so this takes the replacement path with upsert.
     */
    @Test
    public void testUpsertResultsInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84K");
        updateMongoAdapter.setUpdate("{ 'City' : '?' }");
        updateMongoAdapter.setUpdateParameter("ROTTERDAM");
        updateMongoAdapter.setOptions("{ upsert : 'true' }");
        updateMongoAdapter.store();

        assertEquals(4, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());
    }

    /**
     * Upsert with an explicit replacement document. The inserted document gets identifier NEW from
     * the first update placeholder and Inserted from the second, and it has no City because the
     * replacement does not list one.
     */
    @Test
    public void testUpsertResultsInInsertAsReplace() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("NEW");
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : '?', 'ClubName' : '?', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("NEW");
        updateMongoAdapter.setUpdateParameter("Inserted");
        updateMongoAdapter.setOptions("{ upsert : 'true' }");
        updateMongoAdapter.store();

        assertEquals(5, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());

        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("ClubIdentifier", "NEW")).first();
        assertNotNull(result);
        assertEquals("Inserted", result.get("ClubName"));
        assertEquals("TestValue1", result.get("TestField"));
        assertNull(result.get("City"));
    }

    /**
     * Replacement upsert that matches an existing club: no insert happens, the count stays at
     * four, and the club's old City is gone because the document was replaced.
     */
    @Test
    public void testUpsertResultsInUpdateAsReplace() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84K");
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : '?', 'ClubName' : '?', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("BBKY84K");
        updateMongoAdapter.setUpdateParameter("Updated");
        updateMongoAdapter.setOptions("{ upsert : 'true' }");
        updateMongoAdapter.store();

        assertEquals(4, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());

        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("ClubIdentifier", "BBKY84K")).first();
        assertNotNull(result);
        assertEquals("Updated", result.get("ClubName"));
        assertEquals("TestValue1", result.get("TestField"));
        assertNull(result.get("City"));
    }

    /**
     * An option key outside the accepted set must be rejected. setOptions is inside the lambda, so
     * rejection at parse time or at store both satisfy the test.
     */
    @Test
    public void testUnsupportedUpdateOption() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setOptions("{ NotASupportedOption : 'true' }");
            updateMongoAdapter.store();
        });
    }

    /**
     * The same unknown-option rejection when the update is a replacement, so the check holds for
     * both kinds of write.
     */
    @Test
    public void testUnsupportedReplaceOption() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : '?', 'ClubName' : '?', 'TestField' : 'TestValue1' }");
        updateMongoAdapter.setUpdateParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setOptions("{ NotASupportedOption : 'true' }");
            updateMongoAdapter.store();
        });
    }

    /**
     * The query text lacks its closing brace, so it is not a complete document; the failure may
     * come from setQuery or from store.
     */
    @Test
    public void testUpdateWithMalformedQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'");
            updateMongoAdapter.store();
        });
    }

    /**
     * The update lacks the closing brace of its outer document, which is the same truncation case
     * for the update side.
     */
    @Test
    public void testUpdateWithMalformedUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }");

            updateMongoAdapter.store();
        });
    }

    /**
     * The generic parameter setters are refused outright. Query and update keep separate
     * placeholder lists, so a parameter must go through the setter for the side it belongs to.
     */
    @Test
    public void testUpdateNormalParameterSetterDoesNotWork() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();

        assertThrows(Exception.class, () -> updateMongoAdapter.setParameter("BBKY84H"));
        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeParameter(new Document("ClubIdentifier", "BBKY84H")));
    }

    /**
     * Placeholder and parameter counts must match exactly. Here the query has one '?' and no query
     * parameter, so store throws even though the update side is complete.
     */
    @Test
    public void testUpdateWithNoParametersInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * Two query placeholders but one parameter: the second '?' has nothing to bind, so store
     * throws.
     */
    @Test
    public void testUpdateWithTooLittleParametersInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?', 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * One query placeholder but two parameters. A surplus parameter is an error, not silently
     * ignored.
     */
    @Test
    public void testUpdateWithTooManyParametersInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * The query holds its value literally and has no '?', yet a query parameter was supplied. An
     * unused parameter makes store throw even when the query is complete on its own.
     */
    @Test
    public void testUpdateWithParametersAndQueryWithoutParameters() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : 'BBKY84H'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * Checks that placeholders are found at any nesting depth. The query grows by one level each
     * round, and the parameter count grows with it.
     */
    @Test
    public void testUpdateWithParameterRecursionInQuery() throws MappableException, AccessException, IOException {
        Document root = new Document();
        // The starting query is a single City placeholder, used as is in round 1.
        root.put("City", "?");

        // Thirty rounds, with round i using a query of i placeholders nested i-1 levels deep under
        // $and. Thirty is a fixed depth chosen by the test, not a limit enforced here.
        for (int i=1; i <= 30; i++) {
            String newClubName = "UpdatedTest" + i;

            // Each round has its own new name, so confirming it is unused before store means the
            // count after store can only come from this round.
            assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", newClubName)));

            final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
            updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
            updateMongoAdapter.setUpdateParameter(newClubName);

            // The query is serialised from the current Document tree, so the adapter parses the
            // same JSON text path as in the other tests.
            updateMongoAdapter.setQuery(root.toJson());
            // Supplies exactly i parameters, one for each '?' in the current query; all are
            // ROTTERDAM, so every nested condition asks for the same city.
            Collections.nCopies(i, "ROTTERDAM").forEach(s -> updateMongoAdapter.setQueryParameter(s));
            updateMongoAdapter.store();

            // All i conditions hold for the single ROTTERDAM club, so exactly one document takes
            // the new name.
            assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", newClubName)));

            Document doc = new Document();
            // Wraps the previous query with one more City placeholder. Round 1 is {City:?}; round
            // 2 is {$and:[{City:?},{City:?}]}; round 3 is an $and of that whole document and a
            // third {City:?}.
            doc.put("$and", List.of(root, new Document("City", "?")));
            root = doc;
        }
    }

    /**
     * Placeholders inside an array are filled in order, so BBKY84A goes into the first slot and
     * BBKY84H into the second. multiple is not set, so at most one document changes; the test
     * expects exactly one renamed and the total unchanged at four.
     */
    @Test
    public void testUpdateWithArrayOfParametersInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : { $in : [ '?', '?' ] } }");
        updateMongoAdapter.setQueryParameter("BBKY84A");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.store();

        assertEquals(4, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());
        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document(new Document("ClubName", "UpdatedTest1"))));
    }

    /**
     * The update holds a '?' but no update parameter is given, so store throws even though the
     * query side is complete.
     */
    @Test
    public void testUpdateWithNoParametersInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * Two update placeholders with a single parameter: City has nothing to bind and store throws.
     */
    @Test
    public void testUpdateWithTooLittleParametersInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?', 'City' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * One update placeholder with two parameters; the extra value makes store throw.
     */
    @Test
    public void testUpdateWithTooManyParametersInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.setUpdateParameter("WeirdValue");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * The update carries its value literally, yet an update parameter was supplied. The unused
     * parameter is an error on the update side too.
     */
    @Test
    public void testUpdateWithParametersAndUpdateWithoutParameters() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * The update-side counterpart of the nested-query test. A $pull condition grows one FunctionId
     * placeholder per round and must still remove exactly one array element.
     */
    @Test
    public void testUpdateWithParameterRecursionInUpdate() throws MappableException, AccessException, IOException {
        // Three board members, two of whom share a last name. Only the member with FunctionId VZ
        // matches both the fixed last-name condition and the FunctionId placeholders.
        Document boardMember1 = new Document(Map.of("LastName", "Jansen", "FirstName", "Anna", "PersonId", "CHGP12X", "FunctionId", "VZ"));
        Document boardMember2 = new Document(Map.of("LastName", "Jansen", "FirstName", "Lotte", "PersonId", "CHGP12Y", "FunctionId", "SE"));
        Document boardMember3 = new Document(Map.of("LastName", "Bakker", "FirstName", "Pieter", "PersonId", "CHGP12Z", "FunctionId", "PM"));

        Document root = new Document();
        // The FunctionId condition starts as one placeholder and is nested further at the end of
        // each round.
        root.put("FunctionId", "?");

        for (int i=1; i <= 30; i++) {
            // The BoardMembers array is reset on the BBKY84H club each round, because the previous
            // round's $pull removed one member.
            mongoClient.getMongoDatabase().getCollection("Club").updateOne(
                    new Document("ClubIdentifier", "BBKY84H"),
                    new Document("$set", new Document("BoardMembers", List.of(boardMember1, boardMember2, boardMember3))));

            // Pre-checks confirm the reset: one club has a VZ member and one has a member with the
            // shared last name.
            assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("BoardMembers.FunctionId", "VZ")));
            assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("BoardMembers.LastName", "Jansen")));

            final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
            updateMongoAdapter.setQueryParameter("BBKY84H");
            // $pull drops array elements that satisfy both the fixed last name and the nested
            // FunctionId conditions. The root JSON is spliced into the update string, so its
            // placeholders become update placeholders.
            updateMongoAdapter.setUpdate(
                    "{ $pull : { 'BoardMembers' : { $and : [ {'LastName' : 'Jansen'}, " + root.toJson() + " ]}}} ");
            // i copies of VZ fill the i FunctionId placeholders in the spliced condition.
            Collections.nCopies(i, "VZ").forEach(s -> updateMongoAdapter.setUpdateParameter(s));
            updateMongoAdapter.store();

            // Only the VZ member is pulled. The other member with the same last name stays, so one
            // club still matches on last name.
            assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("BoardMembers.FunctionId", "VZ")));
            assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("BoardMembers.LastName", "Jansen")));

            Document doc = new Document();
            // Adds one more FunctionId placeholder under a new $and, as in the query recursion
            // test.
            doc.put("$and", List.of(root, new Document("FunctionId", "?")));
            root = doc;
        }
    }

    /**
     * Four update parameters are consumed in document order: the first goes to ClubName and the
     * next three fill the BoardPersonIds array slots.
     */
    @Test
    public void testUpdateWithArrayOfParametersInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?', 'BoardPersonIds' : [ '?', '?', '?' ] }}");
        updateMongoAdapter.setUpdateParameter("UpdatedTest1");
        updateMongoAdapter.setUpdateParameter("CHGP12X");
        updateMongoAdapter.setUpdateParameter("CHGP12Y");
        updateMongoAdapter.setUpdateParameter("CHGP12Z");
        updateMongoAdapter.store();

        // Only the BBKY84H club received the array field, so exactly one document has it.
        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("BoardPersonIds", new Document("$exists", true))));
    }

    /**
     * The parameter looks like an operator document but is passed as a String. It is bound as that
     * exact text, so $expr compares City with the text, no club matches, and nothing is renamed
     * even though multiple is set. The update has no placeholder, so no update parameter is
     * needed.
     */
    @Test
    public void testUpdateWithInjectionAsDocumentAsStringInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ $expr : { $eq : [ '$City', '?' ]}}");
        updateMongoAdapter.setQueryParameter("{ $ne : 'ANNA' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "UpdatedTest1")));
    }

    /**
     * The safe query setter must not accept a Document. The lambda covers rejection at
     * setQueryParameter or at store; only setUnsafeQueryParameter is meant to take documents.
     */
    @Test
    public void testUpdateWithInjectionAsDocumentInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();

        updateMongoAdapter.setQuery("{ 'City' : '?' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setMultiple(true);

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQueryParameter(new Document("$ne", "ANNA"));
            updateMongoAdapter.store();
        });
    }

    /**
     * A value starting with '$' is still compared as plain text. No club's City equals it, so zero
     * clubs are renamed.
     */
    @Test
    public void testUpdateWithInjectionAsDocumentNoInjectionInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?' }");
        updateMongoAdapter.setQueryParameter("$AMSTERDAM");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "UpdatedTest1")));
    }

    /**
     * Inside $expr, a string starting with '$' would act as a field path, and every City would
     * equal itself. The expected zero shows the parameter is compared as literal text.
     */
    @Test
    public void testUpdateWithInjectionAsExpressionInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ $expr : { $eq : [ '$City', '?' ]}}");
        updateMongoAdapter.setQueryParameter("$City");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "UpdatedTest1")));
    }

    /**
     * The control for the previous test: a plain city in the same $expr form matches both HAARLEM
     * clubs, so the zero there comes from the literal binding and not from a broken $expr.
     */
    @Test
    public void testUpdateWithInjectionAsExpressionNoInjectionInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ $expr : { $eq : [ '$City', '?' ]}}");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(2, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "UpdatedTest1")));
    }

    /**
     * The unsafe setter puts the Document into the query unchanged, making the filter City
     * not-equal to the given value. No club has that City, so all four are renamed.
     */
    @Test
    public void testUpdateWithUnsafeParameterInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?' }");
        updateMongoAdapter.setUnsafeQueryParameter(new Document("$ne", "ANNA"));
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : 'UpdatedTest1' }}");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(4, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "UpdatedTest1")));
    }

    /**
     * The unsafe query setter accepts only a single Document. A String, a plain Object and an
     * empty Document array are each rejected by the setter itself, before store.
     */
    @Test
    public void testUpdateWithUnsafeParameterFailureInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();

        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeQueryParameter("HAARLEM"));
        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeQueryParameter(new Object()));
        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeQueryParameter(new Document[0]));
    }

    /**
     * A String that looks like an operator document is stored verbatim as the ClubName of the one
     * ROTTERDAM club, not interpreted.
     */
    @Test
    public void testUpdateWithInjectionAsDocumentAsStringInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : 'ROTTERDAM' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("{ $ne : 'ANNA' }");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "{ $ne : 'ANNA' }")));
    }

    /**
     * Passing a Document through the safe update setter is refused at the setter or at store,
     * mirroring the query-side rule.
     */
    @Test
    public void testUpdateWithInjectionAsDocumentInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();

        updateMongoAdapter.setQuery("{ 'City' : 'ROTTERDAM' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setMultiple(true);

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setUpdateParameter(new Document("$ne", "ANNA"));
            updateMongoAdapter.store();
        });
    }

    /**
     * The update-side version of the leading-'$' check: a plain String parameter beginning with
     * '$' used as a $set value.
     */
    @Test
    public void testUpdateWithInjectionAsDocumentNoInjectionInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : 'ROTTERDAM' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("$Test2");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        // the value is stored as it is, on the one ROTTERDAM club
        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "$Test2")));
    }

    /**
     * Set as ClubName, '$City' is not resolved to the document's City, so no club ends up named
     * ROTTERDAM.
     */
    @Test
    public void testUpdateWithInjectionAsExpressionInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : 'ROTTERDAM' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUpdateParameter("$City");
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName", "ROTTERDAM")));
    }

    /**
     * The unsafe update setter embeds the Document as the ClubName value. The dotted ClubName.$ne
     * filter reaches into that embedded document, and one match proves it was stored as a
     * sub-document.
     */
    @Test
    public void testUpdateWithUnsafeParameterInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : 'ROTTERDAM' }");
        updateMongoAdapter.setUpdate("{ $set : { 'ClubName' : '?' }}");
        updateMongoAdapter.setUnsafeUpdateParameter(new Document("$ne", "ANNA"));
        updateMongoAdapter.setMultiple(true);
        updateMongoAdapter.store();

        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubName.$ne", "ANNA")));
    }

    /**
     * The unsafe update setter has the same type rule as the query one and rejects each
     * non-Document argument immediately.
     */
    @Test
    public void testUpdateWithUnsafeParameterFailureInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();

        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeUpdateParameter("HAARLEM"));
        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeUpdateParameter(new Object()));
        assertThrows(Exception.class, () -> updateMongoAdapter.setUnsafeUpdateParameter(new Document[0]));
    }

    /**
     * A message given as the update is written as a replacement document. Afterwards BBKY84H can
     * no longer be found by identifier, and a document with the message's PersonId exists with no
     * City or ClubIdentifier.
     */
    @Test
    public void testUpdateSimpleMessage() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubIdentifier", "BBKY84H")));

        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("PersonId", "CHGP12X")).first();
        assertNotNull(result);
        assertEquals("John", result.get("Name"));
        // assertEquals with the literal 48 boxes it to Integer, so the Age property must come back
        // as a 32-bit integer for this check to pass.
        assertEquals(48, result.get("Age"));
        assertNull(result.get("City"));
        assertNull(result.get("ClubIdentifier"));
    }

    /**
     * The Result/Child path names an array message, and store is expected to reject it as an
     * update.
     */
    @Test
    public void testUpdateArrayMessage() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result/Child"));

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    @Test
    public void testUpdateArrayElementMessage() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result/Child@0"));
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubIdentifier", "BBKY84H")));

        assertEquals(1, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("Name", "Angela")));
        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("Name", "Barry")));
    }

    /**
     * With a message update but no query, store must throw, just as with a text update.
     */
    @Test
    public void testUpdateMessageWithEmptyQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * load gives the adapter an Access carrying the default Navajo, so the update can be named by
     * the path string. This path names the same array message as testUpdateArrayMessage, and store
     * is expected to throw.
     */
    @Test
    public void testUpdateMessageThroughReference() throws MappableException, AccessException, IOException {
        final Access access = MongoITHelper.createAccess(null, MongoITHelper.getDefaultNavajo());

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.load(access);
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate("/Result/Child");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * The path names no message in the Navajo. The lambda accepts the failure whether setUpdate
     * looks the path up at once or store does.
     */
    @Test
    public void testUpdateMessageThroughReferenceNotFound() throws MappableException, AccessException, IOException {
        final Access access = MongoITHelper.createAccess(null, MongoITHelper.getDefaultNavajo());

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.load(access);
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setUpdate("/Result2/Child");
            updateMongoAdapter.store();
        });
    }

    /**
     * A message and a text update are both set on the same adapter, and store is expected to throw
     * rather than pick one of them.
     */
    @Test
    public void testUpdateMessageAndUpdateDocument() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.setUpdate("{ 'ClubIdentifier' : 'BBKY84H', 'TestField' : 'TestValue1' }");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * Unparsable query syntax combined with a message update still fails, either when the query is
     * set or at store.
     */
    @Test
    public void testUpdateMessageWithInvalidSyntaxInQueryNotADocument() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' ; '?'}");
            updateMongoAdapter.store();
        });
    }

    /**
     * An unknown query operator with a message update: the server rejects it when store runs.
     */
    @Test
    public void testUpdateMessageWithInvalidSyntaxInQueryMongoError() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' : {$anna :  '?'}}");
            updateMongoAdapter.store();
        });
    }

    /**
     * A message update is a replacement, so with multiple true store is expected to throw, as in
     * testUpdateAsReplaceWithMultipleTrue.
     */
    @Test
    public void testUpdateMessageWithMultipleTrue() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("HAARLEM");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.setMultiple(true);

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * A truncated query text with a message update fails at setQuery or at store.
     */
    @Test
    public void testUpdateMessageWithMalformedQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'");
            updateMongoAdapter.store();
        });
    }

    /**
     * Query placeholders work with a message update exactly as with text. The single parameter
     * selects BBKY84H, and the club is replaced by the message content.
     */
    @Test
    public void testUpdateMessageWithParametersInQuery() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.store();

        assertEquals(0, mongoClient.getMongoDatabase().getCollection("Club").countDocuments(new Document("ClubIdentifier", "BBKY84H")));

        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("PersonId", "CHGP12X")).first();
        assertNotNull(result);
        assertEquals("John", result.get("Name"));
        assertEquals(48, result.get("Age"));
        assertNull(result.get("City"));
        assertNull(result.get("ClubIdentifier"));
    }

    /**
     * Expected to throw for two reasons at once: the update parameter has no placeholder to fill
     * in a message, and the query's two placeholders have only one parameter.
     */
    @Test
    public void testUpdateMessageWithParametersInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?', 'City' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.setUpdateParameter("Test");

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * A message update with upsert and an unmatched identifier inserts a fifth document.
     */
    @Test
    public void testUpdateMessageUpsertResultsInInsert() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("NEW");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.setOptions("{ upsert : 'true' }");
        updateMongoAdapter.store();

        assertEquals(5, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());
    }

    /**
     * A message update with upsert on an existing identifier replaces that club in place, so the
     * count stays at four.
     */
    @Test
    public void testUpdateMessageUpsertResultsInUpdate() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84K");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.setOptions("{ upsert : 'true' }");
        updateMongoAdapter.store();

        assertEquals(4, mongoClient.getMongoDatabase().getCollection("Club").countDocuments());
    }

    /**
     * The message content has no City, so replacing the club would break the validator. The bypass
     * option lets the write through.
     */
    @Test
    public void testUpdateMessageSuccesfullyByPassDocumentValidation() throws MappableException, AccessException, IOException {
        addDocumentValidator();

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));
        updateMongoAdapter.setOptions("{ byPassDocumentValidation : 'true' }");
        updateMongoAdapter.store();

        // The replaced club is the only one without ClubIdentifier, so the $exists false filter
        // finds exactly the written document.
        Document result = mongoClient.getMongoDatabase().getCollection("Club").find(new Document("ClubIdentifier", new Document("$exists", false))).first();
        assertNotNull(result);
        assertEquals("CHGP12X", result.get("PersonId"));
        assertEquals("John", result.get("Name"));
        assertNull(result.get("City"));
    }

    /**
     * Without the bypass option, the replacement built from the City-less message fails validation
     * and store throws.
     */
    @Test
    public void testUpdateMessageByPassDocumentValidation() throws MappableException, AccessException, IOException {
        addDocumentValidator();

        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));

        assertThrows(Exception.class, () -> updateMongoAdapter.store());
    }

    /**
     * An unknown option key is rejected on the message path too, either at setOptions or at store.
     */
    @Test
    public void testUpdateMessageUnsupportedOption() throws MappableException, AccessException, IOException {
        final UpdateMongoAdapter updateMongoAdapter = instantiateAdapterWithDefaults();
        updateMongoAdapter.setQuery("{ 'ClubIdentifier' : '?'}");
        updateMongoAdapter.setQueryParameter("BBKY84H");
        updateMongoAdapter.setUpdate(MongoITHelper.getDefaultNavajo().getMessage("Result"));

        assertThrows(Exception.class, () -> {
            updateMongoAdapter.setOptions("{ NotASupportedOption : 'true' }");
            updateMongoAdapter.store();
        });
    }
}
