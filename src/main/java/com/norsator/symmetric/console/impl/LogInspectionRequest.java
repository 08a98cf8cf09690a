/*
 * Holds the parameters of one log search: which log to read, an optional time window, an optional
 * substring and a match limit.
 */
package com.norsator.symmetric.console.impl;

import java.util.Date;

public class LogInspectionRequest {

    /**
     * Each value needs a path in LogFileInspector.getLogFilePath, or the inspection fails.
     */
    public enum LogType {
        WRAPPER
    }

    private LogType logType;
    /**
     * Null leaves that end of the range open.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Null or empty matches every timestamped line.
     */
    private String searchString;
    /**
     * The search stops after this many matches; 0 or less means no limit.
     */
    private long limitMatches;

    public LogInspectionRequest(LogType logType, Date startDate, Date endDate, String searchString, long limitMatches) {
        this.logType = logType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.searchString = searchString;
        this.limitMatches = limitMatches;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public long getLimitMatches() {
        return limitMatches;
    }

    public void setLimitMatches(long limitMatches) {
        this.limitMatches = limitMatches;
    }

}
