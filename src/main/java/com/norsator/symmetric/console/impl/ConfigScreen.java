/*
 * Hosts the Configure screen, which shows either a canvas view or a details menu as the single
 * child of a full-size vertical layout and swaps between them when the user clicks. init builds
 * the first child once, from the user's saved setting and privileges. createNavigationLayout
 * builds a two-option header that marks the current view and wires the other option to showCanvas
 * or showDetails. Refresh, exit and doc-anchor calls are passed to whichever child is attached at
 * the time. The last known window size is kept so that a canvas created later starts with it.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;

import org.norsator.properties.TypedProperties;

public class ConfigScreen extends VerticalLayout implements ConsoleView {
    private static final long serialVersionUID = 1L;

    private ConsoleController controller;
    private ConfigCanvas canvas;
    private ConfigureMenu configureMenu;
    /**
     * Both sizes stay at -1 until setWindowSize is called; each ConfigCanvas constructor receives
     * them, so a canvas created after a resize starts at the known size.
     */
    private int lastWindowHeight = -1;
    private int lastWindowWidth = -1;

    public ConfigScreen(ConsoleController controller) {
        this.controller = controller;
    }

    @Override
    public void init() {
        // Once either child exists, a repeated init adds nothing, so the layout never ends up
        // holding two children.
        if (canvas == null && configureMenu == null) {
            setSizeFull();
            setMargin(false);
            setPadding(false);
            setSpacing(false);

            // When there is no engine, the saved setting and the privilege are not consulted and
            // the canvas is always chosen.
            if (controller.getSymmetricEngine() != null) {
                TypedProperties settings = controller.getProConsoleService()
                        .getSettings(controller.getConsoleUser().getUserId());
                // The setting must equal "Details" exactly; any other value, or none at all,
                // leaves this false.
                boolean defaultToDetails = "Details".equals(settings
                        .get("user.default.configure.screen"));
                // Details wins if it is the saved default or if the user cannot read the canvas.
                // For example, a setting of "Canvas" plus the read privilege gives the canvas.
                if (defaultToDetails || !controller.getConsoleUser()
                        .hasPrivilegeRead("Canvas Screen")) {
                    configureMenu = new ConfigureMenu(controller, this);
                } else {
                    canvas = new ConfigCanvas(controller, this, 
                            lastWindowHeight, lastWindowWidth);
                }
            } else {
                canvas = new ConfigCanvas(controller, this,
                        lastWindowHeight, lastWindowWidth);
            }

            // Exactly one of the two children is non-null at this point, so the ternary adds
            // whichever one was built.
            addAndExpand(canvas != null ? canvas : configureMenu);
        }
    }

    /**
     * The option for the current view gets the "selected" class and no listener. The other option
     * gets a tooltip and a click listener that switches views.
     */
    public VerticalLayout createNavigationLayout(boolean isCanvas) {
        HorizontalLayout canvasOption = createOptionLayout("/icons/canvas.svg",
                controller.getMessage("Canvas"));
        HorizontalLayout detailsOption = createOptionLayout(
                "/icons/details.svg", controller.getMessage("Details"));

        VerticalLayout navigationLayout = new VerticalLayout();
        navigationLayout.setPadding(false);
        navigationLayout.setSpacing(false);

        // Only the canvas variant gets the bold "Configure" header above the options.
        if (isCanvas) {
            H5 navigationHeader = new H5(controller.getMessage("Configure"));
            navigationHeader.setClassName("less-contrast");
            navigationHeader.getStyle().set("font-weight", "700");
            navigationLayout.add(navigationHeader);

            canvasOption.addClassName("selected");
            detailsOption.addClickListener(this::showDetails);
            Tooltip.forComponent(detailsOption).withText(controller
                    .getMessage("Go to the Configure Details screens"));
        } else {
            detailsOption.addClassName("selected");
            canvasOption.addClickListener(this::showCanvas);
            Tooltip.forComponent(canvasOption).withText(controller
                    .getMessage("Go to the Configure Canvas"));
        }

        HorizontalLayout navigationOptionLayout = new HorizontalLayout();
        navigationOptionLayout.add(canvasOption, detailsOption);
        navigationOptionLayout.setWidthFull();
        navigationOptionLayout.setSpacing(false);
        navigationLayout.add(navigationOptionLayout);

        return navigationLayout;
    }

    /**
     * Expanding empty spans on both sides center the icon and label. Each option is set to 50%
     * width, so the two options split the row evenly.
     */
    private HorizontalLayout createOptionLayout(String svgUrl, String text) {
        SvgIcon icon = ButtonFactory.createSvgIcon(controller.getContextPath(),
                svgUrl);
        icon.setSize("16px");
        icon.getStyle().set("min-width", "16px").set("min-height", "16px")
                .set("margin", "0 4px 2px 0");
        Span span = new Span(text);

        HorizontalLayout optionLayout = new HorizontalLayout();
        optionLayout.addAndExpand(new Span());
        optionLayout.add(icon, span);
        optionLayout.addAndExpand(new Span());
        optionLayout.setWidth("50%");
        optionLayout.setSpacing(false);
        optionLayout.addClassName("config-canvas-option");
        optionLayout.setDefaultVerticalComponentAlignment(
                FlexComponent.Alignment.CENTER);

        return optionLayout;
    }

    /**
     * The size is stored even when no canvas exists, so showCanvas or init can pass it to a later
     * one. An existing canvas is repositioned right away.
     */
    public void setWindowSize(int windowHeight, int windowWidth) {
        lastWindowHeight = windowHeight;
        lastWindowWidth = windowWidth;
        if (canvas != null) {
            canvas.updateDivPositions(windowHeight, windowWidth);
        }
    }

    @Override
    public void onRefresh(Object... params) {
        // The canvas is checked first. Only an attached child is refreshed, so a child taken out
        // by removeAll is skipped.
        if (canvas != null && canvas.isAttached()) {
            canvas.refresh();
        } else if (configureMenu != null && configureMenu.isAttached()) {
            configureMenu.onRefresh(params);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // The attached child decides whether exit may go ahead now. With neither child attached,
        // exit is allowed at once.
        if (canvas != null && canvas.isAttached()) {
            return canvas.confirmExit(exitClosure);
        } else if (configureMenu != null && configureMenu.isAttached()) {
            return configureMenu.onExit(exitClosure);
        }
        return true;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDocAnchor() {
        // Only the details menu supplies a doc anchor; the canvas view gives null.
        if (configureMenu != null && configureMenu.isAttached()) {
            return configureMenu.getDocAnchor();
        } else {
            return null;
        }
    }

    /**
     * An existing canvas is reused rather than rebuilt. It replaces whatever child is shown, and
     * then both it and the alerts are refreshed.
     */
    private void showCanvas(ClickEvent event) {
        if (canvas == null) {
            canvas = new ConfigCanvas(controller, this, 
                    lastWindowHeight, lastWindowWidth);
        }
        removeAll();
        addAndExpand(canvas);

        canvas.refresh();
        controller.refreshAlerts();
    }

    private void showDetails(ClickEvent event) {
        // In canvas-only mode, a dialog explains that details are unavailable and the view stays
        // on the canvas.
        if (MainWindow.isCanvasOnly()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(
                    controller.getMessage("Details Unavailable"),
                    controller.getMessage("The Configure Details "
                            + "screens are unavailable until an endpoint "
                            + "has been deployed."),
                    controller.getMessage("OK"),
                    ConfigScreen::onDetailsConfirm);
            confirmDialog.open();
        } else {
            // The switch is wrapped in a callback so it can be handed to the canvas. It runs here
            // directly only when confirmExit returns true.
            Runnable callback = () -> {
                if (configureMenu == null) {
                    configureMenu = new ConfigureMenu(controller, this);
                }
                removeAll();
                addAndExpand(configureMenu);
                configureMenu.onRefresh();
                controller.refreshAlerts();
            };

            // This listener is only attached in the canvas variant of the header, where the canvas
            // is the view being left.
            if (canvas.confirmExit(callback)) {
                callback.run();
            }
        }
    }

    /**
     * The dialog only informs the user, so confirming it takes no action.
     */
    private static void onDetailsConfirm(ConfirmDialog.ConfirmEvent event) {
    }
}
