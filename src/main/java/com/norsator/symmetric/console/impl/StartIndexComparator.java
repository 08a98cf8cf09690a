/*
 * Orders string arrays by their elements from startIndex on, comparing position by position until
 * one pair differs; earlier positions are ignored.
 */
package com.norsator.symmetric.console.impl;

import java.util.Comparator;

public class StartIndexComparator implements Comparator<String[]> {

    int startIndex;
    
    public StartIndexComparator(int startIndex) {
        this.startIndex = startIndex;
    }
    
    public int compareFromIndex(String[] x, String[] y) {
        // Empty arrays sort after non-empty ones and null elements sort first; if one array ends
        // while every compared element matches, the result is 0 whatever the lengths.
        int compareTo = x.length==0 ? (y.length==0 ? 0 : 1) : (y.length==0 ? -1 : 0);
        for(int i=startIndex; compareTo==0 && i<x.length && i<y.length; i++) {
            if(x[i]==null && y[i]==null) {
                compareTo = 0;
            } else if(x[i]==null) {
                compareTo = -1;
            } else if(y[i]==null) {
                compareTo = 1;
            } else {
                compareTo = x[i].compareTo(y[i]);
            }
        }
        return compareTo;
    }

    @Override
    public int compare(String[] x, String[] y) {
        return compareFromIndex(x, y);
    }

}
