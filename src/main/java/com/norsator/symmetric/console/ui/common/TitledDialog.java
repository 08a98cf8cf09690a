/*
 * A Dialog whose header holds the title and a close icon, with an empty, bordered mainLayout
 * filling the body for subclasses to populate. Given an icon, the header is a custom row: the
 * icon, an H2 title, an expanding spacer, then the close icon. Without one, it uses the dialog's
 * built-in header title followed by the close icon.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.Tooltip;

public class TitledDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    protected VerticalLayout mainLayout = new VerticalLayout();

    public TitledDialog(String header, String contextPath) {
        this(header, contextPath, null, null);
    }

    public TitledDialog(String header, String contextPath, VaadinIcon icon) {
        this(header, contextPath, icon, null);
    }

    public TitledDialog(String header, String contextPath, VaadinIcon icon, String closeTooltip) {

        // Removes the dialog's own padding, so spacing comes from mainLayout.
        addThemeVariants(DialogVariant.LUMO_NO_PADDING);

        CircleIcon closeIcon = new CircleIcon(contextPath, VaadinIcon.CLOSE_SMALL);
        closeIcon.addClickListener(() -> close());

        if (closeTooltip != null) {
            Tooltip.forComponent(closeIcon).setText(closeTooltip);
        }
        if (icon != null) {

            H2 h2 = new H2(header);
            h2.getStyle().set("font-size", "22px").set("font-weight", "600").set("margin", "0");
            HorizontalLayout headerLayout = new HorizontalLayout(new Icon(icon), h2);

            // The empty Span takes the spare width and pushes the close icon to the right end.
            headerLayout.addAndExpand(new Span());
            headerLayout.add(closeIcon);
            getHeader().add(headerLayout);
        } else {
            setHeaderTitle(header);
            getHeader().add(closeIcon);
        }

        // The top border separates the content from the header, using Lumo's 20 percent contrast
        // color.
        mainLayout.getStyle().set("border-top", "1px solid var(--lumo-contrast-20pct)");

        mainLayout.setSizeFull();

        add(mainLayout);
    }

}
