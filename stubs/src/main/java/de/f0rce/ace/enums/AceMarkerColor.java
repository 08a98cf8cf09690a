/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.enums;

public enum AceMarkerColor {
    red
}
