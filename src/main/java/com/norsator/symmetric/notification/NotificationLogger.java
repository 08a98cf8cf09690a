/*
 * Writes monitor events to the application log as the notification channel named "log". For each
 * event it builds replacement tokens from the engine and the event, fills the resolved or
 * unresolved template of the notification's log expression, and logs the text at a level chosen by
 * severity. publish reads the engine field, so setSymmetricEngine must run first.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

import java.util.List;
import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationLogger implements NotificationChannel, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private final Logger log = LoggerFactory.getLogger(getClass());
    protected ISymmetricEngine symmetricEngine;

    @Override
    public void publish(Notification notification, List<MonitorEvent> eventList) {
        // The notification's expression must be a LogExpression; any other expression type makes
        // this cast throw ClassCastException before any event is logged.
        Notification.LogExpression logExpression = (Notification.LogExpression) notification.getExpression();

        for (MonitorEvent monitorEvent : eventList) {
            Map<String, String> replacementTokens = NotificationTokens.tokensFor(symmetricEngine, monitorEvent);

            String message;
            if (monitorEvent.isResolved()) {
                // A resolved event uses the resolved template and an open event the unresolved
                // one, with the same token map.
                message = FormatUtils.replaceTokens(logExpression.getResolved(), replacementTokens, true);
            } else {
                message = FormatUtils.replaceTokens(logExpression.getUnresolved(), replacementTokens, true);
            }

            // Severity 300 or more logs as error, 200 to 299 as warn, anything lower as info; for
            // example 250 logs a warning.
            if (monitorEvent.getSeverityLevel() >= 300) {
                log.error(message);
            } else if (monitorEvent.getSeverityLevel() >= 200) {
                log.warn(message);
            } else {
                log.info(message);
            }
        }
    }

    @Override
    public String getChannel() {
        return "log";
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }
}
