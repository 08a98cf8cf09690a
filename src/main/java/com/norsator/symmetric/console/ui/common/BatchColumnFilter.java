/*
 * Holds one grid column's filter as three parts that subclasses assign: a FilterCriterion, a
 * getter that reads a value from a batch, and a predicate over that value. The getters return them
 * with wider wildcard types.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.service.FilterCriterion;

public abstract class BatchColumnFilter {
    
    protected FilterCriterion filterCriterion;
    protected ValueProvider<? extends AbstractBatch,Object> getter;
    protected SerializablePredicate<Object> predicate;
    
    public FilterCriterion getFilterCriterion() {
        return filterCriterion;
    }
    
    public ValueProvider<? extends AbstractBatch, ?> getGetter() {
        return getter;
    }
    
    public SerializablePredicate<?> getPredicate() {
        return predicate;
    }
}
