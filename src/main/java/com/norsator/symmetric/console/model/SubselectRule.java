/*
 * Subset rule carrying a subselect text alongside the table set and name kept by
 * AbstractSubsetRule; the constructor passes those two up and stores the subselect unchecked.
 */
package com.norsator.symmetric.console.model;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;

import java.util.Set;

public class SubselectRule extends AbstractSubsetRule {

    /** The name of the router type for the subselect method */
    public static final transient String ROUTER_TYPE = "subselect";

    private String subselect;

    public SubselectRule(Set<ConfigCanvasTable> tableSet, String name, String subselect) {
	super(tableSet, name);
	this.subselect = subselect;
    }

    public String getSubselect() {
        return subselect;
    }

    public void setSubselect(String subselect) {
        this.subselect = subselect;
    }

}
