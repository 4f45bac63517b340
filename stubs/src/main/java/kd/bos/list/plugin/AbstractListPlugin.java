/*
 * Host stand-in (SDK): base of list plug-ins.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getView().getControl("billlistap");
        return billList.getSelectedRows();
    }
}
