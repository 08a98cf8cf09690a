/*
 * Searches a log file for lines that start with a timestamp, fall inside an optional date range
 * and optionally contain a search string. inspect maps the log type to a path, opens the file and
 * passes the reader to scanLog. scanLog returns the matching lines, their count and the latest
 * matching timestamp. Any failure gives an unsuccessful result with no entries.
 */
package com.norsator.symmetric.console.impl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileInspector {
    private static final Logger logger = LoggerFactory.getLogger(LogFileInspector.class);
    /**
     * SimpleDateFormat is not thread-safe, so scanLog builds its own instance from this pattern.
     */
    protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static LogInspectionResult inspect(LogInspectionRequest request) {
        // Null for any type without a path; the FileReader then fails and the catch below returns
        // an unsuccessful result.
        String logFilePath = getLogFilePath(request.getLogType());
        try (BufferedReader logFileReader = new BufferedReader(new FileReader(logFilePath))) {
            return scanLog(request, logFileReader);
        } catch (Exception e) {
            logger.warn("Failed to inspect the {} file because: {} {}", logFilePath, e.getClass().getName(), e.getMessage() == null ? "" : ": " + e.getMessage());
            return new LogInspectionResult(request, false, 0, new ArrayList<String>(), null);
        }
    }

    protected static LogInspectionResult scanLog(LogInspectionRequest request, BufferedReader logFileReader) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat(timestampFormat.toPattern());
        // Bounds are formatted in the log's pattern so that plain string comparison gives
        // chronological order; both ends are inclusive to the second.
        String startDate = request.getStartDate() != null ? format.format(request.getStartDate()) : null;
        String endDate = request.getEndDate() != null ? format.format(request.getEndDate()) : null;
        String searchString = request.getSearchString();
        long limitMatches = request.getLimitMatches();

        List<String> entries = new ArrayList<>();
        String latestMatchString = null;

        String line = null;
        while ((line = logFileReader.readLine()) != null) {
            // The timestamp is the first 19 characters; shorter lines, and lines whose start does
            // not parse such as stack trace lines, are skipped.
            if ((StringUtils.isEmpty(searchString) || line.contains(searchString)) && line.length() >= 20) {
                String dateString = line.substring(0, 19);
                try {
                    format.parse(dateString); // Parse only to check
                } catch (ParseException e) {
                    continue;
                }
                if ((startDate == null || dateString.compareTo(startDate) >= 0) && (endDate == null || dateString.compareTo(endDate) <= 0)) {
                    entries.add(line);
                    // Tracks the greatest timestamp, not the last one read, so lines out of order
                    // still give the latest.
                    if (latestMatchString == null || dateString.compareTo(latestMatchString) > 0) {
                        latestMatchString = dateString;
                    }
                    // The size is at least 1 here, so a limit of 0 or less never matches and every
                    // line is scanned.
                    if (entries.size() == limitMatches) {
                        break;
                    }
                }
            }
        }

        return new LogInspectionResult(request, true, entries.size(), entries, latestMatchString);
    }

    public static String getLogFilePath(LogInspectionRequest.LogType logType) {
        // WRAPPER maps to a path relative to the working directory.
        switch (logType) {
        case WRAPPER:
            return "logs/wrapper.log";
        default:
            return null;
        }
    }
}
