/*
 * Script function that counts matching documents. Insert calls collect operands in order, evaluate
 * reads them by position (datasource, collection, optional filter), and reset clears them for the
 * next call.
 */
package com.priverix.navajo.mongo.functions;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.priverix.navajo.mongo.MongoManager;
import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.script.api.Access;

/**
 * Script function: the number of documents of a collection matching a filter. Operands:
 * datasource, collection and the filter (a Document or its JSON).
 */
public class MongoCount {

	private Access access;
	private final List<Object> operands = new ArrayList<>();

	public void setAccess(Access access) {
		this.access = access;
	}

	public void reset() {
		operands.clear();
	}

	public void insertStringOperand(String operand) {
		operands.add(operand);
	}

	public void insertDynamicOperand(Object operand) {
		operands.add(operand);
	}

	public Object evaluate() {
		String datasource = (String) operands.get(0);
		// Without an Access the tenant passed is null.
		MongoClient client = MongoManager.getInstance().getMongoClient(access == null ? null : access.getTenant(), datasource);
		if (client == null) {
			throw new IllegalArgumentException("Unknown Mongo datasource: " + datasource);
		}
		// Without a third operand every document is counted; a Document is used as it is, and any
		// other value is turned into text with String.valueOf and parsed as JSON.
		Object filter = operands.size() > 2 ? operands.get(2) : new Document();
		Document query = filter instanceof Document ? (Document) filter : Document.parse(String.valueOf(filter));
		// countDocuments returns a long, so the result is a Long.
		return client.getMongoDatabase().getCollection((String) operands.get(1)).countDocuments(query);
	}
}
