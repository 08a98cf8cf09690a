package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

/**
 * Base of a monitor type: check hands the monitor to evaluate, the type is named by getName, and
 * its events are never approved automatically. monitorContext is the engine the monitor runs in.
 */
public abstract class BaseMonitorExtension implements MonitorListener, ISymmetricEngineAware {

    protected ISymmetricEngine monitorContext;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.monitorContext = engine;
    }

    @Override
    public MonitorEvent check(Monitor monitor) {
        return evaluate(monitor);
    }

    @Override
    public String getMonitorType() {
        return getName();
    }

    @Override
    public boolean isAutoApproved() {
        return false;
    }

    public abstract MonitorEvent evaluate(Monitor monitor);

    public abstract String getName();

    public boolean isEnabledByDefault() {
        return true;
    }

}
