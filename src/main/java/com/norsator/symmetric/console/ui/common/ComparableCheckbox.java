/*
 * Lets checkboxes sort by checked state, using Boolean.compareTo, so unchecked (false) sorts
 * before checked (true).
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.checkbox.Checkbox;

@SuppressWarnings("serial")
public class ComparableCheckbox extends Checkbox implements Comparable<Checkbox> {
    private static final long serialVersionUID = 1L;

    @Override
    public int compareTo(Checkbox o) {
        Boolean me = getValue();
        Boolean him = o.getValue();
        return me.compareTo(him);
    }
}
