/*
 * Exposes both stores, existence checks, message submission and handler registration keyed by
 * message type.
 */
package com.priverix.replication.api;

import rx.functions.Func2;

public interface DenormalizationRuntime {
	public Store getStore();

	public MessageStore getMessageStore();

	public boolean exists(String collection, String key, Object value);

	public void offerMessage(ReplicationMessage msg);

	/**
	 * Handlers receive the message and this runtime and return a Boolean.
	 */
	public void addHandler(String messageType, Func2<ReplicationMessage, DenormalizationRuntime, Boolean> handler);
}
