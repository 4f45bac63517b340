/*
 * Answers tenant questions for organizations in a group setup where one account holds the master
 * tenant record. Each public lookup first loads the enabled group-type tenant from cached
 * ctsy_tenant data. If that record has an account ID that differs from the current request's
 * account, the call is forwarded over HTTP to the master server with an access token; otherwise it
 * is answered from local tables. getCtsyTenant maps org IDs through ctsy_tenantorgrelation to
 * ctsy_tenant rows, and hasDistributionScheme runs a join over the distribution scheme tables.
 * getISCDataBaseLink assembles link records from isc_database_link. Remote failures are logged and
 * yield empty or partial maps rather than exceptions.
 */
package kd.bos.base.ctsy.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.ctsy.common.TenantType;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyBaseService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * Holds only static constants, so every method depends solely on its arguments, cached entity data
 * and the request context.
 */
public class CtsyBaseServiceImpl implements ICtsyBaseService {
    private static final Log LOGGER = LogFactory.getLog(CtsyBaseServiceImpl.class);
    private static final String TENANT_ID = "tenantid";
    private static final String ORG_ID = "orgid";
    private static final String ORG_IDS = "orgIds";
    private static final String TYPE = "type";
    private static final String ACCOUNT_ID = "accountid";
    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String WEB_APP = "web_app";
    private static final String GET_MASTER_CTSY_TENANT_API = "/kapi/v2/ctsy/getCtsyTenant";
    private static final String GET_DISTRIBUTION_SCHEME_API = "/kapi/v2/ctsy/getDistributionScheme";
    private static final String GET_ISCDATABASE_API = "/kapi/v2/ctsy/getISCDataBaseLink";
    private static final String ENABLE = "enable";
    private static final String ISC_LINK_ID = "isclinkid";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String CURRENT_ACCOUNT = "current_account";
    private static final String ACCOUNT = "account";
    private static final String TENANT = "tenant";
    private static final String APP_ID = "appid";
    private static final String APPSECRET_NEW = "appsecret_new";
    private static final String USER = "user";
    private static final String IERP_PROXY_USER = "ierp_proxy_user";
    private static final String ISC_SERVER_IP = "server_ip";
    private static final String ISC_SERVER_PORT = "server_port";
    private static final String ISC_LINK_WEB_APP = "web_app";
    private static final String DATABASE_TYPE = "database_type";
    private static final String DUM_LINK = "dum_link";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCESS_TOKEN = "accesstoken";
    private static final String APPLICATION_JSON = "application/json";
    private static final String PARAM_MAP = "paramMap";


    /**
     * Single-org form: it repeats the master check, then delegates to the remote or local list
     * lookup with a one-element list and returns null when the org has no mapped tenant.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public CtsyTenant getCtsyTenant(Long orgId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("tenanttype", "=", TenantType.GROUP.getType()),
                new QFilter(ENABLE, "=", Boolean.TRUE)
        };

        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache(
                "ctsy_tenant", filters);

        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap)? null :
                targetTenantMap.values().stream().findFirst().orElse(null);

        String accountId =  RequestContext.get().getAccountId();
        // With no master record, or one without an account ID, the local tables are used.
        if ( null == masterTenant || null == masterTenant.get(ACCOUNT_ID)) {
            return getCtsyTenant(Collections.singletonList(orgId)).get(orgId);
        }


        // equals between the stored account value and the request's account string decides the
        // branch; a mismatch sends the lookup to the master server.
        boolean isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
        if (!isMasterTenant){
            return getCtsyTenantFromMaster(masterTenant, Collections.singletonList(orgId)).get(orgId);
        } else {
            return getCtsyTenant(Collections.singletonList(orgId)).get(orgId);
        }
    }

    /**
     * 根据组织ID获取主账套商户信息
     * @param masterTenant
     * @param orgIdList 组织ID列表
     * @return Map
     */
    @SuppressWarnings("unchecked")
    private Map<Long, CtsyTenant> getCtsyTenantFromMaster(DynamicObject masterTenant, List<Long> orgIdList ) {
        // Org IDs that the master omits, or returns without a tenantId or accountId, are simply
        // absent from the result.
        final Map<Long, CtsyTenant> tenantMap = new HashMap<>(orgIdList.size());
        try {
            StringBuilder urlBuilder = new StringBuilder();
            // The base URL is IP, colon, port and an optional web app path joined with no
            // separators added, so the stored values must already carry any scheme and leading
            // slash.
            urlBuilder.append(masterTenant.getString(SERVER_IP));
            urlBuilder.append(":");
            urlBuilder.append(masterTenant.getString(SERVER_PORT));

            if (!StringUtils.isEmpty(masterTenant.getString(WEB_APP))) {
                urlBuilder.append(masterTenant.getString(WEB_APP));
            }

            // The token is requested against the base URL before the API path is appended, so one
            // builder serves both calls.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), masterTenant);
            //获取主账套商户信息
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);
            urlBuilder.append(GET_MASTER_CTSY_TENANT_API);

            Map<String, Object> paramMap = new HashMap<>(1);
            Map<String, List<Long>> orgIdMap = new HashMap<>(1);
            orgIdMap.put(ORG_IDS, orgIdList);
            // Request body has the shape {"paramMap":{"orgIds":[...]}}.
            paramMap.put(PARAM_MAP, orgIdMap);

            // 返回结果
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSONObject.toJSONString(paramMap));
            if (null == result) {
                LOGGER.info("result of getCtsyTenantFromMaster is null");
                return tenantMap;
            }

            JSONObject resultObj = JSONObject.parseObject(result);
            // Only the string "0" counts as success, and anything else leaves the map empty. data
            // is read as a map from org ID string to a map holding tenantId, accountId and
            // tenanttype.
            if ("0".equals(resultObj.get("errorCode"))) {
                Map<String, Map<String, String>> tenantData = JSONObject.parseObject(resultObj.get("data").toString(), Map.class);
                for (Map.Entry<String, Map<String, String>> entry : tenantData.entrySet()) {
                    String orgId = entry.getKey();
                    Map<String, String> tenant = entry.getValue();
                    String tenantId = tenant.get("tenantId");
                    String accountId = tenant.get("accountId");
                    String tenantType = tenant.get("tenanttype");
                    if (null == accountId || null == tenantId){
                        continue;
                    }

                    CtsyTenant ctsyTenant = new CtsyTenant();
                    ctsyTenant.setTenantId(tenantId);
                    // A non-numeric accountId or org key makes Long.valueOf throw. The catch below
                    // then returns whatever entries were added before the failure.
                    ctsyTenant.setAccountId(Long.valueOf(accountId));
                    ctsyTenant.setTenantType(tenantType);

                    tenantMap.put(Long.valueOf(orgId), ctsyTenant);
                }
            }

        } catch (Exception e) {
            LOGGER.error("getCtsyTenantFromMaster: ", e);
        }

        return tenantMap;
    }

    /**
     * 从系统属性中读取主租户ID列表
     * @return 主租户ID列表
     */
    @SuppressWarnings("unused")
    private List<String> getMasterTenants(){
        try {
            // Reads a JSON array from the system property and keeps the tenantid of entries whose
            // isMaster parses to true. A missing property or a parse error yields an empty list.
            String mcTenantIds = System.getProperty("mc.tenant.ids");
            if (StringUtils.isEmpty(mcTenantIds)){
                return Collections.emptyList();
            }
            List<Map<String, Object>> tenantList = SerializationUtils.fromJsonString(mcTenantIds, List.class);
            return tenantList.stream().filter(jsonObj -> null != jsonObj &&
                    null != jsonObj.get("isMaster") &&
                    Boolean.TRUE.equals(Boolean.valueOf(jsonObj.get("isMaster").toString()) ) &&
                    null != jsonObj.get(TENANT_ID))
                    .map(jsonObj -> jsonObj.get(TENANT_ID).toString())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOGGER.error("CtsyTenantSavePlugin isMasterTenant error:", e);
            return Collections.emptyList();
        }
    }

    @Override
    public Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIdList) {
        QFilter[] filters = new QFilter[]{
                new QFilter("tenanttype", "=", TenantType.GROUP.getType()),
                new QFilter(ENABLE, "=", Boolean.TRUE)
        };

        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache(
                "ctsy_tenant", filters);

        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap)? null :
                targetTenantMap.values().stream().findFirst().orElse(null);

        String accountId = RequestContext.get().getAccountId();
        // Same master check as the single-org method: only an account mismatch goes remote, and a
        // missing master falls through to the local tables.
        if ( null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {

            boolean isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
            if (!isMasterTenant) {
                return getCtsyTenantFromMaster(masterTenant, orgIdList);
            }
        }

        // Only relation rows whose type flag is true are read. If an org has several such rows,
        // the last one read wins in org2TenantIdMap.
        QFilter orgFilter  = new QFilter(ORG_ID, "in", orgIdList);
        QFilter typeFilter = new QFilter(TYPE, "=", Boolean.TRUE);
        QFilter[] orgFilters = {orgFilter, typeFilter};
        DynamicObjectCollection tenantOrgCol = QueryServiceHelper.query("ctsy_tenantorgrelation",
                getSelectField(TENANT_ID, ORG_ID), orgFilters);
        Map<Long, Long> org2TenantIdMap = new HashMap<>(tenantOrgCol.size());
        for (DynamicObject relation : tenantOrgCol) {
            org2TenantIdMap.put(relation.getLong(ORG_ID), relation.getLong(TENANT_ID));
        }

        // With no relation rows there are no tenant IDs to query, so the method returns early with
        // an empty map.
        if (org2TenantIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // 获取租户信息集合
        Set<Long> tenantConfigIdList = new HashSet<>(org2TenantIdMap.values());
        String selectFields = getSelectField("id", TENANT_ID , ACCOUNT_ID,  "tenanttype");
        QFilter[] tenantFilters = {new QFilter("id", "in", tenantConfigIdList)};
        DynamicObjectCollection tenantCol = QueryServiceHelper.query("ctsy_tenant", selectFields, tenantFilters);
        // Keyed by the ctsy_tenant primary id, which is what the relation rows store in tenantid.
        // The tenantId string set on CtsyTenant comes from the tenant row itself.
        Map<Long, CtsyTenant> tenantMap = new HashMap<>(tenantConfigIdList.size());
        for (DynamicObject tenantObj: tenantCol) {
            Long tenantConfigId = tenantObj.getLong("id");
            CtsyTenant ctsyTenant = new CtsyTenant();
            ctsyTenant.setTenantId(tenantObj.getString(TENANT_ID));
            ctsyTenant.setAccountId(tenantObj.getLong(ACCOUNT_ID));
            ctsyTenant.setTenantType(tenantObj.getString("tenanttype"));
            tenantMap.put(tenantConfigId, ctsyTenant);
        }

        // 组装
        Map<Long, CtsyTenant> org2TenantMap = new HashMap<>(orgIdList.size());
        // Only the caller's orgs are considered. An org whose relation points at a missing tenant
        // row maps to null. Example: orgs [1,2] with relation 1→10 and tenant 10 present gives {1:
        // tenant 10}, and org 2 is absent.
        for (Long orgId : orgIdList) {
            Long tempTenantId = org2TenantIdMap.get(orgId);
            if (null != tempTenantId) {
                org2TenantMap.put(orgId, tenantMap.get(tempTenantId));
            }
        }

        return org2TenantMap;
    }

    /**
     * 商户是否已维护基础资料信息
     * @param tenantId
     * @param entityIds
     * @return
     */
    @Override
    public Map<String, Boolean> hasDistributionScheme(String tenantId, List<String> entityIds) {
        // A null tenant or an empty entity list returns an empty map, not one filled with false.
        if (CollectionUtils.isEmpty(entityIds) || null == tenantId){
            return Collections.emptyMap();
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("tenanttype", "=", TenantType.GROUP.getType()),
                new QFilter(ENABLE, "=", Boolean.TRUE)
        };

        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache(
                "ctsy_tenant", filters);

        DynamicObject masterTenant = CollectionUtils.isEmpty(targetTenantMap)? null :
                targetTenantMap.values().stream().findFirst().orElse(null);

        String accountId = RequestContext.get().getAccountId();

        if ( null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {
            boolean isMasterTenant = masterTenant.get(ACCOUNT_ID).equals(accountId);
            if (!isMasterTenant) {
                return getDistributionSchemeFromMaster(masterTenant, tenantId,  entityIds );
            }
        }

        // The join links each scheme-tenant row to its scheme, to the tenant whose ftenantid must
        // match, and to the base data group whose field is the entity ID.
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select ct.ftenantid,b.fbasedatafield from t_ctsy_distschemetenants t ");
        sbd.append("inner join t_ctsy_distributscheme d on t.fid = d.fid ");
        sbd.append("inner join t_ctsy_tenant ct on ct.fid = t.fbasedataid ");
        sbd.append("inner join t_ctsy_basedata b on b.fid = d.fgroupid ");
        sbd.append("where ").appendIn("b.fbasedatafield",entityIds.toArray());
        sbd.append(" and ct.ftenantid = ?", tenantId);

        Map<String, Boolean> resultMap = new HashMap<>(entityIds.size());
        // Pre-filling false puts every requested entity in the result, and each matching row flips
        // its entity to true; duplicate rows just set true again.
        entityIds.forEach( entityId -> resultMap.put(entityId, false));
        // try-with-resources closes the DataSet even if reading rows throws.
        try (DataSet dataSet = DB.queryDataSet(CtsyBaseServiceImpl.class.getName(), DBRoute.base, sbd)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityId = row.getString("fbasedatafield");
                resultMap.put(entityId, Boolean.TRUE);
            }
        }

        return resultMap;
    }

    /**
     * 是否已维护基础资料信息
     * @param masterTenant
     * @param tenantId
     * @param entityIds
     * @return
     */
    @SuppressWarnings("unchecked")
    private  Map<String, Boolean> getDistributionSchemeFromMaster(DynamicObject masterTenant, String tenantId, List<String> entityIds){
        // Returned empty when the remote call fails, whereas the local path lists every requested
        // entity.
        Map<String, Boolean> resultMap = new HashMap<>(entityIds.size());
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(masterTenant.getString(SERVER_IP));
            urlBuilder.append(":");
            urlBuilder.append(masterTenant.getString(SERVER_PORT));

            if (!StringUtils.isEmpty(masterTenant.getString(WEB_APP))) {
                urlBuilder.append(masterTenant.getString(WEB_APP));
            }

            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), masterTenant);
            //从主账套获取分配方案信息
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);
            urlBuilder.append(GET_DISTRIBUTION_SCHEME_API);

            Map<String, Object> paramMap = new HashMap<>(1);
            Map<String, Object> entityIdMap = new HashMap<>(1);
            entityIdMap.put("tenantId", tenantId);
            entityIdMap.put("entityIds", entityIds);
            // Request body has the shape {"paramMap":{"tenantId":...,"entityIds":[...]}}.
            paramMap.put(PARAM_MAP, entityIdMap);

            // 返回结果
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, JSONObject.toJSONString(paramMap));
            if (null == result) {
                LOGGER.info("result of getDistributionSchemeFromMaster is null");
                return resultMap;
            }

            JSONObject resultObj = JSONObject.parseObject(result);
            if (!"0".equals(resultObj.get("errorCode"))) {
                return resultMap;
            }

            // The master's data is returned as parsed, so the keys and values are whatever the
            // master sent.
            return JSONObject.parseObject(resultObj.get("data").toString(), Map.class);

        } catch (Exception e) {
            LOGGER.error("getDistributionSchemeFromMaster ERROR: " + e);
        }

        return resultMap;
    }

    /**
     * 根据商户信息获取数据库连接
     * @param tenantId
     * @param accountId
     * @return
     */
    @Override
    public List<ISCDataBaseLink> getISCDataBaseLink(String tenantId, String accountId) {
        List<ISCDataBaseLink> iscDataBaseLinks = new ArrayList<>(3);
        QFilter[] qFilters = new QFilter[]{
                new QFilter(TENANT_ID, "=", tenantId),
                new QFilter(ACCOUNT_ID, "=", accountId),
        };

        // Finds the ctsy_tenant rows for this tenant and account; their isclinkid values become
        // the keys for loading isc_database_link records.
        DynamicObjectCollection tenantCol = QueryServiceHelper.query("ctsy_tenant", getSelectField("id", ISC_LINK_ID), qFilters);
        if ( tenantCol.isEmpty()) {
            return Collections.emptyList();
        }

        Object[] iscLinkIds = tenantCol.stream().map(tenant -> tenant.getLong(ISC_LINK_ID)).toArray();
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK);
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(iscLinkIds, dataEntityType);
        DynamicObject apiLinkObj = getApiLink(accountId);
        // The link record whose ID equals the account ID, when present, is added under its own id
        // and replaces any same-id entry from the tenant lookup.
        Optional.ofNullable(apiLinkObj).ifPresent(apiLink -> resultMap.put(apiLink.get("id"), apiLink));

        for (Map.Entry<Object, DynamicObject> iscLink : resultMap.entrySet()) {
            ISCDataBaseLink iscDataBaseLink = new ISCDataBaseLink();

            // A null cache key becomes ID 0.
            Long iscLinkId = null != iscLink.getKey() ?
                    Long.parseLong(iscLink.getKey().toString()): 0L;
            DynamicObject iscLinkObj = iscLink.getValue();
            iscDataBaseLink.setId(iscLinkId);
            iscDataBaseLink.setAccount(iscLinkObj.getString(ACCOUNT));
            iscDataBaseLink.setAppId(iscLinkObj.getString(APP_ID));
            iscDataBaseLink.setNumber(iscLinkObj.getString("number"));
            iscDataBaseLink.setName(iscLinkObj.getString("name"));
            iscDataBaseLink.setDatabaseType(iscLinkObj.getString(DATABASE_TYPE));
            iscDataBaseLink.setAppSecretNew(iscLinkObj.getString(APPSECRET_NEW));
            iscDataBaseLink.setCurrentAccount(iscLinkObj.getString(CURRENT_ACCOUNT));
            // The proxy user is a referenced object, and only its id is copied.
            DynamicObject ierpProxyUser = iscLinkObj.getDynamicObject(IERP_PROXY_USER);
            if ( null != ierpProxyUser) {
                iscDataBaseLink.setIerpProxyUser(ierpProxyUser.getString("id"));
            }
            iscDataBaseLink.setNewPwd(iscLinkObj.getString(getNewCipherKey()));
            iscDataBaseLink.setServerIp(iscLinkObj.getString(ISC_SERVER_IP));
            iscDataBaseLink.setServerPort(iscLinkObj.getString(ISC_SERVER_PORT));
            iscDataBaseLink.setWebApp(iscLinkObj.getString(ISC_LINK_WEB_APP));
            iscDataBaseLink.setTenant(iscLinkObj.getString(TENANT));
            iscDataBaseLink.setUser(iscLinkObj.getString(USER));

            iscDataBaseLinks.add(iscDataBaseLink);
        }

        return iscDataBaseLinks;
    }

    //"newpwd"
    private String getNewCipherKey() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("new");
        sbd.append("pw");
        sbd.append("d");
        return sbd.toString();
    }


    /**
     * 根据账套ID获取数据库连接
     * @param accountId
     * @return
     */
    private DynamicObject getApiLink(String accountId){
        // Long.valueOf below throws on a non-numeric account ID, which then propagates to
        // getISCDataBaseLink.
        if (null == accountId){
            return null;
        }

        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK);
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(
                new Object[]{ Long.valueOf(accountId)}, dataEntityType );

        // Returns the first loaded record, or null when the cache returned none.
        return CollectionUtils.isEmpty(resultMap.values())? null: resultMap.values().iterator().next();
    }
    /**
     * 查询的字段
     *
     * @param props 属性
     * @return 转换成字符串
     */
    private String getSelectField(String... props) {
        // Joins field names for a select list, so ("id","tenantid") gives "id,tenantid", and no
        // names give an empty string.
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }


    @Override
    public void callbackForComparisonResult(Map<String, Object> callbackParams) {
        // A new comparison service is created for each callback and receives the parameters
        // unchanged.
        new CtsyBaseDataCompService().callBack(callbackParams);
    }


}
