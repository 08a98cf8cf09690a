/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

public class Hover<P> extends Section<P> {

    private static final long serialVersionUID = 1L;

    public Hover(P parent) {
        super(parent);
    }

    public Hover<P> mode(InteractionMode mode) {
        put("mode", mode);
        return this;
    }

    public Hover<P> intersect(boolean intersect) {
        put("intersect", intersect);
        return this;
    }
}
