/*
 * Declares operations on named collections: query-based modification, message saving, existence
 * checks and key-based collection access.
 */
package com.priverix.replication.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface Store {

	/**
	 * Query and update are field-to-value maps; field is optional and upsert is a flag.
	 */
	public boolean findAndModify(String collection, Map<String, Object> query, Optional<String> field,
			Map<String, Object> update, boolean upsert);

	public boolean save(String mongoCollection, ReplicationMessage msg, Optional<String> field,
			String key, boolean ignoreNull, Set<String> ignore, boolean insert);

	public boolean exists(String collection, String key, Object value);

	public void getCollectionWithKey(String collection, List<String> keys);
}
