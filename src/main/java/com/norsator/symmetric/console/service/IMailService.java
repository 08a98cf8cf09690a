package com.norsator.symmetric.console.service;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;

public interface IMailService extends IBuiltInExtensionPoint {

	/**
	 * Both send overloads and testTransport return a String result.
	 */
	public String sendEmail(String from, String to, String subject);
	
	public String sendEmail(String from, String to, String subject, TypedProperties props);
	
	public String testTransport(TypedProperties props);

}
