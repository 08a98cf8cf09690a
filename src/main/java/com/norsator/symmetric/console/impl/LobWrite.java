/*
 * Mutable holder for one large-object write: the owner, table and column it targets, the data as a
 * string, a hex flag and a where clause, filled through the full constructor or the no-argument
 * constructor plus setters.
 */
package com.norsator.symmetric.console.impl;

public class LobWrite {
    private String owner;
    private String tableName;
    private String columnName;
    private String data;
    /**
     * Only stored and returned through isHex and setHex; nothing in this class reads it.
     */
    private boolean isHex;
    /**
     * Kept as a plain string; this class neither builds nor checks it.
     */
    private String where;

    public LobWrite() {

    }

    public LobWrite(String owner, String tableName, String columnName, String data, boolean isHex,
            String where) {
        this.owner = owner;
        this.tableName = tableName;
        this.columnName = columnName;
        this.data = data;
        this.isHex = isHex;
        this.where = where;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public boolean isHex() {
        return isHex;
    }

    public void setHex(boolean isHex) {
        this.isHex = isHex;
    }

    /**
     * Prints owner, table, column and data only, so two writes that differ just in the hex flag or
     * where clause print the same.
     */
    @Override
    public String toString() {
        return "LobWrite [owner=" + owner + ", tableName=" + tableName + ", columnName=" + columnName
                + ", data=" + data + "]";
    }

}
