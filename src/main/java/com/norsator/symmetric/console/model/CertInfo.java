/*
 * Turns a certificate and its alias into display fields: a short name, the subject and issuer
 * names, the validity dates and a key type label. Only X509 certificates are read; for any other
 * kind, every field except alias stays null. The setters let callers overwrite any derived field
 * afterwards.
 */
package com.norsator.symmetric.console.model;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class CertInfo {
	private String alias;
	private String name;
	private String subject;
	private String issuer;
	private Date effective;
	private Date expiration;
	private String keyType;

	public CertInfo(Certificate cert, String alias) {
		this.alias = alias;
		if (cert instanceof X509Certificate) {
			X509Certificate x509 = (X509Certificate) cert;

			subject = x509.getSubjectX500Principal().getName();
			// The name falls back from CN to OU to O, and then to the full subject string when
			// none of those is present.
			name = parseRdn(x509, "CN");
			if (name == null) {
				name = parseRdn(x509, "OU");
				if (name == null) {
					name = parseRdn(x509, "O");
					if (name == null) {
						name = subject;
					}
				}
			}
			issuer = x509.getIssuerX500Principal().getName();
			effective = x509.getNotBefore();
			expiration = x509.getNotAfter();
			PublicKey pubKey = x509.getPublicKey();
			// RSA reports the modulus size and DSA the size of its prime P, so a 2048-bit modulus
			// gives "RSA 2048-bit". Elliptic curve keys get a fixed label, and any other key type
			// leaves keyType null.
			if (pubKey instanceof RSAPublicKey) {
				RSAPublicKey rsaPk = (RSAPublicKey)pubKey;
				keyType = "RSA " + rsaPk.getModulus().bitLength() + "-bit";
			} else if (pubKey instanceof DSAPublicKey) {
				DSAPublicKey dsaPk = (DSAPublicKey)pubKey;
				keyType = "DSA " + dsaPk.getParams().getP().bitLength() + "-bit";
			} else if (pubKey instanceof ECPublicKey) {
				keyType = "Elliptic Curve";
			}
		}
	}

	/**
	 * Matching is case-insensitive and the loop does not stop early, so when several RDNs share
	 * the type, the last one in getRdns order wins. An unparseable name yields null, which sends
	 * the constructor on to the next fallback.
	 */
	private String parseRdn(X509Certificate x509, String type) {
		String rdnValue = null;
		try {
			LdapName dn = new LdapName(x509.getSubjectX500Principal().getName());
			for (Rdn rdn : dn.getRdns()) {
				if (rdn.getType().equalsIgnoreCase(type)) {
					rdnValue = rdn.getValue().toString();
				}
			}
		} catch (InvalidNameException e) {
		}
		return rdnValue;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public Date getEffective() {
		return effective;
	}

	public void setEffective(Date effective) {
		this.effective = effective;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
}
