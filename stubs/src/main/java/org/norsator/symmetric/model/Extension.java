/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;

public class Extension implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String extensionId;

    protected String extensionType = EXTENSION_TYPE_JAVA;

    protected String interfaceName;

    protected String nodeGroupId = "ALL";

    protected boolean enabled = true;

    protected int extensionOrder = 1;

    protected String extensionText;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public static final String EXTENSION_TYPE_JAVA = "java";

    public static final String EXTENSION_TYPE_BSH = "bsh";

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getExtensionOrder() {
        return extensionOrder;
    }

    public void setExtensionOrder(int extensionOrder) {
        this.extensionOrder = extensionOrder;
    }

    public String getExtensionText() {
        return extensionText;
    }

    public void setExtensionText(String extensionText) {
        this.extensionText = extensionText;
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
