/*
 * Callback that receives either a string message or an exception.
 */
package com.norsator.symmetric.console.remote;

public interface IMessageHandler {

	public void onMessage(String message);
	
	public void onError(Exception ex);
}
