/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;

/**
 * Holds the engines that this web application runs, by engine name.
 */
public class SymmetricEngineHolder {

    private final Map<String, ISymmetricEngine> engines = new LinkedHashMap<>();

    private boolean multiServerMode = true;

    public Map<String, ISymmetricEngine> getEngines() {
        return engines;
    }

    public boolean isMultiServerMode() {
        return multiServerMode;
    }

    public void setMultiServerMode(boolean multiServerMode) {
        this.multiServerMode = multiServerMode;
    }

    public boolean areEnginesConfigured() {
        return !engines.isEmpty();
    }

    public int getEngineCount() {
        return engines.size();
    }
}
