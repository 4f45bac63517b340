/*
 * Host stand-in (SDK): a series of a pie chart.
 */
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PieSeries {
    private final String name;
    private ItemValue[] data = new ItemValue[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", inner + "," + outer);
    }

    public void setType(ChartType type) {
        props.put("type", type);
    }

    public void setRoseType(RoseType roseType) {
        props.put("roseType", roseType);
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
