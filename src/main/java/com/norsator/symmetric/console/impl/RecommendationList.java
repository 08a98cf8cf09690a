/*
 * Holds Recommendations and, inside each one, the nodes that reported it along with their event
 * times. NodeRecommendations feed in through mergeNodeRecommendation and leave through
 * removeNodeRecommendation, which drops an entry once its last node event is gone.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * List of Recommendation. Equal entries, by Recommendation.equals, merge their node events
 * instead of being added twice.
 */
public class RecommendationList extends ArrayList<Recommendation> {

	private static final long serialVersionUID = 1L;

	public boolean addRecommendation(Recommendation recommendation) {
		if (contains(recommendation)) {
			// The existing entry keeps its own fields; only the incoming node events are copied
			// in, and true is returned as if an element had been added.
			Recommendation existingRecommendation = get(indexOf(recommendation));
			for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation.getNodeEventTimes().entrySet()) {
				existingRecommendation.addNodeEvent(eventTimeByNodeIdEntry.getKey(), eventTimeByNodeIdEntry.getValue());
			}
			return true;
		} else {
			return super.add(recommendation);
		}
	}

	public void mergeNodeRecommendation(NodeRecommendation nodeRecommendation) {
		if (nodeRecommendation != null) {
			Recommendation parentRecommendation = nodeRecommendation.getRecommendation();
			for (Iterator iterator = this.iterator(); iterator.hasNext();) {
				Recommendation recommendation = (Recommendation) iterator.next();
				if (recommendation.equals(parentRecommendation)) {
					recommendation.addNodeEvent(nodeRecommendation.getNodeId(), nodeRecommendation.getEventTime());
					return;
				}
			}
			// No equal entry exists, so the node's own copy, which already carries just this
			// node's event, becomes the new entry.
			addRecommendation(parentRecommendation);
		}
	}

	public void removeNodeRecommendation(NodeRecommendation nodeRecommendation) {
		if (nodeRecommendation != null) {
			Recommendation parentRecommendation = nodeRecommendation.getRecommendation();
			Recommendation recommendationToRemove = null;
			for (Iterator iterator = this.iterator(); iterator.hasNext();) {
				Recommendation recommendation = (Recommendation) iterator.next();
				if (!recommendation.equals(parentRecommendation)) {
					continue;
				} else {
					recommendation.removeNodeEvent(nodeRecommendation.getNodeId());
					// Other nodes keep the entry alive; it is removed only when this node's event
					// was its last.
					if (recommendation.getNodeEventTimes().isEmpty()) {
						recommendationToRemove = recommendation;
					}
					break;
				}
			}
			if (recommendationToRemove != null) {
				remove(recommendationToRemove);
			}
		}
	}


	/**
	 * Routes every add through the merge.
	 */
	@Override
	public boolean add(Recommendation recommendation) {
		return addRecommendation(recommendation);
	}


}
