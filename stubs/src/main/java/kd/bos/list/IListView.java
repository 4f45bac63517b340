/*
 * Host stand-in (SDK): an open list.
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    void refresh();

    String getBillFormId();
}
