package com.priverix.navajo.enterprise.entity;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for the validation paths that would otherwise fail on a null lookup
 * rather than on the data: a missing {@code __type__} property, a type that
 * matches no extended entity, an extended entity that is not registered, and
 * an unknown sub-message.
 *
 * <p><b>The contract this verifies is the status code, not that an
 * exception escapes.</b> Every one of these must become a deliberate
 * {@link AccessException}: a bad request on the request side, a server error
 * on the response side.</p>
 */
public class TestEntityValidatorNullHandling {

    /**
     * Recreated before each test so entity registrations never carry over from one test to the
     * next.
     */
    private EntityManager manager;
    private Navajo doc;

    @BeforeEach
    public void setUp() throws Exception {
        manager = new EntityManager();
        manager.activate(null);
        doc = NavajoFactory.getInstance().createNavajo();
    }

    @AfterEach
    public void tearDown() {
        doc = null;
        manager.deactivate();
        manager = null;
        // Resets the shared factory so the next test does not inherit this one's factory state.
        NavajoFactory.resetImplementation();
    }

    /** Registers a minimal entity so the manager has something to resolve. */
    private Entity register(String name) throws Exception {
        NavajoFactory factory = NavajoFactory.getInstance();
        Navajo definition = factory.createNavajo();
        // Takes the part after the last dot, e.g. "pkg.Alpha" gives "Alpha". With no dot,
        // lastIndexOf returns -1 and the whole name is kept.
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        Message msg = factory.createMessage(definition, leaf);
        msg.addProperty(factory.createProperty(definition, leaf + "Field", "string", "", "", ""));
        definition.addMessage(msg);
        // Each registered entity gets a GET operation named after it, e.g. "pkg.AlphaGet".
        definition.addOperation(factory.createOperation(definition, "GET", name + "Get",
                Collections.emptySet(), "get"));
        Entity entity = new Entity(name, definition);
        manager.registerEntity(entity);
        return entity;
    }

    /**
     * Builds the multiple-inheritance message under test: two extended
     * entities and a {@code __type__} whose value is set by the caller, or
     * omitted entirely.
     */
    private Message multipleInheritanceMessage(String typeValue) {
        NavajoFactory factory = NavajoFactory.getInstance();
        Message m = factory.createMessage(doc, "Thing");
        // Extends entries are comma-separated and use slash form, while register() uses dot form.
        // The tests expect "pkg/Beta" to be resolved as "pkg.Beta".
        m.setExtends("pkg/Alpha,pkg/Beta");
        // Null leaves the property out entirely, which is a different case from an empty value.
        if (typeValue != null) {
            m.addProperty(factory.createProperty(doc, "__type__", "string", typeValue, "", ""));
        }
        doc.addMessage(m);
        return m;
    }

    // -- cleanMultipleInheritance -----------------------------------------

    @Test
    public void testAMissingTypePropertyIsABadRequestNotAnNpe() throws Exception {
        register("pkg.Alpha");
        register("pkg.Beta");
        Message m = multipleInheritanceMessage(null);

        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "request"));

        // On the request side, a missing __type__ is the caller's fault, so the status is
        // BadRequest.
        Assertions.assertEquals(Access.Status.BadRequest, thrown.getStatus());
        Assertions.assertTrue(thrown.getMessage().contains("__type__"),
                "the message names the missing property: " + thrown.getMessage());
    }

    @Test
    public void testTheSameProblemOnTheResponseIsAServerError() throws Exception {
        register("pkg.Alpha");
        register("pkg.Beta");
        Message m = multipleInheritanceMessage(null);

        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "response"));

        // Same message as the previous test, but the "response" direction alone turns the status
        // into ServerError.
        Assertions.assertEquals(Access.Status.ServerError, thrown.getStatus());
    }

    @Test
    public void testAVersionedTypePropertyIsRejected() throws Exception {
        register("pkg.Alpha");
        register("pkg.Beta");
        // __type__ must not carry a version, even when its base name is a registered entity.
        Message m = multipleInheritanceMessage("pkg/Alpha.2");

        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "request"));

        Assertions.assertEquals(Access.Status.BadRequest, thrown.getStatus());
        Assertions.assertTrue(thrown.getMessage().contains("version"), thrown.getMessage());
    }

    @Test
    public void testATypeMatchingNoSuperEntityIsRejectedRatherThanIgnored() throws Exception {
        register("pkg.Alpha");
        register("pkg.Beta");
        // "pkg/Gamma" is not in the extends list, so it must fail rather than fall through with
        // nothing pruned.
        Message m = multipleInheritanceMessage("pkg/Gamma");

        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "request"));

        Assertions.assertEquals(Access.Status.BadRequest, thrown.getStatus());
        Assertions.assertTrue(thrown.getMessage().contains("pkg/Gamma"), thrown.getMessage());
    }

    @Test
    public void testAnUnavailableSuperEntityIsAServerErrorNotAnNpe() throws Exception {
        register("pkg.Alpha");   // pkg.Beta is deliberately not registered
        Message m = multipleInheritanceMessage("pkg/Alpha");

        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "request"));

        // The request is valid but the registry is incomplete, so this is a ServerError. The
        // message names the entity in dot form.
        Assertions.assertEquals(Access.Status.ServerError, thrown.getStatus());
        Assertions.assertTrue(thrown.getMessage().contains("pkg.Beta"), thrown.getMessage());
    }

    @Test
    public void testSingleInheritanceIsUntouched() throws Exception {
        NavajoFactory factory = NavajoFactory.getInstance();
        Message m = factory.createMessage(doc, "Thing");
        m.setExtends("pkg/Alpha");   // one entry: nothing to prune
        doc.addMessage(m);

        // No __type__ and no registrations are needed, because a single extends entry is never
        // pruned.
        Assertions.assertDoesNotThrow(() -> EntityValidator.cleanMultipleInheritance(m, "request"));
    }

    @Test
    public void testAVersionedSuperEntityIsParsedFromItsOwnToken() throws Exception {
        register("pkg.Alpha");
        register("pkg.Beta");
        NavajoFactory factory = NavajoFactory.getInstance();
        Message m = factory.createMessage(doc, "Thing");
        // The leading entry carries a version suffix; the later one has none.
        m.setExtends("pkg/Alpha.2,pkg/Beta");
        // The version appears only in the extends entry, and __type__ names the other, unversioned
        // entry.
        m.addProperty(factory.createProperty(doc, "__type__", "string", "pkg/Beta", "", ""));
        doc.addMessage(m);

        // Alpha IS registered, but no version 2 of it exists, and the error
        // must say so, naming version 2.
        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "request"));
        // A missing version of a registered entity is a server-side fault, not a bad request.
        Assertions.assertEquals(Access.Status.ServerError, thrown.getStatus());
        Assertions.assertTrue(thrown.getMessage().contains("version 2"),
                "the version was taken from its own token: " + thrown.getMessage());
    }

    @Test
    public void testADotInALaterTokenDoesNotBreakAnEarlierOne() throws Exception {
        // Only the later entry is versioned; its dot must not be applied to
        // the earlier entry.
        register("pkg.Alpha");
        register("pkg.Beta");
        NavajoFactory factory = NavajoFactory.getInstance();
        Message m = factory.createMessage(doc, "Thing");
        m.setExtends("pkg/Alpha,pkg/Beta.3");
        m.addProperty(factory.createProperty(doc, "__type__", "string", "pkg/Alpha", "", ""));
        doc.addMessage(m);

        // pkg/Alpha is unversioned and registered. Only pkg.Beta version 3
        // is missing. The error must be a clean one, not a substring failure.
        AccessException thrown = Assertions.assertThrows(AccessException.class,
                () -> EntityValidator.cleanMultipleInheritance(m, "request"));
        Assertions.assertEquals(Access.Status.ServerError, thrown.getStatus(),
                "a clean error, not StringIndexOutOfBoundsException: " + thrown.getMessage());
    }

    // -- checkTypes -------------------------------------------------------

    @Test
    public void testAnUnknownSubMessageIsAValidationErrorNotAnNpe() throws Exception {
        NavajoFactory factory = NavajoFactory.getInstance();
        Message input = factory.createMessage(doc, "Thing");
        Message stray = factory.createMessage(doc, "NotInTheEntity");
        // The stray is marked as an array so the check also covers a typed sub-message that has no
        // definition.
        stray.setType("array");
        input.addMessage(stray);
        doc.addMessage(input);

        Navajo definitionDoc = factory.createNavajo();
        Message definition = factory.createMessage(definitionDoc, "Thing");
        definitionDoc.addMessage(definition);

        // Problems come back as a list rather than being thrown, so several can be reported at
        // once.
        List<Exception> problems = EntityValidator.checkTypes(input, definition);

        // Exactly one problem is expected: the stray message, and nothing raised about the parent.
        Assertions.assertEquals(1, problems.size(),
                "the unknown sub-message is reported: " + problems);
        Assertions.assertTrue(problems.get(0).getMessage().contains("not defined in entity"),
                problems.get(0).getMessage());
    }

    @Test
    public void testAKnownSubMessageStillValidatesCleanly() throws Exception {
        NavajoFactory factory = NavajoFactory.getInstance();
        Message input = factory.createMessage(doc, "Thing");
        Message sub = factory.createMessage(doc, "Sub");
        input.addMessage(sub);
        doc.addMessage(input);

        Navajo definitionDoc = factory.createNavajo();
        Message definition = factory.createMessage(definitionDoc, "Thing");
        definition.addMessage(factory.createMessage(definitionDoc, "Sub"));
        definitionDoc.addMessage(definition);

        // An empty list means the input matched its definition.
        Assertions.assertTrue(EntityValidator.checkTypes(input, definition).isEmpty());
    }
}
