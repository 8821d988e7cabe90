/*
 * Fills the Club collection, then runs a script three times through the runtime: first page,
 * second page, and CSV export. Every adapter and TML call goes through reflection. Each run's out
 * document is written to a string and searched for the expected properties.
 */
package com.priverix.navajo.adapters.baseextension;

import static com.priverix.navajo.it.NavajoRuntime.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.priverix.navajo.it.NavajoRuntime;
import com.priverix.navajo.runtime.config.TestConfig;

/**
 * A script pages through the clubs of the runtime's datasource "default" (database navajo, from
 * runtime/load) with PagingMongoAdapter, and exports them as CSV to the binary store.
 */
class PagingMongoAdapterIT {

	@Test
	void pagesAndExportOfASearch() throws Exception {
		try (MongoClient mongo = MongoClients.create(TestConfig.MONGO_5_DEV_JUNIT.getValue())) {
			MongoCollection<Document> clubs = mongo.getDatabase("navajo").getCollection("Club");
			// Dropping first makes every run start from the same six documents.
			clubs.drop();
			// Five HAARLEM clubs match the filter City:HAARLEM, so the search Total is 5.
			for (String id : new String[] { "C1", "C2", "C3", "C4", "C5" }) {
				clubs.insertOne(new Document("ClubIdentifier", id).append("City", "HAARLEM").append("ClubName", "Club " + id));
			}
			// The DELFT club has a comma in its name; the filter keeps it out of both the pages
			// and the CSV.
			clubs.insertOne(new Document("ClubIdentifier", "X1").append("City", "DELFT").append("ClubName", "Other, Inc"));

			// demo/SearchClubs: page size 2 from Search/Start, or the export when Search/Export is set
			NavajoRuntime.registerScript("demo/SearchClubs", access -> {
				// The adapter is built in the class loader of the access object, so that it works
				// with the runtime's own classes; for this reason it is driven only through call.
				Object adapter = Class.forName(PagingMongoAdapter.class.getName(), true, access.getClass().getClassLoader())
						.getConstructor().newInstance();
				Object search = call(call(access, "getInDoc"), "getMessage", "Search");
				call(adapter, "setDatasource", "default");
				call(adapter, "load", access);
				call(adapter, "setCollection", "Club");
				call(adapter, "setResultMessage", "Search");
				call(adapter, "setFilterFields", "City:HAARLEM");
				call(adapter, "setSortField", "ClubIdentifier");
				call(adapter, "setVisibleFields", "ClubIdentifier,ClubName");
				call(adapter, "setPageSize", 2);
				// With no Search message the page starts at 0; otherwise Search/Start is parsed as
				// an integer, so a Search message without Start would fail here.
				call(adapter, "setStart", search == null ? 0 : Integer.parseInt((String) call(call(search, "getProperty", "Start"), "getValue")));
				// When Search has an Export property, it receives the export result and the Search
				// message is added to the out document; otherwise store writes the current page.
				if (search != null && call(search, "getProperty", "Export") != null) {
					call(call(search, "getProperty", "Export"), "setValue", call(adapter, "getExport"));
					call(call(access, "getOutDoc"), "addMessage", search);
				} else {
					call(adapter, "store");
				}
			});

			String page1 = tml(NavajoRuntime.runScript("demo/SearchClubs", "<tml/>"));
			// With start 0 and page size 2 the page holds C1 and C2.
			assertEquals(true, page1.contains("<property name=\"ClubIdentifier\" type=\"string\" direction=\"out\" value=\"C2\"/>"), page1);
			assertEquals(true, page1.contains("name=\"Total\" type=\"long\" direction=\"\" value=\"5\""), page1);
			// Five matches at two per page give three pages: 2, 2 and 1.
			assertEquals(true, page1.contains("name=\"TotalPages\" type=\"integer\" direction=\"\" value=\"3\""), page1);
			assertEquals(true, page1.contains("name=\"CurrentPage\" type=\"integer\" direction=\"\" value=\"1\""), page1);
			// Start in the output is the start of the next page: 0 plus page size 2.
			assertEquals(true, page1.contains("name=\"Start\" type=\"integer\" direction=\"\" value=\"2\""), page1);

			// Start 2 skips C1 and C2, so the page holds C3 and C4, and CurrentPage is 2 / 2 + 1 =
			// 2.
			String page2 = tml(NavajoRuntime.runScript("demo/SearchClubs", "<tml><message name=\"Search\">"
					+ "<property name=\"Start\" type=\"integer\" value=\"2\"/><property name=\"Total\" type=\"long\" value=\"5\"/></message></tml>"));
			assertEquals(true, page2.contains("value=\"C3\"") && page2.contains("value=\"C4\"") && !page2.contains("value=\"C2\""), page2);
			assertEquals(true, page2.contains("name=\"CurrentPage\" type=\"integer\" direction=\"\" value=\"2\""), page2);

			String export = tml(NavajoRuntime.runScript("demo/SearchClubs", "<tml><message name=\"Search\">"
					+ "<property name=\"Start\" type=\"integer\" value=\"0\"/><property name=\"Export\" type=\"string\" value=\"\"/></message></tml>"));
			// The (?s) flag lets the pattern cross line ends, so the whole document is replaced by
			// just the Export value.
			String url = export.replaceAll("(?s).*name=\"Export\" type=\"string\" value=\"([^\"]*)\".*", "$1");
			// The scheme-specific part of the URI with any query removed is used as a file path.
			String csv = Files.readString(Path.of(URI.create(url).getSchemeSpecificPart().replaceAll("\\?.*", "")));
			// The export holds all five matches in ClubIdentifier order, not one page, with a
			// header from the visible fields and a newline after each line.
			assertEquals("ClubIdentifier,ClubName\nC1,Club C1\nC2,Club C2\nC3,Club C3\nC4,Club C4\nC5,Club C5\n", csv);
		}
	}

	/**
	 * Writes the out document of the given access object as TML text.
	 */
	private static String tml(Object access) throws Exception {
		StringWriter w = new StringWriter();
		call(call(access, "getOutDoc"), "write", w);
		return w.toString();
	}
}
