/*
 * Builds a Jakarta Mail Session from TypedProperties, connects a Transport and sends a plain text
 * message. Both send paths and testTransport report success as null and failure as a text built
 * from the exception and its cause. getSession maps smtp.* keys onto mail.<transport>.*
 * properties, so the transport name has to be the same when the session is built and when connect
 * opens it. Login happens only when smtp.auth is true, after the password passes through any
 * registered filter. Every transport opened is closed in a finally block.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.service.IMailService;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.security.ISmtpPasswordFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mail through the SMTP server that the smtp.* parameters name. The form that edits them
 * can pass its unsaved values instead, to send a test message or to test the connection.
 */
public class MailService implements IMailService, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(MailService.class);

    private ISymmetricEngine engine;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public String sendEmail(String subject, String text, String recipients) {
        // Uses the engine's saved parameters. The engine must therefore be set before this
        // overload is called.
        return sendEmail(subject, text, recipients, engine.getParameterService().getAllParameters());
    }

    @Override
    public String sendEmail(String subject, String text, String recipients, TypedProperties props) {
        // The session is built outside the try block, so a failure while reading the properties
        // reaches the caller as an exception rather than as error text.
        Session session = getSession(props);
        Transport transport = null;
        try {
            MimeMessage message = new MimeMessage(session);
            // The whole message is built before any connection is made. A malformed sender or
            // recipient address, such as an unbalanced angle bracket, fails here with an
            // AddressException and no connection is opened.
            message.setFrom(new InternetAddress(props.get("smtp.from")));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            message.setSentDate(new Date());
            message.setSubject(subject);
            message.setText(text);
            // transport is assigned only once connect succeeds. If the connection fails, close in
            // the finally block receives null and does nothing.
            transport = connect(session, props);
            transport.sendMessage(message, message.getAllRecipients());
            return null;
        } catch (MessagingException | RuntimeException e) {
            log.warn("Failed to send email to {}: {}", recipients, e.getMessage());
            return getErrorText(e);
        } finally {
            // Runs on both success and failure, so a connected transport is never left open after
            // a send.
            close(transport);
        }
    }

    @Override
    public String testTransport(TypedProperties props) {
        Transport transport = null;
        try {
            transport = connect(getSession(props), props);
            return null;
        } catch (MessagingException | RuntimeException e) {
            log.warn("Failed to connect to the mail server: {}", e.getMessage());
            return getErrorText(e);
        } finally {
            close(transport);
        }
    }

    protected Session getSession(TypedProperties props) {
        String transport = getTransportName(props);
        // For example, a transport of "smtps" gives keys such as "mail.smtps.host" and
        // "mail.smtps.port". A missing or blank smtp.transport gives "mail.smtp.".
        String prefix = "mail." + transport + ".";
        Properties mailProps = new Properties();
        // Must use the same name as getTransportName. Otherwise Jakarta Mail would read the
        // prefixed keys for a different protocol.
        mailProps.setProperty("mail.transport.protocol", transport);
        mailProps.setProperty(prefix + "host", props.get("smtp.host", ""));
        if (StringUtils.isNotBlank(props.get("smtp.port"))) {
            mailProps.setProperty(prefix + "port", props.get("smtp.port").trim());
        }
        mailProps.setProperty(prefix + "from", props.get("smtp.from", ""));
        // Both flags default to false when unset, and are written as the strings "true" or "false"
        // that Jakarta Mail expects.
        mailProps.setProperty(prefix + "starttls.enable", String.valueOf(props.is("smtp.starttls", false)));
        mailProps.setProperty(prefix + "auth", String.valueOf(props.is("smtp.auth", false)));
        if (StringUtils.isNotBlank(props.get("smtp.socket.factory.class"))) {
            mailProps.setProperty(prefix + "socketFactory.class", props.get("smtp.socket.factory.class"));
        }
        if (props.is("smtp.allow.untrusted.cert", false)) {
            // A value of "*" makes Jakarta Mail accept the server certificate for any host name.
            mailProps.setProperty(prefix + "ssl.trust", "*");
        }
        if (StringUtils.isNotBlank(props.get("smtp.ssl.protocols"))) {
            mailProps.setProperty(prefix + "ssl.protocols", props.get("smtp.ssl.protocols"));
        }
        // getInstance creates a new Session on each call, so the unsaved values from a test never
        // leak into later sends.
        return Session.getInstance(mailProps);
    }

    protected Transport connect(Session session, TypedProperties props) throws MessagingException {
        // connect throws MessagingException when no provider exists for the name or the server
        // refuses the connection. The callers turn that exception into their error text.
        Transport transport = session.getTransport(getTransportName(props));
        if (props.is("smtp.auth", false)) {
            // The user and password are read only when smtp.auth is true. Without auth, the
            // smtp.user and smtp.password keys are ignored.
            transport.connect(props.get("smtp.user"), getPassword(props));
        } else {
            transport.connect();
        }
        return transport;
    }

    protected String getTransportName(TypedProperties props) {
        // A null, empty or whitespace-only value falls back to "smtp".
        return StringUtils.defaultIfBlank(props.get("smtp.transport"), "smtp");
    }

    /**
     * A saved password may be stored encrypted, so it goes through the SMTP password filter.
     */
    protected String getPassword(TypedProperties props) {
        String password = props.get("smtp.password");
        // With no engine set, or no filter registered, the stored value is returned unchanged.
        ISmtpPasswordFilter filter = engine != null
                ? engine.getExtensionService().getExtensionPoint(ISmtpPasswordFilter.class) : null;
        if (filter != null) {
            password = filter.onSmtpPasswordRender(password);
        }
        return password;
    }

    protected String getErrorText(Exception e) {
        // For example, a failure with the message "Could not connect to SMTP host" whose cause
        // says "Connection refused" gives "Could not connect to SMTP host: Connection refused". An
        // exception with no message falls back to its simple class name.
        String text = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            text += ": " + e.getCause().getMessage();
        }
        return text;
    }

    protected void close(Transport transport) {
        if (transport != null) {
            try {
                transport.close();
            } catch (MessagingException e) {
                // A close failure is only logged, so it never replaces the result of the send or
                // the test.
                log.debug("Failed to close the mail transport", e);
            }
        }
    }

}
