/*
 * Declares a one-method callback that receives the ConsoleView it is invoked with.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleView;

public interface Callback {
    public void invoke(ConsoleView consoleView);
}
