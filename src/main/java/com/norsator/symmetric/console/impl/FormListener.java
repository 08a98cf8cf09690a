/*
 * Callback contract an edit form uses to report saves and deletions, expose itself and its layout,
 * and ask its host to close.
 */
package com.norsator.symmetric.console.impl;

import java.io.Serializable;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;

public interface FormListener extends Serializable {
    public void formSaved();
    public void formDeleted();
    public AbstractEditForm<?> getForm();
    public AbstractGridPanel<?>.EditFormLayout getFormLayout();
    public void closeForm(boolean discard);
}
