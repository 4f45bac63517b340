/*
 * Host stand-in (SDK): the cards of an entry; its key is the entry's key.
 */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
    }
}
