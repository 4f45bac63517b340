/*
 * Host stand-in (SDK): listens to tab changes.
 */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
