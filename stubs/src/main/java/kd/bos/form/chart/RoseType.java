/*
 * Host stand-in (SDK): a chart setting.
 */
package kd.bos.form.chart;

public enum RoseType {
    radius, area
}
