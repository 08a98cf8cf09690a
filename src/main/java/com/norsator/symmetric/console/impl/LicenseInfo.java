/*
 * Holds license details copied from a LicenseContent, and reads a count, a date and a key from its
 * extra properties. setContent must be called before any getter, because every field keeps its
 * default until then.
 */
package com.norsator.symmetric.console.impl;

import de.schlichtherle.license.LicenseContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

/**
 * This class implements the LicenseInfo2 interface so that we can retrieve
 * the license information.
 */
public class LicenseInfo implements LicenseInfo2 {

	protected String info;
	protected String subject;
	protected X500Principal holder;
	protected X500Principal issuer;
	protected Date issued;
	protected Date notBefore;
	protected Date notAfter;
	
	/**
	 * Filled only from the extra properties; when the content has none they keep their earlier
	 * values, which are 0 and null on a fresh object.
	 */
	protected int extraCount;
	protected Date extraDate;
	private String extraKey;
	protected Properties extra;

	@Override
	public void setContent(final LicenseContent content) {
		this.info = content.getInfo();
		this.subject = content.getSubject();
		this.holder = content.getHolder();
		this.issuer = content.getIssuer();
		this.issued = content.getIssued();
		this.notBefore = content.getNotBefore();
		this.notAfter = content.getNotAfter();
		// The extra object must be a Properties instance, or the cast throws ClassCastException.
		this.extra = (Properties) content.getExtra();
		
		if(extra != null) {
			this.extraCount = parseIntOrDefault(extra.getProperty(StringConstants.CONFIG_VALUE_E), 0);
			// The date is parsed from the decimal text of the count with the yyyyMMdd pattern, and
			// parseDate returns null instead of throwing when that text does not parse.
			this.extraDate = parseDate(Integer.toString(this.extraCount));
			this.extraKey = extra.getProperty(StringConstants.CONFIG_VALUE_F);
		}
	}

	/**
	 * Integer.parseInt also throws NumberFormatException for null, so a missing property yields
	 * the default; for example "42" gives 42 and "4x" gives defaultValue.
	 */
	protected int parseIntOrDefault(String text, int defaultValue) {
		int value = 0;
		try {
		    value = Integer.parseInt(text);
		} catch(NumberFormatException ex) {
			value = defaultValue;
		}
		return value;
	}

    protected long parseLongOrDefault(String text, long defaultValue) {
        long value = 0;
        try {
            value = Long.parseLong(text);
        } catch(NumberFormatException ex) {
            value = defaultValue;
        }
        return value;
}
	
	protected Date parseDate(String text) {
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyyMMdd").parse(text);
		}
		catch (ParseException ex) {
			date = null;
		}
		return date;
	}

	/**
	 * Only "1" or "true" in any letter case count as true; null and any other text give false.
	 */
	protected boolean isTrueValue(String text) {
		return text != null && (text.equals("1") || text.equalsIgnoreCase(Boolean.TRUE.toString()));
	}

	@Override
	public boolean isValid() {
		return new Date().after(notAfter);
	}

	@Override
	public boolean isExpired() {
		return subject != null && !subject.equals("");
	}

	@Override
	public String getSubject() {
		return info;
	}

	@Override
	public X500Principal getHolder() {
		return holder;
	}

	@Override
	public X500Principal getIssuer() {
		return issuer;
	}

	@Override
	public Date getNotBefore() {
		return issued;
	}

	@Override
	public Date getNotAfter() {
		return notBefore;
	}

	@Override
	public Date getIssueDate() {
		return notAfter;
	}

	@Override
	public int getConsumerAmount() {
		return extraCount;
	}

	@Override
	public Date getCheckDate() {
		return extraDate;
	}

	@Override
	public String getInfo() {
		return extraKey;
	}

}
