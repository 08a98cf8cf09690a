/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

/**
 * The palette that charts use for their series, in order.
 */
public final class Colors {

    private static final String[] COLORS = { "#1676F3", "#81C784", "#F7464A", "#FFB74D", "#9575CD", "#4DD0E1",
            "#F06292", "#A1887F", "#AED581", "#7986CB", "#FFD54F", "#4DB6AC", "#E57373", "#90A4AE", "#BA68C8",
            "#64B5F6", "#DCE775", "#FF8A65", "#4FC3F7", "#C5E1A5" };

    private Colors() {
    }

    public static String[] colors() {
        return COLORS.clone();
    }
}
