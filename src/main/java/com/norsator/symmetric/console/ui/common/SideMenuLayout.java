/*
 * Two-pane console screen with a fixed-width, vertically scrolling menu of buttons on the left and
 * a content area on the right that is rebuilt each time an item is chosen. Subclasses fill the
 * menu in initMenu through addSectionTitle and addMenuItem, which tie each button to its component
 * and record both under the item's localized label. Button clicks, the Alt+Up/Down shortcuts and
 * onRefresh with a label all run selectButton followed by addToView. addToView builds the title
 * ribbon, description and help link, then initializes the new view through the controller.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.BackgroundRefreshListener;
import com.norsator.symmetric.console.impl.FormListener;
import com.norsator.symmetric.console.impl.LicenseKeyEditPanel;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.Version;
import org.norsator.util.LinkedCaseInsensitiveMap;
import org.norsator.vaadin.ui.common.Label;
import org.springframework.util.CollectionUtils;

@SuppressWarnings({ "rawtypes" })
abstract public class SideMenuLayout extends HorizontalLayout implements ConsoleView,
        ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    static final int MENU_WIDTH = 200;

    protected ConsoleController controller;

    protected VerticalLayout menuParent;

    protected VerticalLayout menu;

    // Set by the first addMenuItem call, together with firstSelection.
    protected boolean isFirstItemAddedToMenu = false;

    // The component now shown on the right, or null before the first addToView.
    protected Component currentSelection;

    // Shown by onRefresh when nothing has been selected yet.
    protected Component firstSelection;

    protected VerticalLayout secondComponent;

    // Keyed by the localized menu label and compared case-insensitively. The key set's iteration
    // order is the order the Alt+Up/Down shortcuts step through. Two items whose labels match
    // overwrite each other here, while both buttons stay in the menu.
    protected Map<String, Component> components = new LinkedCaseInsensitiveMap<Component>();

    // Uses the same keys as components, so one label finds both the button and its component.
    protected Map<String, Button> buttons = new LinkedCaseInsensitiveMap<Button>();

    protected String title;

    protected String docAnchor;

    public SideMenuLayout(ConsoleController controller, String title) {

        this.controller = controller;
        this.title = title;

        setSizeFull();
        setSpacing(false);
        getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");

        Scroller menuScroller = new Scroller();

        menuScroller.setWidth(MENU_WIDTH + "px");
        menuScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
        menuScroller.getStyle().set("min-width", "200px")
                .set("border-right", "1px solid var(--lumo-contrast-20pct)");

        menuParent = new VerticalLayout();
        menuParent.setPadding(false);
        menuParent.setSpacing(false);
        menuParent.setWidth(MENU_WIDTH + "px");

        menu = new VerticalLayout();
        menu.setPadding(false);
        menu.setSpacing(false);
        menu.setWidth((MENU_WIDTH - 2) + "px");
        menu.setClassName("side-menu");
        menuParent.add(menu);
        menuScroller.setContent(menuParent);

        secondComponent = new VerticalLayout();
        secondComponent.setSizeFull();
        secondComponent.setSpacing(false);
        secondComponent.setPadding(false);

        add(menuScroller, secondComponent);
        expand(secondComponent);

        // initMenu runs inside this constructor, before any subclass field initializers or
        // constructor body. A subclass implementation may therefore rely only on state set up by
        // this class.
        initMenu();

        // Alt+Down moves to the next item in key order. With items A, B, C, current B selects C
        // and breaks. Current C leaves selectNext true after the loop, so the first key, A, is
        // chosen. If the current component is not in the map, nothing happens.
        UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
            Set<String> names = components.keySet();
            boolean selectNext = false;
            for (String name : names) {
                Component c = components.get(name);
                if (selectNext) {
                    onRefresh(name);
                    selectNext = false;
                    break;
                }
                if (c.equals(currentSelection)) {
                    selectNext = true;
                }
            }
            if (selectNext && names.size() > 0) {
                onRefresh(names.iterator().next());
            }
        }, Key.ARROW_DOWN, KeyModifier.ALT);

        // Repeats the same walk over the reversed key list, so Alt+Up selects the previous item
        // and wraps from the first item to the last.
        UI.getCurrent().addShortcutListener((Command & Serializable) () -> {
            List<String> names = new ArrayList<>(components.keySet());
            Collections.reverse(names);
            boolean selectNext = false;
            for (String name : names) {
                Component c = components.get(name);
                if (selectNext) {
                    onRefresh(name);
                    selectNext = false;
                    break;
                }
                if (c.equals(currentSelection)) {
                    selectNext = true;
                }
            }
            if (selectNext && names.size() > 0) {
                onRefresh(names.iterator().next());
            }
        }, Key.ARROW_UP, KeyModifier.ALT);

    }

    @Override
    public void init() {
    }

    abstract protected void initMenu();

    // Handles every menu button click; the target component comes from the "comp" data that
    // addMenuItem attached to the button.
    @Override
    public void onComponentEvent(final ClickEvent<Button> event) {

        boolean okToSwitch = true;
        final Component comp = (Component) ComponentUtil.getData(event.getSource(), "comp");
        // Holds the whole switch so it can run now or be passed to the outgoing view's onExit.
        // selectButton must come before addToView because the title ribbon reads the selected
        // button's caption.
        Runnable switchClosure = new Runnable() {
            @Override
            public void run() {
                // The background refresh listener is removed only once the view has agreed to exit.
                if (currentSelection instanceof ConsoleView
                        && currentSelection instanceof BackgroundRefreshListener) {
                    controller.getBackgroundRefresherService().unregister(
                            (BackgroundRefreshListener) currentSelection);
                }
                selectButton(event.getSource());
                addToView(comp, null);
                controller.refreshAlerts();
            }
        };

        // A ConsoleView may refuse by returning false from onExit, and then no switch happens
        // here. Any other component is left at once.
        if (currentSelection instanceof ConsoleView) {
            ConsoleView view = (ConsoleView) currentSelection;
            okToSwitch = view.onExit(switchClosure);
        }

        if (okToSwitch) {
            switchClosure.run();
        }
    }

    // Replaces the right pane with comp, wrapped in a title ribbon, an optional description line
    // and a help link. Nothing changes when the controller reports a license violation or the
    // glass check fails.
    public void addToView(Component comp, Object[] params) {

        if (controller.checkLicenseViolations(0, 0, null) || !controller.checkIfGlassIsStillBroken()) {
            return;
        }

        // Computed before currentSelection is replaced, so initAndRefreshView receives true only
        // when the component being shown differs from the one already shown.
        boolean isCurrentSelection = comp != null && comp.equals(currentSelection);
        currentSelection = comp;

        secondComponent.removeAll();

        Scroller titleWrapperPanel = new Scroller();
        
        titleWrapperPanel.setWidthFull();
        titleWrapperPanel.setHeight("100px");
        titleWrapperPanel.addClassName("screen-layout");

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(false);
        layout.setSpacing(false);
        layout.setWidthFull();

        HorizontalLayout hlayout = new HorizontalLayout();
        hlayout.setClassName("screen-description");
        hlayout.setWidthFull();

        if (comp instanceof Describable) {
            String descriptionKey = ((Describable) comp).getDescriptionKey();

            if (StringUtils.isNotBlank(descriptionKey)) {
                Label helpLabel = new Label(controller.getMessage(descriptionKey));
                helpLabel.setSizeFull();
                helpLabel.getStyle().set("margin", null);

                hlayout.add(helpLabel);
                // The description takes 0.94 of the spare width and the help link 0.06.
                hlayout.setFlexGrow(0.94f, helpLabel);
                hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, helpLabel);
            }
        }

        docAnchor = null;

        // A ConsoleView supplies its own anchor. Forms and the license key panel append their help
        // section name to the user guide path. Anything else, or a null anchor, falls back to the
        // user guide itself.
        if (currentSelection instanceof ConsoleView) {
            docAnchor = ((ConsoleView) currentSelection).getDocAnchor();
        } else if (currentSelection instanceof FormListener) {
            docAnchor = "/doc/html/user-guide.html#"
                    + ((FormListener) currentSelection).getForm().getHelpSectionName();
        } else if (currentSelection instanceof LicenseKeyEditPanel) {
            docAnchor = "/doc/html/user-guide.html#" 
                    + ((LicenseKeyEditPanel) currentSelection).getHelpSectionName();
        }

        if (docAnchor == null) {
            docAnchor = "/doc/html/user-guide.html";
        }

        String url = controller.getUrlPath();
        String docUrl = url.toString().substring(0, url.toString().indexOf("/app"));
        // Without bundled help HTML the link points at the public download site, and the major and
        // minor version are inserted after "/doc/". This turns "/doc/html/user-guide.html" into
        // "/doc/X.Y/html/user-guide.html".
        if (!ButtonFactory.hasHelpHtml()) {
            docUrl = "https://downloads.norsator.com/symmetricds/";
            docAnchor = docAnchor.replace("/doc/", "/doc/" + Version.getMajorVersion() + "."
                    + Version.getMinorVersion() + "/");
        }

        Anchor helpAnchor = new Anchor(docUrl + docAnchor, "More Help");

        Icon icon = new Icon(VaadinIcon.QUESTION_CIRCLE);
        icon.setSize("16px");
        icon.getStyle().set("margin-right", "5px");
        // Inserted as child 0 so the icon comes before the link text.
        helpAnchor.getElement().insertChild(0, icon.getElement());
        helpAnchor.setTarget("_blank");

        helpAnchor.setSizeFull();
        helpAnchor.setWidth("120px");
        helpAnchor.setHeightFull();
        hlayout.add(helpAnchor);
        hlayout.setFlexGrow(0.06f, helpAnchor);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, helpAnchor);

        layout.add(hlayout);
        layout.addAndExpand(comp);
        layout.setHeight("88%");
        titleWrapperPanel.setContent(layout);

        final Div titleRibbon = new Div();
        // Uses the caption of the button currently marked selected, so selectButton has to run
        // first.
        titleRibbon.setText(title + " " + getSelectedButtonCaption());
        titleRibbon.addClassName("screen-title");

        secondComponent.add(titleRibbon, titleWrapperPanel);
        secondComponent.expand(titleWrapperPanel);

        if (comp instanceof ConsoleView) {
            ConsoleView view = (ConsoleView) comp;
            controller.initAndRefreshView(view, !isCurrentSelection, params);
        }
    }

    protected void addSectionTitle(String sectionTitleKey) {
        Div sectionTitleContainer = new Div();
        sectionTitleContainer.addClassName("side-menu-header");
        sectionTitleContainer.setText(controller.getMessage(sectionTitleKey));
        menu.add(sectionTitleContainer);
    }

    protected void addMenuItem(String labelKey, Component comp) {
        addMenuItem(labelKey, null, comp);
    }

    // Adds one menu button for comp, and a null comp is replaced by a placeholder panel. The label
    // is set through innerHTML, so the localized message may carry markup. A given title becomes
    // both the tooltip and the caption in the title ribbon.
    protected void addMenuItem(String labelKey, String title, Component comp) {
        if (comp == null) {
            PanelLayout blankLayout = new PanelLayout();
            blankLayout.setMargin(true);
            blankLayout.add(new Span("TODO"));
            blankLayout.setSizeFull();
            comp = blankLayout;
        }

        Button b = new Button((String) null, (ComponentEventListener<ClickEvent<Button>>) this);
        b.getElement().setProperty("innerHTML", controller.getMessage(labelKey));
        if (title != null) {
            b.getElement().setAttribute("title", title);
        }
        b.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);

        // The first item added is marked selected and becomes the default view for onRefresh.
        if (!isFirstItemAddedToMenu) {
            b.addClassName("selected");
            isFirstItemAddedToMenu = true;
            firstSelection = comp;
        }

        components.put(controller.getMessage(labelKey), comp);
        try {
            buttons.put(controller.getMessage(labelKey), b);
        } catch (MissingResourceException e) {

        }
        menu.add(b);
        // Links the button to its component for onComponentEvent.
        ComponentUtil.setData(b, "comp", comp);

    }

    public String getTitle() {
        return title;
    }

    // Clears the selected class from every registered button before marking the given one, so at
    // most one registered button carries it.
    protected void selectButton(Button button) {
        Collection<Button> all = buttons.values();
        for (Button b : all) {
            b.removeClassName("selected");
        }
        button.addClassName("selected");
    }

    // Matches only a button whose whole class name is exactly "selected", and prefers its title
    // attribute over its innerHTML label. Returns an empty string when no button matches.
    protected String getSelectedButtonCaption() {
        Collection<Button> all = buttons.values();
        for (Button b : all) {
            if ("selected".equals(b.getClassName())) {
                if (b.getElement().hasAttribute("title")) {
                    return b.getElement().getAttribute("title");
                }
                return b.getElement().getProperty("innerHTML");
            }
        }
        return "";
    }

    // A String first argument is a label that picks the item to show, and the remaining arguments
    // are passed on: ("Nodes", 5) selects the Nodes button and calls addToView with [5]. An
    // unknown label does nothing. With no arguments the current view is initialized and refreshed
    // again.
    @Override
    public void onRefresh(Object... params) {
        if (params != null && params.length > 0) {

            if (params[0] instanceof String) {
                String viewName = (String) params[0];
                Component c = components.get(viewName);
                if (c != null) {
                    List<Object> list = new ArrayList<Object>();
                    CollectionUtils.mergeArrayIntoCollection(params, list);
                    list.remove(0);
                    params = list.toArray();
                    selectButton(buttons.get(viewName));
                    addToView(c, params);
                }
            }
        } else if (currentSelection instanceof ConsoleView) {
            ConsoleView view = (ConsoleView) currentSelection;
            controller.initAndRefreshView(view, true, params);
        }
        // Whichever branch ran, a layout that has never shown a component falls back to the first
        // menu item.
        if (currentSelection == null) {
            addToView(firstSelection, params);
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        if (currentSelection instanceof ConsoleView) {
            ConsoleView view = (ConsoleView) currentSelection;
            boolean exit = view.onExit(exitClosure);
            if (exit && view instanceof BackgroundRefreshListener) {
                controller.getBackgroundRefresherService().unregister(
                        (BackgroundRefreshListener) view);
            }
            return exit;
        } else {
            return true;
        }
    }

    @Override
    public void applicationClosing() {
    }

}
