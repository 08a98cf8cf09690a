package com.norsator.symmetric.console.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Sends monitor events at or above a severity level through one notification channel (type), for
 * the nodes it targets. The expression is stored as text; for the "log" and "email" channels it is
 * the JSON of a LogExpression or EmailExpression holding the message templates and the monitors
 * to report.
 */
public class Notification implements IModelObject {

    private static final long serialVersionUID = 1L;

    private String notificationId;

    private String externalId;

    private String nodeGroupId;

    private String targetNode;

    private String type;

    private String expression;

    private int severityLevel;

    private boolean enabled;

    private Date createTime;

    private String lastUpdateBy;

    private Date lastUpdateTime;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    /**
     * The target as chosen in the editor, or else as stored: the node group when the external id
     * is "ALL" (or unset), otherwise "<externalId> only".
     */
    public String getTargetNode() {
        if (targetNode != null) {
            return targetNode;
        }
        if (externalId == null || externalId.equals("ALL")) {
            return nodeGroupId;
        }
        return externalId + " only";
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The default template of a line per event: each per-event variable that the template editor
     * offers for it, by name.
     */
    public static final String DEFAULT_EVENT_TEMPLATE = "eventTime=$(eventTime) eventSeverityLevel=$(eventSeverityLevel) "
            + "eventMonitorId=$(eventMonitorId) eventType=$(eventType) eventNodeId=$(eventNodeId) "
            + "eventValue=$(eventValue) eventThreshold=$(eventThreshold) eventIsResolved=$(eventIsResolved)";

    /**
     * The default template of an email's subject: the variables over all its events that the
     * template editor offers for it, by name.
     */
    public static final String DEFAULT_SUMMARY_TEMPLATE = "engineName=$(engineName) eventCount=$(eventCount) "
            + "eventNodeIds=$(eventNodeIds) eventTypes=$(eventTypes)";

    /**
     * Reads the stored expression as the class for this notification's type. Text that is blank
     * or not such JSON gives a new expression with the default templates.
     */
    public Expression getExpression() {
        Class<? extends Expression> expressionClass = Expression.class;
        if ("log".equals(type)) {
            expressionClass = LogExpression.class;
        } else if ("email".equals(type)) {
            expressionClass = EmailExpression.class;
        }
        Expression parsed = null;
        if (StringUtils.isNotBlank(expression)) {
            try {
                parsed = new Gson().fromJson(expression, expressionClass);
            } catch (JsonParseException | IllegalStateException e) {
                parsed = null;
            }
        }
        if (parsed == null) {
            try {
                parsed = expressionClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return parsed;
    }

    public void setExpression(Expression expression) {
        this.expression = expression != null ? new Gson().toJson(expression) : null;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressionString() {
        return expression;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public String getSeverityLevelName() {
        String name = Monitor.getSeverityLevelNames().get(severityLevel);
        return name != null ? name : String.valueOf(severityLevel);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    @Override
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * The monitors whose events are reported; an empty list means every monitor.
     */
    public static class Expression implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> monitorIds = new ArrayList<String>();

        public List<String> getMonitorIds() {
            return monitorIds != null ? monitorIds : new ArrayList<String>();
        }

        public void setMonitorIds(Collection<String> monitorIds) {
            this.monitorIds = monitorIds != null ? new ArrayList<String>(monitorIds) : new ArrayList<String>();
        }
    }

    /**
     * Templates for the log line of an unresolved and of a resolved event.
     */
    public static class LogExpression extends Expression {

        private static final long serialVersionUID = 1L;

        private String unresolved = DEFAULT_EVENT_TEMPLATE;

        private String resolved = DEFAULT_EVENT_TEMPLATE;

        public String getUnresolved() {
            return unresolved;
        }

        public void setUnresolved(String unresolved) {
            this.unresolved = unresolved;
        }

        public String getResolved() {
            return resolved;
        }

        public void setResolved(String resolved) {
            this.resolved = resolved;
        }
    }

    /**
     * Templates for an email: subject, the body around the events, one line per unresolved or
     * resolved event, and per-monitor-type templates ("default" for the rest), sent to emails.
     */
    public static class EmailExpression extends Expression {

        private static final long serialVersionUID = 1L;

        private String subject = DEFAULT_SUMMARY_TEMPLATE;

        private String bodyBefore = "";

        private String bodyAfter = "";

        private String unresolved = DEFAULT_EVENT_TEMPLATE;

        private String resolved = DEFAULT_EVENT_TEMPLATE;

        private List<String> emails = new ArrayList<String>();

        private Map<String, String> templates = new HashMap<String, String>(Map.of("default", "eventDetails=$(eventDetails)"));

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBodyBefore() {
            return bodyBefore;
        }

        public void setBodyBefore(String bodyBefore) {
            this.bodyBefore = bodyBefore;
        }

        public String getBodyAfter() {
            return bodyAfter;
        }

        public void setBodyAfter(String bodyAfter) {
            this.bodyAfter = bodyAfter;
        }

        public String getUnresolved() {
            return unresolved;
        }

        public void setUnresolved(String unresolved) {
            this.unresolved = unresolved;
        }

        public String getResolved() {
            return resolved;
        }

        public void setResolved(String resolved) {
            this.resolved = resolved;
        }

        public List<String> getEmails() {
            return emails;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }

        public Map<String, String> getTemplateMap() {
            return templates != null ? templates : new HashMap<String, String>();
        }

        public void setTemplates(Map<String, String> templates) {
            this.templates = templates;
        }
    }
}
