/*
 * Declares what a sidebar screen supplies to its host: footer components, a progress stepper
 * index, the enabled, visible and tooltip state of its navigation buttons, the following screen,
 * close handling and a doc anchor.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.server.Command;

public interface ISidebarScreen {

    public void addComponentsToFooter(HorizontalLayout footer);

    public int getProgressStepperIndex();

    public boolean isNextEnabled();

    public boolean isPreviousEnabled();

    public boolean isPreviousVisible();

    public boolean isFinishVisible();

    public ISidebarScreen next();

    public boolean last();

    public void onCloseIconClick();

    public void onClose(boolean hasChanges, Command onContinue);

    public String getNextButtonTooltip();

    public String getPreviousButtonTooltip();

    public String getCloseIconTooltip();

    public String getDocAnchor();

}
