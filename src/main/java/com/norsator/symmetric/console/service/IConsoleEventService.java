/*
 * Declares an extension point that records console events and returns them filtered by a list of
 * criteria.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.ConsoleEvent;

import java.util.List;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.service.FilterCriterion;

public interface IConsoleEventService extends IExtensionPoint {

    public void addEvent(ConsoleEvent event);

    public List<ConsoleEvent> getEvents(List<FilterCriterion> filter);

}
