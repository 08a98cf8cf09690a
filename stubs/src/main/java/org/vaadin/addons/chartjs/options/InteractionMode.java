/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

public enum InteractionMode {
    NEAREST, DATASET, INDEX
}
