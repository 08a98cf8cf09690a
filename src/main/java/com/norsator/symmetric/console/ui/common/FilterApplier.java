/*
 * Receives a list of filter criteria to apply to some view.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;

public interface FilterApplier {
    public void applyFilters(List<FilterCriterion> filters);
}
