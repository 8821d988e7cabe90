package com.priverix.navajo.mongo.adapter;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoIterable;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.script.api.MappableException;

/**
 * Script adapter: an aggregation pipeline on a collection. The adapter's limit is added as a last
 * $limit stage when the pipeline has none; for store() a page (start, pageSize) adds $skip and
 * $limit, setDoAggregate() reads every result.
 */
public class AggregateMongoAdapter extends BaseMongoAdapter {

	private List<Document> pipeline;
	private boolean allowDiskUse;
	protected int pageSize;
	protected int start;
	/**
	 * The results of setDoAggregate(), streamed as messages.
	 */
	protected Iterable<Message> aggregateIterable;

	/**
	 * A JSON array of stages.
	 */
	public void setQuery(String query) {
		Object stages = Document.parse("{ \"pipeline\" : " + query + " }").get("pipeline");
		if (!(stages instanceof List)) {
			throw new IllegalArgumentException("An aggregate query is a list of stages: " + query);
		}
		List<Document> parsed = new ArrayList<>();
		for (Object stage : (List<?>) stages) {
			if (!(stage instanceof Document)) {
				throw new IllegalArgumentException("A pipeline stage must be a document: " + stage);
			}
			parsed.add((Document) stage);
		}
		this.pipeline = parsed;
	}

	public void setAllowDiskUse(boolean allowDiskUse) {
		this.allowDiskUse = allowDiskUse;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Runs the aggregation, all pages, and keeps its results in aggregateIterable.
	 */
	public void setDoAggregate() throws MappableException {
		aggregateIterable = aggregate(false).map(this::toMessage);
	}

	@Override
	protected MongoIterable<Document> documents() throws MappableException {
		return aggregate(true);
	}

	private MongoIterable<Document> aggregate(boolean paged) throws MappableException {
		if (pipeline == null) {
			throw new MappableException("No aggregate query set");
		}
		List<Document> stages = bindStages();
		if (limit > 0 && pipeline.stream().noneMatch(stage -> stage.containsKey("$limit"))) {
			stages.add(new Document("$limit", limit));
		}
		if (paged && pageSize > 0) {
			stages.add(new Document("$skip", start));
			stages.add(new Document("$limit", pageSize));
		}
		refuseJavaScript(stages);
		return getMongoCollection().aggregate(stages).allowDiskUse(allowDiskUse);
	}

	/**
	 * Binds the parameters across the stages in order: a $match stage as a query, any other stage
	 * as expressions (bound as if under $expr).
	 */
	private List<Document> bindStages() throws MappableException {
		List<Object> marked = new ArrayList<>();
		for (Document stage : pipeline) {
			marked.add(stage.containsKey("$match") ? stage : new Document("$expr", stage));
		}
		List<Document> bound = new ArrayList<>();
		for (Object stage : (List<?>) bind(marked, parameters, false)) {
			Document d = (Document) stage;
			bound.add(d.containsKey("$match") ? d : (Document) d.get("$expr"));
		}
		return bound;
	}
}
