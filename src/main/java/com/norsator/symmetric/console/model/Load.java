/*
 * Holds six text attributes of a load: type, when, direction, nodes, tables and duration. All are
 * set together by the constructor and can each be replaced through its setter.
 */
package com.norsator.symmetric.console.model;

public class Load {

    private String type;

    private String when;

    private String direction;

    private String nodes;

    private String tables;

    private String duration;

    /**
     * Takes the values in field order and stores them unparsed. Nodes and tables stay single
     * strings, duration is not converted to a number, and nulls are accepted.
     */
    public Load(String type, String when, String direction, String nodes, String tables,
            String duration) {
        this.type = type;
        this.when = when;
        this.direction = direction;
        this.nodes = nodes;
        this.tables = tables;
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getNodes() {
        return nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public String getTables() {
        return tables;
    }

    public void setTables(String tables) {
        this.tables = tables;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

}
