/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.shared.Registration;

/**
 * A span whose text is rendered as HTML, with an optional icon on its left.
 */
public class Label extends Span {

    private static final long serialVersionUID = 1L;

    private final Span textSpan = new Span();

    private Component leftIcon;

    private String text;

    public Label() {
        this("");
    }

    public Label(String html) {
        add(textSpan);
        setText(html);
    }

    public Label(VaadinIcon icon, String html) {
        this(html);
        setLeftIcon(icon);
    }

    public Label(Icon icon, String html) {
        this(html);
        setLeftIcon(icon);
    }

    @Override
    public void setText(String html) {
        this.text = html;
        textSpan.getElement().setProperty("innerHTML", html == null ? "" : html);
        if (!textSpan.getParent().isPresent()) {
            add(textSpan);
        }
    }

    @Override
    public String getText() {
        return text;
    }

    public void setLeftIcon(VaadinIcon icon) {
        setLeftIcon(icon == null ? null : icon.create());
    }

    public void setLeftIcon(Component icon) {
        if (leftIcon != null) {
            remove(leftIcon);
        }
        leftIcon = icon;
        if (icon != null) {
            icon.getElement().getStyle().set("margin-right", "var(--lumo-space-xs)");
            addComponentAsFirst(icon);
        }
    }

    /**
     * Takes listeners typed on Label as well as on Span; the event's source is this label.
     */
    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Registration addClickListener(ComponentEventListener listener) {
        return ComponentUtil.addListener(this, ClickEvent.class, listener);
    }
}
