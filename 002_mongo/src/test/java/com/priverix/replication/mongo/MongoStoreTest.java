/*
 * Exercises MongoStore, MongoMessageStore and DefaultDenormalizationRuntime against an in-memory
 * MongoDB server that is started fresh for each test. Each test writes through the stores and then
 * checks the result in one of two ways. It either reads the same "replication" database through a
 * separate client or uses the stores' own exists and retrieve methods. Messages are built in the
 * ReplicationFactory map form and always use "id" as their primary key.
 */
package com.priverix.replication.mongo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.factory.ReplicationFactory;
import com.priverix.replication.runtime.DefaultDenormalizationRuntime;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStoreTest {

	private static final Set<String> none = Collections.emptySet();

	/**
	 * Each test instance gets a new in-memory server; bindAndGetConnectionString in start binds it
	 * to a port and supplies the url the stores connect to.
	 */
	private final MongoServer server = new MongoServer(new MemoryBackend());
	private final MongoStore store = new MongoStore();
	private final MongoMessageStore messageStore = new MongoMessageStore();
	private MongoClient client;
	private MongoDatabase db;

	@BeforeEach
	public void start() {
		Map<String, Object> settings = new HashMap<>();
		settings.put("url", server.bindAndGetConnectionString());
		settings.put("database", "replication");
		store.activate(settings);
		messageStore.activate(settings);
		client = new MongoClient(new MongoClientURI((String) settings.get("url")));
		db = client.getDatabase("replication");
	}

	@AfterEach
	public void stop() {
		store.deactivate();
		messageStore.deactivate();
		client.close();
		server.shutdownNow();
	}

	private static ReplicationMessage message(String table, Object... columns) {
		Map<String, Object> values = new HashMap<>();
		// Arguments alternate name and value: message("person", "id", 1, "name", "Ann") gives the
		// columns {id=1, name=Ann}, and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], columns[i + 1]);
		}
		Map<String, Object> map = new HashMap<>();
		map.put("Table", table);
		map.put("PrimaryKeys", Arrays.asList("id"));
		map.put("Columns", values);
		return ReplicationFactory.getInstance().parseMap(map);
	}

	@Test
	public void saveMergesTopLevelFields() {
		assertTrue(store.save("person", message("person", "id", 1, "name", "Ann", "city", "Oslo"), Optional.empty(), "id", true, none, true));
		// The second save ignores name and carries a null city. The merged document is expected to
		// keep name Ann and city Oslo, gain age 30, and stay the only document.
		assertTrue(store.save("person", message("person", "id", 1, "name", "Bob", "city", null, "age", 30), Optional.empty(), "id", true,
				Collections.singleton("name"), true));
		Document found = db.getCollection("person").find().first();
		assertEquals(1, db.getCollection("person").count());
		assertEquals("Ann", found.get("name"));
		assertEquals("Oslo", found.get("city"));
		assertEquals(30, found.get("age"));
		assertTrue(store.exists("person", "id", 1));
		assertFalse(store.exists("person", "id", 2));
	}

	@Test
	public void saveIntoArrayPushesOrReplaces() {
		// The checks treat addresses as the array and addressid as the entry key. Addressid 5 is
		// written twice but appears once, replaced in its first position with street C, and 6
		// follows it as B.
		Optional<String> field = Optional.of("addresses@addressid");
		assertTrue(store.save("person", message("person", "id", 1, "addressid", 5, "street", "A"), field, "id", true, none, true));
		assertTrue(store.save("person", message("person", "id", 1, "addressid", 6, "street", "B"), field, "id", true, none, true));
		assertTrue(store.save("person", message("person", "id", 1, "addressid", 5, "street", "C"), field, "id", true, none, true));
		List<Document> addresses = db.getCollection("person").find().first().getList("addresses", Document.class);
		assertEquals(2, addresses.size());
		assertEquals("C", addresses.get(0).get("street"));
		assertEquals("B", addresses.get(1).get("street"));
	}

	@Test
	public void findAndModifyAnswersFalseWithoutWriting() {
		Map<String, Object> query = Collections.singletonMap("id", 1);
		// None of the three calls, whether the update is empty, plain or aimed at an array field,
		// may create a document, so the collection stays empty.
		assertFalse(store.findAndModify("person", query, Optional.empty(), Collections.emptyMap(), true));
		assertFalse(store.findAndModify("person", query, Optional.empty(), Collections.singletonMap("name", "Ann"), false));
		assertFalse(store.findAndModify("person", query, Optional.of("list@blo"), Collections.singletonMap("blo", "x"), false));
		assertEquals(0, db.getCollection("person").count());
	}

	@Test
	public void storeThenRetrieve() {
		messageStore.store(message("person", "id", 1, "name", "Ann"), Arrays.asList("id"));
		// Same id again: the message collection is expected to keep one document, holding the
		// later name Bob.
		messageStore.store(message("person", "id", 1, "name", "Bob"), Arrays.asList("id"));
		assertEquals(1, db.getCollection("MESSAGESTORE_person").count());
		// retrieve returns an Observable; toList().toBlocking().single() waits for it and collects
		// every match into one list.
		List<ReplicationMessage> found = messageStore.retrieve("id", 1, "person").toList().toBlocking().single();
		assertEquals(1, found.size());
		assertEquals("person", found.get(0).table());
		assertEquals(Arrays.asList("id"), found.get(0).primaryKeys());
		assertEquals("Bob", found.get(0).columnValue("name"));
		assertTrue(messageStore.retrieve("id", 2, "person").isEmpty().toBlocking().single());
		// With an empty key list the store is expected to add a new document rather than replace
		// one, which takes the count to 2.
		messageStore.store(message("person", "id", 2, "name", "Cid"), Collections.emptyList());
		assertEquals(2, db.getCollection("MESSAGESTORE_person").count());
	}

	@Test
	public void runtimeRunsHandlersOfEachType() {
		DefaultDenormalizationRuntime runtime = new DefaultDenormalizationRuntime(store, messageStore);
		runtime.addHandler("person", (msg, rt) -> {
			// The nested offerMessage runs the audit handler synchronously before the person save,
			// so both collections hold id 1 once the outer offer returns.
			rt.offerMessage(message("audit", "id", msg.columnValue("id")));
			return rt.getStore().save("person", msg, Optional.empty(), "id", true, none, true);
		});
		runtime.addHandler("audit", (msg, rt) -> rt.getStore().save("audit", msg, Optional.empty(), "id", true, none, true));
		runtime.offerMessage(message("person", "id", 1, "name", "Ann"));
		assertTrue(runtime.exists("person", "id", 1));
		assertTrue(runtime.exists("audit", "id", 1));
	}

	@Test
	public void mainPrintsTheFoundDocument() {
		store.save("test", message("test", "monkey", 7, "blo", "bleo"), Optional.of("list@blo"), "monkey", true, none, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Output to System.err is captured, and the original stream is restored in finally even if
		// main throws; mongo.host points main at this test's server port.
		System.setErr(new PrintStream(out, true));
		System.setProperty("mongo.host", "127.0.0.1:" + server.getLocalAddress().getPort());
		try {
			MongoStore.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("Found: Document{{"));
	}
}
