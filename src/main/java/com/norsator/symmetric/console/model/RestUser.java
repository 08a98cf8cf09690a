/*
 * Carries one REST key's listing as a model object with a getter and setter per field; besides the
 * two constructors nothing sets or checks a value, and the create and update times come through
 * the IModelObject overrides.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;

/**
 * One REST API key as listed from the REST properties file: the stored key (a hash), its access
 * level, and the app name and description kept beside it.
 */
public class RestUser implements IModelObject {

    private static final long serialVersionUID = 1L;

    /**
     * The hash as stored, held as given; nothing here hashes or compares it.
     */
    private String key;

    private String accessLevel;

    private String appName;

    private String description;

    private Date createTime;

    private Date lastUpdateTime;

    private String lastUpdateBy;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public RestUser() {
    }

    /**
     * Sets only the key and access level; app name, description and the update fields stay null
     * until their setters run.
     */
    public RestUser(String key, String accessLevel) {
        this.key = key;
        this.accessLevel = accessLevel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the field as set; nothing here fills it in.
     */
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
