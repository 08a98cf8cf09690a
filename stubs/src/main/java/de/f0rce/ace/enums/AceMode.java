/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.enums;

/**
 * The languages the editor highlights.
 */
public enum AceMode {
    java, sql, xml
}
