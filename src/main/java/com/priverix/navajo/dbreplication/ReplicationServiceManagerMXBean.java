/*
 * Read-only management attributes for replication progress: whether work is running, the current
 * table and transaction, counts of mutations and transactions still pending, busy time and a
 * version string.
 */
package com.priverix.navajo.dbreplication;

public interface ReplicationServiceManagerMXBean {

    public boolean isWorking();
    public String getCurrentTable();
    public int getCurrentTableMutationCount();
    public String getReplicatedTables();
    public int getCurrentBusyTime();

    public String getCurrentTransactionId();
    public int getTransactionsLeftCount();
    public int getMutationsLefForCurrentTransaction();

    public int getCurrentTableMutationsLeftCount();

    public String getVersion();

}
