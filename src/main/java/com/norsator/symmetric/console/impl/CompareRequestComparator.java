/*
 * Orders compare requests by target node id and, when the ids are equal, by creation time.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;

import java.util.Comparator;

public class CompareRequestComparator implements Comparator {
    public int compareByTargetNodeThenTime(CompareRequest x, CompareRequest y) {
        int targetCompare = x.getTargetNodeId().compareTo(y.getTargetNodeId());
        return targetCompare == 0 ? x.getCreateTime().compareTo(y.getCreateTime()) : targetCompare;
    }

    @Override
    public int compare(Object x, Object y) {
        // Casts both arguments, so anything other than a CompareRequest raises ClassCastException.
        return compareByTargetNodeThenTime ((CompareRequest) x, (CompareRequest) y);
    }


}
