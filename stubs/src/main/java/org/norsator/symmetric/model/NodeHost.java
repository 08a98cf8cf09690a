/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class NodeHost implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;

    protected String hostName;

    protected String instanceId;

    protected String ipAddress;

    protected String osUser;

    protected String osName;

    protected String osArch;

    protected String osVersion;

    protected int availableProcessors;

    protected long freeMemoryBytes;

    protected long totalMemoryBytes;

    protected long maxMemoryBytes;

    protected String javaVersion;

    protected String javaVendor;

    protected String jdbcVersion;

    protected String symmetricVersion;

    protected String timezoneOffset;

    protected Date heartbeatTime;

    protected Date lastRestartTime;

    protected Date createTime;

    public NodeHost() {
    }

    public NodeHost(String nodeId, String instanceId) {
        this.nodeId = nodeId;
        this.instanceId = instanceId;
        refresh();
    }

    /**
     * Sets the instance id and fills the host facts from this JVM; the platform is not read.
     */
    public void refresh(org.norsator.db.platform.IDatabasePlatform platform, String instanceId) {
        this.instanceId = instanceId;
        refresh();
    }

    /**
     * Fills the host facts from this JVM.
     */
    public void refresh() {
        try {
            java.net.InetAddress address = java.net.InetAddress.getLocalHost();
            hostName = address.getHostName();
            ipAddress = address.getHostAddress();
        } catch (Exception e) {
            hostName = "localhost";
            ipAddress = "127.0.0.1";
        }
        Runtime runtime = Runtime.getRuntime();
        osUser = System.getProperty("user.name");
        osName = System.getProperty("os.name");
        osArch = System.getProperty("os.arch");
        osVersion = System.getProperty("os.version");
        availableProcessors = runtime.availableProcessors();
        freeMemoryBytes = runtime.freeMemory();
        totalMemoryBytes = runtime.totalMemory();
        maxMemoryBytes = runtime.maxMemory();
        javaVersion = System.getProperty("java.version");
        javaVendor = System.getProperty("java.vendor");
        symmetricVersion = org.norsator.symmetric.Version.version();
        timezoneOffset = java.time.ZonedDateTime.now().getOffset().getId();
        heartbeatTime = new Date();
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public void setAvailableProcessors(int availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    public long getFreeMemoryBytes() {
        return freeMemoryBytes;
    }

    public void setFreeMemoryBytes(long freeMemoryBytes) {
        this.freeMemoryBytes = freeMemoryBytes;
    }

    public long getTotalMemoryBytes() {
        return totalMemoryBytes;
    }

    public void setTotalMemoryBytes(long totalMemoryBytes) {
        this.totalMemoryBytes = totalMemoryBytes;
    }

    public long getMaxMemoryBytes() {
        return maxMemoryBytes;
    }

    public void setMaxMemoryBytes(long maxMemoryBytes) {
        this.maxMemoryBytes = maxMemoryBytes;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    public String getJdbcVersion() {
        return jdbcVersion;
    }

    public void setJdbcVersion(String jdbcVersion) {
        this.jdbcVersion = jdbcVersion;
    }

    public String getSymmetricVersion() {
        return symmetricVersion;
    }

    public void setSymmetricVersion(String symmetricVersion) {
        this.symmetricVersion = symmetricVersion;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public Date getHeartbeatTime() {
        return heartbeatTime;
    }

    public void setHeartbeatTime(Date heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public Date getLastRestartTime() {
        return lastRestartTime;
    }

    public void setLastRestartTime(Date lastRestartTime) {
        this.lastRestartTime = lastRestartTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
