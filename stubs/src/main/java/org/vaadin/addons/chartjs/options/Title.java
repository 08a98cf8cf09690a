/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

public class Title<P> extends Section<P> {

    private static final long serialVersionUID = 1L;

    public Title(P parent) {
        super(parent);
    }

    public Title<P> display(boolean display) {
        put("display", display);
        return this;
    }

    public Title<P> text(String text) {
        put("text", text);
        return this;
    }
}
