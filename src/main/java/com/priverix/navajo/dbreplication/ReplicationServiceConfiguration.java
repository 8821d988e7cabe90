/*
 * Holds the settings for replicating one source table: its data source and name, the table, a
 * client id, the tenant, the deployment, an ignore list, a history flag and a poll time. The
 * constructor is protected, so instances are made in this package or by subclasses. Only the
 * history flag and the poll time can change after construction.
 */
package com.priverix.navajo.dbreplication;

import java.util.List;

import javax.sql.DataSource;

public class ReplicationServiceConfiguration {

    protected static final Integer DEFAULT_POLLTIME_MS = 10000;
    private final DataSource sourceDataSource;
    private final String sourceDatasourceName;
    private final String databaseTable;
    private final String clientId;
    private final String tenant;
    private final String deployment;
    private final List<String> ignoreList;
    private boolean ignoreTransactionHistory = false;
    private Integer polltime;


    protected ReplicationServiceConfiguration(DataSource source, String datasourceName, String table, String id, String tenant,String deployment, List<String> ignoreList, Integer polltime) {
        sourceDataSource = source;
        // A table given as exactly three slash-separated parts keeps only the first part, so
        // "orders/x/y" becomes "orders". Any other form, such as "orders/x", is kept whole.
        String[] parts = table.split("/");
        if (parts.length==3) {
            this.databaseTable = parts[0];
        } else {
            this.databaseTable = table;
        }
        this.deployment = deployment;
        this.ignoreList = ignoreList;
        this.clientId = id;
        this.sourceDatasourceName = datasourceName;
        this.tenant = tenant;
        this.polltime = polltime;
    }

    public List<String> ignoreList() {
        return ignoreList;
    }

    public String getSourceDatasourceName() {
        return sourceDatasourceName;
    }

    public boolean isIgnoreTransactionHistory() {
        return ignoreTransactionHistory;
    }

    public void setIgnoreTransactionHistory(boolean ignoreTransactionHistory) {
        this.ignoreTransactionHistory = ignoreTransactionHistory;
    }

    public String getClientId() {
        // Single quotes are turned into spaces on each read, while the stored client id keeps
        // them.
        return clientId.replace('\'', ' ');
    }

    public String getDatabaseTable() {
        return databaseTable;
    }

    public String getTenant() {
        return tenant;
    }

    public DataSource getSourceDataSource() {
        return sourceDataSource;
    }

    public String getDeployment() {
        return deployment;
    }

    /**
     * Unboxes the stored Integer, so a null poll time passed to the constructor throws
     * NullPointerException here.
     */
    public int getPolltime() {
        return this.polltime;
    }

    /**
     * Values below 1, such as 0 or -5, fall back to the 10000 default. The constructor stores its
     * value without this check.
     */
    public void setPolltime(int polltime) {
        if (polltime < 1) {
            this.polltime = DEFAULT_POLLTIME_MS;
            return;
        }
        this.polltime = polltime;
    }
}
