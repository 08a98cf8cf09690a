/*
 * Holds one console login: the client's address, host and user agent, the Vaadin session it runs
 * in, the login time and, once set, the console user. Last-activity values are read live from the
 * Vaadin session's last request timestamp, while the login time stays fixed. Two instances are
 * equal when their wrapped sessions share an id, or, failing that, when user id, remote address
 * and login time all match.
 */
package com.norsator.symmetric.console.model;

import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppSession implements Serializable {
	private static final long serialVersionUID = 1L;

	private ConsoleUser user;
	private String remoteAddress;
	private String remoteHost;
	private String userAgent;
	private VaadinSession vaadinSession;
	private Date loginTime;
	
	/**
	 * The user is not set here, so setUser must be called before getUserId, getName or the equals
	 * fallback, since each of them dereferences it.
	 */
	public AppSession(String remoteAddress, String remoteHost, VaadinSession session, String userAgent, Date loginTime) {
		super();
		this.remoteAddress = remoteAddress;
		this.remoteHost = remoteHost;
		this.vaadinSession = session;
		this.loginTime = loginTime;
		this.userAgent = userAgent;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || (!(obj instanceof AppSession))) {
			return false;
		} else {
			AppSession otherSession = (AppSession) obj;
			// Session ids are compared only when both sides have an underlying session; otherwise
			// the three-field match decides.
			if (vaadinSession.getSession() != null && otherSession.getVaadinSession().getSession() != null) {
				return vaadinSession.getSession().getId().equals(((AppSession)obj).vaadinSession.getSession().getId());
			} else {
				return (this.user.getUserId().equals(otherSession.user.getUserId()) &&
							this.remoteAddress.equals(otherSession.remoteAddress) &&
							this.loginTime.equals(otherSession.loginTime));
			}
		}
	}

	public void setUser(ConsoleUser user) {
		this.user = user;
	}

	public ConsoleUser getUser() {
		return user;
	}

	public String getUserId() {
		return user.getUserId();
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}
	
	public String getRemoteHost() {
		return remoteHost;
	}
	
	public Date getLastActivity() {
		return new Date(vaadinSession.getLastRequestTimestamp());
	}
	
	public String getLastActivityString() {
		Date date = new Date(vaadinSession.getLastRequestTimestamp());
		// hh is the 12-hour clock and aa the AM/PM marker, so 13:05:09 renders as 01:05:09 PM; a
		// new formatter per call keeps concurrent callers from sharing one SimpleDateFormat.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
		return dateFormat.format(date);
	}

	public Date getLoginTime() {
		return loginTime;
	}
	
	public String getLoginTimeString() {
		Date date = loginTime;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");
		return dateFormat.format(date);
	}


	public String getUserAgent() {
		return userAgent;
	}

	public VaadinSession getVaadinSession() {
		return vaadinSession;
	}

	public String getName() {
		return user.getLastName() + ", " + user.getFirstName();
	}
}
