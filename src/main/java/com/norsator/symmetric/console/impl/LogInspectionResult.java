/*
 * Carries the outcome of a log search back with the request that produced it.
 */
package com.norsator.symmetric.console.impl;

import java.util.List;

public class LogInspectionResult {
    private LogInspectionRequest request;
    /**
     * False when the log file could not be opened or read.
     */
    private boolean successful;
    /**
     * Equals the size of entries when produced by LogFileInspector.
     */
    private long matches;
    private List<String> entries;
    /**
     * The 19-character timestamp of the latest matching line, or null when nothing matched.
     */
    private String latestMatch;

    public LogInspectionResult(LogInspectionRequest request, boolean successful, long matches, List<String> entries, String latestMatch) {
        this.request = request;
        this.successful = successful;
        this.matches = matches;
        this.entries = entries;
        this.latestMatch = latestMatch;
    }

    public LogInspectionRequest getRequest() {
        return request;
    }

    public void setRequest(LogInspectionRequest request) {
        this.request = request;
    }

    public boolean getSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public long getMatches() {
        return matches;
    }

    public void setMatches(long matches) {
        this.matches = matches;
    }

    public List<String> getEntries() {
        return entries;
    }

    public void setEntries(List<String> entries) {
        this.entries = entries;
    }

    public String getLatestMatch() {
        return latestMatch;
    }

    public void setLatestMatch(String latestMatch) {
        this.latestMatch = latestMatch;
    }

}
