/*
 * Decides whether a failure means the remote node is unreachable. A SocketTimeoutException always
 * counts; otherwise the lower-cased toString of the exception is searched for any listed
 * substring.
 */
package com.norsator.symmetric.console.remote;

import java.net.SocketTimeoutException;

public class RemoteStatusOfflineCheck {
	
	String[] OFFLINE_MESSAGES = new String[] {
			"unknownhostexception",
			"remoteendpoint unavailable",
			"timeout",
			"read timed out",
			"connect"
			};
	
	public boolean isOffline(Throwable ex){
		if (ex instanceof SocketTimeoutException){
			return true;
		}
		else {
			String exceptionMessage = ex.toString().toLowerCase();
			for (String message : OFFLINE_MESSAGES){
				if (exceptionMessage.contains(message.toLowerCase())){
					return true;
				}
			}
			return false;
		}
	}

}
