/*
 * Holds the state shared by all wizard screens: routers, tables chosen per router, the screen
 * built for each router, forward and reverse initial-load groups and nodes, and option flags.
 * Getters return the stored collections themselves, so a screen that adds to them changes the
 * shared state, while setters replace the reference. Most collections start empty, but
 * triggerRouters and routers stay null until set.
 */
package com.norsator.symmetric.console.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.Router;

public class WizardContext {
    /**
     * Stays null until setTriggerRouters is called, so readers must check for null before using
     * it.
     */
    private Map<Router, Set<Table>> triggerRouters;

    /**
     * A HashMap keyed by Router, so Router's equals and hashCode decide whether two routers share
     * one screen entry.
     */
    protected Map<Router, WizardScreen> triggerRouterScreens = new HashMap<>();
    
    /**
     * Names are kept in a HashSet, so adding the same string twice keeps one entry.
     */
    protected Set<String> triggerTablesUsed = new HashSet<>();
    
    protected Set<String> initialLoadGroups = new HashSet<>();

    protected Set<String> reverseInitialLoadGroups = new HashSet<>();
    
    protected Set<Node> initialLoadNodes = new HashSet<>();
    
    protected Set<Node> reverseInitialLoadNodes = new HashSet<>();
    
    protected List<Router> routers;
    
    /**
     * Set by the constructor and changeable later through setAutoCreateMode.
     */
    protected boolean autoCreateMode = false;
    
    /**
     * skipForeignKeyCheck and bidirectional both start false; BidirectionalScreen sets
     * bidirectional from the user's choice.
     */
    protected boolean skipForeignKeyCheck;
    
    protected boolean bidirectional;
    
    /**
     * Maps one string to another; empty until filled or replaced through the setter.
     */
    protected Map<String, String> tableTimeBasedColumns = new HashMap<>();

    public WizardContext(boolean autoCreateMode) {
        this.autoCreateMode = autoCreateMode;
    }

    public Map<Router, Set<Table>> getTriggerRouters() {
        return triggerRouters;
    }

    public void setTriggerRouters(Map<Router, Set<Table>> triggerRouters) {
        this.triggerRouters = triggerRouters;
    }
    
    public Map<Router, WizardScreen> getTriggerRouterScreens() {
        return triggerRouterScreens;
    }

    public void setTriggerRouterScreens(Map<Router, WizardScreen> triggerRouterScreens) {
        this.triggerRouterScreens = triggerRouterScreens;
    }

    public Set<String> getTriggerTablesUsed() {
        return triggerTablesUsed;
    }

    public void setTriggerTablesUsed(Set<String> triggerTablesUsedInWizard) {
        this.triggerTablesUsed = triggerTablesUsedInWizard;
    }

    public Set<String> getInitialLoadGroups() {
        return initialLoadGroups;
    }

    public void setInitialLoadGroups(Set<String> initialLoadGroups) {
        this.initialLoadGroups = initialLoadGroups;
    }

    public Set<String> getReverseInitialLoadGroups() {
        return reverseInitialLoadGroups;
    }

    public void setReverseInitialLoadGroups(Set<String> reverseInitalLoadGroups) {
        this.reverseInitialLoadGroups = reverseInitalLoadGroups;
    }

    public Set<Node> getInitialLoadNodes() {
        return initialLoadNodes;
    }

    public void setInitialLoadNodes(Set<Node> initialLoadNodes) {
        this.initialLoadNodes = initialLoadNodes;
    }

    public Set<Node> getReverseInitialLoadNodes() {
        return reverseInitialLoadNodes;
    }

    public void setReverseInitialLoadNodes(Set<Node> reverseInitialLoadNodes) {
        this.reverseInitialLoadNodes = reverseInitialLoadNodes;
    }

    public List<Router> getRouters() {
        return routers;
    }

    public void setRouters(List<Router> newRouters) {
        this.routers = newRouters;
    }

    public void setAutoCreateMode(boolean autoCreateMode) {
        this.autoCreateMode = autoCreateMode;
    }
    
    public boolean isAutoCreateMode() {
        return autoCreateMode;
    }
    
    public boolean isSkipForeignKeyCheck() {
        return skipForeignKeyCheck;
    }

    public void setSkipForeignKeyCheck(boolean skippedForeignKeyCheck) {
        this.skipForeignKeyCheck = skippedForeignKeyCheck;
    }
    
    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }
    
    public Map<String, String> getTableTimeBasedColumns() {
        return tableTimeBasedColumns;
    }

    public void setTableTimeBasedColumns(Map<String, String> tableTimeBasedColumnMap) {
        this.tableTimeBasedColumns = tableTimeBasedColumnMap;
    }
}
