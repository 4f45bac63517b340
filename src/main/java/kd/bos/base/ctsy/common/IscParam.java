/*
 * Gathers the keys and fallback values for job mutex, thread count and batch size settings as
 * constants; the private constructor prevents instantiation.
 */
package kd.bos.base.ctsy.common;

public class IscParam {

	private IscParam() {}

	public final static String ISCB_CTSY_DIST_JOBMUTEX_NUMBER = "ISCB_CTSY_DIST_JOBMUTEX";// 定时任务标识
	
	public static final String ISC_JOB_MUTEX = "isc_job_mutex";//定时任务实体
	public static final String MAX_THREADS = "max_threads";// 最大任务线程数
	public static final int MAX_THREADS_DEFAULT = 16;// 默认16个分发任务线程
	public static final String SCOPE = "scope";// 作用范围
	public static final String SCOPE_LOCAL = "LOCAL";// ISC平台内部定义类型，代表分发组件只能在本地数据中心进行分发
	public static final String JOB_MUTEX = "job_mutex";// 定时任务参数
	public static final String BATCH_SIZE = "batch_size";// 分批写入的批量大小
	public static final int DEFAULT_BATCH_SIZE = 199;// 分批写入的默认批量大小
	public static final String ISC_DATA_COMP_EXE_DET = "isc_data_comp_exe_det";// 数据补偿方案执行明细表
}
