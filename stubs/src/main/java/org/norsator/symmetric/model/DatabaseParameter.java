/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class DatabaseParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String key;

    protected String value;

    protected String externalId = "ALL";

    protected String nodeGroupId = "ALL";

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public DatabaseParameter() {
    }

    public DatabaseParameter(String key, String value, String externalId, String nodeGroupId) {
        this.key = key;
        this.value = value;
        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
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
