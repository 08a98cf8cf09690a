/*
 * Subset rule that adds four names to the table set and rule name kept by AbstractSubsetRule: a
 * lookup table, a lookup column, an external id column and a replicated column. ROUTER_TYPE holds
 * the router type string this kind of rule maps to.
 */
package com.norsator.symmetric.console.model;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;

import java.util.Set;

public class LookupRule extends AbstractSubsetRule {

    /** The name of the router type for lookup tables */
    public static final transient String ROUTER_TYPE = "lookuptable";

    private String lookupTableName;
    private String lookupColumnName;
    private String externalIdColumnName;
    private String replicatedColumnName;

    /**
     * Passes the table set and name to the superclass first, as Java requires, then stores the
     * four table and column names exactly as given, without checks.
     */
    public LookupRule(Set<ConfigCanvasTable> tableSet, String name,
	    String lookupTableName, String lookupColumnName,
	    String externalIdColumnName, String replicatedColumnName) {
	super(tableSet, name);
	this.lookupTableName = lookupTableName;
	this.lookupColumnName = lookupColumnName;
	this.externalIdColumnName = externalIdColumnName;
	this.replicatedColumnName = replicatedColumnName;
    }

    public String getLookupTableName() {
	return lookupTableName;
    }

    public void setLookupTableName(String lookupTableName) {
	this.lookupTableName = lookupTableName;
    }

    public String getLookupColumnName() {
	return lookupColumnName;
    }

    public void setLookupColumnName(String lookupColumnName) {
	this.lookupColumnName = lookupColumnName;
    }

    public String getExternalIdColumnName() {
	return externalIdColumnName;
    }

    public void setExternalIdColumnName(String externalIdColumnName) {
	this.externalIdColumnName = externalIdColumnName;
    }

    public String getReplicatedColumnName() {
	return replicatedColumnName;
    }

    public void setReplicatedColumnName(String replicatedColumnName) {
	this.replicatedColumnName = replicatedColumnName;
    }

}
