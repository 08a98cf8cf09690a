/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package org.vaadin.addons.chartjs.data;

public class LineDataset extends Dataset<LineDataset> {

    private static final long serialVersionUID = 1L;

    public LineDataset label(String label) {
        put("label", label);
        return this;
    }

    public LineDataset backgroundColor(String color) {
        put("backgroundColor", color);
        return this;
    }

    public LineDataset borderColor(String color) {
        put("borderColor", color);
        return this;
    }

    public LineDataset borderWidth(int width) {
        put("borderWidth", width);
        return this;
    }

    public LineDataset fill(boolean fill) {
        put("fill", fill);
        return this;
    }

    public LineDataset lineTension(double lineTension) {
        put("lineTension", lineTension);
        return this;
    }

    public LineDataset pointRadius(int pointRadius) {
        put("pointRadius", pointRadius);
        return this;
    }

    public LineDataset yAxisID(String axisId) {
        put("yAxisID", axisId);
        return this;
    }
}
