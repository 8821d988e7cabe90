package com.priverix.navajo.adapters.baseextension;

import org.bson.Document;

import com.priverix.navajo.script.api.Access;

/**
 * Turns a search's filter fields, "field:value,field:value", into a $match document in which
 * every field must equal its value. Values are data (strings), never operators; a field name may
 * not start with '$'. An empty filter matches everything.
 */
public class FilterFieldsConverter {

	private final String datasource;
	private final String collection;
	private final String filterFields;
	private final Document baseQuery;
	private Access access;

	/**
	 * baseQuery: conditions the filter fields are added to; null for none.
	 */
	public FilterFieldsConverter(String datasource, String collection, String filterFields, Document baseQuery) {
		this.datasource = datasource;
		this.collection = collection;
		this.filterFields = filterFields;
		this.baseQuery = baseQuery;
	}

	public void setAccess(Access access) {
		this.access = access;
	}

	public Document convert() {
		Document match = baseQuery == null ? new Document() : new Document(baseQuery);
		if (filterFields == null || filterFields.isBlank()) {
			return match;
		}
		for (String field : filterFields.split(",")) {
			int colon = field.indexOf(':');
			String name = colon < 0 ? "" : field.substring(0, colon).trim();
			if (name.isEmpty() || name.startsWith("$")) {
				throw new IllegalArgumentException("Invalid filter field '" + field + "' on " + datasource + "/" + collection
						+ (access == null ? "" : " for tenant " + access.getTenant()));
			}
			match.put(name, field.substring(colon + 1).trim());
		}
		return match;
	}
}
