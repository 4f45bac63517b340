/*
 * Host stand-in (SDK): a chart setting.
 */
package kd.bos.form.chart;

public enum ChartType {
    pie, bar, line
}
