/*
 * Shows a row of named steps, each a progress bar over a label, that callers switch between
 * inactive, active and complete by index. addStep appends steps in order, and every setter finds a
 * step by its position among this layout's children, so child order is step order. Each setter
 * rewrites the bar's value, its theme variant and the label styling together.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.progressbar.ProgressBarVariant;

public class StepProgressLayout extends HorizontalLayout {
    private static final long serialVersionUID = 1L;

    public StepProgressLayout(String... names) {
        setPadding(false);
        addSteps(names);
    }

    /**
     * Each step is a column whose child 0 is the ProgressBar and child 1 the label Span; the
     * setters cast by these positions, so this order must not change.
     */
    public void addStep(String name) {
        ProgressBar stepBar = new ProgressBar();
        stepBar.setWidthFull();
        stepBar.getStyle().set("margin-bottom", "2px");
        
        Span stepSpan = new Span(name);
        stepSpan.addClassNames("text-s", "text-secondary");
        stepSpan.getStyle().set("min-width", "50%").set("text-align", "center");
        
        VerticalLayout stepLayout = new VerticalLayout(stepBar, stepSpan);
        stepLayout.setPadding(false);
        stepLayout.setSpacing(false);
        stepLayout.setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        
        add(stepLayout);
        // Expanding every step gives all columns an equal share of the row width.
        expand(stepLayout);
    }
    
    public void addSteps(String... names) {
        for (String name : names) {
            addStep(name);
        }
    }
    
    /**
     * Empties the bar and drops the label styling of each step, and shows any hidden ones; theme
     * variants stay as they were until the next active or complete call swaps them.
     */
    public void reset() {
        for (int i = 0; i < getComponentCount(); i++) {
            setStepInactive(i);
            setStepVisible(i, true);
        }
    }
    
    public void setStepInactive(int index) {
        // The cast assumes every child was added by addStep; any other component added to this
        // layout would make it fail.
        VerticalLayout stepLayout = (VerticalLayout) getComponentAt(index);
        if (stepLayout != null) {
            ProgressBar stepBar = (ProgressBar) stepLayout.getComponentAt(0);
            stepBar.setValue(0);
            Span stepSpan = (Span) stepLayout.getComponentAt(1);
            stepSpan.removeClassName("font-semibold");
            stepSpan.addClassName("text-secondary");
            stepSpan.getStyle().remove("border-bottom");
        }
    }

    public void setStepActive(int index) {
        VerticalLayout stepLayout = (VerticalLayout) getComponentAt(index);
        if (stepLayout != null) {
            ProgressBar stepBar = (ProgressBar) stepLayout.getComponentAt(0);
            // Removing the success variant first keeps a step that was complete from carrying both
            // variants.
            stepBar.removeThemeVariants(ProgressBarVariant.LUMO_SUCCESS);
            stepBar.addThemeVariants(ProgressBarVariant.LUMO_CONTRAST);
            stepBar.setValue(1);
            Span stepSpan = (Span) stepLayout.getComponentAt(1);
            stepSpan.removeClassName("text-secondary");
            stepSpan.addClassName("font-semibold");
            stepSpan.getStyle().set("border-bottom", "1px solid var(--lumo-contrast-70pct)");
        }
    }

    /**
     * A full bar in the success variant, with the label's secondary and bold classes both removed,
     * marks the step as done.
     */
    public void setStepComplete(int index) {
        VerticalLayout stepLayout = (VerticalLayout) getComponentAt(index);
        if (stepLayout != null) {
            ProgressBar stepBar = (ProgressBar) stepLayout.getComponentAt(0);
            stepBar.removeThemeVariants(ProgressBarVariant.LUMO_CONTRAST);
            stepBar.addThemeVariants(ProgressBarVariant.LUMO_SUCCESS);
            stepBar.setValue(1);
            Span stepSpan = (Span) stepLayout.getComponentAt(1);
            stepSpan.removeClassNames("text-secondary", "font-semibold");
            stepSpan.getStyle().remove("border-bottom");
        }
    }
    
    public void setStepName(int index, String name) {
        VerticalLayout stepLayout = (VerticalLayout) getComponentAt(index);
        if (stepLayout != null) {
            Span stepSpan = (Span) stepLayout.getComponentAt(1);
            stepSpan.setText(name);
        }
    }

    public void setStepVisible(int index, boolean visible) {
        VerticalLayout stepLayout = (VerticalLayout) getComponentAt(index);
        if (stepLayout != null) {
            stepLayout.setVisible(visible);
        }
    }

}
