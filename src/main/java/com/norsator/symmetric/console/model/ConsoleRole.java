/*
 * Describes one console role by id and description, with an optional parent role id and the audit
 * fields that IModelObject exposes. Only the id and the description are set at construction;
 * parentRoleId, createTime, lastUpdateTime and lastUpdateBy stay null until they are set. No
 * equals or hashCode is defined, so two role objects with the same id are distinct in collections.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;

public class ConsoleRole implements IModelObject {

    private static final long serialVersionUID = 1L;

    private String roleId;

    private String roleDescription;

    private String parentRoleId;

    private Date createTime;

    private Date lastUpdateTime;

    private String lastUpdateBy;

    public ConsoleRole(String roleId, String roleDescription) {
        this.roleId = roleId;
        this.roleDescription = roleDescription;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }

    /**
     * Null when no parent was set; nothing in this class checks that the id names an existing role
     * or that the parent chain ends.
     */
    public String getParentRoleId() {
        return parentRoleId;
    }

    public void setParentRoleId(String parentRoleId) {
        this.parentRoleId = parentRoleId;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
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
