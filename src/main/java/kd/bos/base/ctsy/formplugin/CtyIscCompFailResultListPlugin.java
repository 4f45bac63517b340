/*
 * After the mark_passed or batch_retry list operation runs, collects the primary keys of the
 * selected result detail rows and passes them to CtsyBaseDataCompService, which either marks them
 * as passed or retries the comparison. The list is then refreshed and the returned OperationResult
 * is shown under the operation's title. All other operation keys are ignored.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.base.ctsy.service.CtsyBaseDataCompService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 描述：比对失败结果列表插件
 * <p>
 * 对选中的结果明细执行“标记通过”或“批量重试”操作。
 */
public class CtyIscCompFailResultListPlugin extends AbstractListPlugin {

    private static final String SYS_TYPE = "bos-base-formplugin";
    private static final String OP_MARK = "mark_passed";
    private static final String OP_RETRY = "batch_retry";
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if (OP_MARK.equals(opKey) || OP_RETRY.equals(opKey)) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // With nothing selected, a tip is shown and the service is not called.
            if (rows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CtyIscCompFailResultListPlugin_0", SYS_TYPE, new Object[0]));
                return;
            }
            Set<Long> rsDetIds = new HashSet<>(rows.size());
            // Keys are turned into Long through their string form, and the set drops duplicate
            // ids.
            rows.forEach(r ->rsDetIds.add(Long.valueOf(r.getPrimaryKeyValue().toString())));
            
            CtsyBaseDataCompService service = new CtsyBaseDataCompService();
            if (OP_MARK.equals(opKey)) {
                OperationResult opRs = service.markByResultDetailIds(rsDetIds);
                // The list is refreshed before the result is shown, so it already reflects the
                // marked rows.
                billList.refresh();//刷新列表
                this.getView().showOperationResult(opRs, ResManager.loadKDString("标记通过", "CtyIscCompFailResultListPlugin_1", SYS_TYPE, new Object[0]));
            } else {
                OperationResult opRs = service.retryCompByResultDetailIds(rsDetIds);
                billList.refresh();
                this.getView().showOperationResult(opRs, ResManager.loadKDString("批量重试", "CtyIscCompFailResultListPlugin_2", SYS_TYPE, new Object[0]));
            }
        } 
    }

}
