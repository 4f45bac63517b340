/*
 * Adds base data entities to ctsy_domain in bulk from the list view. After the batch_new
 * operation, it opens a multi-select bos_entityobject list, filtered the same way as in the form
 * plugin, and registers a close callback. When that list closes with selected rows, closedCallBack
 * hands them to saveBaseDataDomain. That method drops rows already in t_ctsy_basedata, loads the
 * remaining entities and builds one enabled, non-preset, status C domain record per entity,
 * created by the current user. It saves them in a single operation, reports the result and
 * refreshes the list.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.ctsy.common.CTSYParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CtsyBaseDataDomainListPlugin extends AbstractListPlugin {

    /**
     * The operation key that opens the picker, and the action id that ties the picker's close back
     * to closedCallBack.
     */
    private final static String OP_BATCH_NEW = "batch_new";
    private final static String OP_ACTION_BATCH_ADD_BD = "op_batch_add_bd";

    /**
     * These field values are written into every new domain record built in saveBaseDataDomain.
     */
    private final static String V_ONLY_USE = "1";
    private final static String V_ENABLE_YES = "1";
    private final static String V_PRESET_NO = "0";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if (OP_BATCH_NEW.equals(args.getOperateKey())) {
            // The second argument true opens the list in multi-select mode, so several entities
            // can be added at once.
            ListShowParameter parameter = CoreShowFormHelper.createShowListForm("bos_entityobject", true);
            parameter.setCloseCallBack(new CloseCallBack(this, OP_ACTION_BATCH_ADD_BD));

            // Collects the values already registered so the picker hides them; saveBaseDataDomain
            // checks again because the table can change while the picker is open.
            List<Object> entityPks = new ArrayList<>(10);
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fbasedatafield from t_ctsy_basedata");
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, builder)) {
                ds.forEach(row -> entityPks.add(row.get("fbasedatafield")));
            }

            QFilter filter = new QFilter("modeltype", QCP.in, "BaseFormModel");
            filter.and(new QFilter("number", QCP.not_in, entityPks));

            ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
            listFilterParameter.setFilter(filter);

            this.getView().showForm(parameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Other callbacks are ignored, and the instanceof test also skips null return data.
        if (OP_ACTION_BATCH_ADD_BD.equals(actionId)
                && returnData instanceof ListSelectedRowCollection) {
            this.saveBaseDataDomain((ListSelectedRowCollection)returnData);
        }
    }

    private void saveBaseDataDomain(ListSelectedRowCollection rows) {
        if (CollectionUtils.isEmpty(rows)) return;

        // A set drops duplicate keys and allows removal below; for example, picking A, B and C
        // with B already registered leaves {A, C}.
        Set<Object> pks = Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toSet());

        // drop selections that are already registered
        SqlBuilder builder = new SqlBuilder();
        // appendIn limits the query to the selected keys rather than reading the whole table.
        builder.append("select fbasedatafield from t_ctsy_basedata where ").appendIn("fbasedatafield", pks.toArray());
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, builder)) {
            ds.forEach(row -> pks.remove(row.get("fbasedatafield")));
        }

        String msg =
                ResManager.loadKDString("批量新增操作成功。", "CtsyBaseDataDomainListPlugin_0", CTSYParam.SYSTEM_TYPE);
        // When every pick was already registered, nothing is saved but the user still sees the
        // success message.
        if (pks.isEmpty()) {
            this.getView().showSuccessNotification(msg);
            return;
        }

        // The null or empty check below covers a load that returns no entities, which also ends
        // with the success message.
        DynamicObject[] entities = BusinessDataServiceHelper.load(pks.toArray(),
                EntityMetadataCache.getDataEntityType("bos_entityobject"));

        if (null == entities || 0 == entities.length) {
            this.getView().showSuccessNotification(msg);
            return;
        }

        // Loaded once and set as the creator on every new record.
        DynamicObject user =
                BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");

        List<DynamicObject> newDomains = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            DynamicObject domain =
                    BusinessDataServiceHelper.newDynamicObject(CTSYParam.CTSY_DOMAIN);
            domain.set("basedataid", entity);
            // The entity's primary key is stored as the domain number.
            domain.set("number", entity.getPkValue());
            domain.set("controltype", V_ONLY_USE);
            domain.set("creator", user);
            domain.set("enable", V_ENABLE_YES);
            domain.set("status", BillStatus.C.name());
            domain.set("ispreset", V_PRESET_NO);
            newDomains.add(domain);
        }

        // All new records go through one save call; on failure, the operation result is shown
        // under the title "batch add" instead of the success message.
        OperationResult result = SaveServiceHelper.saveOperate(CTSYParam.CTSY_DOMAIN,
                newDomains.toArray(new DynamicObject[0]), OperateOption.create());

        if (result.isSuccess()) {
            this.getView().showSuccessNotification(msg);
        } else {
            this.getView().showOperationResult(result, ResManager.loadKDString("批量新增",
                    "CtsyBaseDataDomainListPlugin_1", CTSYParam.SYSTEM_TYPE));
        }

        ((IListView) this.getView()).refresh();
    }
}
