/*
 * Runs a MongoDB aggregation built from filter and sort settings, then either writes one page of
 * results plus paging properties into the outgoing document or exports all rows as CSV to a binary
 * store. fields2Query turns filterFields (via FilterFieldsConverter) and sortField into a JSON
 * pipeline with a $match stage and an optional $sort stage. It also keeps the match document in
 * queryObject, which store() reuses to count matches with MongoCount. store() passes the pipeline
 * to the parent's store and copies each result's visible and projected properties into an array
 * message under resultMessage. Setters must run before store() or getExport(), since both read the
 * fields when building the query.
 */
package com.priverix.navajo.adapters.baseextension;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.types.Binary;
import com.priverix.navajo.mongo.adapter.AggregateMongoAdapter;
import com.priverix.navajo.mongo.functions.MongoCount;
import com.priverix.navajo.mongo.resultset.MongoResultMap;
import com.priverix.navajo.resource.binarystore.BinaryStore;
import com.priverix.navajo.resource.binarystore.BinaryStoreFactory;
import com.priverix.navajo.script.api.Access;
import com.priverix.navajo.script.api.AccessException;
import com.priverix.navajo.script.api.MappableException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;

public class PagingMongoAdapter extends AggregateMongoAdapter {

	private String resultMessage;
	private String fileName = null;
	/**
	 * Empty means no $sort stage; setSortField ignores empty input, so an earlier value stays.
	 */
	private String sortField = "";
	/**
	 * Raw filter text handed to FilterFieldsConverter and echoed back unchanged in the
	 * FilterFields property.
	 */
	private String filterFields = "";
	private String visibleFields = "";
	private String separatorChar = ",";
	private String binaryStore = "";
	/**
	 * Match document from the most recent fields2Query call, reused by store() to count matching
	 * documents.
	 */
	private Document queryObject = null;
	/**
	 * Column list for the CSV and property filter for store(); empty means every property is kept.
	 * setVisibleFields appends, so two calls add both lists.
	 */
	private List<String> visibleFieldsSet = new ArrayList<String>();
	/**
	 * Maps an output property name to a result property path whose dots were turned into slashes.
	 */
	private Map<String, String> projectedFieldsMap = new HashMap<>();

	private static final String VISIBLE_FIELDS_PROPERTY = "VisibleFields";
	private static final String CURRENT_PAGE_PROPERTY = "CurrentPage";
	private static final String START_PROPERTY = "Start";
	private static final String PAGE_SIZE_PROPERTY = "PageSize";
	private static final String TOTAL_PROPERTY = "Total";
	private static final String TOTAL_PAGES_PROPERTY = "TotalPages";
	private static final String SORT_FIELD_PROPERTY = "SortField";
	private static final String FILTER_FIELDS_PROPERTY = "FilterFields";

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	
	public void setSeparatorChar(String separatorChar) {
		this.separatorChar = separatorChar;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setBinaryStore(String binaryStore) {
		this.binaryStore = binaryStore;
	}

	/**
	 * Builds the pipeline, runs the aggregation with disk use allowed, streams the rows as CSV
	 * into a Binary, stores it and returns a URL for it.
	 */
	public String getExport() throws IOException, MappableException, AccessException {
		Binary binary = new Binary();
		binary.setExtension(".csv");
		binary.setMimeType("text/csv");
		String query = this.fields2Query();
		this.setQuery(query);
		this.setAllowDiskUse(true);
		this.setMultiple(true);
		this.setDoAggregate();
		Iterable<Message> result = aggregateIterable;

		OutputStreamWriter writer = new OutputStreamWriter(binary.getOutputStream(), StandardCharsets.UTF_8);
		// Header
		boolean firstLine = true;

		for (Message msg : result) {
			if (firstLine) {

				// With no visible fields set, the first message's property names become the
				// columns for every row and are kept in visibleFieldsSet for later calls.
				if (visibleFieldsSet.isEmpty()) {
					List<Property> properties = msg.getAllProperties();
					visibleFieldsSet = properties.stream().map(p -> p.getName()).collect(Collectors.toList());
				}

				// Header names are joined but never quoted; fields a and b with separator ";" give
				// "a;b".
				String header = visibleFieldsSet.stream().collect(Collectors.joining(separatorChar)); 
				
				writer.append(header + "\n");
				firstLine = false;
			}
			List<String> valueSet = new ArrayList<>();
			for (String f : visibleFieldsSet) {
				// A property missing from a message becomes an empty cell, so every row keeps the
				// header's column count.
				valueSet.add(msg.getProperty(f) != null ? msg.getProperty(f).getValue() : "");
			}
			
			// A comma, the separator or a quote mark triggers quoting, with quote marks doubled. A
			// null value is an empty cell.
			String data = valueSet.stream().map(value -> {
				if (value == null) {
					return "";
				}
				// A comma always triggers quoting, even with another separator: with ";" the value
				// a,b is written as "a,b" in quotes.
				if (value.contains(",") || value.contains(separatorChar) || value.contains("\"")) {
					return "\"" + value.replace("\"", "\"\"") + "\"";
				}
				return value;
			}).collect(Collectors.joining(separatorChar));
			
			writer.append(data + "\n");
		}
		// Closing flushes the writer's buffered text into the binary, which must happen before the
		// binary is stored.
		writer.close();

		// Store the binary
		BinaryStore store = null;
		// A non-blank binaryStore name picks that named store for the tenant; otherwise the
		// tenant's default store is used.
		if (this.binaryStore != null && !this.binaryStore.isBlank())
			store = BinaryStoreFactory.getInstance().getBinaryStore(this.binaryStore,myAccess.getTenant());
		else
			store = BinaryStoreFactory.getInstance().getBinaryStore(myAccess.getTenant());
		store.store(binary);
		
		//filename
		
		String  fn = ((this.fileName!=null)?this.fileName:((this.resultMessage != null)?this.resultMessage:this.collection))+".csv";

		return store.constructURL(fn, myAccess.getTenant(), true, binary);
	}

	/**
	 * Parses comma-separated "name:path" pairs; "city:address.city" maps city to address/city. An
	 * empty string changes nothing, and a pair without a colon makes split(":")[1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setProjectedFields(String projectedFields) {
		if (projectedFields.equals("")) {
			return;
		}
		String[] projections = projectedFields.split(",");
		for (String projection : projections) {
			String field = projection.split(":")[0];
			String ref = projection.split(":")[1].replaceAll("\\.", "/");
			projectedFieldsMap.put(field, ref);
		}
	}

	public void setSortField(String sortField) throws AccessException {
		if (sortField.equals("")) {
			return;
		}
		this.sortField = sortField;
	}

	public void setFilterFields(String filterFields) throws AccessException {
		this.filterFields = filterFields;
	}

	/**
	 * The raw string is kept even when empty, so the VisibleFields output property echoes exactly
	 * what was set.
	 */
	public void setVisibleFields(String visibleFields) {
		this.visibleFields = visibleFields;
		if (visibleFields.equals("")) {
			return;
		}
		String[] split = visibleFields.split(",");
		for (String visibleField : split) {
			this.visibleFieldsSet.add(visibleField);
		}
	}

	@Override
	public void load(Access access) throws AccessException, MappableException {
		super.load(access);
	}

	/**
	 * The query must be set before super.store() runs, because the parent runs it and fills the
	 * results read below.
	 */
	@Override
	public void store() throws AccessException, MappableException {
		this.setPageSize(this.pageSize);
		String query = this.fields2Query();
		this.setQuery(query);
		this.setMultiple(true);
		super.store();

		// Without resultMessage only the parent's store runs and no paging or array output is
		// added.
		if (this.resultMessage == null) {
			return;
		}

		// An existing message of that name in the outgoing document is reused, so the array and
		// paging properties are added to it.
		Message top = this.myAccess.getOutDoc().getMessage(this.resultMessage);

		if (top == null) {
			top = NavajoFactory.getInstance().createMessage(this.myAccess.getOutDoc(), this.resultMessage);
			this.myAccess.getOutDoc().addMessage(top);
		}

		// The array message is named after the collection and gets one element per result row.
		Message searchResult = NavajoFactory.getInstance().createMessage(this.myAccess.getOutDoc(), this.collection);
		searchResult.setType(Message.MSG_TYPE_ARRAY);
		top.addMessage(searchResult);
		List<MongoResultMap> results = this.getResults();

		long count = 0;
		// When the incoming request carries Total under the same message, that value is reused and
		// the MongoCount query is skipped.
		Property totalProperty = this.myAccess.getInDoc().getMessage(this.resultMessage) != null
				? this.myAccess.getInDoc().getMessage(this.resultMessage).getProperty(TOTAL_PROPERTY)
				:null;		
		if (totalProperty!=null && totalProperty.getTypedValue()!=null) {
			count = (long) totalProperty.getTypedValue();
		}
		else {
			// Otherwise counts the documents in datasource and collection that match the same
			// queryObject as the $match stage.
			MongoCount mc = new MongoCount();
			mc.setAccess(this.myAccess);
			mc.reset();
			mc.insertStringOperand(this.datasource);
			mc.insertStringOperand(this.collection);
			mc.insertDynamicOperand(this.queryObject);
			count =  (long) mc.evaluate();	
		}
		
		this.createPagingProperties(top, count);

		if (results.size() > 0) {
			for (MongoResultMap rm : results) {
				Message elt = NavajoFactory.getInstance().createMessage(this.myAccess.getOutDoc(), this.collection);
				searchResult.addMessage(elt);

				List<String> propertyNames = rm.getNavajoMessage().getAllProperties().stream()
						.map(property -> property.getName()).collect(Collectors.toList());

				for (String pn : propertyNames) {
					// With visible fields set, only listed property names are copied; an empty
					// list copies them all.
					if (!visibleFieldsSet.isEmpty() && !visibleFieldsSet.contains(pn))
						continue;

					if (rm.getPropertyObject(pn) == null) {
						continue;
					}
					Property p = rm.getPropertyObject(pn).copy(this.myAccess.getOutDoc());
					elt.addProperty(p);
				}

				// Projected properties are filtered by their output name, copied from the
				// referenced path and renamed, e.g. address/city becomes city.
				for (String projectedField : this.projectedFieldsMap.keySet()) {
					if (!visibleFieldsSet.isEmpty() && !visibleFieldsSet.contains(projectedField)) {
						continue;
					}
					String ref = this.projectedFieldsMap.get(projectedField);

					Property reference = rm.getNavajoMessage().getProperty(ref);
					if (reference != null) {
						Property p = reference.copy(this.myAccess.getOutDoc());
						p.setName(projectedField);
						elt.addProperty(p);
					}
				}
			}
		}
	}

	/**
	 * Start holds the offset of the next page. With start 20, pageSize 10 and total 45: totalPages
	 * is ceil(4.5) = 5 and currentPage is 30/10 = 3, so Start becomes 30. On the last page (start
	 * 40, currentPage 5) Start stays 40. pageSize must be non-zero or the integer division throws.
	 */
	private void createPagingProperties(Message top, long total) {
		Property startP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), START_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property pageSizeP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), PAGE_SIZE_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property currentPageP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), CURRENT_PAGE_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property totalP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), TOTAL_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property totalPagesP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), TOTAL_PAGES_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property sortFieldsP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), SORT_FIELD_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property filterFieldsP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), FILTER_FIELDS_PROPERTY, Property.INTEGER_PROPERTY, "", "","");
		Property visibleFieldsP = NavajoFactory.getInstance().createProperty(myAccess.getOutDoc(), VISIBLE_FIELDS_PROPERTY, Property.INTEGER_PROPERTY, "", "","");	
				
		int totalPages = (int) Math.ceil(total / (double) this.pageSize);
		int currentPage = (this.start + this.pageSize) / this.pageSize;
	
		int nextStart = (currentPage >= totalPages) ? this.start : this.start + this.pageSize; 
		startP.setAnyValue(nextStart);
		pageSizeP.setAnyValue(this.pageSize);
		currentPageP.setAnyValue(currentPage);
		totalP.setAnyValue(total);
		totalPagesP.setAnyValue(totalPages);
		sortFieldsP.setAnyValue(this.sortField);
		filterFieldsP.setAnyValue(this.filterFields);
		visibleFieldsP.setAnyValue(this.visibleFields);
		top.addProperty(startP);
		top.addProperty(pageSizeP);
		top.addProperty(currentPageP);
		top.addProperty(totalP);
		top.addProperty(totalPagesP);
		top.addProperty(sortFieldsP);
		top.addProperty(filterFieldsP);
		top.addProperty(visibleFieldsP);
	}

	/**
	 * With a filter converted to {"status": "open"} and sortField "date:desc", this returns [ {
	 * $match : {"status": "open"} } , { $sort : {"date": -1} } ].
	 */
	private String fields2Query() {

		FilterFieldsConverter converter = new FilterFieldsConverter(this.datasource, this.collection, this.filterFields,
				null);
		converter.setAccess(this.myAccess);
		this.queryObject = converter.convert();
		String sortOn = this.getSortStage();
		String matchStage = " { $match : " + this.queryObject.toJson() + " } ";
		String sortStage = (!sortOn.equals("")) ? ", { $sort : " + sortOn + " } " : "";
		return "[" + matchStage + sortStage + "]";
	}

	/**
	 * "name, date:desc" gives {"name": 1, "date": -1}. Any suffix other than desc, in any case,
	 * sorts ascending, and keys keep their input order, which sets the sort priority.
	 */
	private String getSortStage() {
		if (this.sortField == "") {
			return this.sortField;
		}
		Document sort = new Document();
		String[] sortFields = this.sortField.split(",");
		for (String item : sortFields) {
			String[] split = item.split(":");
			String field = split[0].trim();
			boolean isDescending = split.length > 1 && split[1].trim().equalsIgnoreCase("desc");
			sort.put(field, isDescending ? -1 : 1);
		}
		return sort.toJson();
	}
	
	public static void main(String[] args) {
		
		String in = "[2,3,4,5]";
		
		int start = in.indexOf("[");
		int end = in.indexOf("]");
		
		System.err.println(in.substring(start+1, end));
		
	}
}
