package com.norsator.symmetric.console.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What an insight monitor found (problem description) and what it proposes (action description),
 * with the options a user may approve and values the monitor keeps for handling the approval. It
 * travels as JSON in a monitor event's details. The monitor, title, category and severity come from
 * the event, and every node that raised an equal recommendation adds its event time.
 */
public class Recommendation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String problemDescription;

    private String actionDescription;

    private boolean actionable;

    private List<Option> options;

    private Map<String, Object> values = new HashMap<String, Object>();

    private String monitorId;

    private String title;

    private String category;

    private int severity;

    private Map<String, Date> nodeEventTimes = new LinkedHashMap<String, Date>();

    /**
     * For reading from JSON.
     */
    private Recommendation() {
    }

    public Recommendation(String problemDescription, String actionDescription, boolean actionable) {
        this.problemDescription = problemDescription;
        this.actionDescription = actionDescription;
        this.actionable = actionable;
    }

    /**
     * One choice offered for approval, with the value it applies.
     */
    public class Option implements Serializable {

        private static final long serialVersionUID = 1L;

        private int id;

        private String text;

        private int value;

        public Option(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public Option(int id, String text, int value) {
            this(id, text);
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return text;
        }
    }

    public String getProblemDescription() {
        return problemDescription;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public boolean isActionable() {
        return actionable;
    }

    /**
     * An actionable recommendation with at least one option can be approved.
     */
    public boolean isApprovable() {
        return actionable && options != null && !options.isEmpty();
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    private Option getOption(int id) {
        if (options != null) {
            for (Option option : options) {
                if (option.getId() == id) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * The value of the option with this id, 0 when there is none.
     */
    public int getOptionValue(int id) {
        Option option = getOption(id);
        return option != null ? option.value : 0;
    }

    /**
     * The text of the option with this id, null when there is none.
     */
    public String getOptionDescription(int id) {
        Option option = getOption(id);
        return option != null ? option.getLabel() : null;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * 100 (info), 200 (warning) or 300 (error).
     */
    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public int getSeverityRank() {
        return severity;
    }

    public Map<String, Date> getNodeEventTimes() {
        return nodeEventTimes;
    }

    public List<String> getNodeIds() {
        return new ArrayList<String>(nodeEventTimes.keySet());
    }

    public void addNodeEvent(String nodeId, Date eventTime) {
        nodeEventTimes.put(nodeId, eventTime);
    }

    public void removeNodeEvent(String nodeId) {
        nodeEventTimes.remove(nodeId);
    }

    public void clearNodeEvents() {
        nodeEventTimes.clear();
    }

    /**
     * The latest event time of any node, null when there is none.
     */
    public Date getMostRecentEventTime() {
        Date mostRecent = null;
        for (Date eventTime : nodeEventTimes.values()) {
            if (eventTime != null && (mostRecent == null || eventTime.after(mostRecent))) {
                mostRecent = eventTime;
            }
        }
        return mostRecent;
    }

    public Date getLastEventTime() {
        return getMostRecentEventTime();
    }

    /**
     * Recommendations are equal when the same monitor reports the same problem and action, so the
     * nodes that raised it share one entry.
     */
    @Override
    public int hashCode() {
        return Objects.hash(monitorId, problemDescription, actionDescription);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Recommendation)) {
            return false;
        }
        Recommendation other = (Recommendation) obj;
        return Objects.equals(monitorId, other.monitorId)
                && Objects.equals(problemDescription, other.problemDescription)
                && Objects.equals(actionDescription, other.actionDescription);
    }
}
