/*
 * Hosts the client-side jsPlumb table-mapping diagram in a Vaadin div and passes actions from it
 * to the owning table transform dialog. On attach it calls a global script function with its own
 * element. Its @ClientCallable methods take selection, connection and edit, map-columns and delete
 * overlay events, turning each element id into a table name before calling the dialog. getCurState
 * serializes the shared detail object to JSON for the client.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CssImport("./transform-diagram.css")
@NpmPackage(value = "jsplumb", version = "2.15.6")
@JsModule.Container({
    @JsModule("jsplumb/dist/js/jsplumb.min.js"),
    @JsModule("./transform-diagram.js")
})
@JavaScript("./transform-diagram.js")
public class TransformDiagram extends Div {
    private static final Logger log = LoggerFactory.getLogger(TransformDiagram.class);

    private static final long serialVersionUID = 1L;

    // Never null: a missing detail is replaced by an empty one.
    private TransformDiagramDetail detail;
    private TransformDataScreen.TransformDialog dialog;

    public TransformDiagram(TransformDataScreen.TransformDialog dialog, TransformDiagramDetail detail) {
        this.dialog = dialog;
        if (detail != null) {
            this.detail = detail;
        } else {
            this.detail = new TransformDiagramDetail();
        }
        setId("transform-diagram");
        addClassName("transform-diagram");
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        Page page = UI.getCurrent().getPage();
        // Initializes the client-side diagram on this element
        page.executeJs("window.com_norsator_symmetric_console_ui_screen_configure_TransformDiagram($0)", getElement());
    }

    @ClientCallable
    private void onSelection(JsonObject json) {
        // Either side may be missing from the payload; that table name then stays null when passed
        // to the dialog.
        String sourceTableName = null;
        String targetTableName = null;
        if (json.hasKey("source")) {
            // A table name is the element id minus its first seven characters. An id shorter than
            // seven characters throws StringIndexOutOfBoundsException.
            sourceTableName = json.getString("source").substring(7);
        }
        if (json.hasKey("target")) {
            targetTableName = json.getString("target").substring(7);
        }
        dialog.selectionEvent(sourceTableName, targetTableName);
    }

    @ClientCallable
    private void onConnection(JsonObject json) {
        // Unlike onSelection, this reads both ids without checking that they are present.
        dialog.linkCreatedEvent(json.getString("source").substring(7), json.getString("target").substring(7));
    }

    @ClientCallable
    private void onEditOverlayClick(JsonObject json) {
        dialog.editEvent(json.getString("source").substring(7), json.getString("target").substring(7));
    }

    @ClientCallable
    private void onMapColumnsOverlayClick(JsonObject json) {
        dialog.mapColumnsEvent(json.getString("source").substring(7), json.getString("target").substring(7));
    }

    @ClientCallable
    private void onDeleteOverlayClick(JsonObject json) {
        dialog.deleteEvent(json.getString("source").substring(7), json.getString("target").substring(7));
    }

    @ClientCallable
    @AllowInert // Allow getting diagram state while the component is inert
    public String getCurState() {
        // Built on each call with transient propagation on, as in the column diagram, so transient
        // fields and their accessors stay out of the JSON. On failure the warning is logged and
        // null is returned.
        ObjectMapper om = JsonMapper.builder().configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true).build();
        try {
            return om.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            log.warn("Failed to convert transform diagram state to JSON", e);
        }
        return null;
    }

    public TransformDiagramDetail getDetail() {
        return detail;
    }

}
