/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TriggerRouter implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected Trigger trigger = new Trigger();

    protected Router router = new Router();

    protected boolean enabled = true;

    protected int initialLoadOrder = 1;

    protected String initialLoadSelect;

    protected String initialLoadDeleteStmt;

    protected boolean pingBackEnabled;

    protected String dataRefreshType;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public TriggerRouter() {
    }

    public TriggerRouter(Trigger trigger, Router router) {
        this.trigger = trigger;
        this.router = router;
    }

    public String getTriggerId() {
        return trigger == null ? null : trigger.getTriggerId();
    }

    public void setTriggerId(String triggerId) {
        if (trigger == null) {
            trigger = new Trigger();
        }
        trigger.setTriggerId(triggerId);
    }

    public String getRouterId() {
        return router == null ? null : router.getRouterId();
    }

    public void setRouterId(String routerId) {
        if (router == null) {
            router = new Router();
        }
        router.setRouterId(routerId);
    }

    public TriggerRouter copy() {
        TriggerRouter copy = new TriggerRouter(trigger, router);
        copy.enabled = enabled;
        copy.initialLoadOrder = initialLoadOrder;
        copy.initialLoadSelect = initialLoadSelect;
        copy.initialLoadDeleteStmt = initialLoadDeleteStmt;
        copy.pingBackEnabled = pingBackEnabled;
        copy.dataRefreshType = dataRefreshType;
        copy.createTime = createTime;
        copy.lastUpdateTime = lastUpdateTime;
        copy.lastUpdateBy = lastUpdateBy;
        return copy;
    }

    public String getTargetCatalog(String defaultCatalog, TriggerHistory triggerHistory) {
        if (router != null && StringUtils.isNotBlank(router.getTargetCatalogName())) {
            return router.getTargetCatalogName();
        }
        if (router != null && router.isUseSourceCatalogSchema() && triggerHistory != null) {
            return triggerHistory.getSourceCatalogName();
        }
        return defaultCatalog;
    }

    public String getTargetSchema(String defaultSchema, TriggerHistory triggerHistory) {
        if (router != null && StringUtils.isNotBlank(router.getTargetSchemaName())) {
            return router.getTargetSchemaName();
        }
        if (router != null && router.isUseSourceCatalogSchema() && triggerHistory != null) {
            return triggerHistory.getSourceSchemaName();
        }
        return defaultSchema;
    }

    public String getTargetTable(TriggerHistory triggerHistory) {
        if (router != null && StringUtils.isNotBlank(router.getTargetTableName())) {
            return router.getTargetTableName();
        }
        if (triggerHistory != null) {
            return triggerHistory.getSourceTableName();
        }
        return trigger == null ? null : trigger.getSourceTableName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TriggerRouter)) {
            return false;
        }
        TriggerRouter other = (TriggerRouter) obj;
        return Objects.equals(getTriggerId(), other.getTriggerId()) && Objects.equals(getRouterId(), other.getRouterId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTriggerId(), getRouterId());
    }

    @Override
    public String toString() {
        return getTriggerId() + ":" + getRouterId();
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public Router getRouter() {
        return router;
    }

    public void setRouter(Router router) {
        this.router = router;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getInitialLoadOrder() {
        return initialLoadOrder;
    }

    public void setInitialLoadOrder(int initialLoadOrder) {
        this.initialLoadOrder = initialLoadOrder;
    }

    public String getInitialLoadSelect() {
        return initialLoadSelect;
    }

    public void setInitialLoadSelect(String initialLoadSelect) {
        this.initialLoadSelect = initialLoadSelect;
    }

    public String getInitialLoadDeleteStmt() {
        return initialLoadDeleteStmt;
    }

    public void setInitialLoadDeleteStmt(String initialLoadDeleteStmt) {
        this.initialLoadDeleteStmt = initialLoadDeleteStmt;
    }

    public boolean isPingBackEnabled() {
        return pingBackEnabled;
    }

    public void setPingBackEnabled(boolean pingBackEnabled) {
        this.pingBackEnabled = pingBackEnabled;
    }

    public String getDataRefreshType() {
        return dataRefreshType;
    }

    public void setDataRefreshType(String dataRefreshType) {
        this.dataRefreshType = dataRefreshType;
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
