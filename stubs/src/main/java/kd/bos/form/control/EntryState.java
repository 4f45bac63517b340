/*
 * Host stand-in (SDK): the rows of an entry grid the user has selected.
 */
package kd.bos.form.control;

public class EntryState {
    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
