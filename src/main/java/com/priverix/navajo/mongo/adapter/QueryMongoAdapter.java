/*
 * Find-based adapter: a query template, given as JSON or a Document, is bound with the inherited
 * parameters and checked for JavaScript, then sent as a find with skip, limit, an optional
 * projection and a sort built up field by field. documents() feeds the base class's cached
 * getResults. getStreamResult instead returns a lazy iterable whose documents a MessageCodec turns
 * into messages as the cursor is read, without the cache.
 */
package com.priverix.navajo.mongo.adapter;

import org.bson.Document;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoIterable;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.mongo.resultset.MessageCodec;
import com.priverix.navajo.script.api.MappableException;

/**
 * Script adapter: a find on a collection, with projection (columnFilter), sort, skip and limit.
 * Once the query has run its shape is fixed.
 */
public class QueryMongoAdapter extends BaseMongoAdapter {

	protected Document query;
	private Document columnFilter;
	/**
	 * Keys keep their call order, so the first sort call is the primary key: setSortDesc("date")
	 * then setSortAsc("name") gives {date:-1, name:1}.
	 */
	private final Document sort = new Document();
	private int skip;

	public void setQuery(String query) {
		this.query = Document.parse(query);
	}

	public void setQuery(Document query) {
		this.query = query;
	}

	public void setColumnFilter(String columnFilter) {
		checkNotRun();
		this.columnFilter = Document.parse(columnFilter);
	}

	public void setSortAsc(String field) {
		checkNotRun();
		sort.append(field, 1);
	}

	public void setSortDesc(String field) {
		checkNotRun();
		sort.append(field, -1);
	}

	public void setSkip(int skip) {
		checkNotRun();
		this.skip = skip;
	}

	/**
	 * The query with its parameters bound; JavaScript is refused.
	 */
	protected Document boundQuery() throws MappableException {
		if (query == null) {
			throw new MappableException("No query set");
		}
		// Binding starts outside expression context, so only $expr subtrees get $literal wrapping;
		// the JavaScript check runs on the bound tree, so it also covers unsafe Document
		// parameters.
		Document bound = (Document) bind(query, parameters, false);
		refuseJavaScript(bound);
		return bound;
	}

	/**
	 * The query's results as messages, read while they are iterated (for a stream of many).
	 */
	public FindIterable<Message> getStreamResult() throws MappableException {
		if (myAccess == null) {
			throw new MappableException("load(access) was not called");
		}
		// The MessageCodec comes ahead of the driver defaults, so Message.class is decoded through
		// it while the filter still encodes with the default codecs.
		CodecRegistry codecs = CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(new MessageCodec(myAccess.getOutDoc(), getResultName())),
				MongoClientSettings.getDefaultCodecRegistry());
		// Each call binds and builds a fresh find; a limit of 0, the default, means no limit to
		// the driver.
		FindIterable<Message> found = getMongoCollection().withCodecRegistry(codecs).find(boundQuery(), Message.class).skip(skip).limit(limit);
		if (columnFilter != null) {
			found.projection(columnFilter);
		}
		return sort.isEmpty() ? found : found.sort(sort);
	}

	@Override
	protected MongoIterable<Document> documents() throws MappableException {
		FindIterable<Document> found = getMongoCollection().find(boundQuery()).skip(skip).limit(limit);
		if (columnFilter != null) {
			found.projection(columnFilter);
		}
		return sort.isEmpty() ? found : found.sort(sort);
	}
}
