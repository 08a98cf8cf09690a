/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class FileTriggerRouter implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected FileTrigger fileTrigger = new FileTrigger();

    protected Router router = new Router();

    protected boolean enabled = true;

    protected boolean initialLoadEnabled = true;

    protected String targetBaseDir;

    protected FileConflictStrategy conflictStrategy = FileConflictStrategy.SOURCE_WINS;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public FileTriggerRouter() {
    }

    public FileTriggerRouter(FileTrigger fileTrigger, Router router) {
        this.fileTrigger = fileTrigger;
        this.router = router;
    }

    public String getTriggerId() {
        return fileTrigger == null ? null : fileTrigger.getTriggerId();
    }

    public void setTriggerId(String triggerId) {
        if (fileTrigger == null) {
            fileTrigger = new FileTrigger();
        }
        fileTrigger.setTriggerId(triggerId);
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

    public String getConflictStrategyString() {
        return conflictStrategy == null ? null : conflictStrategy.name();
    }

    public void setConflictStrategyString(String value) {
        this.conflictStrategy = StringUtils.isBlank(value) ? null : FileConflictStrategy.valueOf(value);
    }

    public FileTrigger getFileTrigger() {
        return fileTrigger;
    }

    public void setFileTrigger(FileTrigger fileTrigger) {
        this.fileTrigger = fileTrigger;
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

    public boolean isInitialLoadEnabled() {
        return initialLoadEnabled;
    }

    public void setInitialLoadEnabled(boolean initialLoadEnabled) {
        this.initialLoadEnabled = initialLoadEnabled;
    }

    public String getTargetBaseDir() {
        return targetBaseDir;
    }

    public void setTargetBaseDir(String targetBaseDir) {
        this.targetBaseDir = targetBaseDir;
    }

    public FileConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(FileConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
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
