/*
 * Carries per-group counts for display as a serializable bean of plain fields with a getter and
 * setter each; nothing is derived or checked, so the counts read 0 until set.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;

/**
 * Counts for one node group: its nodes, their database type, and the tables it captures (source)
 * and loads (target).
 */
public class NodeGroupSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeGroupId;

    /**
     * A count of the group's nodes, not their ids.
     */
    private int nodes;

    /**
     * One database type for the whole group, as free text.
     */
    private String databaseType;

    /**
     * Counted separately from targetTableCount, so a group can both capture and load tables.
     */
    private int sourceTableCount;

    private int targetTableCount;

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public int getNodes() {
        return nodes;
    }

    public void setNodes(int nodes) {
        this.nodes = nodes;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public int getSourceTableCount() {
        return sourceTableCount;
    }

    public void setSourceTableCount(int sourceTableCount) {
        this.sourceTableCount = sourceTableCount;
    }

    public int getTargetTableCount() {
        return targetTableCount;
    }

    public void setTargetTableCount(int targetTableCount) {
        this.targetTableCount = targetTableCount;
    }

}
