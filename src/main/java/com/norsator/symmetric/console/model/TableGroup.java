/*
 * Describes a table group as a model object: plain fields with getters and setters, a node group
 * link from which the source and target group ids are read, and a writer type kept as an enum that
 * maps to and from a one-letter code. getWriterType turns a stored code back into the enum and
 * falls back to DEFAULT, and a new group starts as DEFAULT too.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeGroupLink;

/**
 * A group of related tables sent together over one node group link. The writer type says how the
 * target writes a group: row by row (DEFAULT), as one JSON document, or by assignment.
 */
public class TableGroup implements IModelObject {

    private static final long serialVersionUID = 1L;

    public enum WriterType {
        DEFAULT("D"), JSON("J"), ASSIGNMENT("A");

        /**
         * The one-letter code a writer type is stored under: D, J or A.
         */
        private String code;

        private WriterType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * The writer type stored under a code; DEFAULT for a missing or unknown code.
         */
        public static WriterType getWriterType(String code) {
            for (WriterType writerType : values()) {
                // Compares on the constant's code, which is never null, so a null argument matches
                // nothing and reaches DEFAULT; the match is case sensitive, so "J" gives JSON but
                // "j" gives DEFAULT.
                if (writerType.code.equals(code)) {
                    return writerType;
                }
            }
            return DEFAULT;
        }
    }

    private String id;

    private NodeGroupLink nodeGroupLink;

    private String description;

    /**
     * Starts as DEFAULT so an unset group has a writer type, though the setter does accept null.
     */
    private WriterType writerType = WriterType.DEFAULT;

    private Date createTime;

    private String createBy;

    private Date lastUpdateTime;

    private String lastUpdateBy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NodeGroupLink getNodeGroupLink() {
        return nodeGroupLink;
    }

    public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
        this.nodeGroupLink = nodeGroupLink;
    }

    /**
     * Gives null instead of failing when no link is set; the target id below works the same.
     */
    public String getSourceNodeGroupId() {
        return nodeGroupLink != null ? nodeGroupLink.getSourceNodeGroupId() : null;
    }

    public String getTargetNodeGroupId() {
        return nodeGroupLink != null ? nodeGroupLink.getTargetNodeGroupId() : null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WriterType getWriterType() {
        return writerType;
    }

    public void setWriterType(WriterType writerType) {
        this.writerType = writerType;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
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
