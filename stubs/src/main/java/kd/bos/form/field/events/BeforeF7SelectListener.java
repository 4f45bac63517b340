/*
 * Host stand-in (SDK): listens to reference pickers about to open.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
