/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class TriggerRouterGrouplet implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String groupletId;

    protected String triggerId;

    protected String routerId;

    protected AppliesWhen appliesWhen = AppliesWhen.B;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public enum AppliesWhen {
        B, S, T
    }

    public String getGroupletId() {
        return groupletId;
    }

    public void setGroupletId(String groupletId) {
        this.groupletId = groupletId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public AppliesWhen getAppliesWhen() {
        return appliesWhen;
    }

    public void setAppliesWhen(AppliesWhen appliesWhen) {
        this.appliesWhen = appliesWhen;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }
}
