/*
 * No-op IMessageHandler that ignores every message and every error.
 */
package com.norsator.symmetric.console.remote;

public class DefaultMessageHandler implements IMessageHandler {

	@Override
	public void onMessage(String message) {
	}
	
	@Override
	public void onError(Exception ex) {
	}
}
