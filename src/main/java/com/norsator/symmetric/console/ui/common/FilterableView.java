/*
 * Contract for a view driven by an advanced filter window, carrying a property id and a title.
 */
package com.norsator.symmetric.console.ui.common;

public interface FilterableView {
    
    void setFilterWindow(AdvancedFilterWindow filterWindow);
    
    void onFilterApplied();
    
    String getPropertyId();
    
    void setPropertyId(String propertyId);
    
    String getTitle();
    
    void setTitle(String title);

    void setTitleVisible(boolean visible);

}
