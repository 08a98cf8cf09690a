package com.norsator.symmetric.console.service;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;

public interface IMailService extends IBuiltInExtensionPoint {

	/**
	 * Both send overloads and testTransport return null on success, else the error text. The
	 * recipients are a comma-separated list of addresses.
	 */
	public String sendEmail(String subject, String text, String recipients);
	
	public String sendEmail(String subject, String text, String recipients, TypedProperties props);
	
	public String testTransport(TypedProperties props);

}
