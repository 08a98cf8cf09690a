/*
 * Sets up the page shell that Vaadin applies to the whole application: it loads the theme
 * stylesheet, Bootstrap and per-component styles, adds the Bootstrap, html2canvas and canvg
 * scripts from the npm packages declared below, turns on server push, selects the "symmetric"
 * theme and adds a favicon to each page.
 */
package com.norsator.symmetric.console.ui;

import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.server.AppShellSettings;
import com.vaadin.flow.theme.Theme;

/**
 * Entries with themeFor are placed inside the shadow DOM of the named web component, so they can
 * style grid, text field and upload internals that a global stylesheet cannot reach.
 */
@CssImport.Container({
    @CssImport("./themes/symmetric/styles.css"),
    @CssImport("bootstrap/dist/css/bootstrap.min.css"),
    @CssImport(value = "./grid.css", themeFor = "vaadin-grid"),
    @CssImport(value = "./text-field.css", themeFor = "vaadin-text-field"),
    @CssImport(value = "./upload.css", themeFor = "vaadin-upload") })
@JsModule.Container({
    @JsModule("bootstrap/dist/js/bootstrap.bundle.min.js"),
    @JsModule("html2canvas/dist/html2canvas.min.js"),
    @JsModule("canvg") })
@NpmPackage.Container({
    // These entries make the frontend build install the packages, and the JsModule and CssImport
    // paths above are resolved inside them.
    @NpmPackage(value = "jquery.panzoom", version = "3.2.3"),
    @NpmPackage(value = "jquery", version = "3.6.0"),
    @NpmPackage(value = "lit-html", version = "2.8.0"),
    @NpmPackage(value = "bootstrap", version = "5.3.8"),
    @NpmPackage(value = "html2canvas", version = "1.4.1"),
    @NpmPackage(value = "canvg", version = "4.0.3") })
@Push
@Theme(value = "symmetric")
public class AppShell implements AppShellConfigurator {

    private static final long serialVersionUID = 1L;

    @Override
    public void configurePage(AppShellSettings settings) {
        // The rel value and the 32x32 size go into the link element written into the page head.
        settings.addFavIcon("shortcut icon", "/icons/favicon.ico", "32x32");
    }

}
