/*
 * Declares access to license data. setContent supplies a LicenseContent, and the getters expose
 * the subject, holder, issuer, validity and issue dates, consumer amount, check date, info text,
 * and validity and expiry flags.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

public interface LicenseInfo2 {
	public void setContent(LicenseContent content);
	public String getSubject();
	public X500Principal getHolder();
	public X500Principal getIssuer();
	public Date getNotBefore();
	public Date getNotAfter();
	public Date getIssueDate();
	public boolean isValid();
	public boolean isExpired();
	public int getConsumerAmount();
	public Date getCheckDate();
	public String getInfo();
}
