/*
 * Host stand-in (SDK): a chart setting.
 */
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
