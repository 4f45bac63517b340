/*
 * Host stand-in (SDK): the grid of an entry; its key is the entry's key.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final EntryState entryState = new EntryState();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int[] rows) {
        entryState.setSelectedRows(rows);
        show("selected rows " + Arrays.toString(rows));
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        cellClickListeners.clear();
        rowClickListeners.clear();
    }
}
