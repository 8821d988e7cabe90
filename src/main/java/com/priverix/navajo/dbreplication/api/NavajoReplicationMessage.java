/*
 * A replicable change that gives its queue key and converts itself into a ReplicationMessage.
 */
package com.priverix.navajo.dbreplication.api;

import com.priverix.replication.api.ReplicationMessage;

public interface NavajoReplicationMessage {

    public String getQueueKey();

    public ReplicationMessage createReplicationMessage();

}
