/*
 * Holds one replicated row as a table name, its primary key column names and a
 * column-name-to-value map. It offers two map forms of that row: toMap nests each value under a
 * "Value" key, next to Table and PrimaryKeys. valueMap gives a flat copy of the columns and can
 * leave out null values and named columns.
 */
package com.priverix.replication.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * One replicated row: its table, its primary key columns and its column values.
 */
public class ReplicationMessage {

	private final String table;
	private final List<String> primaryKeys;
	private final Map<String, Object> columns;

	/**
	 * Keeps the given list and map themselves rather than copies, so later changes made by the
	 * caller show through.
	 */
	public ReplicationMessage(String table, List<String> primaryKeys, Map<String, Object> columns) {
		this.table = table;
		this.primaryKeys = primaryKeys;
		this.columns = columns;
	}

	public String table() {
		return table;
	}

	public List<String> primaryKeys() {
		return primaryKeys;
	}

	public Object columnValue(String name) {
		return columns.get(name);
	}

	/**
	 * The stored form: Table, PrimaryKeys, and Columns mapping each name to a map with its Value.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> result = new HashMap<>();
		Map<String, Object> resultColumns = new HashMap<>();
		for (Entry<String, Object> e : columns.entrySet()) {
			resultColumns.put(e.getKey(), Collections.singletonMap("Value", e.getValue()));
		}
		result.put("Table", table);
		result.put("PrimaryKeys", primaryKeys);
		result.put("Columns", resultColumns);
		return result;
	}

	public Map<String, Object> valueMap(boolean ignoreNull, Set<String> ignore) {
		Map<String, Object> result = new HashMap<>();
		for (Entry<String, Object> e : columns.entrySet()) {
			// A column is kept unless its value is null with ignoreNull set, or its name is in
			// ignore; {id=1, city=null, name=Bob} with ignoreNull true and ignore {name} yields
			// {id=1}.
			if (!(ignoreNull && e.getValue() == null) && !ignore.contains(e.getKey())) {
				result.put(e.getKey(), e.getValue());
			}
		}
		return result;
	}
}
