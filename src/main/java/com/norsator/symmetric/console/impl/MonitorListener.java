/*
 * Contract for a monitor: check turns a Monitor into a MonitorEvent, getMonitorType names the
 * monitor, and isAutoApproved tells whether its events are approved automatically.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import org.norsator.extension.IExtensionPoint;

public interface MonitorListener extends IExtensionPoint {

    public MonitorEvent check(Monitor monitor);

    public boolean isAutoApproved();

    public String getMonitorType();
}
