/*
 * Callback contract that receives a console user once login completes.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;

public interface LoginListener {
    public void onLogin(ConsoleUser user, boolean enableLogout);
}
