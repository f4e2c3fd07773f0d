/*
 * Persists replication messages in MongoDB, one collection per table, and reads them back by a
 * single column value. Activation opens the client and database that every other method uses. A
 * write first indexes the key columns, then upserts the whole message, matched on its primary and
 * extra key values. A read turns each stored document back into the message map before parsing it.
 * Index paths and collection names already handled are cached in memory.
 */
package com.priverix.replication.mongo;

import com.priverix.replication.api.MessageStore;
import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.factory.ReplicationFactory;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bson.Document;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

@Component(name = "priverix.replication.mongomessagestore", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class MongoMessageStore implements MessageStore {
	
	private MongoClient mongo = null;
	private MongoDatabase db =null;
	
	/**
	 * Per collection, the index paths created so far, such as Columns.id.Value, which let
	 * getCollectionWithKey skip a key set it has already seen.
	 */
	private final  Map<String,Set<String>> indexesOfCollections = new HashMap<>();

	private final AtomicLong counter = new AtomicLong(0);
	
	private final Set<String> detectedCollections = new HashSet<>();

	private static final Logger logger = LoggerFactory.getLogger(MongoMessageStore.class);

	
	@Activate
	public void activate(Map<String, Object> settings) {
		String url = (String) settings.get("url");
		String database = (String) settings.get("database");
		// Settings must hold url and database as strings, and store and retrieve both need this
		// client.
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
	public void store(ReplicationMessage message, List<String> keys) {
		// For table orders this gives MESSAGESTORE_orders. Retrieve builds the same name, so both
		// must use the same prefix.
		String collection = "MESSAGESTORE_"+message.table();
		List<String> totalKeys = new ArrayList<>(message.primaryKeys());
		totalKeys.addAll(keys);
		// Indexes and the upsert filter both cover the primary keys plus the extra keys.
		getCollectionWithKey(collection, totalKeys);
		long c = counter.incrementAndGet();
		// Logs only on every thousandth call, for example at 1000 and 2000.
		if(c % 1000==0) {
			logger.info("Storing into collection: {}",c);
		}
		
		Document query = createQuery(message, totalKeys);
		Document dbObject = createDocument(message);
		
		try {
			MongoCollection<Document> coll = db.getCollection(collection);
			
			// Replaces the whole matching document, or inserts one when nothing matches, so a
			// repeated message overwrites its earlier copy rather than adding another.
			coll.replaceOne(query, dbObject,new UpdateOptions().upsert(true));
		} catch (MongoException e) {
			logger.error("Failed to write to collection {} data: {} query: {}",collection,dbObject,query);
			logger.error("Error: ",e);
		}
	}
	
	private Document createDocument(ReplicationMessage message) {
		return new Document(message.toMap());
	}

	private Document createQuery(ReplicationMessage message, List<String> keys) {
		Document d = new Document();
		for (String key : keys) {
			// Column values are stored under Columns.<name>.Value, so the filter matches that path
			// for each key.
			d.put("Columns."+key+".Value", message.columnValue(key));
		}
		return d;
	}

	@Override
	public Observable<ReplicationMessage> retrieve(String key, Object value, String table) {
		String collection = "MESSAGESTORE_"+table;
		FindIterable<Document> find = db.getCollection(collection).find(new Document("Columns."+key+".Value", value));
		// Nothing is read until the Observable is subscribed. Each found document is then
		// flattened and parsed back into a message.
		return Observable.from(find).map(doc -> {
			return ReplicationFactory.getInstance()
				.parseMap(resolveValues(doc));
		});
	}
	
	/**
	 * Turns Columns from {id: {Value: 5}} into {id: 5} and copies every other top-level field,
	 * such as _id, unchanged.
	 */
	private Map<String,Object> resolveValues(Document found) {
		Map<String,Object> result = new HashMap<>();
		Map<String,Object> columns = new HashMap<>();
		result.put("Columns",columns);
		
		for (Entry<String, Object> e : found.entrySet()) {
			if(!e.getKey().equals("Columns")) {
				result.put(e.getKey(), e.getValue());
			} else {
				// resolve columns (from mongoDB specific format)
				Document column = (Document)e.getValue();
				for (Entry<String, Object> f : column.entrySet()) {
					Document valdoc = (Document)f.getValue();
					columns.put(f.getKey(), resolveValue(valdoc));
				}
			}
			
		}
		return result;
	}

	private Object resolveValue(Document valdoc) {
		return valdoc.get("Value");
	}

	@Override
	public void getCollectionWithKey(String collection, List<String> keyList) {
		if(keyList.isEmpty()) {
			logger.info("No keys for collection: {}",collection);
		}
		Set<String> indexesForCollection = indexesOfCollections.get(collection);
		Set<String> keySet = new HashSet<>();
		for (String key : keyList) {
			keySet.add("Columns."+key+".Value");
		}
		if(indexesForCollection==null) {
			indexesForCollection = new HashSet<String>();
			indexesOfCollections.put(collection, indexesForCollection);
		} else {
			// Returns early only when the cached set equals the requested set exactly. Any other
			// set creates an index again for each requested key.
			if(indexesForCollection.equals(keySet)) {
				return;
			}
		}

		MongoCollection<Document> mongoCollection = db.getCollection(collection);
		
		ensureCollectionExists(collection);
		
		for (String key : keySet) {
			// The index is not unique, because several stored messages may share a key value.
			mongoCollection.createIndex(new Document(key,1),new IndexOptions().unique(false));
			indexesForCollection.add(key);
		}
	}

	/**
	 * Records the names of existing collections, listing them until the given one is found.
	 * @param collectionName
	 */
	private void ensureCollectionExists(String collectionName) {
		if(detectedCollections.contains(collectionName)) {
			return;
		}
        MongoIterable<String> collectionNames = db.listCollectionNames();
        // Stops at the first case-insensitive match, so names listed after it stay unrecorded
        // until a later call reaches them.
        for (String name : collectionNames) {
        	if(!detectedCollections.contains(name)) {
        		detectedCollections.add(name);
        	}
        	if(name.equalsIgnoreCase(collectionName)) {
        		return;
        	}
		}
        
	}
	
	
}
