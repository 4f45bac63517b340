/*
 * Host stand-in (SDK): listens to closed tab pages.
 */
package kd.bos.form.control.events;

public interface TabCloseListener {
    void tabClose(TabCloseEvent event);
}
