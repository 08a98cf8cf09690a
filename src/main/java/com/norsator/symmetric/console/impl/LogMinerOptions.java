/*
 * Settings bean for a log-mining read: where to connect (either a DataSource or a pair of
 * connections), the SCN range, and filter sets of owners, table names and operations.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

public class LogMinerOptions {
    private DataSource dataSource;
    /**
     * Set together with connection by the two-connection constructor; the DataSource constructor
     * leaves both null, and the no-argument constructor leaves all three null.
     */
    private Connection logMinerConnection;
    private Connection connection;
    /**
     * Both ends of the range default to 0 until set.
     */
    private long startScn;
    private long endScn;
    /**
     * The filter sets start empty rather than null, keep insertion order and drop duplicates;
     * getters return the live sets so callers can add to them, and setters replace a set with the
     * caller's own instance.
     */
    private Set<String> owners = new LinkedHashSet<>();
    private Set<String> tableNames = new LinkedHashSet<>();
    private Set<String> operations = new LinkedHashSet<>();

    public LogMinerOptions() {
    }

    public LogMinerOptions(DataSource dataSource) {
        super();
        this.dataSource = dataSource;
    }

    public LogMinerOptions(Connection logMinerConnection, Connection connection) {
        super();
        this.logMinerConnection = logMinerConnection;
        this.connection = connection;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Connection getLogMinerConnection() {
        return logMinerConnection;
    }

    public void setLogMinerConnection(Connection logMinerConnection) {
        this.logMinerConnection = logMinerConnection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public long getStartScn() {
        return startScn;
    }

    public void setStartScn(long startScn) {
        this.startScn = startScn;
    }

    public long getEndScn() {
        return endScn;
    }

    public void setEndScn(long endScn) {
        this.endScn = endScn;
    }

    public Set<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(Set<String> tableNames) {
        this.tableNames = tableNames;
    }

    public Set<String> getOperations() {
        return operations;
    }

    public void setOperations(Set<String> operations) {
        this.operations = operations;
    }

    public Set<String> getOwners() {
        return owners;
    }

    public void setOwners(Set<String> owners) {
        this.owners = owners;
    }

    @Override
    public String toString() {
        // Lists only the SCN range, table names, operations and data source; owners and
        // connections are left out.
        return "LogMinerOptions [startScn=" + startScn + ", endScn=" + endScn + ", tableNames=" + tableNames + ", operations=" + operations
                + ", dataSource=" + dataSource + "]";
    }
}
