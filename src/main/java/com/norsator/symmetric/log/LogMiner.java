/*
 * Extends LogReader with a setter for the trigger map that filters mined changes.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.LogReader;

import java.util.Map;

public interface LogMiner extends LogReader {
    
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap);
}
