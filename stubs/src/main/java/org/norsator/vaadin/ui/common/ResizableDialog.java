/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog with a caption, a content layout that subclasses fill, and a button footer. Closing by
 * button or Escape goes through onClose().
 */
public class ResizableDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected VerticalLayout innerContent;

    public ResizableDialog(String caption) {
        this(caption, true, true);
    }

    public ResizableDialog(String caption, boolean resizable, boolean draggable) {
        setHeaderTitle(caption);
        setResizable(resizable);
        setDraggable(draggable);
        setModal(true);
        setCloseOnOutsideClick(false);
        innerContent = new VerticalLayout();
        innerContent.setSizeFull();
        innerContent.setPadding(false);
        super.add(innerContent);
        addDialogCloseActionListener(event -> {
            if (onClose()) {
                close();
            }
        });
    }

    @Override
    public void add(Component... components) {
        innerContent.add(components);
    }

    @Override
    public void remove(Component... components) {
        innerContent.remove(components);
    }

    public void add(Component component, int expandRatio) {
        innerContent.add(component);
        innerContent.setFlexGrow(expandRatio, component);
    }

    public void addComponents(Component... components) {
        innerContent.add(components);
    }

    public HorizontalLayout buildButtonFooter(Component... rightComponents) {
        return buildButtonFooter(null, rightComponents);
    }

    /**
     * The left components sit at the start of the footer and the others at its end.
     */
    public HorizontalLayout buildButtonFooter(List<Component> leftComponents, Component... rightComponents) {
        HorizontalLayout footer = new HorizontalLayout();
        footer.setWidthFull();
        footer.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        if (leftComponents != null) {
            leftComponents.forEach(footer::add);
        }
        Span spacer = new Span();
        footer.addAndExpand(spacer);
        footer.add(rightComponents);
        getFooter().add(footer);
        return footer;
    }

    protected Button buildCloseButton() {
        Button closeButton = new Button("Close", new CloseButtonListener(this));
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        return closeButton;
    }

    /**
     * Called before the dialog closes by its close button or Escape; false keeps it open.
     */
    protected boolean onClose() {
        return true;
    }

    public void show() {
        open();
    }

    /**
     * Opens the dialog at the given fraction of the window's width and height, e.g. 0.6.
     */
    public void showAtSize(double fraction) {
        setWidth(fraction * 100 + "%");
        setHeight(fraction * 100 + "%");
        open();
    }

    public void enableEscapeShortcut(boolean enabled) {
        setCloseOnEsc(enabled);
    }

    public static class CloseButtonListener implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;

        private final ResizableDialog dialog;

        public CloseButtonListener(ResizableDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            if (dialog.onClose()) {
                dialog.close();
            }
        }
    }
}
