/*
 * Backs the tenant list: it lets only admin users use the toolbar, checks the selected rows, and
 * runs connection tests and deployments through the ISC data copy service. The resulting state and
 * deploy state are saved on ctsy_tenant records, and the list is then refreshed. beforeItemClick
 * does the early checks, and validateIscLink resolves each tenant's isc_database_link.
 * beforeDoOperation then sends each operation key to testConnection or deployConnection, and both
 * save the tenant in a finally block. Distribute becomes a Yes/No confirm whose callback opens a
 * lookup list. A client callback runs a bulk test of all enabled tenants, and a custom data
 * provider fills the account number column for each page.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

/**
 * <p>
 * 租户单据-列表插件
 * </p>
 */
public class CtsyTenantListPlugin extends AbstractListPlugin {
	private final static String BILL_LIST_AP = "billlistap";
	private static final String REFRESH = "tblrefresh";
	private static final String TEST_CONNECTION = "testconnection";

	private static final String DEPLOY_CONNECTION = "deployconnection";
	private static final String TBL_CLOSE = "tblclose";

	private static final String BILLLISTAP = "billlistap";

	private static final String ISC_LINK_ID = "isclinkid";
	private static final String TBL_ENABLE = "tblenable";
	/**
	 * 部署状态
	 */
	private static final String DEPLOY_STATE = "deploy_state";
	/**
	 * 状态
	 */
	private static final String STATE = "state";
	/**
	 * 数据源实体
	 */
	private static final String ISC_DATA_SOURCE = "isc_data_source";
	/**
	 * The two values written to STATE: F is set before every single test and stays on any failure,
	 * S only after a reported success; enable and the distribute filter accept only S.
	 */
	private static final String STATE_F = "F";
	private static final String STATE_S = "S";
	/**
	 * 分发配置
	 */
	private static final String DISTRIBUTE_CONFIG = "distributeconfig";
	/**
	 * Callback id that ties the distribute confirm box to confirmCallBack.
	 */
	private static final String CONFIRM_DISTRIBUTE = "confirm_distribute";

	/**
	 * 账号字段
	 */
	private static final String ACCOUNT_NUMBER = "accountnumber";
	/**
	 * 账号字段
	 */
	private static final String ACCOUNT_ID = "accountid";

	/**
	 * 连接器
	 */
	private static final String ISC = "isc";
	/**
	 * 服务
	 */
	private static final String ISCB = "iscb";

	/**
	 * 连接器数据复制类
	 */
	private static final String ISCDATACOPYSERVICE = "ISCDataCopyService";


	/**
	 * 新建数据后, 触发测试连接
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Registers the client callback TEST_CONNECTION, so clientCallBack later runs the
		// bulk test of all enabled tenants.
		getView().addClientCallBack(TEST_CONNECTION);
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Only the test-connection callback is handled; any other callback name is ignored.
		if (!TEST_CONNECTION.equals(e.getName())) {
			return;
		}
		this.testConnection();
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// These keys are compared with the raw item key, unlike the lower-cased comparisons below.
		Set<String> itemKeys = new HashSet<>(Arrays.asList(TEST_CONNECTION, DEPLOY_CONNECTION));
		// Non-admins are stopped on every item except close, which always passes this check.
		if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId()) && !TBL_CLOSE.equals(itemKey)) {
			this.getView().showTipNotification(ResManager.loadKDString("只有管理员才可以操作租户。", "CtsyTenantListPlugin_0",
					"bos-base-formplugin"));
			evt.setCancel(true);
			return;
		}
		// Refresh also schedules the bulk connection test; the click is not cancelled, so the
		// normal refresh still runs.
		if (REFRESH.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			getView().addClientCallBack(TEST_CONNECTION);
		}

		// Enable, test and deploy need at least one selected row; test and deploy need exactly
		// one.
		if (TBL_ENABLE.equals(itemKey.toLowerCase(Locale.ENGLISH)) || TEST_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH))
				|| DEPLOY_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			BillList billList = this.getView().getControl(BILLLISTAP);
			ListSelectedRowCollection rows = billList.getSelectedRows();
			if (rows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CtsyTenantListPlugin_1",
						"bos-base-formplugin"));
				evt.setCancel(true);
				return;
			}
			// 不支持同时部署或测试多条数据
			if (rows.size() > 1 && itemKeys.contains(itemKey)) {
				this.getView().showTipNotification(ResManager.loadKDString("不支持同时测试或部署多条数据，请选择一条数据。", "CtsyTenantListPlugin_2",
						"bos-base-formplugin"));
				evt.setCancel(true);
				return;
			}
			// Reloads the tenants by primary key; a count mismatch means a selected row was
			// deleted after the list was shown, e.g. 2 keys selected but 1 record loaded.
			DynamicObject[] tenantArr = BusinessDataServiceHelper.load(
					rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("ctsy_tenant"));
			if (tenantArr.length != rows.getPrimaryKeyValues().length) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CtsyTenantListPlugin_3",
						"bos-base-formplugin"));
				evt.setCancel(true);
				return;
			}
			// A tenant whose accountid equals the current account id points at this data center,
			// so test and deploy are refused for it; enable is not refused here.
			String currentAccountId = RequestContext.get().getAccountId();
			for (DynamicObject tenantObject : tenantArr) {
				if ((TEST_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH))
						|| DEPLOY_CONNECTION.equals(itemKey.toLowerCase(Locale.ENGLISH)))
						&& currentAccountId.equals(tenantObject.getString(ACCOUNT_ID))) {

					this.getView().showTipNotification(ResManager.loadKDString("租户配置的数据中心和当前数据中心一致，不需要测试连接和部署。",
							"CtsyTenantListPlugin_16", "bos-base-formplugin"));
					evt.setCancel(true);
					return;
				}
				// Used only as a check here: it throws KDBizException when the tenant has no
				// resolvable link, which aborts the click with that message.
				validateIscLink(tenantObject);
			}
		}
	}

	/**
	 * Shared message for both failure paths of validateIscLink.
	 */
	private static String tenantLinkNotExistsError() {
		return ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantListPlugin_5",
				"bos-base-formplugin");
	}

	/**
	 * 测试租户连接器并保存连接状态
	 */
	private void testConnection(DynamicObject tenantObject, DynamicObject linkObject) {
		// State is preset to F, so an empty result, a false success or an exception all leave it
		// failed when the finally block saves it.
		tenantObject.set(STATE, STATE_F);
		try {
			Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(ISC, ISCB, ISCDATACOPYSERVICE,
					"testConnection", new Object[]{linkObject.getString("number")});
			if (!CollectionUtils.isEmpty(resultMap)) {
				// The success value is turned into a string and parsed, so Boolean true or the
				// text "true" in any case counts; null becomes "null" and reads as false.
				if (Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
					tenantObject.set(STATE, STATE_S);
					this.getView().showSuccessNotification(ResManager.loadKDString("连接测试成功。", "CtsyTenantListPlugin_8",
							"bos-base-formplugin"));
				} else {
					this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantListPlugin_9",
							"bos-base-formplugin"), String.valueOf(resultMap.get("message")), MessageTypes.Default);
				}
			}
		} catch (Exception e) {
			this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantListPlugin_9",
					"bos-base-formplugin"), e.getMessage(), MessageTypes.Default);
		} finally {
			// Saving and refreshing in finally keeps the stored state in step with the outcome
			// even when the service call threw.
			SaveServiceHelper.save(new DynamicObject[]{tenantObject});
			refresh();
		}
	}

	private void refresh() {
		BillList billList = this.getView().getControl(BILLLISTAP);
		billList.refresh();
	}

	/**
	 * Sends the link number, this server's URL and the decoded app secret to the deploy service; a
	 * failure shows the service message and cancels the operation through args.
	 */
	private void deployConnection(DynamicObject tenantObject, DynamicObject linkObject, BeforeDoOperationEventArgs args) {
		String number = linkObject.getString("number");

		String localUrl = CtsyUtils.getLocalAddress();
		if (StringUtils.isEmpty(localUrl)) {
			this.getView().showTipNotification(ResManager.loadKDString("部署连接获取失败。", "CtsyTenantListPlugin_10",
					"bos-base-formplugin"));
			args.setCancel(true);
			return;
		}
		// The domain context URL has "localhost" replaced with the local address from CtsyUtils;
		// an empty local address cancels the operation before any service call.
		String ierpUrl = UrlService.getDomainContextUrl().replace("localhost", localUrl);
		// appsecret is stored encoded and is decoded here before it is sent as the password.
		String appSecret = Encrypters.decode(tenantObject.getString("appsecret"));

		Map<String, Object> requestMap = new HashMap<>(4);
		requestMap.put("number", number);
		requestMap.put("ierpUrl", ierpUrl);
		requestMap.put("password", appSecret);
		requestMap.put("permissionMode", "PUBLIC");
		// Deploy state is cleared first, so it reads as deployed only after a reported success;
		// the finally block saves it either way.
		tenantObject.set(DEPLOY_STATE, "");
		try {
			Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService(ISC, ISCB, ISCDATACOPYSERVICE,
					"deployConnection", new Object[]{requestMap});
			if (!CollectionUtils.isEmpty(resultMap) && resultMap.get("success") != null
					&& Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
				// The stored deploy state is the localized text of the deploying user's language;
				// any non-empty state counts as deployed, here and in confirmCallBack.
				tenantObject.set(DEPLOY_STATE, ResManager.loadKDString("已部署", "CtsyTenantListPlugin_12",
						"bos-base-formplugin"));
			} else {
				this.getView().showMessage(ResManager.loadKDString("连接配置部署失败。", "CtsyTenantListPlugin_11",
						"bos-base-formplugin"), String.valueOf(resultMap.get("message")), MessageTypes.Default);
				args.setCancel(true);
			}
		} catch (Exception e) {
			this.getView().showMessage(ResManager.loadKDString("连接配置部署失败。", "CtsyTenantListPlugin_11",
					"bos-base-formplugin"), e.getMessage(), MessageTypes.Default);
			args.setCancel(true);
		} finally {
			SaveServiceHelper.save(new DynamicObject[]{tenantObject});
			refresh();
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Distribute is always cancelled here; the real work happens in confirmCallBack after the
		// user answers Yes.
		if (DISTRIBUTE_CONFIG.equals(operate.getOperateKey())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_DISTRIBUTE, this);
			this.getView().showConfirm(ResManager.loadKDString("仅支持分发“连接状态”为“正常”，且“部署状态”为“已部署”的配置信息。确定执行？",
					"CtsyTenantListPlugin_14", "bos-base-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
			args.setCancel(true);
			return;
		}

		BillList billList = this.getView().getControl(BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// With no selected rows the map is empty and the operation goes on untouched.
		Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(
				rows.getPrimaryKeyValues(), "ctsy_tenant");
		if (dataMap.isEmpty()) {
			return;
		}
		String currentAccountId = RequestContext.get().getAccountId();
		for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
			DynamicObject tenantObject = entry.getValue();
			String operateKey = operate.getOperateKey().toLowerCase();

			// Same local-data-center check as in beforeItemClick, applied at operation time; it
			// returns on the first matching tenant, so the tenants after it are not processed.
			if ((TEST_CONNECTION.equals(operateKey)
					|| DEPLOY_CONNECTION.equals(operateKey))
					&& currentAccountId.equals(tenantObject.getString(ACCOUNT_ID))) {

				this.getView().showTipNotification(ResManager.loadKDString("集团租户不需要连接测试或部署。", "CtsyTenantListPlugin_4",
						"bos-base-formplugin"));
				args.setCancel(true);
				return;
			}
			switch (operateKey) {
				case (TEST_CONNECTION):
					// validateIscLink throws KDBizException when the link cannot be found, which
					// stops the operation with that message.
					DynamicObject testConnLinkObj = validateIscLink(tenantObject);
					this.testConnection(tenantObject, testConnLinkObj);
					break;
				case DEPLOY_CONNECTION:
					DynamicObject deployLinkObj = validateIscLink(tenantObject);
					this.deployConnection(tenantObject, deployLinkObj, args);
					break;
				case TBL_ENABLE:
					// Enable requires state S. A tenant with a null or empty deploy state is
					// deployed first, and a failed deployment cancels the enable through args.
					if (!STATE_S.equals(tenantObject.getString(STATE))) {
						this.getView().showTipNotification(ResManager.loadKDString("连接状态正常才能启用。",
								"CtsyTenantListPlugin_7", "bos-base-formplugin"));
						args.setCancel(true);
						return;
					}
					if (null == tenantObject.get(DEPLOY_STATE) || "".equals(tenantObject.get(DEPLOY_STATE))) {
						DynamicObject linkObj = validateIscLink(tenantObject);
						this.deployConnection(tenantObject, linkObj, args);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Resolves the link id from isclinkid when it is non-empty and non-zero, otherwise from
	 * accountid; e.g. an empty isclinkid with accountid "123" loads link 123. It throws
	 * KDBizException when neither gives an id or no isc_database_link record exists for it.
	 */
	private static DynamicObject validateIscLink(DynamicObject tenantObject) {
		String iscLinkId = (StringUtils.isEmpty(tenantObject.getString(ISC_LINK_ID))
				|| 0 == tenantObject.getLong(ISC_LINK_ID)) ? tenantObject.getString(ACCOUNT_ID)
				: tenantObject.getString(ISC_LINK_ID);
		if (StringUtils.isEmpty(iscLinkId)) {
			throw new KDBizException(tenantLinkNotExistsError());
		}

		DynamicObjectType dataEntityType = EntityMetadataCache
				.getDataEntityType("isc_database_link");
		DynamicObject linkObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(iscLinkId), dataEntityType);
		if (null == linkObj) {
			throw new KDBizException(tenantLinkNotExistsError());
		}
		return linkObj;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes answer to the distribute confirm opens the target list.
		if (CONFIRM_DISTRIBUTE.equals(event.getCallBackId())) {
			if (MessageBoxResult.Yes == event.getResult()) {
				ListShowParameter parameter = ShowFormHelper.createShowListForm("ctsy_tenant_distribute", true);
				parameter.setBillFormId("ctsy_tenant_distribute");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setLookUp(true);

				parameter.setMustInput(false);
				// The filters are added to the list's own filter list, so they both limit what the
				// lookup shows and drive the query below.
				List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
				// 连接状态为“正常”
				filters.add(new QFilter(STATE, "=", STATE_S));
				// 部署状态为“已部署”
				filters.add(new QFilter(DEPLOY_STATE, "!=", ""));

				// The same filters are queried directly to collect the ids of all qualifying
				// tenants, which are preselected in the lookup; when none qualify, nothing is
				// preselected.
				DynamicObjectCollection doc = QueryServiceHelper.query(
						"ctsy_tenant", "id", filters.toArray(new QFilter[0]));
				Object[] dataIds = doc.isEmpty() ? new Object[0] : doc.stream().map(tenant -> tenant.getLong("id")).toArray();

				parameter.setCaption(ResManager.loadKDString("目标租户", "CtsyTenantListPlugin_15", "bos-base-formplugin"));

				BillList billList = this.getView().getControl(BILLLISTAP);
				ListSelectedRowCollection rows = billList.getSelectedRows();

				// Ids of the rows selected in this list go to the opened form as the distribute_id
				// custom parameter.
				parameter.setCustomParam("distribute_id", Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toList()));

				if (dataIds.length > 0) {
					parameter.setSelectedRows(dataIds);
				}
				this.getView().showForm(parameter);
			}
		}
	}

	/**
	 * For each tenant, isclinkid and accountid are each collected when positive, and the data
	 * source of each is deleted first. All collected links are then deleted in one call; with none
	 * collected, no delete call is made.
	 */
	private void deleteIsvLink(Map<Object, DynamicObject> tenantMap) {
		List<Long> pks = new ArrayList<>(tenantMap.size());
		for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()) {
			DynamicObject tenant = entry.getValue();
			long iscLinkId = tenant.getLong(ISC_LINK_ID);
			if (iscLinkId > 0L) {
				pks.add(iscLinkId);
				delLinkSource(iscLinkId);
			}
			long iscAccountLinkId = tenant.getLong(ACCOUNT_ID);
			if (iscAccountLinkId > 0L) {
				pks.add(iscAccountLinkId);
				delLinkSource(iscAccountLinkId);
			}
		}
		if (CollectionUtils.isEmpty(pks)) {
			return;
		}
		DynamicObjectType dataEntityType = EntityMetadataCache
				.getDataEntityType("isc_database_link");
		DeleteServiceHelper.delete(dataEntityType, pks.toArray());
	}

	/**
	 * 删除连接器数据源
	 */
	private void delLinkSource(Long linkId) {
		// Finds the isc_data_source whose dblink is this link id; no record or a non-positive id
		// means nothing is deleted.
		QFilter[] filters = new QFilter[]{new QFilter("dblink", "=", linkId)};
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(ISC_DATA_SOURCE, filters);
		if (null == dataSource) {
			return;
		}
		Long sourceId = dataSource.getLong("id");
		if (sourceId <= 0) {
			return;
		}
		DynamicObjectType dataEntityType = EntityMetadataCache
				.getDataEntityType(ISC_DATA_SOURCE);
		DeleteServiceHelper.delete(dataEntityType, new Object[]{sourceId});
	}


	/**
	 * 测试租户信息
	 * <p>测试所有已启用租户的连接状态, 状态有变化时保存,
	 * <p>租户类型为0的租户不进行测试</p>.
	 */
	protected void testConnection() {
		// Only enabled tenants are tested.
		QFilter[] filters = new QFilter[]{
				new QFilter("enable", "=", Boolean.TRUE)
		};
		Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant",
				filters);
		if (CollectionUtils.isEmpty(tenantMap)) {
			return;
		}
		DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");

		// Collects isclinkid for tenants whose isclinkid is non-empty and whose tenanttype is not
		// "0", plus accountid for every enabled tenant. All of them load in one cache call, so
		// checkTenantStatus can look each link up by id.
		List<Long> iscIERPLinkIds = tenantMap.values().stream()
				.filter(tenantObject -> !StringUtils.isEmpty(tenantObject.getString(ISC_LINK_ID)) && !"0".equals(tenantObject.getString("tenanttype")))
				.map(tenantObject -> tenantObject.getString(ISC_LINK_ID)).map(Long::valueOf).collect(Collectors.toList());
		List<Long> iscAPILinkIds = tenantMap.values().stream().map(tenantObject -> tenantObject.getLong(ACCOUNT_ID))
				.collect(Collectors.toList());

		iscIERPLinkIds.addAll(iscAPILinkIds);

		// An empty id list skips the load and uses an empty map, which makes every lookup fail to
		// F.
		Map<Object, DynamicObject> linkObjMap = CollectionUtils.isEmpty(iscIERPLinkIds) ? Collections.emptyMap() :
				BusinessDataServiceHelper.loadFromCache(iscIERPLinkIds.toArray(), dataEntityType);

		for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()) {
			DynamicObject tenantObject = entry.getValue();
			if (null == tenantObject) {
				continue;
			}
			String tenantType = tenantObject.getString("tenanttype");
			// 租户类型为0时跳过测试
			if ("0".equals(tenantType)) {
				continue;
			}
			// The tenant is saved only when its state changed, so unchanged tenants are not
			// written again.
			String result = checkTenantStatus(tenantObject, linkObjMap);
			if (!result.equals(tenantObject.getString(STATE))) {
				tenantObject.set(STATE, result);
				SaveServiceHelper.save(new DynamicObject[]{tenantObject});
			}
		}
		BillList billList = getView().getControl(BILLLISTAP);
		billList.refresh();
	}

	private String checkTenantStatus(DynamicObject tenantObject, Map<Object, DynamicObject> linkObjMap) {
		// Uses the same fallback as validateIscLink, on longs: isclinkid 0 falls back to
		// accountid, and both 0 gives F. Tenant type "0" gives S, though the bulk loop already
		// skips that type before calling.
		long iscLinkId = 0 == tenantObject.getLong(ISC_LINK_ID) ? tenantObject.getLong(ACCOUNT_ID)
				: tenantObject.getLong(ISC_LINK_ID);
		if (0 == iscLinkId) {
			return STATE_F;
		}
		String tenantType = tenantObject.getString("tenanttype");
		// 租户类型为0时直接返回成功
		if ("0".equals(tenantType)) {
			return STATE_S;
		}
		DynamicObject linkObj = linkObjMap.get(iscLinkId);
		if (null == linkObj) {
			return STATE_F;
		}
		return testConnection(linkObj);
	}

	/**
	 * Unlike the two-argument overload, this one shows no messages; the result is F unless
	 * success parses as true, and an exception from the service also gives F.
	 */
	private String testConnection(DynamicObject linkObject) {
		String result = STATE_F;
		Map<String, Object> resultMap;
		try {
			resultMap = (Map<String, Object>) DispatchServiceHelper
					.invokeBizService(ISC, ISCB, ISCDATACOPYSERVICE, "testConnection",
							new Object[]{linkObject.getString("number")});
		} catch (Exception e) {
			return result;
		}
		if (!CollectionUtils.isEmpty(resultMap)) {
			if (Boolean.parseBoolean((String.valueOf(resultMap.get("success"))))) {
				result = STATE_S;
			}
		}
		return result;
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// After the standard page load, gathers the account combo items from CtsyUtils for every
		// row on the page and maps item value to localized caption. Each row whose accountid
		// matches gets that caption as its accountnumber; rows with no match keep their value.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dynamicObjects = super.getData(start, limit);
				List<ComboItem> comboItems = new ArrayList<>(10);
				for (DynamicObject dynamicObject : dynamicObjects) {
					List<ComboItem> accountItems = CtsyUtils.getAccountItems(dynamicObject);
					if (!CollectionUtils.isEmpty(accountItems)) {
						comboItems.addAll(accountItems);
					}
				}
				Map<String, String> accountMap = new HashMap<>(comboItems.size());
				for (ComboItem comboItem : comboItems) {
					// A null caption maps to null, which the loop below treats the same as no
					// match.
					String accountNumber = null != (comboItem.getCaption()) ? comboItem.getCaption().getLocaleValue()
							: null;
					accountMap.put(comboItem.getValue(), accountNumber);
				}
				for (DynamicObject dynamicObject : dynamicObjects) {
					String accountNumber = accountMap.get(dynamicObject.getString(ACCOUNT_ID));
					if (null != accountNumber) {
						dynamicObject.set(ACCOUNT_NUMBER, accountNumber);
					}
				}
				return dynamicObjects;
			}
		});
	}
}
