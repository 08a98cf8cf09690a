/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Grouplet implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String groupletId;

    protected String description;

    protected GroupletLinkPolicy groupletLinkPolicy = GroupletLinkPolicy.I;

    protected List<GroupletLink> groupletLinks = new ArrayList<>();

    protected List<TriggerRouterGrouplet> triggerRouterGrouplets = new ArrayList<>();

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public enum GroupletLinkPolicy {
        I, E
    }

    public String getGroupletId() {
        return groupletId;
    }

    public void setGroupletId(String groupletId) {
        this.groupletId = groupletId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GroupletLinkPolicy getGroupletLinkPolicy() {
        return groupletLinkPolicy;
    }

    public void setGroupletLinkPolicy(GroupletLinkPolicy groupletLinkPolicy) {
        this.groupletLinkPolicy = groupletLinkPolicy;
    }

    public List<GroupletLink> getGroupletLinks() {
        return groupletLinks;
    }

    public void setGroupletLinks(List<GroupletLink> groupletLinks) {
        this.groupletLinks = groupletLinks;
    }

    public List<TriggerRouterGrouplet> getTriggerRouterGrouplets() {
        return triggerRouterGrouplets;
    }

    public void setTriggerRouterGrouplets(List<TriggerRouterGrouplet> triggerRouterGrouplets) {
        this.triggerRouterGrouplets = triggerRouterGrouplets;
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
