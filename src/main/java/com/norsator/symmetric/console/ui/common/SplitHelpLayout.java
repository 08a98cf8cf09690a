/*
 * Lays out a screen as an optional sub-header, a wrapping button row and a horizontal split, with
 * the content on the left and help text on the right. Subclasses fill the button row through three
 * hooks and supply the title and help section by overriding getTitleKey and getHelpSectionName,
 * both null here. When ButtonFactory returns help HTML, a toggle button is added, and hideHelp and
 * showHelp move the splitter while remembering its last position.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.apache.commons.lang3.StringUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitHelpLayout extends VerticalLayout implements Describable {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected String descriptionKey;

    protected VerticalLayout content;

    protected FlexLayout buttonLayout;

    protected CustomSplitLayout hsplit;

    protected Label helpTextLabel;

    protected Button helpButton;

    /**
     * Holds the splitter position saved by hideHelp and restored by showHelp; it stays 0 until
     * hideHelp has run once.
     */
    protected double lastSplitPosition;

    public SplitHelpLayout(ConsoleController controller, String titleKey, String descriptionKey) {
        this.controller = controller;
        this.descriptionKey = descriptionKey;
        setSizeFull();
        setSpacing(true);
        if (titleKey != null) {
            add(ButtonFactory.createSubHeader(controller, titleKey));
        }
        buttonLayout = new FlexLayout();
        buttonLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        buttonLayout.getElement().setAttribute("theme", "spacing");
        buttonLayout.setWidthFull();
        // These hooks run in the constructor before subclass field initializers, so overrides must
        // not rely on subclass fields.
        addButtonsLeft(buttonLayout);
        addButtonsMiddle(buttonLayout);
        Span spacer = new Span();
        buttonLayout.add(spacer);
        // The expanding spacer pushes the right-hand buttons, and the help button added later, to
        // the far end of the row.
        buttonLayout.expand(spacer);
        addButtonsRight(buttonLayout);
        add(buttonLayout);
        hsplit = new CustomSplitLayout();
        addAndExpand(hsplit);
        // getTitleKey is null here, so the left caption stays empty unless a subclass overrides
        // it, and that override is also called during construction.
        String caption = StringUtils.isBlank(getTitleKey()) ? "" : controller.getMessage(getTitleKey());
        Scroller leftPanel = new Scroller();
        leftPanel.setClassName("form");
        leftPanel.setHeight("95%");
        VerticalLayout leftVert = new VerticalLayout();
        content = new VerticalLayout();
        leftVert.add(content);
        leftPanel.setContent(content);
        hsplit.addToPrimary(new Span(caption), leftPanel);
        Scroller rightPanel = new Scroller();
        rightPanel.setHeight("95%");
        rightPanel.setClassName("help");
        VerticalLayout rightVert = new VerticalLayout();
        rightPanel.setContent(rightVert);
        hsplit.addToSecondary(new Span("Help"), rightPanel);
        helpTextLabel = new Label();
        updateHelpTextLabel();
        rightVert.add(helpTextLabel);
    }

    public String getTitleKey() {
        return null;
    }

    @Override
    public String getDescriptionKey() {
        return descriptionKey;
    }

    public String getHelpSectionName() {
        return null;
    }

    protected void addButtonsLeft(FlexLayout buttonLayout) {
    }

    protected void addButtonsMiddle(FlexLayout buttonLayout) {
    }

    protected void addButtonsRight(FlexLayout buttonLayout) {
    }

    public void hideHelp() {
        lastSplitPosition = hsplit.getSplitterPosition();
        // Position 100 gives the whole width to the primary side, and the 100% min-width keeps it
        // there.
        hsplit.setSplitterPosition(100d);
        hsplit.setPrimaryStyle("min-width", "100%");
        if (helpButton != null) {
            helpButton.setText("Show Help");
        }
    }

    public void showHelp() {
        // Restores the saved position and drops the min-width so the help side can take its share
        // again.
        hsplit.setSplitterPosition(lastSplitPosition);
        hsplit.setPrimaryStyle("min-width", "0%");
        if (helpButton != null) {
            helpButton.setText("Hide Help");
        }
    }

    protected void updateHelpTextLabel() {
        ButtonFactory.passHelpHtmlToConsumer(getHelpSectionName(), html -> {
            helpTextLabel.setText(html);
            helpTextLabel.setWidthFull();
            // The helpButton == null check creates the toggle at most once, even if this method
            // runs again, and only when there is help text.
            if (StringUtils.isNotBlank(html) && helpButton == null) {
                helpButton = ButtonFactory.createLinkButton("Hide Help", e -> {
                    // The button text doubles as the state: "Hide Help" means help is showing, and
                    // hideHelp and showHelp switch the text.
                    if ("Hide Help".equals(helpButton.getText())) {
                        hideHelp();
                    } else {
                        showHelp();
                    }
                });
                buttonLayout.add(helpButton);
            }
            // Help is hidden when there is none, or when an engine is present and its
            // console.help.show parameter is off; with no engine, non-blank help stays visible.
            if (StringUtils.isBlank(html)
                    || (controller.getSymmetricEngine() != null && !(controller.getSymmetricEngine().getParameterService()
                            .is("console.help.show")))) {
                hideHelp();
            }
        }, true);
    }

    protected void notification(String messageKey, Object... args) {
        CommonUiUtils.notify(controller.getMessage(messageKey, args));
    }

    protected String message(String messageKey, Object... args) {
        return controller.getMessage(messageKey, args);
    }

    public void applicationClosing() {
    }

}
