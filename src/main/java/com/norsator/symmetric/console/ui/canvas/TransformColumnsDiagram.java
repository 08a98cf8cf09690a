/*
 * Hosts a client-side jsPlumb column-mapping diagram in a Vaadin div and passes the user's actions
 * on it to the owning dialog. On attach it runs a global script function on its own element. Its
 * @ClientCallable methods take selection, connection, edit, delete and add-target-column events,
 * turning element ids into column names before calling the dialog. getCurState serializes the
 * shared detail object to JSON, so changes the dialog makes to it appear on the next client read.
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
    @JsModule("./transform-columns-diagram.js")
})
@JavaScript("./transform-columns-diagram.js")
public class TransformColumnsDiagram extends Div {
    private static final Logger log = LoggerFactory.getLogger(TransformColumnsDiagram.class);

    private static final long serialVersionUID = 1L;

    // Never null after construction: a missing detail is replaced by an empty one, so getCurState
    // and getDetail always have an object to work with.
    private TransformColumnsDiagramDetail detail;
    private TransformDataScreen.TransformColumnsDialog dialog;

    public TransformColumnsDiagram(TransformDataScreen.TransformColumnsDialog dialog, TransformColumnsDiagramDetail detail) {
        this.dialog = dialog;
        if (detail != null) {
            this.detail = detail;
        } else {
            this.detail = new TransformColumnsDiagramDetail();
        }
        setId("transform-columns-diagram");
        // The class name is shared with TransformDiagram, and both load the same stylesheet, so
        // they share its rules.
        addClassName("transform-diagram");
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        Page page = UI.getCurrent().getPage();
        // Initializes the client-side diagram on this element
        page.executeJs("window.com_norsator_symmetric_console_ui_screen_configure_TransformColumnsDiagram($0)", getElement());
    }

    @ClientCallable
    private void onSelection(JsonObject json) {
        // Either key may be absent from the payload, so each name stays null unless its key is
        // present, and the dialog receives null for a missing side.
        String sourceColumnName = null;
        String targetColumnName = null;
        if (json.hasKey("source")) {
            sourceColumnName = parseColumnName(json.getString("source"), true);
        }
        if (json.hasKey("target")) {
            targetColumnName = parseColumnName(json.getString("target"), false);
        }
        dialog.selectionEvent(sourceColumnName, targetColumnName);
    }

    @ClientCallable
    private void onConnection(JsonObject json) {
        dialog.linkCreatedEvent(parseColumnName(json.getString("source"), true), parseColumnName(json.getString("target"), false));
    }

    @ClientCallable
    private void onEditOverlayClick(JsonObject json) {
        dialog.editEvent(parseColumnName(json.getString("source"), true), parseColumnName(json.getString("target"), false));
    }

    @ClientCallable
    private void onDeleteOverlayClick(JsonObject json) {
        dialog.deleteEvent(parseColumnName(json.getString("source"), true), parseColumnName(json.getString("target"), false));
    }

    @ClientCallable
    private void onAddTargetColumnButtonClick() {
        dialog.addTargetColumnEvent();
    }

    // Turns a diagram element id into a column name. An id with the expected side prefix loses its
    // 11-character prefix, so "source-col:ID" yields "ID". An id without that prefix, such as a
    // target id parsed with source true, comes back as "diagram | " followed by the whole id.
    private String parseColumnName(final String elementId, boolean source) {
        if (elementId.startsWith(source ? "source-col:" : "target-col:")) {
            return elementId.substring(11);
        }
        return "diagram | " + elementId;
    }

    @ClientCallable
    @AllowInert // Allow getting diagram state while the component is inert
    public String getCurState() {
        // A new mapper is built on each call. Propagating the transient marker keeps the transient
        // transform-type fields of each column link, together with their accessors, out of the
        // JSON.
        ObjectMapper om = JsonMapper.builder().configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true).build();
        try {
            return om.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            log.warn("Failed to convert transform columns diagram state to JSON", e);
        }
        // The client receives null when serialization fails; the failure is only logged.
        return null;
    }

    public TransformColumnsDiagramDetail getDetail() {
        return detail;
    }

}
