/*
 * Host stand-in (SDK): one named value of a chart series.
 */
package kd.bos.form.chart;

import java.math.BigDecimal;

public class ItemValue {
    private final String name;
    private final BigDecimal value;
    private String color;

    public ItemValue(String name, BigDecimal value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
