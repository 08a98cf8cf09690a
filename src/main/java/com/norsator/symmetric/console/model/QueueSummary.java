/*
 * Tracks progress through a set of batches: processed and total batch counts, the current and
 * overall data counts, start and end times, and the table being handled. Progress is derived three
 * ways: as a fraction, as a percent string and as a count string.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

public class QueueSummary {

    private String label;

    private int processedBatches;

    private int totalBatches;

    private long currentDataCount;

    private long dataCount;

    private Date startTime;

    private Date endTime;

    private String currentTableName;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getProcessedBatches() {
        return processedBatches;
    }

    public void setProcessedBatches(int processedBatches) {
        this.processedBatches = processedBatches;
    }

    public int getTotalBatches() {
        return totalBatches;
    }

    public void setTotalBatches(int totalBatches) {
        this.totalBatches = totalBatches;
    }

    /**
     * Returns processed divided by total as a fraction, or 0.0 when the total is zero so nothing
     * is divided by zero; 3 of 4 batches gives 0.75.
     */
    public Double getProgress() {
        return totalBatches == 0 ? 0 : (double) processedBatches / (double) totalBatches;
    }

    /**
     * Rounds to a whole percent: 2 of 3 batches is 0.6667, shown as 67%.
     */
    public String getProgressPercent() {
        return String.format("%.0f", getProgress() * 100) + "%";
    }

    public String getProgressNumbers() {
        return getProcessedBatches() + " / " + getTotalBatches();
    }

    /**
     * Compares the counts only, so a summary with 0 of 0 batches counts as complete.
     */
    public boolean isComplete() {
        return getProcessedBatches() == getTotalBatches();
    }

    public long getCurrentDataCount() {
        return currentDataCount;
    }

    public void setCurrentDataCount(long currentDataCount) {
        this.currentDataCount = currentDataCount;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getCurrentTableName() {
        return currentTableName;
    }

    public void setCurrentTableName(String currentTableName) {
        this.currentTableName = currentTableName;
    }

}
