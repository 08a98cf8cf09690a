/*
 * For each endpoint link that has missing source tables, shows how many there are and their names,
 * and lets the user choose to keep or remove their configuration. The caller supplies a map keyed
 * by source endpoint guid followed directly by target guid. The constructor and
 * removeTablesIfNecessary walk the same endpoint and link pairs and look up that key.
 * removeTablesIfNecessary reads the radio choice later and does one of two things: it strips the
 * tables from the links and updates the target endpoints' incoming counts, or it asks the canvas
 * to refresh its JSON file. Subclasses can react to the choice through optionSelected.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MissingTablesLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;

    protected ConfigCanvas canvas;

    protected Collection<ConfigCanvasEndpoint> endpoints;

    protected Map<String, Set<ConfigCanvasTable>> missingTableMap;

    protected RadioButtonGroup<String> optionGroup;

    public MissingTablesLayout(ConsoleController controller, ConfigCanvas canvas, Collection<ConfigCanvasEndpoint> endpoints,
            Map<String, Set<ConfigCanvasTable>> missingTableMap) {

        this(controller, canvas, endpoints, missingTableMap, null);
    }

    public MissingTablesLayout(ConsoleController controller, ConfigCanvas canvas, Collection<ConfigCanvasEndpoint> endpoints,
            Map<String, Set<ConfigCanvasTable>> missingTableMap, String description) {

        this.controller = controller;
        this.canvas = canvas;
        this.endpoints = endpoints;
        this.missingTableMap = missingTableMap;

        if (description != null) {
            add(new Span(description));
        }

        // The options are compared as localized message strings, so the same getMessage keys must
        // be used wherever the value is tested.
        optionGroup = new RadioButtonGroup<>(null, controller.getMessage("Keep table configuration"),
                controller.getMessage("Remove table configuration"));
        optionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        optionGroup.addValueChangeListener(e -> {
            optionSelected(e.getValue().equals(controller.getMessage("Remove table configuration")));
        });
        // The default is set after the listener is registered, so optionSelected(false) runs once
        // while the layout is being built.
        optionGroup.setValue(controller.getMessage("Keep table configuration"));

        add(optionGroup);

        for (ConfigCanvasEndpoint endpoint : endpoints) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {

                VerticalLayout missingTableLayout = new VerticalLayout();
                String targetEndpointGuid = link.getTargetEndpointGuid();

                // Guids are joined with no separator, so source "A1" and target "B2" give key
                // "A1B2". This must match how the caller built missingTableMap.
                String key = endpoint.getGuid() + targetEndpointGuid;
                Set<ConfigCanvasTable> missingTableSet = missingTableMap.get(key);
                // Links with no entry get no section. An entry with an empty set is still shown
                // here with a count of zero, although removal skips it.
                if (missingTableSet != null) {

                    missingTableLayout.add(ButtonFactory.createCountLayout(controller, "<b>%d</b> missing source table",
                            missingTableSet.size()), ButtonFactory.createItemLayout(controller,
                            missingTableSet.stream().map(t -> t.getName()).collect(Collectors.toList()), null, 1000));

                    add(ButtonFactory.createLinkLayout(controller, endpoint, canvas.getContext().getEndpointByGuid(targetEndpointGuid),
                            missingTableLayout));

                }
            }
        }
    }

    /**
     * Returns true only when the remove option is selected and at least one link had a non-empty
     * set of missing tables removed.
     */
    public boolean removeTablesIfNecessary() {
        boolean removedTables = false;
        if (optionGroup.getValue().equals(controller.getMessage("Remove table configuration"))) {
            for (ConfigCanvasEndpoint endpoint : endpoints) {
                for (ConfigCanvasLink link : endpoint.getLinkList()) {

                    String sourceEndpointGuid = endpoint.getGuid();
                    String targetEndpointGuid = link.getTargetEndpointGuid();

                    Set<ConfigCanvasTable> missingTableSet = missingTableMap.get(sourceEndpointGuid + targetEndpointGuid);
                    if (missingTableSet != null && !missingTableSet.isEmpty()) {
                        // After the link drops the tables, the target endpoint's incoming count
                        // for this source is reset from the source's updated table count toward
                        // that target. A target that is not in endpoints is left unchanged.
                        link.removeTables(missingTableSet);
                        for (ConfigCanvasEndpoint otherEndpoint : endpoints) {
                            if (otherEndpoint.getGuid().equals(targetEndpointGuid)) {
                                otherEndpoint.setIncomingTableCountForLink(sourceEndpointGuid, endpoint.getTableCount(targetEndpointGuid));
                                break;
                            }
                        }

                        removedTables = true;
                    }
                }
            }
        } else {
            // Keeping the configuration removes nothing, so the method returns false after the
            // canvas refresh.
            canvas.forceRefreshJsonFile();
        }
        return removedTables;
    }

    /**
     * Hook called with true when the remove option becomes selected and false otherwise; it does
     * nothing by default.
     */
    protected void optionSelected(boolean removeTables) {

    }
}
