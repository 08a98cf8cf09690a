package com.norsator.symmetric.security;

import com.norsator.symmetric.console.model.ConsoleEvent;

import org.norsator.extension.IExtensionPoint;

/**
 * Extension point for components that react to console events.
 */
public interface IConsoleEventListener extends IExtensionPoint
{
    /**
     * Handles a console event.
     * @param event The console event
     */
    void handleEvent(ConsoleEvent event);
}
