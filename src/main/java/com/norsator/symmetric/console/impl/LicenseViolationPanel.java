/*
 * Reuses the license key panel and adds a caption plus one warning label for each violation
 * message passed in at construction. init first runs the parent's build, then creates the
 * violation layout a single time, guarded by violationsPending. Refresh and exit behave as in the
 * parent, and this view gives no documentation anchor.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import org.norsator.vaadin.ui.common.Label;

public class LicenseViolationPanel extends LicenseKeyEditPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Must be non-null, since init iterates it, and an empty list yields only the caption.
     */
    private List<String> violations;

    private boolean violationsPending = true;

    public LicenseViolationPanel(final ConsoleController controller, List<String> violations) {
        super(controller);
        this.violations = violations;
    }

    @Override
    public void init() {
        super.init();
        if (violationsPending) {
            VerticalLayout violationLayout = new VerticalLayout();
            violationLayout.setSpacing(true);

            Span violationCaption = new Span("License Violation");
            violationCaption.addClassName("violation_header");
            violationLayout.add(violationCaption);

            for(String violation : violations) {
                Label itemLabel = new Label(VaadinIcon.WARNING, violation);
                itemLabel.addClassName("violation_item");
                violationLayout.add(itemLabel);
            }
            
            // Cleared after the first build so that later init calls do not rebuild the list.
            violationsPending = false;
        }
    }

    @Override
    public void onRefresh(Object... params) {
        super.onRefresh(params);
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Overriding to allow exit
        return true;
    }

    @Override
    public String getDocAnchor() {
        // Null replaces the parent's user-guide anchor for this view.
        return null;
    }
}
