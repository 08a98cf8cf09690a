/*
 * Declares a built-in extension point that queues a background refresh listener task on behalf of
 * a console controller.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.ui.common.ConsoleController;

import org.norsator.extension.IBuiltInExtensionPoint;

public interface IBackgroundNoHangupService extends IBuiltInExtensionPoint {

    public void queueWork(final BackgroundRefreshListener<? extends Object> task,
            ConsoleController controller);
}
