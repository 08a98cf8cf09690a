/*
 * Represents a table chosen for selection, backed by either a TriggerRouter or a TriggerHistory,
 * plus the select text for its initial load. The catalog, schema and table getters read from the
 * history when one is set and otherwise from the router's trigger. Either a history or a router
 * with a trigger must therefore be present before they are called. Tables can be matched by full
 * name ignoring case, or sorted by table name.
 */
package com.norsator.symmetric.console.model;

import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public class TableSelect implements Comparable<TableSelect> {
    
    protected TriggerRouter triggerRouter;
    protected TriggerHistory triggerHistory;
    protected String initialLoadSelect = "";

    
    
    /**
     * Leaves both sources null; set one before calling any name getter, or that getter throws a
     * NullPointerException.
     */
    public TableSelect() {
    }
    
    public TableSelect(TriggerRouter triggerRouter) {
        this.triggerRouter = triggerRouter;
    }
    
    public TableSelect(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }
    
    public String getSourceTableName() {
        if (triggerHistory != null) {
            return triggerHistory.getSourceTableName();
        } else {
            return triggerRouter.getTrigger().getSourceTableName();
        }
    }

    public String getSourceCatalogName() {
        if (triggerHistory != null) {
            return triggerHistory.getSourceCatalogName();
        } else {
            return triggerRouter.getTrigger().getSourceCatalogName();
        }
    }

    public String getSourceSchemaName() {
        if (triggerHistory != null) {
            return triggerHistory.getSourceSchemaName();
        } else {
            return triggerRouter.getTrigger().getSourceSchemaName();
        }
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public void setTriggerRouter(TriggerRouter triggerRouter) {
        this.triggerRouter = triggerRouter;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }

    public String getInitialLoadSelect() {
        return initialLoadSelect;
    }

    public void setInitialLoadSelect(String initialLoadSelect) {
        this.initialLoadSelect = initialLoadSelect;
    }
    
    /**
     * Compares catalog, schema and table in turn, each ignoring case, with two null names counting
     * as equal; for example, SALES.Orders matches sales.ORDERS.
     */
    public boolean equalsByName(TableSelect other) {
        if(this == other) {
            return true;
        }
        
        if(other == null) {
            return false;
        }
        
        if(!Strings.CI.equals(getSourceCatalogName(), other.getSourceCatalogName())) {
            return false;
        }
        
        if(!Strings.CI.equals(getSourceSchemaName(), other.getSourceSchemaName())) {
            return false;
        }
        
        if(!Strings.CI.equals(getSourceTableName(), other.getSourceTableName())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Orders by table name only, ignoring case, so tables of the same name in different schemas or
     * catalogs compare as equal.
     */
    @Override
    public int compareTo(TableSelect other) {
        return getSourceTableName().compareToIgnoreCase(other.getSourceTableName());    
    }

}
