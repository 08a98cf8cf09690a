/*
 * Callback contract through which a listener is handed BatchStatus values.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.remote.BatchStatus;

public interface BatchStatusListener {

	public void onMessage(BatchStatus status);

}
