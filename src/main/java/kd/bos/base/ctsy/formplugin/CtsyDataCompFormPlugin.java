/*
 * Drives an edit form that configures a data comparison against a chosen base-data entity, keeping
 * three linked pickers consistent with one another: the comparison object, a data-copy trigger and
 * a data copy. Picker filters are built by walking metadata schema, data copy and data copy
 * trigger records. Change handlers fill related fields when one of these pickers changes. Binding
 * loads either defaults or an existing isc_data_comp record into the header fields and two
 * entries: a filter scope and a parameter list. Popups return a timestamp expression or chosen
 * fields through close callbacks, and save checks the entity and rebuilds both entries beforehand,
 * then reloads the record after a successful save.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.DataCompUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CtsyDataCompFormPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Field and entry keys of the form model, shared by the handlers below so that reads, writes,
     * popup action IDs and callback dispatch all use the same identifiers.
     */
    private static final String COMP_OBJECT = "comp_object";
    private static final String FULL_NAME = "full_name";
    private static final String TARGET_SCHEMA = "target_schema";
    private static final String DATA_COPY = "data_copy";
    private static final String DATA_COPY_TRIGGER = "data_copy_trigger";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String TS_EXPR = "ts_expr";
    private static final String DATA_COMP = "data_comp";
    private static final String AUTO_COMPENSATE = "auto_compensate";
    private static final String STRATEGY = "strategy";
    private static final String SRC_TS_FIELD = "src_ts_field";
    private static final String TAR_TS_FIELD = "tar_ts_field";
    private static final String SRC_FIELD = "src_field";
    private static final String TAR_FIELD = "tar_field";
    private static final String PROTECT_LEVEL = "protect_level";
    private static final String TRIGGER = "trigger";
    private static final String DATA_SCOPE = "data_scope";
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    private static final String GET_EXPR = "get_expr";
    // 数据范围
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_LABEL = "filter_label";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_VALUE_VAR = "filter_value_var";
    // 参数设置
    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_TITLE = "param_title";
    private static final String PARAM_TYPE = "param_type";
    private static final String PARAM_VALUE = "param_value";

    // 映射目标列
    private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
    private static final String TAR_DESC = "tar_desc";
    private static final String FULL_NUMBER = "full_number";
    private static final String IS_PRIMARY_KEY = "is_primary_key";
    private static final String REQUIRED = "required";

    @Override
    public void registerListener(EventObject e) {
        // Wiring runs once per view: click on the timestamp expression field, F7 filters on the
        // three linked pickers, and cell events on the scope grid, whose double-click opens the
        // field picker.
        super.registerListener(e);
        this.addClickListeners(TS_EXPR);
        // 对比启动方案
        BasedataEdit dataCopyTrigger = this.getControl(DATA_COPY_TRIGGER);
        dataCopyTrigger.addBeforeF7SelectListener(this::addIscDataTriggerFilter);
        // 对比启动方案-适用组织
        BasedataEdit dataCopy = this.getControl(TRIGGER);
        dataCopy.addBeforeF7SelectListener(this::addIscDataCopyFilter);

        // 使用组织
        BasedataEdit group = this.getControl("group");
        group.addBeforeF7SelectListener(this::addGroupFilter);

        // 对比数据范围
        EntryGrid filterEntries = this.getView().getControl(DATA_SCOPE);
        filterEntries.addCellClickListener(this);

    }

    private void addGroupFilter(BeforeF7SelectEvent event) {

        // Without a chosen data-copy trigger no filter is added, so the group picker then lists
        // every record.
        Object dataCopyTrigger = this.getModel().getValue(DATA_COPY_TRIGGER);
        if (!(dataCopyTrigger instanceof DynamicObject)) {
            return;
        }
        long dataCopyTriggerId = ((DynamicObject) dataCopyTrigger).getLong("id");

        QFilter[] qFilters = {
                new QFilter("triggerid", "=", dataCopyTriggerId)
        };
        // Each ctsy_dist_trigger row linked to the trigger contributes its tenantid; the set
        // removes repeats before those IDs become the allowed group IDs.
        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query("ctsy_dist_trigger", "tenantid", qFilters);
        Set<Long> tenantIds = distTriggerCol.stream().map(trigger -> trigger.getLong("tenantid")).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", tenantIds);
        event.addCustomQFilter(idFilter);

    }

    /**
     * 设置对比启动方案过滤条件
     */
    private void addIscDataTriggerFilter(BeforeF7SelectEvent event) {
        // A null comparison object leaves the trigger picker unfiltered; any non-null value is
        // assumed to be a DynamicObject by the cast below.
        Object baseData = this.getModel().getValue(COMP_OBJECT);
        if (null == baseData) {
            return;
        }
        String entityNumber = ((DynamicObject) baseData).getString("number");

        // The filter chains three lookups. The entity number is matched to ENTITY-type schema
        // rows, their IDs select data copies whose target schema is one of them, and those copy
        // IDs select triggers. Only triggers that copy into the chosen entity stay selectable.
        QFilter[] entityFilter = {
                new QFilter(FULL_NAME, "=", entityNumber),
                new QFilter("type", "=", "ENTITY")
        };
        DynamicObjectCollection targetSchemaCol =
                QueryServiceHelper.query(ISC_METADATA_SCHEMA, "id", entityFilter);
        List<Long> targetSchemaIds =
                targetSchemaCol.stream()
                        .map(targetSchema -> targetSchema.getLong("id"))
                        .collect(Collectors.toList());

        QFilter[] targetSchemaFilter = {
                new QFilter(TARGET_SCHEMA, "in", targetSchemaIds)
        };

        DynamicObjectCollection iscDataCopyCol = QueryServiceHelper.query("isc_data_copy", "id", targetSchemaFilter);
        List<Long> iscDataCopyIds =
                iscDataCopyCol.stream()
                        .map(iscDataCopy -> iscDataCopy.getLong("id"))
                        .collect(Collectors.toList());

        QFilter[] iscDataCopyFilter = {
                new QFilter(DATA_COPY, "in", iscDataCopyIds)
        };

        DynamicObjectCollection iscDataCopyTriggerCol =
                QueryServiceHelper.query("isc_data_copy_trigger", "id", iscDataCopyFilter);
        List<Long> dataCopyTriggerIds =
                iscDataCopyTriggerCol.stream()
                        .map(iscDataCopyTrigger -> iscDataCopyTrigger.getLong("id"))
                        .collect(Collectors.toList());

        QFilter idFilter = new QFilter("id", "in", dataCopyTriggerIds);
        event.addCustomQFilter(idFilter);
    }

    private void addIscDataCopyFilter(BeforeF7SelectEvent event) {
        // Same first two hops as addIscDataTriggerFilter, but it stops at the data copy level:
        // this listener is attached to the TRIGGER control and limits its choices to data copies
        // targeting the chosen entity's schema.
        Object baseData = this.getModel().getValue(COMP_OBJECT);
        if (null == baseData) {
            return;
        }
        String entityNumber = ((DynamicObject) baseData).getString("number");

        QFilter[] entityFilter = {
                new QFilter(FULL_NAME, "=", entityNumber),
                new QFilter("type", "=", "ENTITY")
        };
        DynamicObjectCollection targetSchemaCol =
                QueryServiceHelper.query(ISC_METADATA_SCHEMA, "id", entityFilter);

        List<Long> targetSchemaIds =
                targetSchemaCol.stream()
                        .map(targetSchema -> targetSchema.getLong("id"))
                        .collect(Collectors.toList());

        QFilter[] targetSchemaFilter = {
                new QFilter(TARGET_SCHEMA, "in", targetSchemaIds)
        };

        DynamicObjectCollection iscDataCopyCol = QueryServiceHelper.query("isc_data_copy", "id", targetSchemaFilter);
        List<Long> iscDataCopyIds =
                iscDataCopyCol.stream()
                        .map(iscDataCopy -> iscDataCopy.getLong("id"))
                        .collect(Collectors.toList());

        QFilter idFilter = new QFilter("id", "in", iscDataCopyIds);
        event.addCustomQFilter(idFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change entry supplies newValue and rowIndex, and only the PARAM_NAME
        // branch uses them. For a header field the row index from the change set is not consulted.
        String changeProp = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = null;
        int rowIndex = -1;
        if (changeSet.length > 0) {
            newValue = changeSet[0].getNewValue();
            rowIndex = e.getChangeSet()[0].getRowIndex();
        }

        switch (changeProp) {
            case DATA_COPY_TRIGGER:
                propertyChangeIscDataCopyTrigger(e);
                break;
            case COMP_OBJECT:
                propertyChangeCompObject(e);
                break;
            case PARAM_NAME:
                // Checking duplicates before rebuilding the combo still lets the new name into the
                // scope's variable dropdown; the check only warns.
                checkSameParamName(newValue, rowIndex);
                initFilterParamsCombo();
                break;
            default:
                break;
        }
    }

    /**
     * Scans every parameter row except the edited one (rowIndex) and compares names as strings.
     * Example: rows "startTime","endTime", and row 1 renamed to "startTime" matches row 0, so a
     * 5000 ms tip appears. The row value itself is left unchanged, and a null new value skips all
     * comparisons.
     */
    private void checkSameParamName(Object newValue, int rowIndex) {

        DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
        int i = -1;
        // The counter i tracks the row position because the collection is iterated without an
        // index.
        for (DynamicObject param_entry : paramEntries) {
            i++;
            String paramsName = param_entry.getString(PARAM_NAME);
            if (newValue != null) {
                String newName = newValue.toString();
                if (i != rowIndex) {
                    if (newName.equals(paramsName)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("参数名%s重复,请重新输入。", "CtsyDataCompFormPlugin_8", "bos-base-formplugin", new Object[]{}), newValue), 5000);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Validation and entry rebuilding happen only for the save operation; other operations
        // pass straight through to the superclass.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // Comparison is done by modification time, so an entity whose metadata has no
            // modifytime property cancels the save with both a cancel message and a tip. The
            // return means the entries below are not rebuilt in that case.
            if (this.getModel().getValue(COMP_OBJECT) instanceof DynamicObject) {
                String entityNumber = ((DynamicObject) this.getModel().getValue(COMP_OBJECT)).getString("number");
                IDataEntityProperty dataEntityProperty = EntityMetadataCache.getDataEntityType(entityNumber).findProperty("modifytime");
                if (null == dataEntityProperty) {
                    String errorMsg = ResManager.loadKDString("没有“修改时间”的基础资料不支持对比补发。", "CtsyDataCompFormPlugin_12", "bos-base-formplugin", new Object[]{});
                    args.setCancel(true);
                    args.setCancelMessage(errorMsg);
                    this.getView().showTipNotification(errorMsg);
                    return;
                }
            }
            // 对比数据范围
            DynamicObjectCollection dataScopeCol = (DynamicObjectCollection) this.getModel().getValue(DATA_SCOPE);
            //参数设置
            DynamicObjectCollection paramEntries = (DynamicObjectCollection) this.getModel().getValue(PARAMS_ENTRY_ENTITY);
            // Each scope row is snapshot into a temporary collection, the live collection is
            // cleared, and new rows are added carrying only the eight filter fields, in the same
            // order. Any other value on a row, such as the mapping target column or its
            // description, is not carried into the rebuilt row.
            if (!dataScopeCol.isEmpty()) {
                DynamicObjectCollection dataScopeColBefore = new DynamicObjectCollection();
                dataScopeColBefore.addAll(dataScopeCol);
                dataScopeCol.clear();
                for (DynamicObject dataScopeBefore : dataScopeColBefore) {
                    //对比数据范围
                    DynamicObject dataScope = dataScopeCol.addNew();
                    dataScope.set(FILTER_LEFT_BRACKET, dataScopeBefore.get(FILTER_LEFT_BRACKET));
                    dataScope.set(FILTER_COLUMN, dataScopeBefore.get(FILTER_COLUMN));
                    dataScope.set(FILTER_LABEL, dataScopeBefore.get(FILTER_LABEL));
                    dataScope.set(FILTER_COMPARE, dataScopeBefore.get(FILTER_COMPARE));
                    dataScope.set(FILTER_VALUE_VAR, dataScopeBefore.get(FILTER_VALUE_VAR));
                    dataScope.set(FILTER_VALUE_FIXED, dataScopeBefore.get(FILTER_VALUE_FIXED));
                    dataScope.set(FILTER_RIGHT_BRACKET, dataScopeBefore.get(FILTER_RIGHT_BRACKET));
                    dataScope.set(FILTER_LINK, dataScopeBefore.get(FILTER_LINK));
                }
            }

            // The parameter entry is rebuilt the same way, keeping only name, title, type and
            // value for each row.
            if (!paramEntries.isEmpty()) {
                DynamicObjectCollection paramsColBefore = new DynamicObjectCollection();
                paramsColBefore.addAll(paramEntries);
                paramEntries.clear();
                for (DynamicObject param : paramsColBefore) {
                    DynamicObject paramEntry = paramEntries.addNew();
                    paramEntry.set(PARAM_NAME, param.get(PARAM_NAME));
                    paramEntry.set(PARAM_TITLE, param.get(PARAM_TITLE));
                    paramEntry.set(PARAM_TYPE, param.get(PARAM_TYPE));
                    paramEntry.set(PARAM_VALUE, param.get(PARAM_VALUE));
                }
            }

        }
    }

    /**
     * Called for each change of the comparison object. Clearing it resets the trigger, copy and
     * TRIGGER pickers, because they were filtered or filled for the previous entity.
     */
    private void propertyChangeCompObject(PropertyChangedArgs e) {

        ChangeData[] changeDataArr = e.getChangeSet();
        for (ChangeData changeData : changeDataArr) {
            if (null == changeData.getNewValue()) {
                this.getModel().setValue(DATA_COPY_TRIGGER, null);
                this.getModel().setValue(DATA_COPY, null);
                this.getModel().setValue(TRIGGER, null);
            } else if (changeData.getNewValue() instanceof DynamicObject) {

                String newEntityId = ((DynamicObject) changeData.getNewValue()).getString("id");
                // An absent old value yields a null old ID, so the first pick (old empty, new "A")
                // keeps any trigger already chosen, while switching from "A" to "B" clears them.
                // An empty new ID also clears them.
                String oldEntityId =
                        null != changeData.getOldValue() ? ((DynamicObject) changeData.getOldValue()).getString("id") : null;
                if (StringUtils.isEmpty(newEntityId)
                        || (!newEntityId.equals(oldEntityId) && StringUtils.isNotEmpty(oldEntityId))) {
                    this.getModel().setValue(DATA_COPY_TRIGGER, null);
                    this.getModel().setValue(DATA_COPY, null);
                    this.getModel().setValue(TRIGGER, null);
                }
                // For an entity lacking modifytime the timestamp expression is cleared, matching
                // the save-time rule that such entities cannot be compared; like that rule, the
                // metadata is looked up by the object's entity number.
                if (!StringUtils.isEmpty(newEntityId)) {
                    IDataEntityProperty dataEntityProperty = EntityMetadataCache.getDataEntityType(
                            ((DynamicObject) changeData.getNewValue()).getString("number")).findProperty("modifytime");
                    if (null == dataEntityProperty) {
                        this.getModel().setValue(TS_EXPR, null);
                    }
                }
            }
        }
    }

    /***
     * 对比启动方案变更事件
     * @param e 参数
     */
    private void propertyChangeIscDataCopyTrigger(PropertyChangedArgs e) {
        // Takes the ID from the last change whose new value is a DynamicObject. When the trigger
        // is cleared the ID stays 0 and the lookups below match nothing.
        ChangeData[] changeDataArr = e.getChangeSet();
        long dataCopyTriggerId = 0L;
        for (ChangeData changeData : changeDataArr) {

            if (null != changeData) {
                if (changeData.getNewValue() instanceof DynamicObject) {
                    dataCopyTriggerId = ((DynamicObject) changeData.getNewValue()).getLong("id");
                }
            }
        }

        QFilter[] idFilter = {
                new QFilter("id", "=", dataCopyTriggerId)
        };
        // The trigger's data copy is written to DATA_COPY; with no trigger found this writes 0.
        DynamicObject iscDataCopyTrigger =
                QueryServiceHelper.queryOne("isc_data_copy_trigger", DATA_COPY, idFilter);
        long iscDataCopyId = 0L;
        if (null != iscDataCopyTrigger) {
            iscDataCopyId = iscDataCopyTrigger.getLong(DATA_COPY);
        }
        this.getModel().setValue(DATA_COPY, iscDataCopyId);
        QFilter[] iscDataCopyFilter = {
                new QFilter("id", "=", iscDataCopyId)
        };

        // From the data copy the target schema is read, then its full name becomes the comparison
        // object. Example: trigger → copy → schema whose full name is an entity number, which is
        // written to COMP_OBJECT.
        DynamicObject iscDataCopy =
                QueryServiceHelper.queryOne("isc_data_copy", TARGET_SCHEMA, iscDataCopyFilter);
        long targetSchemaId = 0L;
        if (null != iscDataCopy) {
            targetSchemaId = iscDataCopy.getLong(TARGET_SCHEMA);
        }
        QFilter[] entityFilter = {
                new QFilter("id", "=", targetSchemaId)
        };
        DynamicObject targetSchema =
                QueryServiceHelper.queryOne(ISC_METADATA_SCHEMA, FULL_NAME, entityFilter);
        // A schema ID of 0 means no copy was found, and then COMP_OBJECT keeps its current value
        // instead of being cleared.
        if (targetSchemaId != 0) {
            if (null != targetSchema) {
                String entityId = targetSchema.getString(FULL_NAME);
                this.getModel().setValue(COMP_OBJECT, entityId);
            } else {
                this.getModel().setValue(COMP_OBJECT, null);
            }
        }

        QFilter[] triggerFilter = {
                new QFilter("triggerid", "=", dataCopyTriggerId)
        };
        // The group is filled from the first ctsy_dist_trigger row for this trigger and left
        // untouched when there is none.
        DynamicObject trigger = QueryServiceHelper.queryOne("ctsy_dist_trigger", "tenantid", triggerFilter);
        if (null != trigger) {
            this.getModel().setValue("group", trigger.getLong("tenantid"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before the view shows data. The isv value is always set, and both timestamp fields
        // default to the modifytime datetime column only when they are empty, so loaded values are
        // kept.
        super.beforeBindData(e);
        this.getModel().setValue("isv", "kingdee.bos");
        if (null == this.getModel().getValue(SRC_TS_FIELD)) {
            this.getModel().setValue(SRC_TS_FIELD, "modifytime(datetime)");
        }
        if (null == this.getModel().getValue(TAR_TS_FIELD)) {
            this.getModel().setValue(TAR_TS_FIELD, "modifytime(datetime)");
        }
        // No linked isc_data_comp record means a new configuration, which gets the default time
        // parameters and scope; otherwise the linked record's values are loaded over the model.
        if (!(this.getModel().getValue(DATA_COMP) instanceof DynamicObject)) {
            this.setDataCompScopeAndParam();
            return;
        }
        DynamicObject iscDataComp = (DynamicObject) this.getModel().getValue(DATA_COMP);
        long iscDataCompId = iscDataComp.getLong("id");
        this.setDataComp(iscDataCompId);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // On copy, values are loaded from the source's linked record and the link is then cleared,
        // so the copy starts unlinked while keeping its settings.
        if (this.getModel().getValue(DATA_COMP) instanceof DynamicObject) {
            DynamicObject iscDataComp = (DynamicObject) this.getModel().getValue(DATA_COMP);
            long iscDataCompId = iscDataComp.getLong("id");
            this.setDataComp(iscDataCompId);
            this.getModel().setValue(DATA_COMP, null);
        }
    }

    /**
     * 设置数据对比相关参数
     */
    private void setDataComp(long iscDataCompId) {

        QFilter[] qFilters = {
                new QFilter("id", "=", iscDataCompId)
        };
        String selectProps = DataCompUtils.getIscDataCompFields();
        DynamicObject iscDataCompensation =
                BusinessDataServiceHelper.loadSingle("isc_data_comp", selectProps, qFilters);
        if (null == iscDataCompensation) {
            return;
        }
        this.getModel().setValue("number", iscDataCompensation.get("number"));
        this.getModel().setValue("name", iscDataCompensation.get("name"));
        this.getModel().setValue(DATA_COPY, iscDataCompensation.get(DATA_COPY));
        this.getModel().setValue(DATA_COPY_TRIGGER, iscDataCompensation.get(DATA_COPY_TRIGGER));
        this.getModel().setValue(AUTO_COMPENSATE, iscDataCompensation.get(AUTO_COMPENSATE));
        this.getModel().setValue(TRIGGER, iscDataCompensation.get(TRIGGER));
        this.getModel().setValue(STRATEGY, iscDataCompensation.get(STRATEGY));
        this.getModel().setValue(SRC_TS_FIELD, iscDataCompensation.get(SRC_TS_FIELD));
        this.getModel().setValue(TAR_TS_FIELD, iscDataCompensation.get(TAR_TS_FIELD));

        this.getModel().setValue(SRC_FIELD, iscDataCompensation.get(SRC_FIELD));
        this.getModel().setValue(TAR_FIELD, iscDataCompensation.get(TAR_FIELD));
        this.getModel().setValue(TS_EXPR, iscDataCompensation.get(TS_EXPR));
        this.getModel().setValue(PROTECT_LEVEL, iscDataCompensation.get(PROTECT_LEVEL));
        this.getModel().setValue("job_mutex", iscDataCompensation.get("job_mutex"));

        // Entries are cleared and refilled row by row from the loaded record, so rows present
        // before loading do not survive.
        DynamicObjectCollection dataScopeCol = (DynamicObjectCollection) this.getModel().getValue(DATA_SCOPE);
        dataScopeCol.clear();
        for (DynamicObject iscScopeEntry : iscDataCompensation.getDynamicObjectCollection(DATA_SCOPE)) {
            DynamicObject dataScope = dataScopeCol.addNew();
            dataScope.set(FILTER_LEFT_BRACKET, iscScopeEntry.get(FILTER_LEFT_BRACKET));
            dataScope.set(FILTER_COLUMN, iscScopeEntry.get(FILTER_COLUMN));
            dataScope.set(FILTER_LABEL, iscScopeEntry.get(FILTER_LABEL));
            dataScope.set(FILTER_COMPARE, iscScopeEntry.get(FILTER_COMPARE));
            dataScope.set(FILTER_VALUE_VAR, iscScopeEntry.get(FILTER_VALUE_VAR));
            dataScope.set(FILTER_VALUE_FIXED, iscScopeEntry.get(FILTER_VALUE_FIXED));
            dataScope.set(FILTER_RIGHT_BRACKET, iscScopeEntry.get(FILTER_RIGHT_BRACKET));
            dataScope.set(FILTER_LINK, iscScopeEntry.get(FILTER_LINK));
        }
        this.getModel().setValue(AUTO_COMPENSATE, iscDataCompensation.get(AUTO_COMPENSATE));
        DynamicObjectCollection params = (DynamicObjectCollection) this.getModel().getValue(PARAMS_ENTRY_ENTITY);
        params.clear();
        for (DynamicObject iscParamEntry : iscDataCompensation.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY)) {
            DynamicObject paramEntry = params.addNew();
            paramEntry.set(PARAM_NAME, iscParamEntry.get(PARAM_NAME));
            paramEntry.set(PARAM_TITLE, iscParamEntry.get(PARAM_TITLE));
            paramEntry.set(PARAM_TYPE, iscParamEntry.get(PARAM_TYPE));
            paramEntry.set(PARAM_VALUE, iscParamEntry.get(PARAM_VALUE));
        }
        // Marking the model unchanged keeps loaded values from counting as user edits.
        this.getModel().setDataChanged(false);
        //通知视图更新，避免视图字段未刷新
        this.getView().sendFormAction(this.getView());
    }

    /**
     * 设置对比数据范围和参数设置默认值
     */
    private void setDataCompScopeAndParam() {

        // Defaults give two datetime parameters, startTime and endTime, with empty values, and two
        // scope rows on modifytime: "< endTime" and ">= startTime". The second row carries the AND
        // link, so together they select the half-open range from startTime up to, but excluding,
        // endTime.
        DynamicObjectCollection paramEntries = (DynamicObjectCollection) this.getModel().getValue(PARAMS_ENTRY_ENTITY);
        paramEntries.clear();
        DynamicObject beginTimeParam = paramEntries.addNew();
        beginTimeParam.set(PARAM_NAME, "startTime");
        beginTimeParam.set(PARAM_TITLE, ResManager.loadKDString("开始时间", "CtsyDataCompFormPlugin_4", "bos-base-formplugin", new Object[]{}));
        beginTimeParam.set(PARAM_TYPE, "datetime");
        beginTimeParam.set(PARAM_VALUE, "");

        DynamicObject endTimeParam = paramEntries.addNew();
        endTimeParam.set(PARAM_NAME, "endTime");
        endTimeParam.set(PARAM_TITLE, ResManager.loadKDString("结束时间", "CtsyDataCompFormPlugin_5", "bos-base-formplugin", new Object[]{}));
        endTimeParam.set(PARAM_TYPE, "datetime");
        endTimeParam.set(PARAM_VALUE, "");

        DynamicObjectCollection dataScopeCol = (DynamicObjectCollection) this.getModel().getValue(DATA_SCOPE);
        dataScopeCol.clear();
        DynamicObject endTimeDataScope = dataScopeCol.addNew();
        endTimeDataScope.set(FILTER_LEFT_BRACKET, "");
        endTimeDataScope.set(FILTER_COLUMN, "modifytime");
        endTimeDataScope.set(FILTER_LABEL, ResManager.loadKDString("修改时间", "CtsyDataCompFormPlugin_6", "bos-base-formplugin", new Object[]{}));
        endTimeDataScope.set(FILTER_COMPARE, "<");
        endTimeDataScope.set(FILTER_VALUE_VAR, "endTime");
        endTimeDataScope.set(FILTER_VALUE_FIXED, "");
        endTimeDataScope.set(FILTER_RIGHT_BRACKET, "");
        endTimeDataScope.set(FILTER_LINK, "");

        DynamicObject startTimeDataScope = dataScopeCol.addNew();
        startTimeDataScope.set(FILTER_LEFT_BRACKET, "");
        startTimeDataScope.set(FILTER_COLUMN, "modifytime");
        startTimeDataScope.set(FILTER_LABEL, ResManager.loadKDString("修改时间", "CtsyDataCompFormPlugin_6", "bos-base-formplugin", new Object[]{}));
        startTimeDataScope.set(FILTER_COMPARE, ">=");
        startTimeDataScope.set(FILTER_VALUE_VAR, "startTime");
        startTimeDataScope.set(FILTER_VALUE_FIXED, "");
        startTimeDataScope.set(FILTER_RIGHT_BRACKET, "");
        startTimeDataScope.set(FILTER_LINK, "AND");

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // Only the timestamp expression control opens a popup; other registered clicks fall
        // through to the superclass only.
        String key = ((Control) evt.getSource()).getKey();
        if (TS_EXPR.equals(key)) {
            this.chooseExpr();
        }
    }

    /**
     * 选择比较表达式
     */
    private void chooseExpr() {

        // The expression designer needs the data copy's ID (dc_id), so it is not opened until a
        // copy is chosen.
        if (null == this.getModel().getValue(DATA_COPY)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“对比启动方案”。", "CtsyDataCompFormPlugin_0", "bos-base-formplugin", new Object[]{}));
            return;
        }
        long srcId = ((DynamicObject) this.getModel().getValue(DATA_COPY)).getLong("id");
        Map<String, Object> param = new HashMap<>();
        param.put("concise_compare", "true");
        // The current expression is passed as the condition so the designer opens with it; the
        // result comes back through the GET_EXPR callback.
        param.put("condition", this.getModel().getValue(TS_EXPR));
        param.put("is_from_ts_expr", "true");
        param.put("resp_type", "is_from_datacopy");
        param.put("dc_id", srcId);

        String caption = ResManager.loadKDString("判断表达式", "CtsyDataCompFormPlugin_3", "bos-base-formplugin", new Object[]{});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("assert_condition_design");
        formShowParameter.setCustomParams(param);
        formShowParameter.setCaption(caption);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, GET_EXPR));
        formShowParameter.setShowClose(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        super.closedCallBack(evt);
        // The action ID set on each popup's CloseCallBack picks the handler: GET_EXPR for the
        // expression designer, FILTER_COLUMN for the field picker.
        String action = evt.getActionId();
        if (GET_EXPR.equals(action)) {
            this.closeCallBackGetExpression(evt);
        } else if (FILTER_COLUMN.equals(action)) {
            this.closeCallBackFilterColumn(evt, action);
        }
    }

    private void closeCallBackFilterColumn(ClosedCallBackEvent evt, String action) {
        Object returnData = evt.getReturnData();
        // A list return is handled as several chosen fields to append; any other value is handled
        // as a single choice for one scope row.
        if (returnData instanceof List) {

            List<Map<String, Object>> data = (List<Map<String, Object>>) returnData;
            this.setReturnListValues(data);
        } else {
            this.setReturnValues(returnData, action);
        }
    }

    /**
     * 处理从比较表达式页面返回的数据
     *
     * @param evt 返回事件
     */
    private void closeCallBackGetExpression(ClosedCallBackEvent evt) {

        Object returnData = evt.getReturnData();
        // Expects a map whose src_field and tar_field lists are each merged into the
        // comma-separated field values, followed by assert_condition as the new expression. A
        // non-map return, such as closing without a choice, changes nothing.
        if (returnData instanceof Map<?, ?>) {

            Map<?, ?> map = (Map<?, ?>) returnData;
            if (map.get(SRC_FIELD) instanceof List<?>) {

                for (String f : (List<String>) map.get(SRC_FIELD)) {
                    this.setFieldValue(f, SRC_FIELD);
                }
            }
            if (map.get(TAR_FIELD) instanceof List<?>) {
                for (String f : (List<String>) map.get(TAR_FIELD)) {
                    this.setFieldValue(f, TAR_FIELD);
                }
            }
            // A map without assert_condition sets the expression to null.
            this.getView().getModel().setValue(TS_EXPR, map.get("assert_condition"));
        }
    }

    private void setReturnListValues(List<Map<String, Object>> data) {
        // Reads the scope entry from the data entity and appends one row per returned item not
        // already present by its full_number. The grid is refreshed once after all rows are added.
        DynamicObjectCollection fieldEntries =
                this.getView().getModel().getDataEntity(true).getDynamicObjectCollection(DATA_SCOPE);
        for (Map<String, Object> item : data) {
            if (this.hasField(fieldEntries, item)) {
                continue;
            }
            DynamicObject entry = fieldEntries.addNew();
            entry.set(MAPPING_TAR_COLUMN, item.get(FULL_NUMBER));
            entry.set(TAR_DESC, getDescription(item));
        }
        this.getView().updateView(DATA_SCOPE);
    }

    private static String getDescription(Map<?, ?> map) {
        // The description follows the flags: primary key wins over required, so an item that is
        // both gets the primary-key text, and one that is neither gets an empty string. Example:
        // full_name "code", data_type "varchar", is_primary_key true → "code - varchar -" followed
        // by the localized primary-key suffix. Only real Boolean values count, so a string "true"
        // is read as false.
        String fullName = null != map.get(FULL_NAME)? map.get(FULL_NAME).toString() : "";
        String dataType = null != map.get("data_type")? map.get("data_type").toString() : "";
        boolean isPrimaryKey = map.get(IS_PRIMARY_KEY) instanceof Boolean && (Boolean) map.get(IS_PRIMARY_KEY);
        boolean isRequired = map.get(REQUIRED) instanceof Boolean && (Boolean) map.get(REQUIRED);
        String description = "";
        if(isPrimaryKey) {
            description = String.format(ResManager.loadKDString("%1$s - %2$s - 主键", "CtsyDataCompFormPlugin_10", "bos-base-formplugin", new Object[]{}), fullName, dataType);
        }else if(isRequired) {
            description = String.format(ResManager.loadKDString("%1$s - %2$s - 必填", "CtsyDataCompFormPlugin_11", "bos-base-formplugin", new Object[]{}), fullName, dataType);
        }
        return description;
    }

    private boolean hasField(DynamicObjectCollection entries, Map<String, Object> item) {
        // Matches an existing row's mapping column against the item's full_number, which is what
        // keeps repeated picks from adding duplicate rows.
        return entries.stream().anyMatch(x -> x.getString(MAPPING_TAR_COLUMN).equals(item.get(FULL_NUMBER)));
    }

    private void setReturnValues(Object data, String action) {

        if (data instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) data;
            // The target row comes from $row, the same key cellDoubleClick sends to the picker.
            // Without it the return is ignored, and a non-numeric value makes Integer.parseInt
            // throw NumberFormatException.
            Object rowValue = map.get("$row");
            if (rowValue != null) {

                int index = Integer.parseInt(rowValue.toString());
                if (action.equals(FILTER_COLUMN)) {
                    this.setFilterColumnValues(map, index);
                }
            }
        }
    }

    private void setFilterColumnValues(Map<?, ?> data, int index) {

        // The chosen field's number and name fill the column and label of the double-clicked scope
        // row, and the grid is refreshed to show them.
        DynamicObject row = this.getModel().getEntryRowEntity(DATA_SCOPE, index);
        row.set(FILTER_COLUMN, data.get("number"));
        row.set(FILTER_LABEL, data.get("name"));
        this.getView().updateView(DATA_SCOPE);
    }

    /**
     * 设置源字段或目标字段
     *
     * @param number 字段编码
     * @param key    字段标识
     */
    private void setFieldValue(String number, String key) {

        // An empty existing value must give an empty list, because splitting an empty string on
        // commas yields one empty element.
        String existed = DataCompUtils.s(this.getModel().getValue(key));
        String[] split = StringUtils.isEmpty(existed) ? new String[]{} : existed.split(",");
        List<String> fields = new ArrayList<>(Arrays.asList(split));
        // add
        if (!fields.contains(number)) {
            fields.add(number);
        }

        // 判断字段数量
        if (fields.size() > 5) {
            this.getView().showTipNotification(ResManager.loadKDString("所选字段的数量不能超过5个。", "CtsyDataCompFormPlugin_7", "bos-base-formplugin", new Object[]{}));
            return;
        }
        this.getModel().setValue(key, String.join(",", fields));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // After a successful save that returned primary keys, the linked record is reloaded,
        // reading its ID from either a DynamicObject or a raw Long. Any other value skips the
        // reload.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            long iscDataCompId;
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                if (this.getModel().getValue(DATA_COMP) instanceof DynamicObject) {
                    DynamicObject iscDataComp = (DynamicObject) this.getModel().getValue(DATA_COMP);
                    iscDataCompId = iscDataComp.getLong("id");
                } else if (this.getModel().getValue(DATA_COMP) instanceof Long) {
                    iscDataCompId = (Long) this.getModel().getValue(DATA_COMP);
                }else {
                    return;
                }
                this.setDataComp(iscDataCompId);
            }
        }
    }

    /**
     * Single clicks on the scope grid do nothing; the handler exists only because the listener
     * interface declares it.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // Reads DATA_COPY; its ID loads the isc_data_copy record
        // whose source schema lists the fields to pick from.
        Object dataCopy = this.getModel().getValue(DATA_COPY);
        if (!(dataCopy instanceof DynamicObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“对比启动方案”。", "CtsyDataCompFormPlugin_0", "bos-base-formplugin", new Object[]{}));
            return;
        }

        long dataCopyId = ((DynamicObject) dataCopy).getLong("id");
        String fieldKey = cellClickEvent.getFieldKey();
        DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
        long sourceSchemaId = iscDataCopy.getLong("source_schema_id");
        // Only the column and label cells open the picker, and only when the copy has a source
        // schema. The clicked row travels as $row so the callback can write back to that row.
        if ((FILTER_COLUMN.equals(fieldKey) || FILTER_LABEL.equals(fieldKey)) && sourceSchemaId != 0L) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", sourceSchemaId);
            param.put("$row", cellClickEvent.getRow());
            this.showForm(param);
        }
    }

    /**
     * 弹窗选择字段
     * @param param 参数
     */
    private void showForm(Map<String, Object> param) {

        // The picker opens modally, and its result comes back through closedCallBack under the
        // FILTER_COLUMN action.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("isc_meta_properties");
        showParameter.setCustomParams(param);
        showParameter.setCaption(ResManager.loadKDString("选择字段属性", "CtsyDataCompFormPlugin_9", "bos-base-formplugin", new Object[]{}));
        showParameter.setCloseCallBack(new CloseCallBack(this, FILTER_COLUMN));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Rebuilds the dropdown of the scope's variable column from the parameter names currently in
     * the entry, skipping empty names. Repeated names each produce an item. Called after binding
     * and whenever a parameter name changes, so scope rows can only pick existing parameters.
     */
    private void initFilterParamsCombo(){
        DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(PARAMS_ENTRY_ENTITY);
        ComboEdit filterValueVar = this.getView().getControl(FILTER_VALUE_VAR);
        List<ComboItem> items = new ArrayList<>(10);
        for (DynamicObject param_entry : paramEntries) {
            ComboItem comboItem = new ComboItem();
            String paramsName = param_entry.getString(PARAM_NAME);
            if (StringUtils.isEmpty(paramsName)) {
                continue;
            }
            comboItem.setValue(paramsName);
            comboItem.setCaption(new LocaleString(paramsName));
            items.add(comboItem);
        }
        filterValueVar.setComboItems(items);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Binding replaces the parameter rows, so the dropdown must be rebuilt from them after
        // each bind.
        initFilterParamsCombo();
    }

}
