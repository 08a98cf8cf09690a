/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

public class Tooltips<P> extends Section<P> {

    private static final long serialVersionUID = 1L;

    public Tooltips(P parent) {
        super(parent);
    }

    public Tooltips<P> mode(InteractionMode mode) {
        put("mode", mode);
        return this;
    }

    public Tooltips<P> intersect(boolean intersect) {
        put("intersect", intersect);
        return this;
    }

    public Tooltips<P> enabled(boolean enabled) {
        put("enabled", enabled);
        return this;
    }

    public Callbacks<P> callbacks() {
        return section("callbacks", new Callbacks<>(this));
    }

    /**
     * Each callback is a JavaScript expression over tooltipItem and data whose value the browser
     * shows.
     */
    public static class Callbacks<P> extends Section<Tooltips<P>> {

        private static final long serialVersionUID = 1L;

        public Callbacks(Tooltips<P> parent) {
            super(parent);
        }

        public Callbacks<P> label(String expression) {
            put("label", expression);
            return this;
        }
    }
}
