package example.club;

import java.util.Date;
import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoDatabase;
import com.priverix.navajo.mongo.client.MongoClient;

/**
 * The OAuth data of tenant demo, put in its oauth datasource when missing: application club (all
 * /entity/ paths), client demo-client and the access token demo-token (user demo, scopes read and
 * write, valid for a year).
 */
public class DemoTenant {

	public void setMongoClient(MongoClient client) {
		MongoDatabase db = client.getMongoDatabase();
		if (db.getCollection("AccessToken").countDocuments(new Document("code", "demo-token")) > 0) {
			return;
		}
		db.getCollection("Scope").insertMany(List.of(new Document("id", "read"), new Document("id", "write")));
		db.getCollection("Application").insertOne(new Document("applicationid", "club")
				.append("authorization", new Document("public", List.of()).append("private", List.of("/entity/.*"))));
		db.getCollection("Client").insertOne(new Document("clientid", "demo-client").append("tenant", "demo").append("applicationid", "club"));
		db.getCollection("AccessToken").insertOne(new Document("clientid", "demo-client").append("code", "demo-token").append("username", "demo")
				.append("scope", List.of("read", "write")).append("expire", new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
	}
}
