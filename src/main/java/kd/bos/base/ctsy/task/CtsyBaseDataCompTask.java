/*
 * Finds the enabled data-comparison bills for the tenant tied to this task's schedule and starts
 * an ISC comparison run for each bill that is not excluded. execute chains the lookups: task row
 * to schedule id, schedule id to the ctsy_comp_setting, setting to tenant and domain entries, and
 * tenant to the distribution-trigger component ids. executeComp then builds one time window from
 * the setting's frequency. It sends each bill number with that window to IscDataCompService.start.
 */
package kd.bos.base.ctsy.task;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 *         多租户数据对比（租户间数据对比）
 */
public class CtsyBaseDataCompTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(CtsyBaseDataCompTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("CtsyBaseDataCompTask begin.");

        // 任务schedule
        QFilter[] idFilter = {new QFilter("id", "=", taskId)};
        // Only the schedule column is read, and the result is used without a null check, so a
        // sch_task row with this id must exist.
        DynamicObject schTask = QueryServiceHelper.queryOne("sch_task", "schedule", idFilter);
        String scheduleId = schTask.getString("schedule");

        // 租户设置
        QFilter[] scheduleFilter = {new QFilter("schemaid", "=", scheduleId)};
        String selectProps = CtsyUtils.getSelectField("id", "tenantid", "schemaid", "frequency", "execute_time", "createtime", "creator", "modifytime", "modifier",
				"bd_comp_settings_entity",
				"bd_comp_settings_entity.ctsy_domain",
				"bd_comp_settings_entity.top"
		);
        // The setting is matched by schemaid against the schedule id and read from cache; its
        // tenant and entry collection feed every later step.
        DynamicObject dataCompSetting = BusinessDataServiceHelper.loadSingleFromCache("ctsy_comp_setting", selectProps, scheduleFilter);

        // 租户分发触发中已配置的对比组件id
        DynamicObject tenant = dataCompSetting.getDynamicObject("tenantid");
        Long tenantId = tenant.getLong("id");
        QFilter[] tenantFilter = {new QFilter("tenantid", "=", tenantId)};
        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query("ctsy_dist_trigger", "compensation", tenantFilter);
        // Zero compensation ids are dropped, so a trigger without a component adds nothing to the
        // set.
        Set<Long> iscCompIds = distTriggerCol.stream().map(distTrigger -> distTrigger.getLong("compensation"))
                .filter(compId -> 0L != compId).collect(Collectors.toSet());

        // 已配置的比对对象获取
        DynamicObjectCollection bdCompEntityCol = dataCompSetting.getDynamicObjectCollection("bd_comp_settings_entity");
		// Each entry's domain is dereferenced directly, so every entry needs one; comp_object is
		// filtered on the domain number, not its id.
		List<String> ctsyDomainNumbers = bdCompEntityCol.stream().map(bdCompEntity -> bdCompEntity.getDynamicObject("ctsy_domain"))
				.map(ctsyDomain -> ctsyDomain.getString("number")).collect(Collectors.toList());
        // 启用的数据对比单据，及其中对比组件已在分发触发中配置的单据id
        QFilter[] compObjectFilter = {new QFilter("comp_object", "in", ctsyDomainNumbers), new QFilter("enable", "=", "1")};
        DynamicObject[] dataCompArr = BusinessDataServiceHelper.load("ctsy_data_comp", CtsyUtils.getSelectField("id", "number", "data_comp"), compObjectFilter);
        Map<Long, String> compId2numberMap = new HashMap<>(dataCompArr.length);
        Set<Long> compIds = new HashSet<>(dataCompArr.length);
        for (DynamicObject dataComp : dataCompArr) {
            compId2numberMap.put(dataComp.getLong("id"), dataComp.getString("number"));
            // Rows whose data_comp is unset or not an object are skipped and add nothing to
            // compIds, which holds the ids of the bills whose component a trigger already runs.
            if (dataComp.get("data_comp") instanceof DynamicObject) {
                Long iscCompId = dataComp.getDynamicObject("data_comp").getLong("id");
                if (iscCompIds.contains(iscCompId)) {
                    compIds.add(dataComp.getLong("id"));
                }
            }
        }

        // 本地启用数据对比但未启用多租户数据对比的，数据对比单据id
        Set<Long> compIdSet = Arrays.stream(dataCompArr).map(dataComp -> dataComp.getLong("id")).collect(Collectors.toSet());
        // Keeps each loaded bill id not contained in compIds; order follows the set's iteration,
        // so runs start in no fixed order.
        List<Long> compIdList = compIdSet.stream().filter(compId -> !compIds.contains(compId)).collect(Collectors.toList());

        // 执行对比组件
        executeComp(compId2numberMap, compIdList, dataCompSetting);
		LOGGER.info("CtsyBaseDataCompTask end.");
	}

    private void executeComp(Map<Long, String> compId2numberMap, List<Long> compIdList, DynamicObject dataCompSetting) {
        long current = System.currentTimeMillis();
        long frequency = dataCompSetting.getLong("frequency");
        // frequency counts days and the product is computed in long arithmetic; a frequency of 7
        // gives 604800000 ms, a window covering the last seven days up to now.
        Date start = new Date(current - frequency * 24 * 60 * 60 * 1000);
        Date end = new Date(current);
        // Every id in compIdList came from the keys of compId2numberMap, so each lookup finds a
        // number.
        for (Long compId : compIdList) {
            String compNumber = compId2numberMap.get(compId);
			Map<String,Object> rangeParams = new HashMap<>(2);
            rangeParams.put("startTime",getFormatDate(start));
            rangeParams.put("endTime",getFormatDate(end));
			Object[] params = new Object[]{compNumber,rangeParams};
            // Arguments go by position: the bill number first, then the time range map.
            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscDataCompService", "start", params);
        }
    }

	private String getFormatDate(Date date) {
		// Renders the instant in the JVM default zone as a 24-hour, second-precision string with
		// no zone marker.
		return date.toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
