/*
 * Drives a small modal form where the user picks the time range for a data comparison run, then
 * hands that choice back to whoever opened it. On a new form it presets the last day, and changing
 * the preset item switches between a locked preset window and a free, required custom range.
 * Before the "execute" operation it checks that both ends are set and no more than 30 days apart.
 * After "execute" or "close" it returns a map to the parent view whose "execute" flag says whether
 * to run.
 */
package kd.bos.base.ctsy.formplugin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: 执行比对表单
 */
public class CtsyDataCompExeSetFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the date range control. Its start and end field keys are read from the control rather
     * than fixed here.
     */
    private static final String PROP_DATA_RANGE = "daterange";
    /**
     * Preset selector whose value is parsed as a day count in propertyChanged.
     */
    private static final String PROP_DATA_RANGE_ITEM = "datarangeitem";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认最近一天
        setDateRange(1);
    }

    /**
     * A positive days value sets start to now minus that many days and end to now. The range is
     * then locked and not mandatory, because it is computed. Zero or a negative value clears both
     * ends, unlocks the control and makes it mandatory for a custom range. For example, days = 7
     * at 10:00 gives a start at 10:00 seven days earlier.
     */
    private void setDateRange(int days) {
        DateRangeEdit rangeEdit = getControl(PROP_DATA_RANGE);
        String startDateFieldKey = rangeEdit.getStartDateFieldKey();
        String endDateFieldKey = rangeEdit.getEndDateFieldKey();
        if (days > 0) {
            LocalDateTime now = LocalDateTime.now();
            // The LocalDateTime is converted through the system default zone to get the Date the
            // model field stores.
            getModel().setValue(startDateFieldKey, Date.from(now.minusDays(days).atZone(ZoneId.systemDefault()).toInstant()));
            getModel().setValue(endDateFieldKey, Date.from(now.atZone(ZoneId.systemDefault()).toInstant()));
            getView().setEnable(false, PROP_DATA_RANGE);
            rangeEdit.setMustInput(false);
        } else {
            getModel().setValue(startDateFieldKey, null);
            getModel().setValue(endDateFieldKey, null);
            getView().setEnable(true, PROP_DATA_RANGE);
            rangeEdit.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (PROP_DATA_RANGE_ITEM.equals(property.getName())) {
            // Only the first change set entry is read. Its value must have a string form that
            // parses as an int, or parseInt throws NumberFormatException.
            Object newValue = e.getChangeSet()[0].getNewValue();
            setDateRange(Integer.parseInt(newValue.toString()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the "execute" operation is validated. Any other operation passes through unchanged.
        if (Objects.equals(operate.getOperateKey(), "execute")) {
            DateRangeEdit rangeEdit = getControl(PROP_DATA_RANGE);
            Date startDate = (Date) getModel().getValue(rangeEdit.getStartDateFieldKey());
            Date endDate = (Date) getModel().getValue(rangeEdit.getEndDateFieldKey());
            // Covers a custom range left empty: setDateRange(0) cleared both ends, and the user
            // must fill them.
            if (null == startDate || null == endDate) {
                getView().showTipNotification(
                        ResManager.loadKDString("请设置对比的时间范围。",
                                "CtsyDataCompExeSetFormPlugin_1",
                                "bos-base-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                LocalDate start = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate end = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // The check counts whole calendar days between local dates and ignores the time of
                // day. abs makes a reversed range count the same. For example, the 1st to the 31st
                // of a month is 30 and passes, while the 1st to the 1st of the next 31-day month
                // is 31 and cancels the operation.
                if (Math.abs(ChronoUnit.DAYS.between(start, end)) > 30) {
                    getView().showTipNotification(
                            ResManager.loadKDString("自定义时间范围超过30天。",
                                    "CtsyDataCompExeSetFormPlugin_0",
                                    "bos-base-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (Objects.equals(args.getOperateKey(), "execute")) {
            // The keys "execute", "start" and "end" match what
            // CtsyDataCompListPlugin.closedCallBack reads back.
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("execute", true);
            DateRangeEdit rangeEdit = getControl(PROP_DATA_RANGE);
            returnData.put("start", getModel().getValue(rangeEdit.getStartDateFieldKey()));
            returnData.put("end", getModel().getValue(rangeEdit.getEndDateFieldKey()));
            getView().returnDataToParent(returnData);
        } else if (Objects.equals(args.getOperateKey(), "close")) {
            // Closing sends execute=false, so the parent's callback returns without running a
            // comparison.
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("execute", false);
            getView().returnDataToParent(returnData);
        }
    }
}
