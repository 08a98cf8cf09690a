/*
 * Mutable holder of every choice made across the load wizard's screens: source and target nodes,
 * full or partial load, the before-load option and custom SQL, selected tables, channel, reload
 * selection, and the missing-load and from-outgoing flags. The wizard creates or receives one
 * instance and passes it to each screen, so a value set on one screen is what later screens read.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableSelect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.Node;

public class LoadDataWizardModel {

    protected List<Node> sourceNodes;
    protected List<Node> targetNodes;

    /**
     * A Boolean rather than a boolean, so null can mean no choice made yet, apart from true and
     * false.
     */
    Boolean fullLoad;
    boolean missingLoad;
    String beforeOption;
    String customBeforeSql;
    Set<TableSelect> tablesSelected;
    String channelSelected;
    String reloadSelect;
    /**
     * Starts true; only setFromOutgoing changes it.
     */
    boolean fromOutgoing = true;

    public String getBeforeOption() {
        return beforeOption;
    }

    public void setBeforeOption(String beforeOption) {
        this.beforeOption = beforeOption;
    }

    public List<Node> getSourceNodes() {
        return sourceNodes;
    }

    public void setSourceNodes(List<Node> sourceNodes) {
        this.sourceNodes = sourceNodes;
    }

    public List<Node> getTargetNodes() {
        return targetNodes;
    }

    public void setTargetNodes(List<Node> targetNodes) {
        this.targetNodes = targetNodes;
    }

    /**
     * Returns the group id of the last node in the list, or an empty string when the list is
     * empty; nodes in groups A then B give "B". The list must be set first, because the loop
     * dereferences it.
     */
    public String getTargetNodeGroupId() {
        String targetNodeGroupId = "";
        for(Node n : this.getTargetNodes()) {
            targetNodeGroupId = n.getNodeGroupId();
        }
        return targetNodeGroupId;
    }

    /**
     * Follows the same last-node rule as getTargetNodeGroupId, and sourceNodes must likewise be
     * set before it is called.
     */
    public String getSourceNodeGroupId() {
        String sourceNodeGroupId = "";
        for(Node n : this.getSourceNodes()) {
            sourceNodeGroupId = n.getNodeGroupId();
        }
        return sourceNodeGroupId;
    }

    public Boolean getFullLoad() {
        return fullLoad;
    }

    public void setFullLoad(Boolean fullLoad) {
        this.fullLoad = fullLoad;
    }

    public Set<TableSelect> getTablesSelected() {
        // A new empty set is returned without being stored, so additions to it are lost until
        // setTablesSelected is called.
        if(tablesSelected == null) {
            return new HashSet<TableSelect>();
        }
        return tablesSelected;
    }

    public void setTablesSelected(Set<TableSelect> tablesSelected) {
        this.tablesSelected = tablesSelected;
    }

    public String getCustomBeforeSql() {
        return customBeforeSql;
    }

    public void setCustomBeforeSql(String customBeforeSql) {
        this.customBeforeSql = customBeforeSql;
    }

    public boolean isMissingLoad() {
        return missingLoad;
    }

    public void setMissingLoad(boolean missingLoad) {
        this.missingLoad = missingLoad;
    }

    public String getChannelSelected() {
        return channelSelected;
    }

    public void setChannelSelected(String channelSelected) {
        this.channelSelected = channelSelected;
    }

    public String getReloadSelect() {
        return reloadSelect;
    }

    public void setReloadSelect(String reloadSelect) {
        this.reloadSelect = reloadSelect;
    }

    public boolean isFromOutgoing() {
        return fromOutgoing;
    }

    public void setFromOutgoing(boolean fromOutgoing) {
        this.fromOutgoing = fromOutgoing;
    }
}
