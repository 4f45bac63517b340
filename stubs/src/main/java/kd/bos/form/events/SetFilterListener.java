/*
 * Host stand-in (SDK): listens to the filters a list queries with.
 */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
