/*
 * Mutable record of one sent message: its id, send and receive times, and the IMessageHandler and
 * SessionEndpoint tied to it. Setters do no checks, and every field stays null until set.
 */
package com.norsator.symmetric.console.remote;

import java.util.Date;

public class MessageContext {
	
	private String messageId;
	private Date sendTime;
	/**
	 * Field and accessors keep the spelling receieve, so renaming it changes the public getter and
	 * setter names.
	 */
	private Date receieveTime;
	private IMessageHandler messageHandler;
	private SessionEndpoint sessionEndpoint;
	
	public String getMessageId() {
		return messageId;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public Date getSendTime() {
		return sendTime;
	}
	
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}
	
	public Date getReceieveTime() {
		return receieveTime;
	}
	
	public void setReceieveTime(Date receieveTime) {
		this.receieveTime = receieveTime;
	}

	public IMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setMessageHandler(IMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public SessionEndpoint getSessionEndpoint() {
		return sessionEndpoint;
	}

	public void setSessionEndpoint(SessionEndpoint sessionEndpoint) {
		this.sessionEndpoint = sessionEndpoint;
	}
}
