/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.options;

import org.vaadin.addons.chartjs.config.ChartConfig;

/**
 * The options every chart type has; O is the concrete options type that the methods return.
 */
public abstract class BaseOptions<O extends BaseOptions<O>> extends Section<ChartConfig> {

    private static final long serialVersionUID = 1L;

    protected BaseOptions(ChartConfig config) {
        super(config);
    }

    @SuppressWarnings("unchecked")
    protected O self() {
        return (O) this;
    }

    public O responsive(boolean responsive) {
        put("responsive", responsive);
        return self();
    }

    public O maintainAspectRatio(boolean maintainAspectRatio) {
        put("maintainAspectRatio", maintainAspectRatio);
        return self();
    }

    public Animation<O> animation() {
        return section("animation", new Animation<>(self()));
    }

    public Legend<O> legend() {
        return section("legend", new Legend<>(self()));
    }

    public Title<O> title() {
        return section("title", new Title<>(self()));
    }

    public Tooltips<O> tooltips() {
        return section("tooltips", new Tooltips<>(self()));
    }

    public Hover<O> hover() {
        return section("hover", new Hover<>(self()));
    }

    public ChartConfig done() {
        return and();
    }
}
