/*
 * Draws an icon inside a circle, with an optional badge. The icon is either a built-in Vaadin icon
 * or an SVG created through ButtonFactory. Every public constructor hands off to one private
 * constructor, which picks one of two layouts. The small layout is a 24px circle that is the outer
 * Div itself. The other is a 48px outer Div holding a separate inner circle, plus a top-right
 * badge when one is asked for. getIconComponent sizes and colours the icon to match. The circleDiv
 * and badge fields set by the constructor decide where addClickListener attaches and whether the
 * badge setters have any effect.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.icon.VaadinIcon;

@SuppressWarnings("serial")
public class CircleIcon extends Div {
    private static final long serialVersionUID = 1L;

    public enum Size { SMALL, MEDIUM, LARGE };
    
    /**
     * Null in the small layout; otherwise the inner circle that holds the icon and receives
     * clicks.
     */
    private Div circleDiv;
    /**
     * Created only when hasBadge is true; setBadgeText and setBadgeVisible do nothing while it is
     * null.
     */
    private Span badge;
    
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon) {
        this(contextPath, vaadinIcon, Size.SMALL, false, false);
    }
    
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon, Size size) {
        this(contextPath, vaadinIcon, size, false, false);
    }
    
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon, boolean hasBadge) {
        // Asking for a badge selects MEDIUM, because only the 48px layout adds a badge; without a
        // badge the icon is SMALL.
        this(contextPath, vaadinIcon, hasBadge ? Size.MEDIUM : Size.SMALL, hasBadge, false);
    }
    
    public CircleIcon(String contextPath, VaadinIcon vaadinIcon, boolean hasBadge, boolean isPrimary) {
        this(contextPath, vaadinIcon, hasBadge ? Size.MEDIUM : Size.SMALL, hasBadge, isPrimary);
    }
    
    public CircleIcon(String contextPath, String svgUrl) {
        this(contextPath, svgUrl, Size.SMALL, false, false);
    }
    
    public CircleIcon(String contextPath, String svgUrl, Size size) {
        this(contextPath, svgUrl, size, false, false);
    }
    
    public CircleIcon(String contextPath, String svgUrl, boolean hasBadge) {
        this(contextPath, svgUrl, hasBadge ? Size.MEDIUM : Size.SMALL, hasBadge, false);
    }
    
    public CircleIcon(String contextPath, String svgUrl, boolean hasBadge, boolean isPrimary) {
        this(contextPath, svgUrl, hasBadge ? Size.MEDIUM : Size.SMALL, hasBadge, isPrimary);
    }
    
    /**
     * source is a VaadinIcon or a String SVG path, as the public constructors pass it;
     * getIconComponent branches on its runtime type.
     */
    private CircleIcon(String contextPath, Object source, Size size, boolean hasBadge, boolean isPrimary) {
        getStyle().set("position","relative");
        // The small layout applies only to SMALL with no badge; SMALL with hasBadge true still
        // takes the 48px branch.
        if (Size.SMALL.equals(size) && !hasBadge) {
            setHeight("24px");
            setWidth("24px");
            
            if (isPrimary) {
                addClassName("circle-primary");
            } else {
                addClassName("circle");
            }
            
            // Minimum sizes stop a surrounding flex layout from shrinking the circle below 24px.
            getStyle().set("min-height", "24px").set("min-width", "24px");
            add(getIconComponent(contextPath, source, size, hasBadge, isPrimary));
        } else {
            setHeight("48px");
            setWidth("48px");
            circleDiv = new Div(getIconComponent(contextPath, source, size, hasBadge, isPrimary));
            // LARGE fills the whole 48px outer box, while MEDIUM draws a smaller 36px circle
            // inside the same box.
            if (Size.LARGE.equals(size)) {
                circleDiv.setHeight("48px");
                circleDiv.setWidth("48px");
            } else {
                circleDiv.setHeight("36px");
                circleDiv.setWidth("36px");
            }
            
            if (isPrimary) {
                circleDiv.addClassNames("circle-primary", "center-component");
            } else {
                circleDiv.addClassNames("circle", "center-component");
            }
            add(circleDiv);
            if (hasBadge) {
                badge = new Span();
                badge.getElement().getThemeList().add("badge primary pill small");
                badge.addClassName("top-right");
                // The raised z-index draws the badge above the circle.
                badge.getStyle().set("z-index", "10");
                add(badge);
            }
        }
    }
    
    /**
     * Icon size follows the layout: 16px in the 24px circle, 32px for LARGE, and the component's
     * default for MEDIUM. Primary icons get the theme primary colour and others a 70% contrast
     * shade. For SVGs the colour comes from CSS classes instead of setColor.
     */
    private Component getIconComponent(String contextPath, Object source, Size size, boolean hasBadge, boolean isPrimary) {
        if (source instanceof VaadinIcon) {
            Icon icon = new Icon((VaadinIcon) source);
            icon.addClassName("center-component");
            if (isPrimary) {
                icon.setColor("var(--lumo-primary-color)");
            } else {
                icon.setColor("var(--lumo-contrast-70pct)");
            }
            
            if (Size.SMALL.equals(size) && !hasBadge) {
                icon.setSize("16px");
            } else if (Size.LARGE.equals(size)) {
                icon.setSize("32px");
            }
            return icon;
        } else {
            // Any source that is not a VaadinIcon is treated as an SVG path and passed on via
            // toString.
            SvgIcon icon = ButtonFactory.createSvgIcon(contextPath, source.toString());
            icon.addClassName("center-component");
            if (isPrimary) {
                icon.addClassName("svg-primary");            
            } else {
                icon.addClassName("svg-less-contrast");
            }
            
           if (Size.SMALL.equals(size) && !hasBadge) {
                icon.setSize("16px");
            } else if (Size.LARGE.equals(size)) {
                icon.setSize("32px");
            }
            return icon;
        }
    }
    
    public void setBadgeText(String text) {
        if (badge != null) {
            badge.setText(text);
        }
    }
   
    public void setBadgeVisible(boolean visible) {
        if (badge != null) {
            badge.setVisible(visible);
        }
    }
    
    /**
     * With an inner circle, the listener goes on that circle, and on the badge if there is one,
     * not on the outer box. Clicks on the space around a 36px MEDIUM circle therefore do nothing.
     * In the small layout the outer Div itself is clickable. Each call adds another listener
     * rather than replacing an earlier one.
     */
    public void addClickListener(Runnable listener) {
        if (circleDiv != null) {
            if (badge != null) {
                badge.getStyle().set("cursor","pointer");
                badge.addClickListener(event -> listener.run());
            }
            circleDiv.getStyle().set("cursor","pointer");
            circleDiv.addClickListener(event -> listener.run());
        } else {
            getStyle().set("cursor","pointer");
            super.addClickListener(event -> listener.run());
        }
    }
    
    /**
     * Returns null for the small layout.
     */
    public Div getCircleDiv() {
        return circleDiv;
    }
}
