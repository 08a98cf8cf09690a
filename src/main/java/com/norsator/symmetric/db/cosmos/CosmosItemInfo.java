/*
 * A mutable holder for four item properties, an integer code and the label, kind and state
 * strings, each with a plain getter and setter and no checks.
 */
package com.norsator.symmetric.db.cosmos;

public class CosmosItemInfo {
    private int code;
    private String label;
    private String kind;
    private String state;

    public int getCode() {
        return code;
    }

    public void setCode(int id) {
        this.code = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String name) {
        this.label = name;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String type) {
        this.kind = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String status) {
        this.state = status;
    }


}
