/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class FileSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String triggerId;

    protected String routerId;

    protected String relativeDir;

    protected String fileName;

    protected String channelId;

    protected String reloadChannelId;

    protected LastEventType lastEventType;

    protected long crc32Checksum;

    protected long oldCrc32Checksum;

    protected long fileSize;

    protected long oldFileSize;

    protected long fileModifiedTime;

    protected long oldLastModifiedTime;

    protected String lastUpdateBy;

    protected Date lastUpdateTime;

    protected Date createTime;

    public enum LastEventType {
        CREATE, MODIFY, DELETE, SEED
    }

    public FileSnapshot() {
    }

    public FileSnapshot(FileTriggerRouter fileTriggerRouter, java.io.File file, LastEventType lastEventType, boolean useCrc) {
        this.triggerId = fileTriggerRouter.getTriggerId();
        this.routerId = fileTriggerRouter.getRouterId();
        this.channelId = fileTriggerRouter.getFileTrigger().getChannelId();
        this.reloadChannelId = fileTriggerRouter.getFileTrigger().getReloadChannelId();
        String baseDir = fileTriggerRouter.getFileTrigger().getBaseDir();
        String parent = file.getParent() == null ? "" : file.getParent().replace('\\', '/');
        if (baseDir != null && parent.startsWith(baseDir.replace('\\', '/'))) {
            parent = parent.substring(baseDir.length());
        }
        this.relativeDir = StringUtils.isBlank(parent) ? "." : StringUtils.removeStart(parent, "/");
        this.fileName = file.getName();
        this.fileSize = file.length();
        this.fileModifiedTime = file.lastModified();
        this.lastEventType = lastEventType;
        this.lastUpdateTime = new Date();
        this.createTime = new Date();
    }

    public String getPath() {
        return relativeDir + "/" + fileName;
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

    public String getRelativeDir() {
        return relativeDir;
    }

    public void setRelativeDir(String relativeDir) {
        this.relativeDir = relativeDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public LastEventType getLastEventType() {
        return lastEventType;
    }

    public void setLastEventType(LastEventType lastEventType) {
        this.lastEventType = lastEventType;
    }

    public long getCrc32Checksum() {
        return crc32Checksum;
    }

    public void setCrc32Checksum(long crc32Checksum) {
        this.crc32Checksum = crc32Checksum;
    }

    public long getOldCrc32Checksum() {
        return oldCrc32Checksum;
    }

    public void setOldCrc32Checksum(long oldCrc32Checksum) {
        this.oldCrc32Checksum = oldCrc32Checksum;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getOldFileSize() {
        return oldFileSize;
    }

    public void setOldFileSize(long oldFileSize) {
        this.oldFileSize = oldFileSize;
    }

    public long getFileModifiedTime() {
        return fileModifiedTime;
    }

    public void setFileModifiedTime(long fileModifiedTime) {
        this.fileModifiedTime = fileModifiedTime;
    }

    public long getOldLastModifiedTime() {
        return oldLastModifiedTime;
    }

    public void setOldLastModifiedTime(long oldLastModifiedTime) {
        this.oldLastModifiedTime = oldLastModifiedTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
