/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

public class Legend<P> extends Section<P> {

    private static final long serialVersionUID = 1L;

    public Legend(P parent) {
        super(parent);
    }

    public Legend<P> display(boolean display) {
        put("display", display);
        return this;
    }

    public Labels<P> labels() {
        return section("labels", new Labels<>(this));
    }

    public static class Labels<P> extends Section<Legend<P>> {

        private static final long serialVersionUID = 1L;

        public Labels(Legend<P> parent) {
            super(parent);
        }

        public Labels<P> boxWidth(int boxWidth) {
            put("boxWidth", boxWidth);
            return this;
        }

        public Labels<P> fontSize(int fontSize) {
            put("fontSize", fontSize);
            return this;
        }
    }
}
