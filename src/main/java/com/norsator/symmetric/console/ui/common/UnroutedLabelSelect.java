/*
 * Filter field whose list shows the item "-1" as "Unrouted" and every other item by its toString.
 * After the superclass sets the items, the label generator goes onto select when that exists,
 * otherwise onto comboSelect.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ItemLabelGenerator;

import java.io.Serializable;
import java.util.List;

public class UnroutedLabelSelect extends PropertyFilterField {
    
    private static final long serialVersionUID = 1L;

    public UnroutedLabelSelect(String propertyId) {
        super(propertyId);
    }
    
    public UnroutedLabelSelect(String propertyId, List<Object> itemIds) {
        super(propertyId, itemIds);
    }
    
    @Override
    public void setItems(List<Object> itemIds) {
        super.setItems(itemIds);
        if (select != null) {
            select.setItemLabelGenerator((ItemLabelGenerator<Object> & Serializable) item -> {
                // Only the String "-1" matches here; an Integer -1 item falls through and shows as
                // "-1".
                if ("-1".equals(item)) {
                    return "Unrouted";
                } else {
                    return item.toString();
                }
            });
        } else {
            comboSelect.setItemLabelGenerator((ItemLabelGenerator<Object> & Serializable) item -> {
                if ("-1".equals(item)) {
                    return "Unrouted";
                } else {
                    return item.toString();
                }
            });
        }
    }

}
