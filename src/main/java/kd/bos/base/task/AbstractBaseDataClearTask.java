/*
 * Scheduled task that deletes old records from the entities a subclass lists. execute reads the
 * storage-days setting, asks the subclass for one BaseDataClearParam per entity and hands each one
 * to a pool thread. That thread validates the entity, its primary-key property and its date
 * property. It then deletes, in batches, the records whose date is earlier than the retention
 * cut-off, until a query returns no rows.
 */
package kd.bos.base.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

public abstract class AbstractBaseDataClearTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractBaseDataClearTask.class);

    /**
     * Key in the task's parameter map that sets how many days of records are kept.
     */
    protected static final String STORAGE_DAYS_KEY = "storageDays";

    protected static final int STORAGE_DAYS_DEFAULT = 30;

    protected static final int BATCH_COUNT = 1000;

    private int storageDays;

    /**
     * Filled by the subclass through addBaseDataClearParam during execute.
     */
    private List<BaseDataClearParam> baseDataClearParamList = new ArrayList<>();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("【基础数据清理任务】自定义参数：" + map);

        // 获取自定义参数
        Object storageDaysParam = map.get(STORAGE_DAYS_KEY);
        // A non-blank value must parse as an int, or parseInt throws NumberFormatException and the
        // task ends before any clearing; zero or negative values fall back to 30.
        if (StringUtils.isNotBlank(storageDaysParam)) {
            this.storageDays = Integer.parseInt(storageDaysParam.toString());
        }
        // 如果未配置默认配置30天
        if (this.storageDays <= 0) {
            this.storageDays = STORAGE_DAYS_DEFAULT;
        }
        // 待清理实体
        addBaseDataClearParam(this.baseDataClearParamList);

        if (CollectionUtils.isEmpty(this.baseDataClearParamList)) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：基础资料清理对象的参数为空。");
            return;
        }
        for (BaseDataClearParam baseDataClearParam : this.baseDataClearParamList) {
            if (baseDataClearParam == null) {
                logger.warn("【基础数据清理任务】清理基础资料数据失败：基础资料清理对象为空。");
                continue;
            }
            // Each entity is cleared on a pool thread, so execute returns without waiting for the
            // deletions; the task name carries the entity name.
            ThreadPools.executeOnce("AbstractBaseDataClearTask" + baseDataClearParam.getEntityName(), () -> {
                clear(baseDataClearParam);
            });
        }
    }

    private void clear(BaseDataClearParam param) {
        String entityName = param.getEntityName();
        if (StringUtils.isBlank(entityName)) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：实体标识的参数“entityName”为空。");
            return;
        }
        // Checks run in order: the entity exists, then the primary-key property, then the date
        // property; any failure logs a warning and skips only this entity.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntityType == null) {
            logger.warn(String.format("【基础数据清理任务】清理基础资料数据失败：实体“%s”不存在。", entityName));
            return;
        }
        String pkPropertyName = param.getPkPropertyName();
        if (StringUtils.isBlank(pkPropertyName)) {
            pkPropertyName = "id";
        }
        if (dataEntityType.getProperty(pkPropertyName) == null) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：主键属性名的参数“pkPropertyName”不存在。");
            return;
        }
        String datePropertyName = param.getDatePropertyName();
        // Falls back to createtime only when the entity defines it; since BaseDataClearParam
        // already defaults to id and createtime, these fallbacks apply only after a setter blanks
        // them.
        if (StringUtils.isBlank(datePropertyName) && dataEntityType.getProperty("createtime") != null) {
            datePropertyName = "createtime";
        }
        if (StringUtils.isBlank(datePropertyName)) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：日期属性名的参数“datePropertyName”为空。");
            return;
        }
        if (dataEntityType.getProperty(datePropertyName) == null) {
            logger.warn("【基础数据清理任务】清理基础资料数据失败：日期属性名的参数“datePropertyName”不存在。");
            return;
        }
        int count = 0;
        // Matches rows whose date property is earlier than the date Utils.getDate returns for
        // -storageDays.
        QFilter storageDayFilter = new QFilter(datePropertyName, "<", Utils.getDate(- this.storageDays));
        QFilter[] filters = new QFilter[] {storageDayFilter};
        // Each pass queries at most BATCH_COUNT primary keys that match the filter, deletes them,
        // and queries again; deleted rows no longer match, so 2,500 old rows go in passes of 1000,
        // 1000 and 500, and the next, empty query ends the loop with count 2500.
        while (true) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("AbstractBaseDataClearTask" + entityName, entityName,
                pkPropertyName, filters, "", BATCH_COUNT)) {
                if (ds.hasNext()) {
                    List<Object> deleteIds = new ArrayList<>(BATCH_COUNT);
                    for (Row row : ds) {
                        deleteIds.add(row.get(pkPropertyName));
                    }
                    int currentCount = deleteIds.size();
                    DeleteServiceHelper.delete(dataEntityType, deleteIds.toArray(new Object[currentCount]));
                    count += currentCount;
                    // continue leaves the try-with-resources block, which closes this DataSet
                    // before the next query.
                    continue;
                }
            }
            break;
        }
        logger.info(dataEntityType.getName() + "【基础数据清理任务】基础资料数据清理数量：" + count);
    }

    /**
     * Per-entity settings for clear: the entity name, plus the primary-key and date property
     * names, which default to id and createtime.
     */
    protected static class BaseDataClearParam {
        private String entityName;
        private String pkPropertyName = "id";
        private String datePropertyName = "createtime";

        public BaseDataClearParam(String entityName) {
            this.entityName = entityName;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getPkPropertyName() {
            return pkPropertyName;
        }

        public void setPkPropertyName(String pkPropertyName) {
            this.pkPropertyName = pkPropertyName;
        }

        public String getDatePropertyName() {
            return datePropertyName;
        }

        public void setDatePropertyName(String datePropertyName) {
            this.datePropertyName = datePropertyName;
        }
    }

    /**
     * Subclasses add one BaseDataClearParam per entity to clear; null entries are skipped with a
     * warning, and an empty list ends the task.
     */
    protected abstract void addBaseDataClearParam(List<BaseDataClearParam> paramList);

}
