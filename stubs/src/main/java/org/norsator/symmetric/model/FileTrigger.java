/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class FileTrigger implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String triggerId;

    protected String channelId = "filesync";

    protected String reloadChannelId = "filesync_reload";

    protected String baseDir;

    protected boolean recurse = true;

    protected String includesFiles;

    protected String excludesFiles;

    protected boolean syncOnCreate = true;

    protected boolean syncOnModified = true;

    protected boolean syncOnDelete = true;

    protected boolean syncOnCtlFile;

    protected boolean deleteAfterSync;

    protected String beforeCopyScript;

    protected String afterCopyScript;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    /**
     * A filter on file names: any of the comma separated include wildcards (all files when none)
     * and none of the exclude wildcards.
     */
    public org.apache.commons.io.filefilter.IOFileFilter createIOFileFilter() {
        org.apache.commons.io.filefilter.IOFileFilter filter = org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE;
        if (StringUtils.isNotBlank(includesFiles)) {
            filter = org.apache.commons.io.filefilter.WildcardFileFilter.builder().setWildcards(split(includesFiles)).get();
        }
        if (StringUtils.isNotBlank(excludesFiles)) {
            filter = filter.and(org.apache.commons.io.filefilter.WildcardFileFilter.builder().setWildcards(split(excludesFiles)).get().negate());
        }
        return filter;
    }

    protected static String[] split(String wildcards) {
        String[] parts = wildcards.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    @Override
    public String toString() {
        return triggerId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getReloadChannelId() {
        return reloadChannelId;
    }

    public void setReloadChannelId(String reloadChannelId) {
        this.reloadChannelId = reloadChannelId;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public String getIncludesFiles() {
        return includesFiles;
    }

    public void setIncludesFiles(String includesFiles) {
        this.includesFiles = includesFiles;
    }

    public String getExcludesFiles() {
        return excludesFiles;
    }

    public void setExcludesFiles(String excludesFiles) {
        this.excludesFiles = excludesFiles;
    }

    public boolean isSyncOnCreate() {
        return syncOnCreate;
    }

    public void setSyncOnCreate(boolean syncOnCreate) {
        this.syncOnCreate = syncOnCreate;
    }

    public boolean isSyncOnModified() {
        return syncOnModified;
    }

    public void setSyncOnModified(boolean syncOnModified) {
        this.syncOnModified = syncOnModified;
    }

    public boolean isSyncOnDelete() {
        return syncOnDelete;
    }

    public void setSyncOnDelete(boolean syncOnDelete) {
        this.syncOnDelete = syncOnDelete;
    }

    public boolean isSyncOnCtlFile() {
        return syncOnCtlFile;
    }

    public void setSyncOnCtlFile(boolean syncOnCtlFile) {
        this.syncOnCtlFile = syncOnCtlFile;
    }

    public boolean isDeleteAfterSync() {
        return deleteAfterSync;
    }

    public void setDeleteAfterSync(boolean deleteAfterSync) {
        this.deleteAfterSync = deleteAfterSync;
    }

    public String getBeforeCopyScript() {
        return beforeCopyScript;
    }

    public void setBeforeCopyScript(String beforeCopyScript) {
        this.beforeCopyScript = beforeCopyScript;
    }

    public String getAfterCopyScript() {
        return afterCopyScript;
    }

    public void setAfterCopyScript(String afterCopyScript) {
        this.afterCopyScript = afterCopyScript;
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
