/*
 * Scheduled task whose execute only writes a start log line and an end log line. It reads neither
 * the request context nor the parameter map, and changes no data.
 */
package kd.bos.base.ctsy.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 多租户数据对比结果数据删除任务
 */
public class CtsyBaseDataCompResultDelTask extends AbstractTask {
	private static final Log LOGGER = LogFactory.getLog(CtsyBaseDataCompResultDelTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		LOGGER.info("多租户数据对比历史数据删除任务执行开始。");
		LOGGER.info("多租户数据对比历史数据删除任务执行结束。");
	}
}
