/*
 * Sends each offered message to the handlers registered under its table name, in the order they
 * were added. A handler that returns false is logged, and the remaining handlers still run. Each
 * handler receives the runtime itself, so it can reach the store and message store or offer
 * further messages, which run synchronously inside the current call. The store and message store
 * are injected through the constructor when the component is activated.
 */
package com.priverix.replication.runtime;

import com.priverix.replication.api.DenormalizationRuntime;
import com.priverix.replication.api.MessageStore;
import com.priverix.replication.api.ReplicationMessage;
import com.priverix.replication.api.Store;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Func2;

/**
 * Runs the handlers registered for a message's type, which is its table.
 */
@Component(name = "priverix.replication.denormalizationruntime")
public class DefaultDenormalizationRuntime implements DenormalizationRuntime {

	private final Store store;
	private final MessageStore messageStore;
	/**
	 * One copy-on-write list per table, so handlers can be added while offerMessage is looping;
	 * the running loop keeps its snapshot and does not see them.
	 */
	private final Map<String, List<Func2<ReplicationMessage, DenormalizationRuntime, Boolean>>> handlers = new ConcurrentHashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(DefaultDenormalizationRuntime.class);

	@Activate
	public DefaultDenormalizationRuntime(@Reference Store store, @Reference MessageStore messageStore) {
		this.store = store;
		this.messageStore = messageStore;
	}

	@Override
	public Store getStore() {
		return store;
	}

	@Override
	public MessageStore getMessageStore() {
		return messageStore;
	}

	@Override
	public boolean exists(String collection, String key, Object value) {
		return store.exists(collection, key, value);
	}

	@Override
	public void offerMessage(ReplicationMessage msg) {
		// A table with no registered handlers falls back to an empty list, so its messages are
		// dropped without a log line.
		for (Func2<ReplicationMessage, DenormalizationRuntime, Boolean> handler : handlers.getOrDefault(msg.table(),
				Collections.emptyList())) {
			if (!handler.call(msg, this)) {
				logger.info("Handler failed. For message type: {}", msg.table());
			}
		}
	}

	@Override
	public void addHandler(String messageType, Func2<ReplicationMessage, DenormalizationRuntime, Boolean> handler) {
		// computeIfAbsent on the concurrent map creates at most one list per type, even when
		// handlers for a new type are added at the same time.
		handlers.computeIfAbsent(messageType, type -> new CopyOnWriteArrayList<>()).add(handler);
	}
}
