/*
 * Deletes the linked isc_data_comp records along with the records being deleted, then resets
 * compensation markers that pointed at them. Success ids gathered in the before-transaction step
 * are kept in iscCompIds until endOperationTransaction uses them.
 */
package kd.bos.base.ctsy.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;

/**
 * 集成云数据比对方案删除插件
 */
public class CtsyDataCompDeletePlugin extends AbstractCtsyDataCompOpServicePlugin {

    /**
     * Per-instance state shared between collectionIscCompPk and endOperationTransaction. In this
     * code it is only ever added to.
     */
    private Set<Object> iscCompIds = new HashSet<>(16);

    @Override
    String getErrorMessage() {
        return ResManager.loadKDString("集成云数据对比方案删除失败。", "CtsyDataCompDeletePlugin_0",
            "bos-base-formplugin");
    }

    @Override
    OperateOption createOption() {
        OperateOption option = super.createOption();
        // Passes the two entity keys as ignorerefentityids in the option used for the linked
        // delete.
        option.setVariableValue("ignorerefentityids", "ctsy_data_comp,ctsy_dist_trigger");
        return option;
    }

    @Override
    void collectionIscCompPk(Set<Object> successPkIds) {
        // 删除成功, 收集集成记录id
        if (!CollectionUtils.isEmpty(successPkIds)) {
            iscCompIds.addAll(successPkIds);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 构建集成云数据比对补偿信息更新sql
        if (!iscCompIds.isEmpty()) {
            SqlBuilder builder = new SqlBuilder();
            builder.append("update t_ctsy_disttriggers set fcompensation = 0 where ");
            // Rows whose fcompensation holds one of the deleted ids, say 42, have it set back to
            // 0.
            builder.appendIn("fcompensation", iscCompIds.toArray());
            DB.execute(DBRoute.base, builder);
        }
    }
}
