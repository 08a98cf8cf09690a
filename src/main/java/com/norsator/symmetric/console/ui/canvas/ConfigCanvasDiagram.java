/*
 * Hosts a browser-side jsPlumb diagram inside a Vaadin Div and relays its events to the owning
 * ConfigCanvas. On attach it calls a global JavaScript initialiser with its own element, after
 * which the client invokes the ClientCallable handlers for node selection, link selection, node
 * moves and new connections, and pulls the diagram state as JSON through getCurState. All handlers
 * share one ConfigCanvasDiagramDetail holding the endpoint list and the current selection. The
 * selection handlers update that selection before notifying the canvas, and every guid is resolved
 * to an endpoint by a linear scan of the list.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JavaScript;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.internal.AllowInert;
import com.vaadin.flow.component.page.Page;

import elemental.json.JsonObject;

import java.io.Serializable;

import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A javascript, jsplumb-based implementation of the endpoint/node diagram.
 */
@CssImport(value = "./config-canvas-diagram.css")
@NpmPackage(value = "jsplumb", version = "2.15.6")
@JsModule(value = "jsplumb/dist/js/jsplumb.min.js")
@JsModule(value = "./config-canvas-diagram.js")
@JavaScript(value = "./config-canvas-diagram.js")
public class ConfigCanvasDiagram extends Div {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigCanvasDiagram.class);

    private static final long serialVersionUID = 1L;

    /**
     * Never null after construction, because a null constructor argument is replaced by an empty
     * detail.
     */
    private ConfigCanvasDiagramDetail detail;
    private ConfigCanvas canvas;

    public ConfigCanvasDiagram(ConfigCanvas canvas, ConfigCanvasDiagramDetail detail) {
        this.canvas = canvas;
        if (detail != null) {
            this.detail = detail;
        } else {
            this.detail = new ConfigCanvasDiagramDetail();
        }
        setId("config-canvas-diagram");
        addClassName("canvas-diagram");
        
    }

    /**
     * Java callback to run right after connector DOM attaches to component
     * hierarchy
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The initialiser runs again on every attach, and the host element is passed as $0 so the
        // script receives this component's DOM node.
        Page page = UI.getCurrent().getPage();
        page.executeJs("window.com_norsator_symmetric_console_ui_screen_ConfigCanvasDiagram($0)",
                new Serializable[] { getElement() });
    }

    @ClientCallable
    private void onNodeSelected(JsonObject json) {

        // With no id key, guid stays null, so it is stored as the selection and the lookup hands
        // the canvas a null endpoint.
        String guid = null;
        if (json.hasKey("id")) {
            guid = json.getString("id");
        }
        
        // If it is not already selected
        if (!Strings.CS.equals(guid, detail.getSelectedEndpointGuid()) || detail.getSelectedLinkSourceGuid() != null) {
            detail.clearSelection();
            detail.setSelectedEndpointGuid(guid);
            canvas.endpointSelectedEvent(getEndpointByGuid(guid));
        }        
    }

    @ClientCallable
    private void onConnectionSelected(JsonObject json) {
        
        String sourceGuid = json.getString("source");
        String targetGuid = json.getString("target");
        
        // If not already selected
        if (!Strings.CS.equals(sourceGuid, detail.getSelectedLinkSourceGuid()) 
                || !Strings.CS.equals(targetGuid, detail.getSelectedLinkTargetGuid())) {
            // Clearing first drops any endpoint selection, so that only the link is held.
            detail.clearSelection();
            detail.setSelectedLinkSourceGuid(sourceGuid);
            detail.setSelectedLinkTargetGuid(targetGuid);
            canvas.linkSelectedEvent(getEndpointByGuid(sourceGuid), getEndpointByGuid(targetGuid));           
        }
    }

    @ClientCallable
    private void onNodeMoved(JsonObject json) {

        String guid = json.getString("id");
        // The int casts truncate toward zero, so 120.9 is stored as 120 and -3.7 as -3.
        double x = json.getNumber("x");
        double y = json.getNumber("y");
        
        // An unknown guid updates nothing and saves nothing.
        for (ConfigCanvasEndpoint endpoint : detail.getEndpointList()) {
            if (endpoint.getGuid().equals(guid)) {
                endpoint.setX((int)x);
                endpoint.setY((int)y);
                // Save position
                canvas.getPosition().updateEndpointCoordinates(endpoint);
                return;
            }
        }   
        
    }
    
    @ClientCallable
    private void onConnection(JsonObject json) {
                
        // Both diagram endpoint uuids are optional, and an absent key is passed to the canvas as
        // null.
        String sourceDiagramEndpointUuid = null;
        if (json.hasKey("sourceEndpointUuid")) {
            sourceDiagramEndpointUuid = json.getString("sourceEndpointUuid");
        }
        String targetDiagramEndpointUuid = null;
        if (json.hasKey("targetEndpointUuid")) {
            targetDiagramEndpointUuid = json.getString("targetEndpointUuid");
        }
        
        // Guids with no matching endpoint reach the canvas as null endpoints.
        canvas.linkCreatedEvent(getEndpointByGuid(json.getString("source")), getEndpointByGuid(json.getString("target")), 
                sourceDiagramEndpointUuid, targetDiagramEndpointUuid);
    }

    /**
     * AllowInert lets the client fetch state even while the UI is inert, for example behind a
     * modal.
     */
    @AllowInert
    @ClientCallable    
    public String getCurState() {
        
        // With PROPAGATE_TRANSIENT_MARKER, any property backed by a transient field is left out of
        // the JSON even when it has a getter. A new mapper is built on each call.
        ObjectMapper om = JsonMapper.builder().configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true).build();
        try {
            return om.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            log.warn("Failed to convert Configure Canvas diagram state to JSON", e);
            // On a serialisation failure the warning is logged and the client receives null
            // instead of a JSON string.
            return null;
        }

    }
    
    /**
     * Returns the first endpoint whose guid matches, or null when none matches or the list is
     * empty.
     */
    private ConfigCanvasEndpoint getEndpointByGuid(String guid) {
        for (ConfigCanvasEndpoint endpoint : detail.getEndpointList()) {
            if (endpoint.getGuid().equals(guid)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * The live instance is returned, so changes made through it are seen by the handlers above.
     */
    public ConfigCanvasDiagramDetail getDetail() {
        return detail;
    }

}
