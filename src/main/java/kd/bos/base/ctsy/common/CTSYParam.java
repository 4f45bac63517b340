/*
 * Holds the entity, field and group keys shared by the ctsy plugins as string constants, so
 * callers use these names instead of repeating literals; the class only carries constants and is
 * never instantiated.
 */
package kd.bos.base.ctsy.common;

public class CTSYParam {

    /**
     * The private constructor keeps this a pure constant holder that no caller can instantiate.
     */
    private CTSYParam() {}

	/**
	 * Passed as the resource project whenever the plugins load localized messages through
	 * ResManager.loadKDString.
	 */
	public final static String SYSTEM_TYPE = "bos-base-formplugin";
	/**
	 * 功能权限业务对象标识
	 */
	public static final String CTSY_TENANT = "ctsy_tenant"; 
	public final static String TENANT_TYPE = "tenanttype"; //租户类型字段
	public static final String CTSY_DISTRIBUT_SCHEME = "ctsy_distribut_scheme";// 分发方案
	public static final String ENTITY_SCHEME_TYPE = "ctsy_scheme_group";//分发方案分组
	public static final String CTSY_DIST_TRIGGER = "ctsy_dist_trigger";// 触发日志
	public static final String TRIGGER_ID = "triggerid";// 触发日志ID
	public static final String DIST_ID = "distid";// 分发记录
	public static final String TENANT_ID = "tenantid";// 租户ID
	public static final String ACCOUNT_ID = "accountid";// 数据中心ID
	public static final String ISC_DATA_COPY = "isc_data_copy";// 数据复制任务
	public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";// 触发日志字段
	public static final String ISC_DATA_SOURCE = "isc_data_source";// 远程数据源
	public static final String ISC_DATABASE_LINK = "isc_database_link";// 数据库链接
	public static final String CTSY_TENANT_ORG_RELATION = "ctsy_tenantorgrelation";//租户组织关系
	public static final String GROUP = "group"; //集团字段;
	
	public static final String DISTRIBUTE_OBJ = "distributionobject";//分发对象
	
	public static final String TRIGGER_TYPE = "trigger_type";// 类型
	
    public final static String COMPENSATION = "compensation";//补偿分组
    public final static String ISC_DATA_COMP ="isc_data_comp"; //数据补偿方案
    public final static String CTSY_DATA_COMP ="ctsy_data_comp"; //自动补偿定时任务
    public final static String CTSY_COMP_SETTING="ctsy_comp_setting"; //补偿配置表
    public final static String FREQUENCY = "frequency";  //补偿方案频率字段
    public final static String EXECUTE_TIME = "execute_time"; //补偿方案执行时间字段
    public final static String SCHEMA_ID="schemaid";           //补偿方案字段
    public final static String BD_COMP_SETTINGS_ENTITY = "bd_comp_settings_entity";   //源端基础资料配置实体
   public final static String CTSY_BD_COMP_RESULT ="ctsy_bd_comp_result";   //补偿结果
   public final static String DATA_COMP = "data_comp";//数据补偿分组
   public final static String CTSY_BD_COMP_RESULT_DET = "ctsy_bd_comp_result_det";//基础资料补偿结果
   /**
    * Both plugins use this as the entity name when they check, create and save domain records for
    * registered base data.
    */
   public final static String CTSY_DOMAIN ="ctsy_domain"; //基础资料补偿/分发 功能权限范围
}
