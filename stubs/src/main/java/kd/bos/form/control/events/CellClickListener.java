/*
 * Host stand-in (SDK): listens to cell clicks of an entry grid.
 */
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
