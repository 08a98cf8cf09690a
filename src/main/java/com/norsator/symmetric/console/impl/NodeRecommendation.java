/*
 * Ties one node's id, optional node group id and event time to a private copy of a Recommendation
 * whose node events hold only that node.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;

import java.util.Date;

public class NodeRecommendation {

    private Recommendation recommendation;
    private String nodeId;
    private String nodeGroupId;
    private Date eventTime;
    
    public NodeRecommendation(Recommendation recommendation, String nodeId, Date eventTime) {
    	this(recommendation, nodeId, null, eventTime);
    }

    public NodeRecommendation(Recommendation recommendation, String nodeId, String nodeGroupId, Date eventTime) {
        // Serialising to JSON and back builds a new object, so clearing node events on the next
        // line leaves the caller's recommendation as it was.
        this.recommendation = new Gson().fromJson(new Gson().toJson(recommendation), Recommendation.class);
        this.recommendation.clearNodeEvents();
        this.recommendation.addNodeEvent(nodeId, eventTime);
        this.nodeId = nodeId;
        this.nodeGroupId = nodeGroupId;
        this.eventTime = eventTime;
    }


    public Recommendation getRecommendation() {
        return recommendation;
    }

    public String getNodeId() {
        return nodeId;
    }

	public String getNodeGroupId() {
		return nodeGroupId;
	}

	public Date getEventTime() {
		return eventTime;
	}
 
}
