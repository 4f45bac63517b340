/*
 * Host stand-in (SDK): a pie chart; refresh records its title and series on the view (a cleared
 * chart shows nothing).
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private LocaleString name;

    public List<PieSeries> getSeries() {
        return series;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public PieSeries createPieSeries(String seriesName) {
        PieSeries pieSeries = new PieSeries(seriesName);
        series.add(pieSeries);
        return pieSeries;
    }

    public void clearData() {
        series.clear();
    }

    public void clearGraphic() {
        series.clear();
    }

    public void refresh() {
        if (!series.isEmpty()) {
            show("pie \"" + name + "\" " + series);
        }
    }

    /**
     * Here this setter and the four below it ignore their arguments, unlike the SDK's chart, which
     * passes each setting to the client.
     */
    public void setShowTitle(boolean showTitle) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setLegendPropValue(String key, Object value) {
    }
}
