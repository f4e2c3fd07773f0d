/*
 * Declares saving a message under a list of keys and reading messages back as an Observable
 * matched by key, value and table.
 */
package com.priverix.replication.api;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

import rx.Observable;

/**
 * MessageStore keeps raw messages for later use.
 *
 */
@ProviderType
public interface MessageStore {

	
	public void store(ReplicationMessage msg, List<String> keys);

	public void getCollectionWithKey(String collection, List<String> keyList);
	public Observable<ReplicationMessage> retrieve(String key, Object value, String table);
}
