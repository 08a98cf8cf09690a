package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.MonitorEvent;

/**
 * A monitor listener that receives each event together with its Recommendation.
 */
public interface MonitorEventFilter extends MonitorListener {

	public boolean handleMonitorEvent(MonitorEvent event, Recommendation context);
	
}
