/*
 * Turns a batch of monitor events into one email. publish walks the events once and builds each
 * event's section from that event's own variables. It then builds one summary map from the first
 * event and overwrites the count, node and type variables with values taken over the whole batch.
 * That map fills the subject and the before and after parts of the body, with the event sections
 * placed between them. The engine must be set through setSymmetricEngine before publish is called,
 * because publish reads the variables and the mail service from it.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMailService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel named "email": sends the monitor events of a notification in one email, through the
 * mail service, to the notification's addresses. Subject and body parts are filled with the
 * variables over all events; each event gives its unresolved or resolved line and the template of
 * its monitor type ("default" when the type has none).
 */
public class NotificationEmailer implements NotificationChannel, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine symmetricEngine;

    @Override
    public void publish(Notification notification, List<MonitorEvent> eventList) {
        // The notification's expression must be an EmailExpression; any other type makes this cast
        // throw before anything is sent.
        Notification.EmailExpression expression = (Notification.EmailExpression) notification.getExpression();
        // Insertion-ordered sets drop repeats but keep the order in which values were first seen.
        // For example, events on nodes A, B and A give "A, B" and an eventNodeCount of 2.
        Set<String> nodeIds = new LinkedHashSet<String>();
        Set<String> types = new LinkedHashSet<String>();
        StringBuilder events = new StringBuilder();
        for (MonitorEvent event : eventList) {
            nodeIds.add(event.getNodeId());
            types.add(event.getType());
            Map<String, String> tokens = NotificationTokens.tokensFor(symmetricEngine, event);
            // Each section uses the tokens of its own event, so per-event values such as
            // eventValue show that event and not the first one.
            append(events, event.isResolved() ? expression.getResolved() : expression.getUnresolved(), tokens);
            String template = expression.getTemplateMap().get(event.getType());
            // A type with a null or empty template falls back to the "default" entry; if that is
            // missing too, append adds nothing.
            append(events, StringUtils.isNotEmpty(template) ? template : expression.getTemplateMap().get("default"), tokens);
        }
        // The summary map starts from the first event, so the list must hold at least one event;
        // an empty list throws here.
        Map<String, String> tokens = NotificationTokens.tokensFor(symmetricEngine, eventList.get(0));
        // These puts replace the single-event values ("1" and the first event's node and type)
        // with the totals for the whole batch.
        tokens.put("eventCount", String.valueOf(eventList.size()));
        tokens.put("eventNodeCount", String.valueOf(nodeIds.size()));
        tokens.put("eventNodeIds", StringUtils.join(nodeIds, ", "));
        tokens.put("eventTypes", StringUtils.join(types, ", "));
        StringBuilder body = new StringBuilder();
        append(body, expression.getBodyBefore(), tokens);
        body.append(events);
        append(body, expression.getBodyAfter(), tokens);
        // The mail service is looked up from the engine's extension points on each publish. The
        // addresses are joined with commas into one recipient string.
        IMailService mailService = symmetricEngine.getExtensionService().getExtensionPoint(IMailService.class);
        String error = mailService.sendEmail(FormatUtils.replaceTokens(expression.getSubject(), tokens, true),
                body.toString(), StringUtils.join(expression.getEmails(), ","));
        // A non-null return reports a failed send; it is only logged, so the caller of publish
        // never sees the failure.
        if (error != null) {
            log.warn("Failed to send notification {}: {}", notification.getNotificationId(), error);
        }
    }

    protected void append(StringBuilder text, String template, Map<String, String> tokens) {
        // A null or empty template adds nothing, not even the newline, so a missing before, after
        // or resolved part leaves no blank line.
        if (StringUtils.isNotEmpty(template)) {
            text.append(FormatUtils.replaceTokens(template, tokens, true)).append("\n");
        }
    }

    @Override
    public String getChannel() {
        return "email";
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }
}
