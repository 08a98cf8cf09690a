/*
 * Declares a built-in extension point exposing one parameterless process method.
 */
package com.norsator.symmetric.console.service;

import org.norsator.extension.IBuiltInExtensionPoint;

public interface IProDataRefreshService extends IBuiltInExtensionPoint {

    public void process();
}
