/*
 * Builds a monitor event whose value is the number of matches for "java.lang.OutOfMemoryError"
 * that the log inspector finds in the wrapper log over the last 24 hours; the monitor stays off
 * unless it is enabled.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.norsator.extension.IBuiltInExtensionPoint;

public class JvmOutOfMemoryMonitor extends BaseMonitorExtension implements IBuiltInExtensionPoint{

    protected final static long ONE_DAY_MILLIS = 1000L * 60 * 60 * 24;
    
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public MonitorEvent evaluate(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        LogInspectionResult result = LogFileInspector.inspect(new LogInspectionRequest(
                LogInspectionRequest.LogType.WRAPPER, new Date(System.currentTimeMillis() - ONE_DAY_MILLIS), null,
                "java.lang.OutOfMemoryError", 0L));
        // A failed inspection yields 0, which is the same value as a day with no match at all.
        event.setValue(result.getSuccessful() ? result.getMatches() : 0L);
        return event;
    }

    @Override
    public String getName() {
        return "jvmOutOfMemoryMonitor";
    }

	@Override
	public boolean isEnabledByDefault() {
	    return false;
	}

}
