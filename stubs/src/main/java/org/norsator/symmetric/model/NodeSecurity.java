/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class NodeSecurity implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;

    protected String nodePassword;

    protected boolean registrationEnabled;

    protected Date registrationTime;

    protected boolean initialLoadEnabled;

    protected Date initialLoadTime;

    protected boolean revInitialLoadEnabled;

    protected Date revInitialLoadTime;

    protected long initialLoadId;

    protected long revInitialLoadId;

    protected String createdAtNodeId;

    protected int failedLogins;

    protected Date registrationNotBefore;

    protected Date registrationNotAfter;

    public NodeSecurity() {
    }

    /**
     * Whether the node has registered at least once.
     */
    public boolean hasRegistered() {
        return registrationTime != null;
    }

    public NodeSecurity(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodePassword() {
        return nodePassword;
    }

    public void setNodePassword(String nodePassword) {
        this.nodePassword = nodePassword;
    }

    public boolean isRegistrationEnabled() {
        return registrationEnabled;
    }

    public void setRegistrationEnabled(boolean registrationEnabled) {
        this.registrationEnabled = registrationEnabled;
    }

    public Date getRegistrationTime() {
        return registrationTime;
    }

    public void setRegistrationTime(Date registrationTime) {
        this.registrationTime = registrationTime;
    }

    public boolean isInitialLoadEnabled() {
        return initialLoadEnabled;
    }

    public void setInitialLoadEnabled(boolean initialLoadEnabled) {
        this.initialLoadEnabled = initialLoadEnabled;
    }

    public Date getInitialLoadTime() {
        return initialLoadTime;
    }

    public void setInitialLoadTime(Date initialLoadTime) {
        this.initialLoadTime = initialLoadTime;
    }

    public boolean isRevInitialLoadEnabled() {
        return revInitialLoadEnabled;
    }

    public void setRevInitialLoadEnabled(boolean revInitialLoadEnabled) {
        this.revInitialLoadEnabled = revInitialLoadEnabled;
    }

    public Date getRevInitialLoadTime() {
        return revInitialLoadTime;
    }

    public void setRevInitialLoadTime(Date revInitialLoadTime) {
        this.revInitialLoadTime = revInitialLoadTime;
    }

    public long getInitialLoadId() {
        return initialLoadId;
    }

    public void setInitialLoadId(long initialLoadId) {
        this.initialLoadId = initialLoadId;
    }

    public long getRevInitialLoadId() {
        return revInitialLoadId;
    }

    public void setRevInitialLoadId(long revInitialLoadId) {
        this.revInitialLoadId = revInitialLoadId;
    }

    public String getCreatedAtNodeId() {
        return createdAtNodeId;
    }

    public void setCreatedAtNodeId(String createdAtNodeId) {
        this.createdAtNodeId = createdAtNodeId;
    }

    public int getFailedLogins() {
        return failedLogins;
    }

    public void setFailedLogins(int failedLogins) {
        this.failedLogins = failedLogins;
    }

    public Date getRegistrationNotBefore() {
        return registrationNotBefore;
    }

    public void setRegistrationNotBefore(Date registrationNotBefore) {
        this.registrationNotBefore = registrationNotBefore;
    }

    public Date getRegistrationNotAfter() {
        return registrationNotAfter;
    }

    public void setRegistrationNotAfter(Date registrationNotAfter) {
        this.registrationNotAfter = registrationNotAfter;
    }
}
