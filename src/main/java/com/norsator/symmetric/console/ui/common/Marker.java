package com.norsator.symmetric.console.ui.common;

/**
 * A marker interface.
 */
public interface Marker {
}
