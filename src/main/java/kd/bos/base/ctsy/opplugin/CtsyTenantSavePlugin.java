/*
 * Runs as the operation plugin for tenant records ("ctsy_tenant"). On a "save" by an admin user it
 * does three things for each tenant. It encodes the tenant's secret fields and resolves the
 * account name. It then creates or updates an "isc_database_link" API connection keyed by the
 * tenant's account id. When the tenant's account differs from the current one, it also creates or
 * updates a second connection of type "ierp". Each link it saves gets a matching "isc_data_source"
 * record keyed by the link number. After every operation transaction, a form plugin for number
 * editing is registered once and bound to "bos_basetpl".
 */
package kd.bos.base.ctsy.opplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.common.TenantType;
import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.base.ctsy.validator.CtsyTenantSaveValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.service.dynplugin.DynPluginBind;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.dynplugin.DynamicPluginServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;

public class CtsyTenantSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(CtsyTenantSavePlugin.class);
    private static final String ISC_LINK_ID = "isclinkid";
    private static final String APPID = "appid";
    private static final String STATE = "state";
    private static final String ACCOUNT_NUMBER = "accountnumber";
    private static final String ACCOUNT_ID = "accountid";
    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String WEB_APP = "web_app";
    private static final String TENANT_ID = "tenantid";
    private static final String APP_SECRET = "appsecret";

    private static final String HTTP_TEXT = "http://";
    private static final String HTTPS_TEXT = "https://";

    /**
     * Caps for link number and name length. Over-long values are cut to one less than the cap, so
     * a 40-character number keeps its first 29 characters.
     */
    private static final int LINK_NUMBER_MAX_LENGTH = 30;
    private static final int LINK_NAME_MAX_LENGTH = 50;
    /**
     * Names the tenant field read as the user password; the value comes from CtsyUtils and is used
     * only as a field key here.
     */
    private static final String USER_PWD = CtsyUtils.getCipherKey();

    /**
     * http_protocal
     */
    private static final String HTTP_PROTOCAL_TYPE = "http_protocal";
    /**
     * http
     */
    private static final String PROTOCAL_HTTP = "http";
    /**
     * https
     */
    private static final String PROTOCAL_HTTPS = "https";

    /**
     * database_type
     */
    private static final String DATABASE_TYPE = "database_type";
    /**
     * ierp
     */
    private static final String DATABASE_TYPE_IERP = "ierp";
    /**
     * ierp2.0 ACCESSTOKEN
     */
    private static final String DATABASE_TYPE_API = "IERP-API2.0(AccessToken)";

    private static final String ISC_SERVER_IP = "server_ip";
    private static final String ISC_SERVER_PORT = "server_port";
    private static final String ISC_ACCOUNT = "account";
    private static final String ISC_TENANT = "tenant";
    private static final String ISC_APP_SECRET = "appsecret_new";
    /**
     * Names the link field that receives the decoded user password.
     */
    private static final String ISC_PWD = getNewCipherKey();
    private static final String IERP_PROXY_USER = "ierp_proxy_user";

    private static final String USERNAME = "username";
    private static final String CONNECT_TYPE = "connecttype";
    private static final String IS_HAS_RIGHT = "ishasright";
    private static final String IS_HAS_RIGHT_TRUE = "true";
    /**
     * Class name registered by addDynPluginForNumberEditable as the dynamic plugin to install.
     */
    private static final String ADD_PLUGIN = "kd.bos.base.ctsy.formplugin.CtsyNumberEditableDynamicFormPlugin";

    /**
     * Registers CtsyTenantSaveValidator, so the framework runs its checks as part of this
     * operation, before the transaction handlers below.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CtsyTenantSaveValidator());
    }

    /**
     * Runs before the transaction. An empty batch returns at once, and a non-admin user cancels
     * the whole batch with a message. Otherwise it loads the stored account number of every tenant
     * in the batch that already exists. Links are synced only for the "save" key, so other
     * operations that reach this plugin change nothing here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 只有系统管理员才能进行保存操作
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            // Cancelling here stops the operation for every entity in the batch, not just one.
            args.setCancelMessage(ResManager.loadKDString("只有管理员才可以操作租户。",
                "CtsyTenantSavePlugin_0", "bos-base-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String operationKey = args.getOperationKey();
        String currentAccountId = RequestContext.get().getAccountId();

        // Gathers ids from all entities in the batch so one query serves them all. A tenant
        // without a stored row gets no entry in the map built below.
        List<Long> dataIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
            .collect(Collectors.toList());
        String selectFields = CtsyUtils.getSelectField("id", ACCOUNT_NUMBER, ACCOUNT_ID);
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenant", selectFields,
            new QFilter[]{new QFilter("id", "in", dataIds)});
        // 提前将已存在的租户id与账套名称放入map中
        Map<Long, String> tenantId2AccountNameMap = new HashMap<>(doc.size());
        // Maps id to the stored account number, which presetTenant falls back to when the incoming
        // record gives no usable account value.
        for (DynamicObject ctsyTenant : doc) {
            tenantId2AccountNameMap.put(ctsyTenant.getLong("id"), ctsyTenant.getString(ACCOUNT_NUMBER));
        }

        for (DynamicObject tenantObject : dataEntities) {
            // Null entries are skipped one by one, so one missing element does not stop the rest
            // of the batch.
            if (null != tenantObject && "save".equalsIgnoreCase(operationKey)) {
                saveIsvLink(tenantObject, tenantId2AccountNameMap, currentAccountId);
            }
        }

    }

    /**
     * Runs after every operation on this entity, not only save. The registration step below does
     * nothing once the plugin already exists.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        addDynPluginForNumberEditable();
    }

    /**
     * add the number editable dynplugin
     */
    private static void addDynPluginForNumberEditable() {
        // appNumber
        String appNumber = EntityMetadataCache.getDataEntityType("ctsy_tenant").getBizAppNumber();
        // dynamic plugin information
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        // Fixed codes for the plugin definition: client, code type, event method and interface
        // type. The number below is the key that loadDynPluginID uses to find an earlier
        // registration.
        String clientPC = "1";
        String codeTypeJava = "0";
        String eventMethodInitialize = "afterBindData";
        String interfaceTypeBill = "2";
        String isv = ISVServiceHelper.getISVInfo().getId();
        String numberDynPlugin = "CTSY_NUMBER_EDITABLE_CONTROL_DYN";
        DynPlugin dynPlugin = new DynPlugin();
        dynPlugin.setClassName(ADD_PLUGIN);
        dynPlugin.setBizapp(appId);
        dynPlugin.setClient(clientPC);
        dynPlugin.setEventmethod(eventMethodInitialize);
        dynPlugin.setCodeType(codeTypeJava);
        dynPlugin.setInterfacetype(interfaceTypeBill);
        dynPlugin.setIsv(isv);
        dynPlugin.setNumber(numberDynPlugin);
        dynPlugin.setPlugindesc("");
        // check is there a dynplugin
        List<Object> dynPluginList = DynamicPluginServiceHelper.loadDynPluginID(dynPlugin);
        // The plugin is created, and then bound, only when no registration is found. If the plugin
        // already exists, no binding is checked or added, even if none is present.
        if (CollectionUtils.isEmpty(dynPluginList)) {
            DynamicPluginServiceHelper.saveDynPlugin(dynPlugin);

            // reload the id of the saved dynplugin
            List<Object> dynPluginIds = DynamicPluginServiceHelper.loadDynPluginID(dynPlugin);
            // The id is read back after saving because the bind record needs it. If none comes
            // back, the method logs and returns, leaving the plugin saved but unbound.
            if (CollectionUtils.isEmpty(dynPluginIds)) {
                LOGGER.error("DynamicPluginServiceHelper.loadDynPluginID is empty.");
                return;
            }
            // bind the dynplugin to the base template
            String entityId = "bos_basetpl";
            // Only the first returned id is used; it is parsed from its string form into a long.
            long dynPluginId = Long.parseLong(dynPluginIds.get(0).toString());
            String numberDynPluginBind = "CTSY_NUMBER_EDITABLE_CONTROL_DYN_BIND";
            String operationKey = "donothing";
            DynPluginBind dynPluginBind = new DynPluginBind();
            dynPluginBind.setObjecttype(entityId);
            dynPluginBind.setEnable("1");
            dynPluginBind.setIsv(isv);
            dynPluginBind.setNumber(numberDynPluginBind);
            dynPluginBind.setDynpluginId(dynPluginId);
            dynPluginBind.setOperationkey(operationKey);
            DynamicPluginServiceHelper.saveDynPluginBind(dynPluginBind);
        }
    }

    /**
     * Order matters. presetTenant encodes the secret fields that both link methods later read back
     * through Encrypters.decode, and it sets the account number that serves as a fallback name
     * suffix.
     */
    private void saveIsvLink(DynamicObject tenantObject, Map<Long, String> tenantId2AccountNameMap, String currentAccountId) {
        // presetTenant, set the default data
        presetTenant(tenantObject, tenantId2AccountNameMap);
        // update ISC API link
        updateIscApiLink(tenantObject);
        // The API link is always written. A tenant on the current account only has its state
        // cleared; any other account also gets the "ierp" link, which writes isclinkid back onto
        // the tenant.
        if (tenantObject.get(ACCOUNT_ID).equals(currentAccountId)) {
            tenantObject.set(STATE, "");
        } else {
            // update ierp link
            updateIsvIerpLink(tenantObject);
        }
    }

    /**
     * Returns true only when the first enabled GROUP-type tenant found in the cache has a non-null
     * account id equal to the current request's account id. With no such tenant it returns false.
     */
    private boolean isMasterTenant() {
        QFilter[] filters = new QFilter[]{new QFilter("tenanttype", "=", TenantType.GROUP.getType()),
            new QFilter("enable", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> targetTenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", filters);
        DynamicObject masterTenant = kd.bos.orm.util.CollectionUtils.isEmpty(targetTenantMap) ? null
            : targetTenantMap.values().stream().findFirst().orElse(null);
        // 当前租户id
        String currentAccountId = RequestContext.get().getAccountId();
        if (null != masterTenant && null != masterTenant.get(ACCOUNT_ID)) {
            return masterTenant.get(ACCOUNT_ID).equals(currentAccountId);
        }
        return false;
    }

    /**
     * Saves one API-type connection per tenant, using the tenant's account id, parsed as a long,
     * as the link's primary key. Saving again for the same account therefore updates the same link
     * instead of adding a new one.
     */
    private void updateIscApiLink(DynamicObject tenantObject) {
        // 获得ISV链接表的动态对象
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
        long iscLinkId = tenantObject.getLong(ACCOUNT_ID);
        DynamicObject[] linkObjArr = BusinessDataServiceHelper.load(new Object[]{iscLinkId}, dataEntityType);
        // 不存在的创建
        DynamicObject linkObj = linkObjArr.length == 0 ? new DynamicObject(dataEntityType) : linkObjArr[0];
        // The id is set even on an existing object, so a newly created object gets the account id
        // as its key rather than a generated one.
        linkObj.set("id", iscLinkId);

        // 把字段值从租户对象中复制过来
        List<ComboItem> comboItemList = CtsyUtils.getAccountItems(tenantObject);
        Map<String, String> accountId2NameMap = new HashMap<>(comboItemList.size());
        for (ComboItem comboItem : comboItemList) {
            String accountId = comboItem.getValue();
            LocaleString nameLocale = comboItem.getCaption();
            String accountName = nameLocale.get(RequestContext.get().getLang().name());
            accountId2NameMap.put(accountId, accountName);
        }
        // For example, number "T01" and account id "123" give "API_T01_123".
        String linkNumber = "API_" + tenantObject.getString("number") + "_" + tenantObject.getString(ACCOUNT_ID);
        if (linkNumber.length() > LINK_NUMBER_MAX_LENGTH) {
            linkNumber = linkNumber.substring(0, LINK_NUMBER_MAX_LENGTH - 1);
        }
        linkObj.set("number", linkNumber);
        // The suffix is the account caption in the request language when the account id is among
        // the combo items. Otherwise it is the account number, which presetTenant may already have
        // replaced with a name.
        String suffix = accountId2NameMap.get(tenantObject.getString(ACCOUNT_ID));
        if (null == suffix && null != tenantObject.getString(ACCOUNT_NUMBER)) {
            suffix = tenantObject.getString(ACCOUNT_NUMBER);
        }
        // The localized pattern takes the tenant name as the first argument and the suffix as the
        // second, and is then held to the name cap.
        String linkName = String.format(
            ResManager.loadKDString("跨租户API连接_%1$s_%2$s", "CtsyTenantSavePlugin_3",
                "bos-base-formplugin", new Object[0]), tenantObject.getString("name"), suffix);
        if (linkName.length() > LINK_NAME_MAX_LENGTH) {
            linkName = linkName.substring(0, LINK_NAME_MAX_LENGTH - 1);
        }
        linkObj.set("name", linkName);
        linkObj.set(DATABASE_TYPE, DATABASE_TYPE_API);
        linkObj.set(ISC_SERVER_IP, handleServerIp(tenantObject.getString(SERVER_IP)));
        linkObj.set(ISC_SERVER_PORT, tenantObject.getString(SERVER_PORT));
        linkObj.set(ISC_ACCOUNT, tenantObject.getString(ACCOUNT_ID));
        linkObj.set(ISC_TENANT, tenantObject.getString(TENANT_ID));
        linkObj.set(WEB_APP, tenantObject.getString(WEB_APP));
        linkObj.set("status", "C");
        linkObj.set("enable", "1");
        linkObj.set(HTTP_PROTOCAL_TYPE, getProtocalType(tenantObject.getString(SERVER_IP)));
        linkObj.set(APPID, tenantObject.get(APPID));
        // Decodes the secret and password that presetTenant just encoded on the tenant, so the
        // link receives them in the form Encrypters.decode returns.
        linkObj.set(ISC_APP_SECRET, Encrypters.decode(tenantObject.getString(APP_SECRET)));
        linkObj.set("user", tenantObject.get("user"));
        linkObj.set(ISC_PWD, Encrypters.decode(tenantObject.getString(USER_PWD)));
        // 当前租户的用户id
        QFilter[] qFilters = new QFilter[]{new QFilter(USERNAME, "=", tenantObject.get("user"))};
        // The proxy user is set only when a "bos_user" has a username equal to the tenant's
        // "user". If none matches, an existing link keeps its previous proxy user.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", qFilters);
        if (null != user) {
            linkObj.set(IERP_PROXY_USER, user.getLong("id"));
        }
        linkObj.set("creator", RequestContext.get().getCurrUserId());

        // 设置连接的自定义参数
        setISCLinkCustomParam(linkObj);

        // 默认使用操作来实现更新数据
        OperateOption option = OperateOption.create();
        // Every save goes through the framework "save" operation with this option set, rather than
        // a direct write, so the target entity's own save logic runs.
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
            "isc_database_link", new DynamicObject[]{linkObj}, option);
        // The data source is synced only after a save that succeeded and returned ids. The
        // in-memory object can be passed on because its id was set above.
        if (saveResult.isSuccess() && !saveResult.getSuccessPkIds().isEmpty()) {
            updateIscSource(linkObj, DATABASE_TYPE_API);
        }
    }

    /**
     * Must run after the link's account, web_app, appid, tenant, secret and user fields are set,
     * since it reads them back from the link. It builds a JSON map that also holds the request
     * language tag.
     */
    private static void setISCLinkCustomParam(DynamicObject linkObj) {
        try {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("accountId", linkObj.getString(ISC_ACCOUNT));
            paramMap.put("web_app", linkObj.getString(WEB_APP));
            paramMap.put("appId", linkObj.getString(APPID));
            paramMap.put("tenantid", linkObj.getString(ISC_TENANT));
            paramMap.put("usertype", "UserName");
            paramMap.put("appSecret", linkObj.getString(ISC_APP_SECRET));
            paramMap.put("language", RequestContext.get().getLang().getLocale().toLanguageTag());
            paramMap.put("user", linkObj.getString("user"));
            // The JSON is wrapped in parentheses before it is stored. If serialization throws
            // IOException, the error is logged and the link is saved without these two attributes
            // being updated.
            linkObj.set("attr_e1", "(" + JSONUtils.toString(paramMap) + ")");
            linkObj.set("attr5", "@#is_custom_page");
        } catch (IOException e) {
            LOGGER.error("CtsyTenantSavePlugin setISCLinkCustomParam ERROR:" + e);
        }
    }

    /**
     * Finds or creates the "ierp"-type link for a tenant on another account. It first looks the
     * link up by the isclinkid the tenant stored earlier, then by link number, and creates a new
     * one only if both miss. After saving, it stores the link's id back on the tenant.
     */
    private void updateIsvIerpLink(DynamicObject tenantObject) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
        // Unlike the API link, this number has no "API_" prefix, so "T01" with account "123" gives
        // "T01_123" and cannot clash with the API link's number.
        String linkNumber = tenantObject.getString("number") + "_" + tenantObject.getString(ACCOUNT_ID);
        if (linkNumber.length() > LINK_NUMBER_MAX_LENGTH) {
            linkNumber = linkNumber.substring(0, LINK_NUMBER_MAX_LENGTH - 1);
        }
        // 判断需要保存的链接对象数据是否已经存在isv链接对象表中 先根据isclinkid判断id是否存在
        String iscLinkId = tenantObject.getString(ISC_LINK_ID);
        DynamicObject iscLinkById = null;
        // An empty or "0" isclinkid means the tenant never got a link. The existence query comes
        // before loadSingle so that a deleted link falls through to the number lookup.
        if (StringUtils.isNotEmpty(iscLinkId) && !"0".equals(iscLinkId)) {
            // 判断对象是否存在
            DynamicObject exists = QueryServiceHelper.queryOne("isc_database_link", "id",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(iscLinkId))});
            if (null != exists) {
                iscLinkById = BusinessDataServiceHelper.loadSingle(Long.valueOf(iscLinkId), dataEntityType);
            }
        }

        // 再根据number判断id是否存在
        DynamicObject iscLinkByNumber = null;
        // The number lookup loads only "id" and then reloads the full object. If that reload
        // returns null, a new object is created.
        if (null == iscLinkById) {
            iscLinkByNumber = BusinessDataServiceHelper.loadSingle("isc_database_link", "id",
                new QFilter[]{new QFilter("number", "=", linkNumber)});
        }
        // 存在则更新
        DynamicObject linkObj;
        if (null != iscLinkById) {
            linkObj = iscLinkById;
        } else if (null != iscLinkByNumber) {
            DynamicObject linkTempObj = BusinessDataServiceHelper.loadSingle(iscLinkByNumber.getLong("id"),
                dataEntityType);
            linkObj = null != linkTempObj ? linkTempObj : new DynamicObject(dataEntityType);
            // 不存在的创建
        } else {
            linkObj = new DynamicObject(dataEntityType);
        }
        linkObj.set("number", linkNumber);
        // 把字段值从租户对象中复制过来
        List<ComboItem> comboItemList = CtsyUtils.getAccountItems(tenantObject);
        Map<String, String> accountId2NameMap = new HashMap<>(comboItemList.size());
        for (ComboItem comboItem : comboItemList) {
            String accountId = comboItem.getValue();
            LocaleString nameLocale = comboItem.getCaption();
            String accountName = nameLocale.get(RequestContext.get().getLang().name());
            accountId2NameMap.put(accountId, accountName);
        }
        String suffix = accountId2NameMap.get(tenantObject.getString(ACCOUNT_ID));
        if (null == suffix && null != tenantObject.getString(ACCOUNT_NUMBER)) {
            suffix = tenantObject.getString(ACCOUNT_NUMBER);
        }
        // Plain name without the localized prefix. It uses the same suffix rule as the API link
        // and is cut to 49 characters when it is longer than 50.
        String linkName = tenantObject.getString("name") + "_" + suffix;
        if (linkName.length() > LINK_NAME_MAX_LENGTH) {
            linkName = linkName.substring(0, LINK_NAME_MAX_LENGTH - 1);
        }
        linkObj.set("name", linkName);
        linkObj.set(DATABASE_TYPE, DATABASE_TYPE_IERP);
        linkObj.set(ISC_SERVER_IP, handleServerIp(tenantObject.getString(SERVER_IP)));
        linkObj.set(ISC_SERVER_PORT, tenantObject.getString(SERVER_PORT));
        linkObj.set(ISC_ACCOUNT, tenantObject.getString(ACCOUNT_ID));
        linkObj.set(ISC_TENANT, tenantObject.getString(TENANT_ID));
        linkObj.set(WEB_APP, tenantObject.getString(WEB_APP));
        linkObj.set("status", "C");
        linkObj.set("enable", "1");
        linkObj.set(HTTP_PROTOCAL_TYPE, getProtocalType(tenantObject.getString(SERVER_IP)));
        linkObj.set(APPID, tenantObject.get(APPID));
        linkObj.set(ISC_APP_SECRET, Encrypters.decode(tenantObject.getString(APP_SECRET)));
        linkObj.set("user", tenantObject.get("user"));
        linkObj.set(ISC_PWD, Encrypters.decode(tenantObject.getString(USER_PWD)));
        // 当前租户的用户id
        QFilter[] qFilters = new QFilter[]{new QFilter(USERNAME, "=", tenantObject.get("user"))};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", qFilters);
        if (null != user) {
            linkObj.set(IERP_PROXY_USER, user.getLong("id"));
        }
        linkObj.set("creator", RequestContext.get().getCurrUserId());

        // 默认使用操作来实现更新数据
        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        // The same permission option as the API save. On success the saved row is reloaded by its
        // first primary key, because a newly created link gets its id only from the save.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
            "isc_database_link", new DynamicObject[]{linkObj}, option);
        if (saveResult.isSuccess() && !saveResult.getSuccessPkIds().isEmpty()) {
            DynamicObject linkObject = BusinessDataServiceHelper.loadSingle(saveResult.getSuccessPkIds().get(0),
                "isc_database_link");
            if (linkObject != null) {
                updateIscSource(linkObject, DATABASE_TYPE_IERP);
                // 保存完成后回填使用固定字段保存软关联id
                final long linkId = linkObject.getLong("id");
                // 更新最新的id
                if (linkId > 0) {
                    // Runs inside beforeExecuteOperationTransaction, so the id set here on the
                    // tenant is stored by the tenant save that follows. The next save then finds
                    // the link by id.
                    tenantObject.set(ISC_LINK_ID, linkId);
                }
            }
        }
    }

    private String getProtocalType(String serverIp) {
        serverIp = serverIp.toLowerCase(Locale.ENGLISH);
        return StringUtils.isNotEmpty(serverIp) && serverIp.startsWith(PROTOCAL_HTTPS) ? PROTOCAL_HTTPS : PROTOCAL_HTTP;
    }

    /**
     * Creates or updates the data source whose number equals the link's number, pointing it at the
     * link's id with the given connection type. The result of the save is not checked.
     */
    private void updateIscSource(DynamicObject linkObj, String connectionType) {
        // 获取isc数据源
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_source");
        DynamicObject iscDataSource = new DynamicObject(dataEntityType);
        // Matching on number means both link types get their own data source, because their
        // numbers differ by the "API_" prefix.
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "=", linkObj.getString("number"))};
        DynamicObject sourceObject = BusinessDataServiceHelper.loadSingle("isc_data_source", qFilters);
        if (null != sourceObject) {
            iscDataSource = sourceObject;
        }
        iscDataSource.set("dblink", linkObj.getLong("id"));
        iscDataSource.set("connection_type", connectionType);
        iscDataSource.set("number", linkObj.getString("number"));
        iscDataSource.set("name", linkObj.getString("name"));
        iscDataSource.set("creator", RequestContext.get().getCurrUserId());
        iscDataSource.set("status", "C");
        iscDataSource.set("enable", "1");
        // 创建对象 并更新

        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
        OperationServiceHelper.executeOperate("save",
            "isc_data_source", new DynamicObject[]{iscDataSource}, option);
    }

    /**
     * Encodes the secret and password fields in place, then turns the account id held in
     * accountnumber into a readable name. When no account items exist or the field is empty, it
     * restores the stored name from the pre-loaded map, if the map has one.
     */
    private void presetTenant(DynamicObject tenantObject, Map<Long, String> tenantId2AccountNameMap) {

        tenantObject.set(APP_SECRET, Encrypters.encode(tenantObject.getString(APP_SECRET)));
        tenantObject.set(USER_PWD, Encrypters.encode(tenantObject.getString(USER_PWD)));
        // 将账套id替换为账套名称
        ArrayList<ComboItem> items = CtsyUtils.getAccountItems(tenantObject);
        // A tenant that is not yet stored has no map entry, so in this branch its field stays as
        // it came in.
        if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(tenantObject.getString(ACCOUNT_NUMBER))) {
            String accountName = tenantId2AccountNameMap.get(tenantObject.getLong("id"));
            if(null!=accountName) {
                tenantObject.set(ACCOUNT_NUMBER, accountName);
            }
            return;
        }
        String accountName = tenantObject.getString(ACCOUNT_NUMBER);
        // If no item's value matches, the field keeps its original value. For example, "123"
        // becomes that item's localized caption only when an item has the value "123".
        for (ComboItem item : items) {
            if (accountName.equals(item.getValue())) {
                accountName = item.getCaption().getLocaleValue();
                break;
            }
        }
        tenantObject.set(ACCOUNT_NUMBER, accountName);

    }

    private String handleServerIp(String serverIp) {
        serverIp = serverIp.toLowerCase(Locale.ENGLISH);
        if (serverIp.contains(HTTP_TEXT)) {
            serverIp = serverIp.replace(HTTP_TEXT, "");
        }
        if (serverIp.contains(HTTPS_TEXT)) {
            serverIp = serverIp.replace(HTTPS_TEXT, "");
        }

        return serverIp;
    }

    /**
     * Builds the field key used for ISC_PWD; it is evaluated once, when the class's static fields
     * are set up.
     */
    private static String getNewCipherKey() {
        StringBuilder sbd = new StringBuilder();
        sbd.append("new").append("pw").append("d");
        return sbd.toString();
    }

}
