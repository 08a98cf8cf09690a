/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options.scale;

import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.Section;

/**
 * One axis; S is the concrete scale type that the methods return.
 */
public abstract class BaseScale<S extends BaseScale<S>> extends Section<Void> {

    private static final long serialVersionUID = 1L;

    protected BaseScale(String type) {
        super(null);
        put("type", type);
    }

    @SuppressWarnings("unchecked")
    protected S self() {
        return (S) this;
    }

    public S id(String id) {
        put("id", id);
        return self();
    }

    public S display(boolean display) {
        put("display", display);
        return self();
    }

    public S position(Position position) {
        put("position", position);
        return self();
    }

    public Ticks<S> ticks() {
        return section("ticks", new Ticks<>(self()));
    }

    public ScaleLabel<S> scaleLabel() {
        return section("scaleLabel", new ScaleLabel<>(self()));
    }

    public GridLines<S> gridLines() {
        return section("gridLines", new GridLines<>(self()));
    }

    public static class Ticks<S> extends Section<S> {

        private static final long serialVersionUID = 1L;

        public Ticks(S parent) {
            super(parent);
        }

        public Ticks<S> fontSize(int fontSize) {
            put("fontSize", fontSize);
            return this;
        }

        public Ticks<S> beginAtZero(boolean beginAtZero) {
            put("beginAtZero", beginAtZero);
            return this;
        }
    }

    public static class ScaleLabel<S> extends Section<S> {

        private static final long serialVersionUID = 1L;

        public ScaleLabel(S parent) {
            super(parent);
        }

        public ScaleLabel<S> display(boolean display) {
            put("display", display);
            return this;
        }

        public ScaleLabel<S> labelString(String labelString) {
            put("labelString", labelString);
            return this;
        }
    }

    public static class GridLines<S> extends Section<S> {

        private static final long serialVersionUID = 1L;

        public GridLines(S parent) {
            super(parent);
        }

        public GridLines<S> display(boolean display) {
            put("display", display);
            return this;
        }
    }
}
