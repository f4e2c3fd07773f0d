package com.priverix.replication.factory;

import com.priverix.replication.api.ReplicationMessage;

import java.util.List;
import java.util.Map;

/**
 * Builds messages from maps with Table, PrimaryKeys, and Columns mapping each name to its value.
 */
public class ReplicationFactory {

	private static final ReplicationFactory instance = new ReplicationFactory();

	public static ReplicationFactory getInstance() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	public ReplicationMessage parseMap(Map<String, Object> map) {
		return new ReplicationMessage((String) map.get("Table"), (List<String>) map.get("PrimaryKeys"),
				(Map<String, Object>) map.get("Columns"));
	}
}
