/*
 * Holds one audited console action as a mutable bean, together with the fixed list of event codes
 * the console records. The list is built once when the class loads: the LinkedHashSet keeps the
 * codes in the order written and drops any repeated entry, and the unmodifiable view stops callers
 * from changing it. An event is made either empty, to be filled through setters, or with every
 * field but createTime. toString prints all fields, null ones included, on one bracketed line.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * One audited console action: who did it (userId), what it was (eventCode), the node it was done
 * at (eventNode), the nodes it concerned (sourceNode, targetNode) and a free-text value.
 */
public class ConsoleEvent implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes events serialized under the old
     * id fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every event code that the console records, offered as choices by the event filters.
     */
    private static final Collection<String> ALL_EVENT_CODES = Collections.unmodifiableCollection(
            new LinkedHashSet<String>(Arrays.asList(
            "Add Node",
            "Add Remote Node",
            "Allow Registration",
            "Approve Insight",
            "Backup Certificate & Key",
            "Cancel load",
            "Channel Created",
            "Channel Deleted",
            "Channel Modified",
            "Channels Rebalanced",
            "Clear Snapshots",
            "Clear incoming batch",
            "Clear staging for batch",
            "Clear staging",
            "Compare Cancelled",
            "Compare Requested",
            "Conflict Created",
            "Conflict Deleted",
            "Conflict Modified",
            "Console Email Changed",
            "Console Password Changed",
            "Console Password Forgot",
            "Console Password Requirements Changed",
            "Console Role Created",
            "Console Role Deleted",
            "Console Role Modified",
            "Console User Created",
            "Console User Deleted",
            "Console User Disabled",
            "Console User Disconnected",
            "Console User Enabled",
            "Console User Expired",
            "Console User Failed Login",
            "Console User Glass Break Expired",
            "Console User Glass Break Required",
            "Console User Glass Broken",
            "Console User Login",
            "Console User Logout",
            "Console User Modified",
            "Console User Reset",
            "Database Password Changed",
            "Database User Changed",
            "Delete Authority",
            "Delete Patch",
            "Deploy",
            "Deprioritize Node",
            "Dismiss Insight",
            "Download Log",
            "Download Patch",
            "Download Snapshot",
            "Download batch",
            "Download staging file",
            "Edit Parameter",
            "Edit staging file",
            "Export Authority",
            "Export Certificate",
            "Export Console Events",
            "Export JVM Threads",
            "Export License key",
            "Export Nodes",
            "Extension Created",
            "Extension Deleted",
            "Extension Modified",
            "File Capture Created",
            "File Capture Deleted",
            "File Capture Modified",
            "File Routing Created",
            "File Routing Deleted",
            "File Routing Modified",
            "Group Created",
            "Group Deleted",
            "Group Link Created",
            "Group Link Deleted",
            "Group Link Modified",
            "Group Modified",
            "Grouplet Created",
            "Grouplet Deleted",
            "Grouplet Modified",
            "Ignore incoming batch",
            "Ignore outgoing batch",
            "Ignore row in incoming batch",
            "Ignore row in outgoing batch",
            "Import Authority",
            "Import Configuration",
            "Inactivate capture for table",
            "Install License key",
            "Install Module",
            "Interrupt Process",
            "Job Created",
            "Job Deleted",
            "Job Modified",
            "Keystore Password Changed",
            "Load Filter Created",
            "Load Filter Deleted",
            "Load Filter Modified",
            "Modify Remote Node",
            "Monitor Created",
            "Monitor Deleted",
            "Monitor Modified",
            "Notification Created",
            "Notification Deleted",
            "Notification Modified",
            "Pause Node",
            "Prioritize Node",
            "REST API Key Created",
            "REST API Key Deleted",
            "Reconfigure all tables for capture",
            "Reconfigure table for capture",
            "Reject Registration",
            "Remove Module",
            "Remove Snapshot",
            "Remove staging file",
            "Reopen Registration",
            "Reset Row Statistics",
            "Resolve Monitor Event",
            "Resume Node",
            "Router Created",
            "Router Deleted",
            "Router Modified",
            "Run Job Now",
            "Save LDAP Configuration",
            "Save Mail Server Config",
            "Save SAML Configuration",
            "Send bsh",
            "Send initial load",
            "Send load",
            "Send sql",
            "Send table schema",
            "Start Job",
            "Start Node",
            "Stop Job",
            "Stop Node",
            "Table Capture Created",
            "Table Capture Deleted",
            "Table Capture Modified",
            "Table Group Created",
            "Table Group Deleted",
            "Table Group Hier Created",
            "Table Group Hier Deleted",
            "Table Group Hier Modified",
            "Table Group Modified",
            "Table Routing Created",
            "Table Routing Deleted",
            "Table Routing Modified",
            "Take Snapshot",
            "Transform Created",
            "Transform Deleted",
            "Transform Modified",
            "Undo Dismissal for Insight",
            "Uninstall Node",
            "Unregister Node",
            "Upgrade Module",
            "Upload Patch",
            "View incoming batch",
            "View outgoing batch")));

    private String userId;

    private String eventCode;

    private String eventNode;

    private String sourceNode;

    private String targetNode;

    /**
     * Free text with no format enforced here; toString prints it exactly as stored.
     */
    private String value;

    /**
     * Null after either constructor; only setCreateTime fills it.
     */
    private Date createTime;

    /**
     * Leaves every field null; the setters then fill the event in one by one.
     */
    public ConsoleEvent() {
    }

    /**
     * Sets everything but createTime, which stays null until setCreateTime is called. No argument
     * is checked, so any of them may be null.
     */
    public ConsoleEvent(String userId, String eventCode, String eventNode, String sourceNode, String targetNode,
            String value) {
        this.userId = userId;
        this.eventCode = eventCode;
        this.eventNode = eventNode;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
        this.value = value;
    }

    /**
     * Returns the same shared, read-only collection on every call, iterating in the order the
     * codes are listed. Calling add, remove or clear on it throws UnsupportedOperationException. A
     * code that is not in the list is not offered as a filter choice.
     */
    public static Collection<String> getAllEventCodes() {
        return ALL_EVENT_CODES;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventCode() {
        return eventCode;
    }

    /**
     * Stored as given: neither this setter nor the constructor checks the code against
     * getAllEventCodes, so an event can carry a code that the filters never offer.
     */
    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventNode() {
        return eventNode;
    }

    public void setEventNode(String eventNode) {
        this.eventNode = eventNode;
    }

    public String getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(String sourceNode) {
        this.sourceNode = sourceNode;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The only way createTime gets a value, since neither constructor sets it.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // A null field prints as the word null, and createTime prints through Date.toString, in
        // the JVM's default time zone. For example, an event with only userId set to admin gives
        // ConsoleEvent [userId=admin, eventCode=null, eventNode=null, sourceNode=null,
        // targetNode=null, value=null, createTime=null].
        return "ConsoleEvent [userId=" + userId + ", eventCode=" + eventCode + ", eventNode=" + eventNode
                + ", sourceNode=" + sourceNode + ", targetNode=" + targetNode + ", value=" + value + ", createTime="
                + createTime + "]";
    }
}
