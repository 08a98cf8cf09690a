/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import org.vaadin.addons.chartjs.config.ChartConfig;

/**
 * A chart drawn by the npm chart.js 2 package from its configuration. update() draws the
 * configuration as it stands, so callers change datasets and labels in place and then update.
 */
@Tag("div")
@NpmPackage(value = "chart.js", version = "2.9.4")
@JsModule("./stub-chartjs.js")
public class ChartJs extends Component implements HasSize, HasStyle {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ChartConfig config;

    public ChartJs() {
        getStyle().set("position", "relative");
        addAttachListener(event -> update());
    }

    public ChartJs(ChartConfig config) {
        this();
        this.config = config;
    }

    public void update() {
        if (config != null && isAttached()) {
            try {
                getElement().executeJs("window.stubChartJs.render(this, $0)",
                        MAPPER.writeValueAsString(config.toJson()));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
