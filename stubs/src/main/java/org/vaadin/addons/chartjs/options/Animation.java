/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

public class Animation<P> extends Section<P> {

    private static final long serialVersionUID = 1L;

    public Animation(P parent) {
        super(parent);
    }

    public Animation<P> duration(int milliseconds) {
        put("duration", milliseconds);
        return this;
    }

    public Animation<P> animateScale(boolean animateScale) {
        put("animateScale", animateScale);
        return this;
    }

    public Animation<P> animateRotate(boolean animateRotate) {
        put("animateRotate", animateRotate);
        return this;
    }
}
