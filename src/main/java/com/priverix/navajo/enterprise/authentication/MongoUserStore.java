/*
 * Stores each tenant's users in a MongoDB collection named User, one document per username with
 * the hashed password, an activation flag and an application array of applicationid and created_at
 * entries. Each operation looks up the tenant's database through the inherited mongoClients and
 * runs one query, insert or update. activate(Map) publishes the instance through UserStoreFactory
 * and deactivate clears it.
 */
package com.priverix.navajo.enterprise.authentication;

import com.priverix.oauth.api.ActivationToken;
import com.priverix.oauth.api.Client;
import com.priverix.oauth.api.User;
import com.priverix.oauth.api.UserStore;
import com.priverix.oauth.api.UserStoreFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.Document;

public class MongoUserStore extends BaseMongoStore implements UserStore {

	private static final String USER_COLLECTION = "User";

	/**
	 * Lifecycle hook that does not read the settings map; registering the instance lets callers of
	 * UserStoreFactory obtain it.
	 */
	public void activate(Map<String, Object> settings) {
		UserStoreFactory.setInstance(this);
	}
	
	public void deactivate(Map<String, Object> settings) {
		UserStoreFactory.setInstance(null);
	}

	

	@Override
	public void removeApplication(String tenant, User user, String applicationId) {
		MongoCollection<Document> collection = null;
		
		// The collection is resolved on every call, so each tenant's users stay in that tenant's
		// own database.
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		Document query = new Document()
		.append("username", user.getUsername())
		.append("application.applicationid", applicationId);
		// $pull removes every array element whose applicationid equals the given id, so repeated
		// entries would all be removed.
		Document pull = new Document()
		.append("$pull",
		        new Document().append("application", new Document()
		        .append("applicationid", applicationId)
		         ));
		
		// Only the first document matching both username and application changes; if the user
		// lacks the application, nothing matches.
		collection.findOneAndUpdate(query, pull);

	}

	@Override
	public void addApplication(String tenant, User user, String applicationId) {
		MongoCollection<Document> collection = null;
		
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		// Only match users that do not have this application yet, so it is never added twice
		Document query = new Document()
				.append("username", user.getUsername() )
				.append("application.applicationid", new Document().append( "$ne" , applicationId ));
		// Appends an entry stamped with the current time.
		Document push = new Document()
		.append("$push",
		        new Document().append("application", new Document()
		        .append("applicationid", applicationId)
		        .append("created_at", new Date() )));
		
		collection.findOneAndUpdate(query, push);

	}
	@Override
	public List<User> findUsers(String tenant, Client client) {
		MongoCollection<Document> collection = null;
		
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		
	    // Dot notation matches any user whose application array holds an element with the client's
	    // id; results stream sequentially and each document is wrapped in a MongoUser.
	    return StreamSupport.stream(collection.find(new BasicDBObject("application.applicationid", client.getApplicationId()))
	    		.spliterator(),false)
	    		.map( r->new MongoUser(r))
	    		.collect(Collectors.toList());

	}


	@Override
	public User find(String tenant, String username) {
		MongoCollection<Document> collection = null;
		
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		FindIterable<Document> iterable = collection.find(new BasicDBObject("username", username));
		// Only the first match is used; null tells the caller the username is unknown.
		Document r = iterable.first();
		if(r == null) {
			return null;
		}
		return new MongoUser(r);
	}

	@Override
	public void register(String tenant, String username, String hashedPassword, Client client) {
		MongoCollection<Document> collection = null;
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		Document userDocument = new Document();
		userDocument.put("username", username);
		userDocument.put("password", hashedPassword);
		// New accounts start deactivated until activate(tenant, token) sets the flag, and the
		// registering client's application becomes the first entry.
		userDocument.put("activated", false);
		userDocument.put("application", List.of( new Document()
		        .append("applicationid", client.getApplicationId())
		        .append("created_at", new Date())));
		// No existing-user lookup is made here; the document is inserted as built.
		collection.insertOne(userDocument);
		
	}

	@Override
	public void updatePassword(String tenant, User user, String hashedPassword) {
		MongoCollection<Document> collection = null;
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		// $set replaces only the password field, keeping the activation flag and applications.
		collection.findOneAndUpdate(new Document("username", user.getUsername()),
				new Document("$set", new Document("password", hashedPassword)));		
	}
	
	@Override
	public void activate(String tenant, ActivationToken token) {
		MongoCollection<Document> collection = null;
		collection = mongoClients.get(tenant).getMongoDatabase().getCollection(USER_COLLECTION);
		// Only the token's username is used to pick the document; nothing else in the token is
		// read here.
		collection.findOneAndUpdate(new Document("username", token.getUsername()),
				new Document("$set", new Document("activated", true)));		
	}


}
