/* Stand-in for an outside Vaadin add-on, not the real one: the browser side of org.vaadin.addons.chartjs.ChartJs on npm chart.js 2. */
import Chart from 'chart.js';

window.Chart = Chart;

window.stubChartJs = {
  // Each render draws the chart anew, so theme defaults changed since the last one apply.
  render(element, json) {
    const config = JSON.parse(json);
    const callbacks = config.options && config.options.tooltips && config.options.tooltips.callbacks;
    if (callbacks) {
      Object.keys(callbacks).forEach((name) => {
        callbacks[name] = new Function('tooltipItem', 'data', 'return ' + callbacks[name] + ';');
      });
    }
    if (element.$chart) {
      element.$chart.destroy();
    }
    let canvas = element.querySelector('canvas');
    if (!canvas) {
      canvas = document.createElement('canvas');
      element.appendChild(canvas);
    }
    element.$chart = new Chart(canvas.getContext('2d'), config);
  }
};
