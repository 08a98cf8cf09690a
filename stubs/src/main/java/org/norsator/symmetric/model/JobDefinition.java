/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class JobDefinition implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String jobName;

    protected JobType jobType = JobType.BUILT_IN;

    protected boolean requiresRegistration = true;

    protected String jobExpression;

    protected String description;

    protected String schedule;

    protected String defaultSchedule;

    protected boolean automaticStartup = true;

    protected boolean defaultAutomaticStartup = true;

    protected String nodeGroupId = "ALL";

    protected boolean clustered;

    protected String createBy;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public enum JobType {
        BUILT_IN, BSH, JAVA, SQL
    }

    public enum StartupType {
        AUTOMATIC, MANUAL, DISABLED
    }

    /**
     * A schedule of digits alone is a period in milliseconds; anything else is a cron expression.
     */
    public boolean isCronSchedule() {
        return !StringUtils.isBlank(schedule) && !schedule.trim().matches("\\d+");
    }

    protected String getParameterPrefix() {
        return "job." + jobName.toLowerCase().replace(' ', '.').replace('_', '.');
    }

    public String getStartParameter() {
        return "start." + jobName.toLowerCase().replace(' ', '.').replace('_', '.') + ".job";
    }

    public String getCronParameter() {
        return getParameterPrefix() + ".cron";
    }

    public String getPeriodicParameter() {
        return getParameterPrefix() + ".period.time.ms";
    }

    @Override
    public String toString() {
        return jobName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public boolean isRequiresRegistration() {
        return requiresRegistration;
    }

    public void setRequiresRegistration(boolean requiresRegistration) {
        this.requiresRegistration = requiresRegistration;
    }

    public String getJobExpression() {
        return jobExpression;
    }

    public void setJobExpression(String jobExpression) {
        this.jobExpression = jobExpression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getDefaultSchedule() {
        return defaultSchedule;
    }

    public void setDefaultSchedule(String defaultSchedule) {
        this.defaultSchedule = defaultSchedule;
    }

    public boolean isAutomaticStartup() {
        return automaticStartup;
    }

    public void setAutomaticStartup(boolean automaticStartup) {
        this.automaticStartup = automaticStartup;
    }

    public boolean isDefaultAutomaticStartup() {
        return defaultAutomaticStartup;
    }

    public void setDefaultAutomaticStartup(boolean defaultAutomaticStartup) {
        this.defaultAutomaticStartup = defaultAutomaticStartup;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public boolean isClustered() {
        return clustered;
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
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
