/*
 * Callback contract through which a listener is handed BatchStatistics messages.
 */
package com.norsator.symmetric.console.impl;

public interface StatusListener {

    public void onMessage(BatchStatistics message);

}
