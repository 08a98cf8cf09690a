/*
 * Shows a certificate as five label and value rows: subject, issuer, key type, and the start and
 * end of its validity period. The constructor builds the rows once, with labels taken from the
 * controller's messages. setValues later fills the value spans and records whether the current
 * time falls inside the validity window. isValid and getSubject read those results back. Only
 * X.509 certificates are shown; any other kind leaves everything as it was.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

@SuppressWarnings("serial")
public class CertificateInfoLayout extends VerticalLayout {
    private static final long serialVersionUID = 1L;
    protected ConsoleController controller;
    protected Span subject = new Span();
    protected Span issuer = new Span();
    protected Span keyType = new Span();
    protected Span effective = new Span();
    protected Span expiration = new Span();
    /**
     * Set only by setValues; stays false until an X.509 certificate has been given.
     */
    protected boolean isValid;

    public CertificateInfoLayout(ConsoleController controller) {
        this.controller = controller;
        setSpacing(true);
        setMargin(true);
        add(new HorizontalLayout(boldSpan(controller.getMessage("Subject:")), subject));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Issuer:")), issuer));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Key Type:")), keyType));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Effective Date:")), effective));
        add(new HorizontalLayout(boldSpan(controller.getMessage("Expiration Date:")), expiration));
    }

    /**
     * Label cell for a row; the fixed 128px width keeps the value spans of all five rows lined up.
     */
    protected Span boldSpan(String text) {
        Span span = new Span(text);
        span.setClassName("bold");
        span.setWidth("128px");
        return span;
    }

    public void setValues(Certificate cert) {
        // Certificates that are not X.509 are ignored, so the earlier text and isValid stay
        // unchanged.
        if (cert instanceof X509Certificate x509) {
            // The distinguished name comes with bare commas, so a space is added after each one:
            // CN=a,O=b shows as CN=a, O=b.
            subject.setText(x509.getSubjectX500Principal().getName().replace(",", ", "));
            issuer.setText(x509.getIssuerX500Principal().getName().replace(",", ", "));
            effective.setText(ButtonFactory.formatDate(controller, x509.getNotBefore()));
            expiration.setText(ButtonFactory.formatDate(controller, x509.getNotAfter()));
            Date now = new Date();
            // Both bounds are inclusive, so a certificate whose notAfter equals the current
            // instant still counts as valid.
            isValid = now.compareTo(x509.getNotBefore()) >= 0 && now.compareTo(x509.getNotAfter()) <= 0;
            PublicKey pubKey = x509.getPublicKey();
            // Key size is the bit length of the RSA modulus or of the DSA prime p; any other key
            // algorithm leaves keyType with its previous text.
            if (pubKey instanceof RSAPublicKey rsaPk) {
                keyType.setText("RSA " + rsaPk.getModulus().bitLength() + "-bit");
            } else if (pubKey instanceof DSAPublicKey dsaPk) {
                keyType.setText("DSA " + dsaPk.getParams().getP().bitLength() + "-bit");
            }
        }
    }

    public String getSubject() {
        return subject.getText();
    }

    public boolean isValid() {
        return isValid;
    }
}
