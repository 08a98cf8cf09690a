package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ICompareService;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.Node;

/**
 * Mutable settings shared by the compare wizard screens. The fields are package-private, so
 * classes in this package can read or set them without the accessors.
 */
public class CompareWizardContext {
    protected List<Node> sourceNodes;
    protected List<Node> targetNodes;
    Set<TableSelect> tablesSelected;
    /**
     * Starts true. Every other flag starts false, the scales start at 0 and the references start
     * at null until a screen sets them.
     */
    boolean fromOutgoing = true;
    boolean compareAllTables;
    boolean levelRowCounts;
    int decimalScale;
    int timestampScale;
    int realScale;
    boolean ignoreInFlight;
    Timestamp scheduleTime;
    String checksumAlgorithm;
    ICompareService compareService;
    boolean useChunking;
    boolean excludeSurrogate;

    /**
     * @return the compareService
     */
    public ICompareService getCompareService() {
        return compareService;
    }

    /**
     * @param compareService the compareService to set
     */
    public void setCompareService(ICompareService compareService) {
        this.compareService = compareService;
    }

    /**
     * @return the checksumAlgorithm
     */
    public String getChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    /**
     * @param checksumAlgorithm the checksumAlgorithm to set
     */
    public void setChecksumAlgorithm(String checksumAlgorithm) {
        this.checksumAlgorithm = checksumAlgorithm;
    }

    /**
     * @return the scheduleTime
     */
    public Timestamp getScheduleTime() {
        return scheduleTime;
    }

    /**
     * @param scheduleTime the scheduleTime to set
     */
    public void setScheduleTime(Timestamp scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    /**
     * @return the ignoreInFlight
     */
    public boolean isIgnoreInFlight() {
        return ignoreInFlight;
    }

    /**
     * @param ignoreInFlight the ignoreInFlight to set
     */
    public void setIgnoreInFlight(boolean ignoreInFlight) {
        this.ignoreInFlight = ignoreInFlight;
    }

    /**
     * @return the useChunking
     */
    public boolean isUseChunking() {
        return useChunking;
    }

    /**
     * @param useChunking the useChunking to set
     */
    public void setUseChunking(boolean useChunking) {
        this.useChunking = useChunking;
    }

    /**
     * @return the decimalScale
     */
    public int getDecimalScale() {
        return decimalScale;
    }

    /**
     * @param decimalScale the decimalScale to set
     */
    public void setDecimalScale(int decimalScale) {
        this.decimalScale = decimalScale;
    }

    /**
     * @return the compareAllTables
     */
    public boolean isCompareAllTables() {
        return compareAllTables;
    }

    /**
     * @param compareAllTables the compareAllTables to set
     */
    public void setCompareAllTables(boolean compareAllTables) {
        this.compareAllTables = compareAllTables;
    }

    /**
     * @return the levelRowCounts
     */
    public boolean isLevelRowCounts() {
        return levelRowCounts;
    }

    /**
     * @param levelIsRowCounts the levelRowCounts to set
     */
    public void setLevelRowCounts(boolean levelIsRowCounts) {
        this.levelRowCounts = levelIsRowCounts;
    }

    /**
     * @return the sourceNodes
     */
    public List<Node> getSourceNodes() {
        return sourceNodes;
    }

    /**
     * @param sourceNodes the sourceNodes to set
     */
    public void setSourceNodes(List<Node> sourceNodes) {
        this.sourceNodes = sourceNodes;
    }

    /**
     * @return the targetNodes
     */
    public List<Node> getTargetNodes() {
        return targetNodes;
    }

    /**
     * @param targetNodes the targetNodes to set
     */
    public void setTargetNodes(List<Node> targetNodes) {
        this.targetNodes = targetNodes;
    }

    /**
     * @return the targetNodeGroupId
     */
    public String getTargetNodeGroupId() {
        // Returns the group of the last target node, so nodes in groups a then b give b, and an
        // empty list gives "". setTargetNodes must be called first, because iterating a null list
        // throws NullPointerException.
        String targetNodeGroupId = "";
        for (Node n : this.getTargetNodes()) {
            targetNodeGroupId = n.getNodeGroupId();
        }
        return targetNodeGroupId;
    }

    /**
     * @return the sourceNodeGroupId
     */
    public String getSourceNodeGroupId() {
        // Same rule for source nodes: the last node's group wins, an empty list gives "", and
        // sourceNodes must already be set.
        String sourceNodeGroupId = "";
        for (Node n : this.getSourceNodes()) {
            sourceNodeGroupId = n.getNodeGroupId();
        }
        return sourceNodeGroupId;
    }

    /**
     * @return the tablesSelected
     */
    public Set<TableSelect> getTablesSelected() {
        // When unset, this returns a new empty set that is not stored, so anything added to it is
        // lost. Store selections with setTablesSelected.
        if (tablesSelected == null) {
            return new HashSet<TableSelect>();
        }
        return tablesSelected;
    }

    /**
     * @param tablesSelected the tablesSelected to set
     */
    public void setTablesSelected(Set<TableSelect> tablesSelected) {
        this.tablesSelected = tablesSelected;
    }

    /**
     * @return the fromOutgoing
     */
    public boolean isFromOutgoing() {
        return fromOutgoing;
    }

    /**
     * @param fromOutgoing the fromOutgoing to set
     */
    public void setFromOutgoing(boolean fromOutgoing) {
        this.fromOutgoing = fromOutgoing;
    }

    /**
     * @return the timestampScale
     */
    public int getTimestampScale() {
        return timestampScale;
    }

    /**
     * @param timestampScale the timestampScale to set
     */
    public void setTimestampScale(int timestampScale) {
        this.timestampScale = timestampScale;
    }

    /**
     * @return the realScale
     */
    public int getRealScale() {
        return realScale;
    }

    /**
     * @param realScale the realScale to set
     */
    public void setRealScale(int realScale) {
        this.realScale = realScale;
    }

    public boolean isExcludeSurrogate() {
        return excludeSurrogate;
    }

    public void setExcludeSurrogate(boolean excludeSurrogate) {
        this.excludeSurrogate = excludeSurrogate;
    }

}
