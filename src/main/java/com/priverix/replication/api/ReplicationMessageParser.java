package com.priverix.replication.api;

import java.util.Optional;

/**
 * Turns replication messages into bytes for a topic and back.
 */
public interface ReplicationMessageParser {

	/**
	 * source: the topic the bytes came from, where known.
	 */
	public ReplicationMessage parseBytes(Optional<String> source, byte[] data);

	public byte[] serialize(ReplicationMessage message);
}
