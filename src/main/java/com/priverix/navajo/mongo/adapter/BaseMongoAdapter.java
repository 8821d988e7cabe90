/*
 * Shared base of the Mongo script adapters. Setters collect the datasource, the collection, how
 * results are named and placed, and an ordered list of parameters; a subclass supplies
 * documents(). getResults runs that query at most once and caches the list, so store and every
 * getter reuse it. Binding walks a Document/List template and fills each "?" in traversal order,
 * and refuseJavaScript scans a tree for $where, $function and $accumulator keys. load must come
 * first, because the tenant and the out document come from the Access. Each result becomes a
 * MongoResultMap around a message built in the out document, and results are attached under
 * appendTo only on the run that fetched them.
 */
package com.priverix.navajo.mongo.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoIterable;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.mongo.MongoManager;
import com.priverix.navajo.mongo.client.MongoClient;
import com.priverix.navajo.mongo.resultset.MongoResultMap;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.Mappable;
import com.priverix.navajo.script.api.MappableException;

/**
 * What the Mongo script adapters share: the datasource and collection, the '?' placeholders and
 * their parameters, and the results (as messages, written to the out document under appendTo).
 *
 * A parameter set with setParameter is bound as a value: a String that starts with '$' becomes
 * {$literal: ...} wherever it could be read as an expression (under $expr, in pipeline stages
 * other than $match); an update document stores it as it is. Only setUnsafeParameter binds a
 * Document.
 */
public abstract class BaseMongoAdapter implements Mappable {

	/**
	 * Only a value equal to exactly "?" is a placeholder; a string such as "a?b" stays as it is.
	 */
	protected static final String PLACEHOLDER = "?";

	protected Access myAccess;
	protected String datasource;
	protected String collection;
	protected String messageName;
	protected boolean multiple;
	protected String appendTo;
	protected int limit;
	/**
	 * The order of the setParameter/setUnsafeParameter calls is the order in which placeholders
	 * are filled.
	 */
	protected final List<Object> parameters = new ArrayList<>();
	/**
	 * Null until the query has run; once set it caches the results and marks the adapter as run
	 * for checkNotRun.
	 */
	private List<MongoResultMap> results;

	@Override
	public void load(Access access) throws MappableException, AccessException {
		this.myAccess = access;
	}

	@Override
	public void store() throws MappableException, AccessException {
		// Running the query in store lets a script that only sets fields still get its results
		// appended under appendTo; a second call returns the cached list.
		getResults();
	}

	@Override
	public void kill() {
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public void setAppendTo(String appendTo) {
		this.appendTo = appendTo;
	}

	public void setLimit(int limit) {
		// A limit set after the run could not change the cached results, so it is refused.
		checkNotRun();
		this.limit = limit;
	}

	/**
	 * The value for the next '?'; a Document is refused (see setUnsafeParameter).
	 */
	public void setParameter(Object parameter) {
		parameters.add(checkSafe(parameter));
	}

	/**
	 * A Document for the next '?', bound as it is, operators included.
	 */
	public void setUnsafeParameter(Object parameter) {
		parameters.add(checkUnsafe(parameter));
	}

	protected static Object checkSafe(Object parameter) {
		// Document implements Map, so this refuses documents along with other maps, collections
		// and arrays; scalars and null pass.
		if (parameter instanceof Map || parameter instanceof Collection || (parameter != null && parameter.getClass().isArray())) {
			throw new IllegalArgumentException("A parameter must be a plain value; use an unsafe parameter for a document");
		}
		return parameter;
	}

	protected static Object checkUnsafe(Object parameter) {
		if (!(parameter instanceof Document)) {
			throw new IllegalArgumentException("An unsafe parameter must be a single Document, not " + parameter);
		}
		// The wrapper lets bind tell a deliberately passed Document apart, and bind unwraps it, so
		// the marker never reaches the driver.
		return new UnsafeValue((Document) parameter);
	}

	/**
	 * Marks a parameter that is bound as it is.
	 */
	private static final class UnsafeValue {
		private final Document document;

		UnsafeValue(Document document) {
			this.document = document;
		}
	}

	protected void checkNotRun() {
		if (results != null) {
			throw new IllegalStateException("The query has already run");
		}
	}

	/**
	 * Replaces every '?' in the tree, in document order, by the next parameter; the number of
	 * placeholders and parameters must be the same.
	 */
	protected static Object bind(Object template, List<Object> parameters, boolean expression) throws MappableException {
		// One iterator is shared by the whole recursion so placeholders consume parameters in
		// document order. With template {a:"?", b:["?","?"]}, the parameters [1,2,3] give {a:1,
		// b:[2,3]}. [1,2] fails at the third "?", and [1,2,3,4] fails here.
		Iterator<Object> it = parameters.iterator();
		Object bound = bind(template, it, expression);
		if (it.hasNext()) {
			throw new MappableException("More parameters than placeholders");
		}
		return bound;
	}

	private static Object bind(Object node, Iterator<Object> it, boolean expression) throws MappableException {
		if (PLACEHOLDER.equals(node)) {
			if (!it.hasNext()) {
				throw new MappableException("Fewer parameters than placeholders");
			}
			Object p = it.next();
			// An unsafe Document is returned unwrapped and gets no $literal, even under $expr.
			if (p instanceof UnsafeValue) {
				return ((UnsafeValue) p).document;
			}
			// For example, under {$expr:{$eq:["$a","?"]}} the parameter "$price" becomes
			// {$literal:"$price"}, so it is compared as text rather than read as a field path.
			return expression && p instanceof String && ((String) p).startsWith("$") ? new Document("$literal", p) : p;
		}
		if (node instanceof Document) {
			// A new Document is built rather than the template being changed, so the same template
			// can be bound again; entries are visited in the template's order.
			Document bound = new Document();
			for (Map.Entry<String, Object> e : ((Document) node).entrySet()) {
				// Once a "$expr" key turns the flag on, it stays on for that whole subtree.
				bound.put(e.getKey(), bind(e.getValue(), it, expression || "$expr".equals(e.getKey())));
			}
			return bound;
		}
		if (node instanceof List) {
			List<Object> bound = new ArrayList<>();
			for (Object element : (List<?>) node) {
				bound.add(bind(element, it, expression));
			}
			return bound;
		}
		// Numbers, other strings, null and other values come back unchanged.
		return node;
	}

	/**
	 * Refuses server-side JavaScript anywhere in the tree.
	 */
	protected static void refuseJavaScript(Object node) throws MappableException {
		if (node instanceof Document) {
			for (Map.Entry<String, Object> e : ((Document) node).entrySet()) {
				// These keys are refused at any depth, because the recursion below also enters
				// nested documents and lists.
				if ("$where".equals(e.getKey()) || "$function".equals(e.getKey()) || "$accumulator".equals(e.getKey())) {
					throw new MappableException("JavaScript is not allowed in a query: " + e.getKey());
				}
				refuseJavaScript(e.getValue());
			}
		} else if (node instanceof List) {
			for (Object element : (List<?>) node) {
				refuseJavaScript(element);
			}
		}
	}

	protected MongoCollection<Document> getMongoCollection() throws MappableException {
		if (datasource == null) {
			throw new MappableException("No datasource set");
		}
		if (collection == null) {
			throw new MappableException("No collection set");
		}
		// The client is looked up per tenant and datasource name; with no Access the tenant passed
		// is null, and a null client means the name is unknown.
		MongoClient client = MongoManager.getInstance().getMongoClient(myAccess == null ? null : myAccess.getTenant(), datasource);
		if (client == null) {
			throw new MappableException("Unknown Mongo datasource: " + datasource);
		}
		return client.getMongoDatabase().getCollection(collection);
	}

	/**
	 * The documents the adapter's query selects.
	 */
	protected abstract MongoIterable<Document> documents() throws MappableException;

	protected String getResultName() {
		// Without a message name the results are named after the collection.
		return messageName != null ? messageName : collection;
	}

	protected Message toMessage(Document d) {
		return MongoResultMap.toMessage(myAccess.getOutDoc(), getResultName(), d);
	}

	/**
	 * Runs the query once (only its first result unless multiple) and writes the results under
	 * appendTo.
	 */
	public List<MongoResultMap> getResults() throws MappableException {
		// Later calls return the same list and do not append again.
		if (results != null) {
			return results;
		}
		// The Access is needed for the out document that toMessage builds messages in.
		if (myAccess == null) {
			throw new MappableException("load(access) was not called");
		}
		List<MongoResultMap> found = new ArrayList<>();
		try {
			MongoIterable<Document> docs = documents();
			// With multiple the whole cursor is read; otherwise only the first document is
			// converted, and none when the query matches nothing.
			if (multiple) {
				for (Document d : docs) {
					found.add(new MongoResultMap(toMessage(d)));
				}
			} else {
				Document first = docs.first();
				if (first != null) {
					found.add(new MongoResultMap(toMessage(first)));
				}
			}
		} catch (MongoException | IllegalArgumentException e) {
			// Results stays null on failure, so a later call runs the query again.
			throw new MappableException("Mongo query on " + collection + " failed: " + e.getMessage(), e);
		}
		// Set before appending, so a failing append still leaves the results cached and the
		// adapter marked as run.
		results = found;
		if (appendTo != null) {
			appendResults();
		}
		return results;
	}

	private void appendResults() throws MappableException {
		Navajo out = myAccess.getOutDoc();
		// "/" means the root of the out document; any other path must name an existing message.
		Message parent = "/".equals(appendTo) ? null : out.getMessage(appendTo);
		if (parent == null && !"/".equals(appendTo)) {
			throw new MappableException("No message " + appendTo + " to append to");
		}
		Message result;
		if (multiple) {
			// With multiple, all results go into one array message; it is appended even when it is
			// empty.
			result = NavajoFactory.getInstance().createMessage(out, getResultName(), Message.MSG_TYPE_ARRAY);
			for (MongoResultMap r : results) {
				result.addMessage(r.getNavajoMessage());
			}
		} else if (!results.isEmpty()) {
			// Without multiple, the first result's own message is added, and nothing is added when
			// there is none.
			result = results.get(0).getNavajoMessage();
		} else {
			return;
		}
		if (parent == null) {
			out.addMessage(result);
		} else {
			parent.addMessage(result);
		}
	}

	public int getCount() throws MappableException {
		return getResults().size();
	}

	public Collection<MongoResultMap> getMessages() throws MappableException {
		return getResults();
	}

	public MongoResultMap getMessage() throws MappableException {
		List<MongoResultMap> r = getResults();
		return r.isEmpty() ? null : r.get(0);
	}

	/**
	 * Each of these getters runs the query if needed and reads the first result, falling back to
	 * false, null or orElse when nothing was found.
	 */
	public boolean getExists(String name) throws MappableException {
		MongoResultMap first = getMessage();
		return first != null && first.getExists(name);
	}

	public Object getProperty(String name) throws MappableException {
		MongoResultMap first = getMessage();
		return first == null ? null : first.getProperty(name);
	}

	public Object getPropertyOrElse(String name, Object orElse) throws MappableException {
		MongoResultMap first = getMessage();
		return first == null ? orElse : first.getPropertyOrElse(name, orElse);
	}
}
