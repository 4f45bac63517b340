/*
 * Links a distribution scheme to per-tenant data-copy triggers. The finders read tenants and
 * ctsy_dist_trigger rows, and saveTrigger records a mapping from scheme, tenant, ISC data and
 * trigger type to a trigger id. setFilters, setParams and saveParams overwrite a trigger's filter
 * and parameter entries from a source record. Other builders derive trigger numbers, names and
 * cron expressions, and getAccessToken and getAccountItems call a remote tenant's HTTP endpoints.
 * All members are static and share only constant keys and paths, so no mutable state is kept
 * between calls.
 */
package kd.bos.base.ctsy.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.field.ComboItem;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.mservice.form.auditlog.LoginResult;
import kd.bos.mservice.form.auditlog.TokenResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * @Name:CtsyUtils
 * @Description:Common Tool of CTSY
 */
public class CtsyUtils {

    /**
     * Used only by getAccountItems, to log the remote response and any failure.
     */
    private static final Log log = LogFactory.getLog(CtsyUtils.class);
    private static final String FILTER_ENTRIES = "filter_entries";
    private static final String TOKEN_URL = "/api/getAppToken.do";
    private static final String LOGIN_URL = "/api/login.do";
    /**
     * Upper bounds applied by getTriggerNumber and getTriggerName; values longer than a bound are
     * cut to one less than that bound.
     */
    private static final int TRIGGER_NUMBER_MAX_LENGTH = 60;
    private static final int TRIGGER_NAME_MAX_LENGTH = 50;
    /**
     * Property keys on the tenant object that getAccountItems joins into the remote address.
     */
    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String WEB_APP = "web_app";
    private static final String CTSY_TENANT_QUERY_URL = "/auth/getAllDatacenters.do";


    /**
     * Property keys of ctsy_dist_trigger rows, used as save fields, select fields and filter
     * columns.
     */
    private static final String DIST_ID = "distid";
    private static final String TENANT_ID = "tenantid";
    private static final String ISC_DATA_ID = "iscdataid";
    private static final String TRIGGER_TYPE = "trigger_type";
    private static final String TRIGGER_ID = "triggerid";
    private static final String CREATOR = "creator";
    private static final String MUL_TENANT_ID = "multenantid";

    /**
     * Trigger type codes; getTriggerTypeName maps each to a localized label, and setParams reads
     * only the event-type mapping.
     */
    private static final String TRIGGER_TYPE_EVENT = "event";
    private static final String TRIGGER_TYPE_AUTO = "auto";
    private static final String MANUAL = "manual";
    /**
     * Parameter entry and its columns, shared by the scheme, the ISC trigger and the distribution
     * trigger, so entries can be copied column by column.
     */
    private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
    private static final String PARAMS_NAME = "params_name";
    private static final String PARAMS_LABEL = "params_label";
    private static final String PARAMS_DATA_TYPE = "params_data_type";
    private static final String PARAMS_VALUE = "params_value";
    private static final String DBLINK = "dblink";

    /**
     * Camel-case keys are JSON fields of the open API requests; lower-case ones are properties
     * read from the target tenant object.
     */
    private static final String OPEN_API_APP_ID = "appId";
    private static final String OPEN_API_APP_SECURET = "appSecuret";
    private static final String APP_ID = "appid";
    private static final String APP_SECRET = "appsecret";
    private static final String OPEN_API_ACCOUNT_ID = "accountId";
    private static final String OPEN_API_ACCOUNT_NAME = "accountName";
    private static final String ACCOUNT_ID = "accountid";
    private static final String LANGUAGE = "language";
    private static final String LANGUAGE_ZH_CN = "zh_CN";
    /**
     * Capacity for the two request maps, which hold at most eight entries.
     */
    private static final int INITIAL_CAPACITY = 16;

    /**
     * Body keys for the login call, which always names the administrator user with fixed login
     * type and user type codes.
     */
    private static final String APP_TOKEN = "apptoken";
    private static final String USER = "user";
    private static final String ADMIN_USER = "administrator";
    private static final String LOGIN_TYPE = "logintype";
    private static final String LOGIN_TYPE_USERNAME = "2";
    private static final String USER_TYPE = "usertype";
    private static final String USER_NAME = "UserName";

    /**
     * Loads the single isc_data_source row whose dblink reference matches linkId.
     */
    public static DynamicObject getLinkSource(Long linkId) {
        QFilter[] filters = {new QFilter(DBLINK, "=", linkId)};
        return BusinessDataServiceHelper.loadSingle("isc_data_source", filters);
    }

    /**
     * Runs the same query as getLinkSource.
     */
    public static DynamicObject findLinkSource(Long linkId) {
        QFilter[] filters = {new QFilter(DBLINK, "=", linkId)};
        return BusinessDataServiceHelper.loadSingle("isc_data_source", filters);
    }

    /**
     * Loads the full isc_data_copy_trigger record by primary key.
     */
    public static DynamicObject findTrigger(Long triggerId) {
        return BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
    }

    /**
     * Reads the scheme's tenant ids straight from the multi-select table with a parameterized
     * query on the basedata route, so no entity load is needed; each row's fbasedataid is one
     * tenant id.
     */
    public static List<Long> findTenantIds(DynamicObject distributObject) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fbasedataid from T_ctsy_distSchemeTenants where ");
        builder.append("fid = ?", distributObject.getLong("id"));
        return DB.query(DBRoute.basedata, builder, rs -> {
            List<Long> result = new ArrayList<>(10);
            while (rs.next()) {
                result.add(rs.getLong("fbasedataid"));
            }
            return result;
        });
    }

    /**
     * Returns the tenant objects of the scheme's multenantid field; a missing or empty collection
     * gives an empty list.
     */
    public static List<DynamicObject> findTenants(DynamicObject distObject) {
        DynamicObjectCollection collection = distObject.getDynamicObjectCollection(MUL_TENANT_ID);
        if (CollectionUtils.isEmpty(collection)) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> tenantList = new ArrayList<>(collection.size());
        for (DynamicObject mulObj : collection) {
            // The row's property at index 1 holds the referenced tenant; rows where it is unset
            // are skipped.
            DynamicObject tenantObject = (DynamicObject) mulObj.get(1);
            if (null == tenantObject) {
                continue;
            }
            tenantList.add(tenantObject);
        }
        return tenantList;
    }

    /**
     * Finds the trigger mapped to a scheme, tenant, ISC data and trigger type; the first non-empty
     * triggerid reference wins, and 0L means no mapping or only mappings without a trigger.
     */
    public static Long findTriggerId(Long distId, Long tenantId, Long iscId, String triggerType) {
        QFilter[] filters = {
                new QFilter(DIST_ID, "=", distId),
                new QFilter(TENANT_ID, "=", tenantId),
                new QFilter(ISC_DATA_ID, "=", iscId),
                new QFilter(TRIGGER_TYPE, "=", triggerType)};
        DynamicObject[] triggerArr = BusinessDataServiceHelper.load("ctsy_dist_trigger",
                getSelectField("id", TRIGGER_ID), filters);
        if (null == triggerArr || triggerArr.length == 0) {
            return 0L;
        }
        for (DynamicObject object : triggerArr) {
            DynamicObject triggerObj = (DynamicObject) object.get(TRIGGER_ID);
            if (null != triggerObj) {
                return triggerObj.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * Returns all mappings for the scheme, tenant and ISC data, whatever the trigger type, loaded
     * with only the listed fields; the result is never null.
     */
    public static List<DynamicObject> findTriggers(Long distId, Long tenantId, Long iscId) {
        List<DynamicObject> triggerList = new ArrayList<>(4);
        QFilter[] filters = {
                new QFilter(DIST_ID, "=", distId),
                new QFilter(TENANT_ID, "=", tenantId),
                new QFilter(ISC_DATA_ID, "=", iscId)};
        String selectFields = getSelectField("id", "number", "name",
                DIST_ID, TENANT_ID, ISC_DATA_ID);
        DynamicObject[] triggerArr = BusinessDataServiceHelper.load("ctsy_dist_trigger", selectFields, filters);
        if (null == triggerArr || triggerArr.length == 0) {
            return triggerList;
        }
        for (DynamicObject triggerObj : triggerArr) {
            if (null == triggerObj) {
                continue;
            }
            triggerList.add(triggerObj);
        }
        return triggerList;
    }

    /**
     * Builds a fresh ctsy_dist_trigger object and persists it through the save operation, with the
     * current user loaded from cache as creator; no existing mapping is looked up first.
     */
    public static void saveTrigger(Long distId, Long tenantId, Long iscId, String triggerType, Long triggerId) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("ctsy_dist_trigger");
        DynamicObject distTrigger = new DynamicObject(dataEntityType);
        distTrigger.set(DIST_ID, distId);
        distTrigger.set(TRIGGER_TYPE, triggerType);
        distTrigger.set(TENANT_ID, tenantId);
        distTrigger.set(ISC_DATA_ID, iscId);
        distTrigger.set(TRIGGER_ID, triggerId);
        distTrigger.set(CREATOR,
                BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
        OperationServiceHelper.executeOperate("save", "ctsy_dist_trigger", new DynamicObject[]{distTrigger},
                OperateOption.create());
    }

    /**
     * Runs the ISCDataCopyService method named by operationKey on the trigger's number; any
     * exception is reported only as a false result.
     */
    public static boolean triggerOperate(DynamicObject triggerObject, String operationKey) {
        try {
            DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", operationKey,
                    new Object[]{triggerObject.getString("number")});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 通过分发方案设置过滤条件到触发器
     *
     * @param distObject
     * @param triggerObject 同步触发器
     */
    public static void setFilters(DynamicObject distObject, DynamicObject triggerObject) {
        // Entries are cleared before copying, so the trigger's filters are replaced, not appended;
        // the scheme must have filter_entries loaded because it is iterated without an empty
        // check.
        DynamicObjectCollection filtersEntry = triggerObject.getDynamicObjectCollection(FILTER_ENTRIES);
        filtersEntry.clear();
        DynamicObjectCollection collection = (DynamicObjectCollection) distObject.get(FILTER_ENTRIES);
        DynamicObjectType entryType = filtersEntry.getDynamicObjectType();
        // Copies brackets, column, label, operator, fixed and variable value, and link for each
        // row, in order, so the bracketed condition reads the same on the trigger.
        for (DynamicObject filter : collection) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("filter_left_bracket", filter.getString("filter_left_bracket"));
            item.set("filter_column", filter.getString("filter_column"));
            item.set("filter_label", filter.getString("filter_label"));
            item.set("filter_compare", filter.getString("filter_compare"));
            item.set("filter_value_fixed", filter.getString("filter_value_fixed"));
            item.set("filter_right_bracket", filter.getString("filter_right_bracket"));
            item.set("filter_link", filter.getString("filter_link"));
            item.set("filter_value_var", filter.getString("filter_value_var"));
            filtersEntry.add(item);
        }
    }

    /**
     * 通过集成同步触发器设置参数到分发触发器
     *
     * @param distributeId  分发方案Id
     * @param triggerObject 分发触发器
     */
    public static void setParams(Long distributeId, DynamicObject triggerObject) {
        // A missing or zero scheme id leaves the trigger's parameters untouched.
        if (null == distributeId || distributeId.equals(0L)) {
            return;
        }
        // Only the event-type mapping is a source; if several rows match, the first returned is
        // used.
        QFilter[] qFilters = {new QFilter(DIST_ID, "=", distributeId),
                new QFilter(TRIGGER_TYPE, "=", TRIGGER_TYPE_EVENT)};
        DynamicObjectCollection distTriggerCol = QueryServiceHelper.query(
                "ctsy_dist_trigger", TRIGGER_ID, qFilters);
        // With no event mapping, the trigger keeps its current parameters.
        if (distTriggerCol.isEmpty()) {
            return;
        }
        DynamicObject distributeTrigger = distTriggerCol.get(0);
        Long triggerId = distributeTrigger.getLong(TRIGGER_ID);
        DynamicObject iscTrigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        // Parameters come from the mapped ISC trigger, not from the scheme; clearing first makes
        // the result mirror the ISC trigger's rows exactly.
        DynamicObjectCollection iscParamsCol = (DynamicObjectCollection) iscTrigger.get(PARAMS_ENTRY_ENTITY);
        DynamicObjectCollection paramsEntry =
                triggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        paramsEntry.clear();
        DynamicObjectType entryType = paramsEntry.getDynamicObjectType();
        for (DynamicObject paramObj : iscParamsCol) {
            DynamicObject item = new DynamicObject(entryType);
            item.set(PARAMS_NAME, paramObj.getString(PARAMS_NAME));
            item.set(PARAMS_LABEL, paramObj.getString(PARAMS_LABEL));
            item.set(PARAMS_DATA_TYPE, paramObj.getString(PARAMS_DATA_TYPE));
            item.set(PARAMS_VALUE, paramObj.getString(PARAMS_VALUE));
            paramsEntry.add(item);
        }
    }

    /**
     * 将分发方案的参数分录复制到触发器
     */
    public static void saveParams(DynamicObject distObject, DynamicObject triggerObject) {
        DynamicObjectCollection collection = (DynamicObjectCollection) distObject.get(PARAMS_ENTRY_ENTITY);
        DynamicObjectCollection paramsEntry = triggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
        // Clearing happens before the empty check, so a scheme with no parameter rows leaves the
        // trigger with none.
        paramsEntry.clear();
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        DynamicObjectType entryType = paramsEntry.getDynamicObjectType();
        // Copies the name, label, data type and value of each row, all read as strings.
        for (DynamicObject paramObj : collection) {
            DynamicObject item = new DynamicObject(entryType);
            item.set(PARAMS_NAME, paramObj.getString(PARAMS_NAME));
            item.set(PARAMS_LABEL, paramObj.getString(PARAMS_LABEL));
            item.set(PARAMS_DATA_TYPE, paramObj.getString(PARAMS_DATA_TYPE));
            item.set(PARAMS_VALUE, paramObj.getString(PARAMS_VALUE));
            paramsEntry.add(item);
        }
    }

    /**
     * Returns the IP of the local host name, or null when it cannot be resolved.
     */
    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // nothing to do
        }
        return null;
    }

    /**
     * Logs in to the target tenant's open API in two steps. The app id, decoded secret, tenant and
     * account are posted to the token path to get an app token. That token is then posted with the
     * administrator user to the login path to obtain the access token; url is the tenant's base
     * address, joined directly with each path.
     */
    public static String getAccessToken(String url, DynamicObject tarTenant) throws Exception {
        Map<String, String> tokenParam = new HashMap<String, String>(INITIAL_CAPACITY);
        tokenParam.put(OPEN_API_APP_ID, tarTenant.getString(APP_ID));
        // The stored secret is decoded before sending, and both requests carry the decoded value.
        tokenParam.put(OPEN_API_APP_SECURET, Encrypters.decode(tarTenant.getString(APP_SECRET)));
        tokenParam.put(TENANT_ID, tarTenant.getString(TENANT_ID));
        tokenParam.put(OPEN_API_ACCOUNT_ID, tarTenant.getString(ACCOUNT_ID));
        tokenParam.put(LANGUAGE, LANGUAGE_ZH_CN);
        String result = HttpClientUtils.postjson(url + CtsyUtils.TOKEN_URL,
                null, SerializationUtils.toJsonString(tokenParam));

        TokenResult tokenResult = SerializationUtils
                .fromJsonString(result, TokenResult.class);
        // A missing or empty app token stops the flow with a KDException, before the login call is
        // made.
        if (tokenResult.getData() == null
                || tokenResult.getData().getApp_token() == null
                || StringUtils.isEmpty(tokenResult.getData()
                .getApp_token())) {
            throw new KDException(BosErrorCode.methodInvocation, "no accessToken returned");
        }
        String appToken = tokenResult.getData().getApp_token();

        Map<String, String> accessTokenParam = new HashMap<String, String>(INITIAL_CAPACITY);
        accessTokenParam.put(APP_TOKEN, appToken);
        accessTokenParam.put(USER, ADMIN_USER);
        accessTokenParam.put(LOGIN_TYPE, LOGIN_TYPE_USERNAME);
        accessTokenParam.put(USER_TYPE, USER_NAME);
        accessTokenParam.put(OPEN_API_APP_SECURET, Encrypters.decode(tarTenant.getString(APP_SECRET)));
        accessTokenParam.put(TENANT_ID, tarTenant.getString(TENANT_ID));
        accessTokenParam.put(OPEN_API_ACCOUNT_ID, tarTenant.getString(ACCOUNT_ID));
        accessTokenParam.put(LANGUAGE, LANGUAGE_ZH_CN);
        String accessTokenResult = HttpClientUtils.postjson(url + CtsyUtils.LOGIN_URL,
                null, SerializationUtils.toJsonString(accessTokenParam));
        LoginResult accessData = SerializationUtils.fromJsonString(accessTokenResult, LoginResult.class);
        return accessData.getData().getAccess_token();
    }

    /**
     * Derives a 10-character code from a generated long id: each step takes the low five bits as
     * an index into the alphabet, then shifts the id right by five, so 50 bits are spelled lowest
     * first. Example: an id whose low five bits are 3 starts with D. Indexes range from 0 to 31,
     * so only the first 32 alphabet characters can appear.
     */
    public static String getRandomNumber() {
        long id = IDService.get().genLongId();
        String alphabet = "ABCDEFGHIJKLMN123456789OPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int d = (int) id & 31;
            sb.append(alphabet.charAt(d));
            id >>= 5;
        }
        return sb.toString();
    }

    /**
     * Maps an interval code to a Quartz-style cron expression. Numeric codes are runs per hour,
     * fired every 60 divided by the code minutes: 1 on the hour, 2 every 30, 3 every 20, 5 every
     * 12, 10 every 6. d1 and d both fire daily at 01:00 and w on Mondays at 01:00; any other code,
     * including null, yields null.
     */
    public static String getCronVal(String interval) {
        if ("1".equals(interval)) {
            return "0 0 * * * ?";
        } else if ("2".equals(interval)) {
            return "0 0/30 * * * ?";
        } else if ("3".equals(interval)) {
            return "0 0/20 * * * ?";
        } else if ("5".equals(interval)) {
            return "0 0/12 * * * ?";
        } else if ("10".equals(interval)) {
            return "0 0/6 * * * ?";
        } else if ("d1".equals(interval)) {
            return "0 0 1 ? * *";
        } else if ("d".equals(interval)) {
            return "0 0 1 ? * *";
        } else if ("w".equals(interval)) {
            return "0 0 1 ? * MON";
        } else {
            return null;
        }
    }

    /**
     * 获取分发触发器编码
     *
     * @param distObject
     * @param tenantObject
     * @param triggerType
     * @return
     */
    public static String getTriggerNumber(DynamicObject distObject, DynamicObject tenantObject, String triggerType) {
        // Example: scheme S01, type event and tenant T02 give S01_EVENT_T02; triggerType must be
        // non-null.
        String triggerNumber = distObject.getString("number") + "_"
                + triggerType.toUpperCase() + "_" + tenantObject.getString("number");
        // Only values longer than 60 characters are cut, and then to the first 59; a value of
        // exactly 60 is kept.
        if (triggerNumber.length() > TRIGGER_NUMBER_MAX_LENGTH) {
            triggerNumber = triggerNumber.substring(0, TRIGGER_NUMBER_MAX_LENGTH - 1);
        }
        return triggerNumber;
    }

    /**
     * 获取分发触发器名称
     *
     * @param distObject
     * @param tenantObject
     * @param triggerType
     * @return
     */
    public static String getTriggerName(DynamicObject distObject, DynamicObject tenantObject, String triggerType) {
        // Uses the localized type label, so the name depends on the request language; an unknown
        // type leaves an empty middle segment, as in Sync__TenantA.
        String triggerTypeName = getTriggerTypeName(triggerType);
        String triggerName = distObject.getString("name")
                + "_" + triggerTypeName
                + "_" + tenantObject.getString("name");
        // As with the number, names over 50 characters are cut to 49.
        if (triggerName.length() > TRIGGER_NAME_MAX_LENGTH) {
            triggerName = triggerName.substring(0, TRIGGER_NAME_MAX_LENGTH - 1);
        }
        return triggerName;
    }

    /**
     * A null type throws NullPointerException in the switch; codes other than event, manual and
     * auto map to an empty string.
     */
    private static String getTriggerTypeName(String triggerType) {
        switch (triggerType) {
            case CtsyUtils.TRIGGER_TYPE_EVENT:
                return ResManager.loadKDString("事件触发", "CtsyUtils_0",
                        "bos-base-formplugin", new Object[0]);
            case MANUAL:
                return ResManager.loadKDString("人工启动", "CtsyUtils_1",
                        "bos-base-formplugin", new Object[0]);
            case CtsyUtils.TRIGGER_TYPE_AUTO:
                return ResManager.loadKDString("定时启动", "CtsyUtils_2",
                        "bos-base-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Asks the tenant server for its data centers and turns each into a combo item, with
     * accountName as label and accountId as value. A missing IP or port, an empty response or any
     * failure returns the items collected so far, often none; failures are only logged at warn
     * level.
     */
    public static ArrayList<ComboItem> getAccountItems(DynamicObject tenantObject) {
        String serverIp = tenantObject.getString(SERVER_IP);
        String serverPort = tenantObject.getString(SERVER_PORT);
        String webApp = tenantObject.getString(WEB_APP);

        ArrayList<ComboItem> items = new ArrayList<>(10);

        if (kd.bos.dataentity.utils.StringUtils.isEmpty(serverIp)
                || kd.bos.dataentity.utils.StringUtils.isEmpty(serverPort)) {
            return items;
        }

        // The address is ip:port, then the optional web app path, then the query path.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(serverIp);
        urlBuilder.append(":");
        urlBuilder.append(serverPort);
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(webApp)) {
            urlBuilder.append(webApp);
        }
        urlBuilder.append(CtsyUtils.CTSY_TENANT_QUERY_URL);

        try {
            String result = HttpClientUtils.get(urlBuilder.toString());
            log.debug("getAllDatacenters result " + result);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(result)) {
                return items;
            }

            // The response must be a JSON array of objects; an element of another type raises
            // ClassCastException, which the catch below handles.
            JSONArray resp = JSONObject.parseArray(result);

            for (Iterator<Object> accountIterator = resp.iterator(); accountIterator.hasNext();) {
                JSONObject jsonObject = (JSONObject) accountIterator.next();
                String accountId = jsonObject.getString(OPEN_API_ACCOUNT_ID);
                String accountName = jsonObject.getString(OPEN_API_ACCOUNT_NAME);
                ComboItem item = new ComboItem(new LocaleString(accountName), accountId);
                items.add(item);
            }

        } catch (Exception e) {
            log.warn("getAllDatacenters error " + e.getMessage());
        }

        return items;
    }

    /**
     * 返回查询列
     *
     * @param props
     * @return
     */
    public static String getSelectField(String... props) {
        // No properties give an empty string; otherwise the names are joined by commas in order,
        // so id and number give id,number.
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    public static String getCipherKey() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("p").append("w").append("d");
        return sbd.toString();
    }
}
