/*
 * Saves replication messages into MongoDB as partial updates. Each update either sets fields on
 * the document matched by one key column or keeps an element up to date inside an array field. The
 * save method indexes the primary key columns, builds a filter from one column value and hands off
 * to findAndModify, which chooses between a plain $set and an array update. Known collections and
 * indexes are cached in memory.
 */
package com.priverix.replication.mongo;

import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.api.Store;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name="priverix.replication.mongostore",enabled=true,immediate=true,configurationPolicy=ConfigurationPolicy.REQUIRE)
public class MongoStore implements Store {

	private MongoClient mongo;
	private MongoDatabase db;
	/**
	 * Per collection, the field names already indexed, so that later saves only create indexes for
	 * keys not seen before.
	 */
	private final Map<String, Set<String>> indexesOfCollections = new HashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(MongoStore.class);

	/**
	 * Only positive lookups are cached, so a missing collection is listed again on each check.
	 */
	private final Set<String> existingCollections = new HashSet<>();
	
	
	@Activate
	public void activate(Map<String, Object> settings) {
		String url = (String) settings.get("url");
		String database = (String) settings.get("database");
		mongo = new MongoClient(new MongoClientURI(url));
		db = mongo.getDatabase(database);
	}
	
	@Deactivate
	public void deactivate() {
		mongo.close();
		this.mongo = null;
		this.db = null;
	}

	@Override
	public boolean save(String collection, ReplicationMessage msg, Optional<String> field, String key, boolean ignoreNull,
			Set<String> ignore,boolean insert) {
		try {
			// Indexes use the raw primary key names, while the filter below matches on the single
			// key column alone.
			getCollectionWithKey(collection, msg.primaryKeys());
			Map<String, Object> queryMap = new HashMap<>();
			Object columnValue = msg.columnValue(key);
			queryMap.put(key, columnValue);
			return findAndModify(collection, queryMap, field, new Document(msg.valueMap(ignoreNull, ignore)),insert);
		} catch (Throwable e) {
			logger.error("Error: ",e);
			return false;
		}
		
	}
	
	@Override
	public void getCollectionWithKey(String collection, List<String> keys) {
		Set<String> indexesForCollection = indexesOfCollections.get(collection);
		if (indexesForCollection == null) {
			indexesForCollection = new HashSet<String>();
			indexesOfCollections.put(collection, indexesForCollection);
		}
		MongoCollection<Document> mongoCollection = db.getCollection(collection);
		boolean exists = collectionExists(collection);
		// When the collection is not found in the database, every key is indexed regardless of the
		// cache.
		if(!exists){
			for (String key : keys) {
				mongoCollection.createIndex(new Document(key,1));
				indexesForCollection.add(key);
			}
			return;
		}
		for (String key : keys) {
			if (!indexesForCollection.contains(key)) {
				mongoCollection.createIndex(new Document(key, 1));
				indexesForCollection.add(key);
			}
		}

	}

	public boolean findAndModify(String collection, Map<String, Object> keys, Optional<String> field, Map<String, Object> value, boolean upsert) {
		if(!field.isPresent()) {
			Document update = new Document("$set",value);
			Document filter = new Document(keys);
			// An empty map would give an empty $set, so the method returns false before touching
			// the database.
			if(value.isEmpty()) {
				logger.info("Empty update");
				return false;
			}
			Document doc = db.getCollection(collection)
					.findOneAndUpdate(filter, update,
							new FindOneAndUpdateOptions().upsert(upsert).returnDocument(ReturnDocument.AFTER));
			// With upsert off and no matching document, findOneAndUpdate returns null, which is
			// reported as a failed save.
			if(doc==null) {
				logger.info("Save failed. For collection: {} Query: {}",collection,filter);
				return false;
			}
			return true;
		}
		// The field must have the form arrayField@arrayKey, for example lines@id. Without an @,
		// the second split throws and save returns false.
		String arrayField = field.get().split("@")[0];
		String arrayKey = field.get().split("@")[1];
		Document queryIfPresent = new Document(keys).append(arrayField,
				new Document("$elemMatch", new Document(arrayKey, value.get(arrayKey))));
		// Checks whether the array already holds an element whose arrayKey equals the value's, for
		// example an entry in lines with id 5.
		boolean present = db.getCollection(collection).count(queryIfPresent) != 0;
		Document update = createUpdateDocument(arrayField, arrayKey, value, present);
		Document filter = new Document(keys);
		if (present) {
			// The element match in the filter lets the positional $ in the update target that same
			// element.
			filter.append(arrayField + "." + arrayKey, value.get(arrayKey));
		}
		Document doc = db.getCollection(collection).findOneAndUpdate(filter, update,
				new FindOneAndUpdateOptions().upsert(upsert).returnDocument(ReturnDocument.AFTER));
		if(doc==null) {
			logger.info("Save failed. For collection: {} Query: {}",collection,filter);
			return false;
		}
		return true;
	}

	private Document createUpdateDocument(String fieldKey, String matchKey, Map<String, Object> value, boolean present) {
		// When the element is present, lines.$ is replaced by the value as a whole. When it is
		// absent, the value is appended to lines.
		return present ? new Document("$set", new Document(fieldKey + ".$", new Document(value)))
				: new Document("$push", new Document(fieldKey, new Document(value)));
	}

	private boolean collectionExists(String collectionName) {
		if(existingCollections.contains(collectionName)) {
			return true;
		}
        MongoIterable<String> collectionNames = db.listCollectionNames();
        for (String name : collectionNames) {
        	if(name.equalsIgnoreCase(collectionName)) {
        		this.existingCollections.add(collectionName);
        		return true;
        	}
		}
        return false;
	}

	@Override
	public boolean exists(String collection, String key, Object value) {
		return db.getCollection(collection).count(new Document(key, value)) != 0;
	}

	/**
	 * Runs an $elemMatch query against a test collection and prints the result, with the host read
	 * from the mongo.host system property.
	 */
	public static void main(String[] args) {
		try( MongoClient mc = new MongoClient(System.getProperty("mongo.host", "mongo-test.example"))) {
			MongoDatabase db = mc.getDatabase("replication");
			MongoCollection<Document> collection = db.getCollection("test");
			Document query = new Document("monkey", 7).append("list", new Document("$elemMatch", new Document("blo","bleo")));
			System.err.println("query: "+query);
			Document found = collection.find(query).first();
			System.err.println("Found: "+found);
		}
		
		
	}
	
}
