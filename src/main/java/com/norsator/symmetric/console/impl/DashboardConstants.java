/*
 * Package defaults: an interval of 300 seconds and a count of 30; the private constructor prevents
 * instances.
 */
package com.norsator.symmetric.console.impl;

public final class DashboardConstants {
    protected static final int DEFAULT_INTERVAL_SECONDS = 300;
    
    protected static final int DEFAULT_COUNT = 30;

    private DashboardConstants() {
    }
}
