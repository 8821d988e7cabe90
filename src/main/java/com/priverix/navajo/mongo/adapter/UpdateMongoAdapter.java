/*
 * Writing adapter: store binds the inherited query as the filter and builds the change document
 * either from a bound update template or from a Navajo message. It then calls replaceOne,
 * updateOne or updateMany. The inherited parameter list fills only the query and a second list
 * fills only the update, so the generic parameter setters are blocked to keep the two apart. The
 * top-level keys alone decide whether the call replaces or updates. store overrides the base and
 * does not run getResults, so no results are fetched or appended.
 */
package com.priverix.navajo.mongo.adapter;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.MappableException;

/**
 * Script adapter: updates the documents its query selects (one, or all with multiple). An update
 * document without $-operators, or a message, replaces one document. Query and update each have
 * their own parameters; options: upsert, byPassDocumentValidation.
 */
public class UpdateMongoAdapter extends QueryMongoAdapter {

	private Document update;
	private Message updateMessage;
	private final List<Object> updateParameters = new ArrayList<>();
	/**
	 * Empty by default, so both flags read as false.
	 */
	private Document options = new Document();

	@Override
	public void setParameter(Object parameter) {
		// Throwing keeps a parameter from landing in the list for the wrong template.
		throw new UnsupportedOperationException("Use setQueryParameter or setUpdateParameter");
	}

	@Override
	public void setUnsafeParameter(Object parameter) {
		throw new UnsupportedOperationException("Use setUnsafeQueryParameter or setUnsafeUpdateParameter");
	}

	public void setQueryParameter(Object parameter) {
		parameters.add(checkSafe(parameter));
	}

	public void setUnsafeQueryParameter(Object parameter) {
		parameters.add(checkUnsafe(parameter));
	}

	public void setUpdateParameter(Object parameter) {
		updateParameters.add(checkSafe(parameter));
	}

	public void setUnsafeUpdateParameter(Object parameter) {
		updateParameters.add(checkUnsafe(parameter));
	}

	/**
	 * An update document, or (starting with '/') the path of a message of the access's in document.
	 */
	public void setUpdate(String update) throws MappableException {
		// The message path is resolved when setUpdate is called, so load must already have run.
		if (update.startsWith("/")) {
			Message m = myAccess == null || myAccess.getInDoc() == null ? null : myAccess.getInDoc().getMessage(update);
			if (m == null) {
				throw new MappableException("No message " + update);
			}
			setUpdate(m);
		} else {
			setUpdate(Document.parse(update));
		}
	}

	public void setUpdate(Document update) {
		this.update = update;
	}

	public void setUpdate(Message update) {
		this.updateMessage = update;
	}

	public void setOptions(String options) throws MappableException {
		Document parsed = Document.parse(options);
		for (String key : parsed.keySet()) {
			// Any other key is refused; the parsed options replace earlier ones rather than merge,
			// so {"upsert": true} leaves byPassDocumentValidation false.
			if (!key.equals("upsert") && !key.equals("byPassDocumentValidation")) {
				throw new MappableException("Unsupported update option: " + key);
			}
		}
		this.options = parsed;
	}

	private boolean option(String name) {
		// A boolean true or the text "true" in any case reads as true; a missing key becomes
		// "null" and reads as false, and so does 1.
		return Boolean.parseBoolean(String.valueOf(options.get(name)));
	}

	@Override
	public void store() throws MappableException, AccessException {
		// The filter is bound first, so a missing query or a JavaScript key fails before the
		// update is checked.
		Document filter = boundQuery();
		// Both unset and both set are refused alike.
		if ((update == null) == (updateMessage == null)) {
			throw new MappableException("Set exactly one update: a document or a message");
		}
		Document changes;
		if (updateMessage != null) {
			if (!updateParameters.isEmpty()) {
				throw new MappableException("A message update takes no update parameters");
			}
			if (updateMessage.isArrayMessage()) {
				throw new MappableException("An array message cannot be one document: " + updateMessage.getName());
			}
			changes = toDocument(updateMessage);
		} else {
			// The update is bound from its own list, and its placeholder count must match that
			// list independently of the query's.
			changes = (Document) bind(update, updateParameters, false);
		}
		// Only top-level keys count: {name:"x"} replaces the document and {$set:{name:"x"}}
		// updates it. A message becomes a replacement unless one of its property names starts with
		// "$".
		boolean replace = changes.keySet().stream().noneMatch(key -> key.startsWith("$"));
		MongoCollection<Document> target = getMongoCollection();
		try {
			if (replace) {
				if (multiple) {
					throw new MappableException("A replacement updates one document; multiple is not allowed");
				}
				target.replaceOne(filter, changes, new ReplaceOptions().upsert(option("upsert")).bypassDocumentValidation(option("byPassDocumentValidation")));
			} else {
				UpdateOptions o = new UpdateOptions().upsert(option("upsert")).bypassDocumentValidation(option("byPassDocumentValidation"));
				if (multiple) {
					target.updateMany(filter, changes, o);
				} else {
					target.updateOne(filter, changes, o);
				}
			}
		} catch (MongoException | IllegalArgumentException e) {
			throw new MappableException("Mongo update on " + collection + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The message's properties as typed fields, sub messages as documents, arrays as lists.
	 */
	private static Document toDocument(Message m) {
		// Properties are put first and sub messages after, so a sub message with a property's name
		// overwrites that entry. Array elements lose their own names and become plain documents in
		// a list.
		Document d = new Document();
		for (Property p : m.properties()) {
			d.put(p.getName(), p.getTypedValue());
		}
		for (Message sub : m.messages()) {
			if (sub.isArrayMessage()) {
				List<Document> elements = new ArrayList<>();
				for (Message element : sub.messages()) {
					elements.add(toDocument(element));
				}
				d.put(sub.getName(), elements);
			} else {
				d.put(sub.getName(), toDocument(sub));
			}
		}
		return d;
	}
}
