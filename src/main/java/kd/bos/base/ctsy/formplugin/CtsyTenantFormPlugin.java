/*
 * Runs a tenant configuration form. It loads data-center choices into the account combo and keeps
 * the app secret and a second encoded field decoded while the user edits. It also tests the
 * connection of a linked isc_database_link record. The stored values are encoded, so
 * beforeBindData decodes them and clears the dirty flag; every save path encodes first, saves,
 * then decodes again. The testconnection button is visible only when the tenant's accountid
 * differs from the current request's account. Each test writes "F" or "S" into state and saves the
 * entity.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Title: CtsyTenantFormPlugin
 * @description：租户配置UI插件
 */
public class CtsyTenantFormPlugin extends AbstractFormPlugin {
    /**
     * Key of an optional link id; when it is empty or zero, the tenant's accountid serves as the
     * link id instead.
     */
    private static final String ISC_LINK_ID = "isclinkid";
    private static final String TEST_CONNECTION = "testconnection";

    private static final String BAR_ACCOUNTS = "bar_accounts";
    private static final String STATE = "state";
    private static final String ACCOUNT_NUMBER = "accountnumber";
    private static final String ACCOUNT_ID = "accountid";
    private static final String SERVER_IP = "serverip";
    private static final String SERVER_PORT = "serverport";
    private static final String APP_SECRET = "appsecret";
    /**
     * Key of the second field that is encoded before saving and decoded after loading, read from
     * CtsyUtils once when the class loads.
     */
    private static final String USER_PWD = CtsyUtils.getCipherKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin so beforeClick receives clicks on the bar_accounts button.
        Button button = this.getControl(BAR_ACCOUNTS);
        button.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        // Fetching data centers needs both server address and port; the address is checked first,
        // and each missing value shows a tip and cancels the click.
        if (BAR_ACCOUNTS.equalsIgnoreCase(key)) {

            DynamicObject tenantObject = this.getView().getModel().getDataEntity();
            String serverIp = tenantObject.getString(SERVER_IP);
            String serverPort = tenantObject.getString(SERVER_PORT);
            if (StringUtils.isEmpty(serverIp)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写访问地址。", "CtsyTenantFormPlugin_4", "bos-base-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (StringUtils.isEmpty(serverPort)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写访问端口。", "CtsyTenantFormPlugin_5", "bos-base-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ComboEdit dbCombo = this.getView().getControl(ACCOUNT_NUMBER);
            // The combo items are replaced before the emptiness check, so a failed fetch leaves
            // the combo empty while the error tip is shown.
            ArrayList<ComboItem> items = CtsyUtils.getAccountItems(tenantObject);
            dbCombo.setComboItems(items);
            if (CollectionUtils.isEmpty(items)) {
                this.getView().showTipNotification(ResManager.loadKDString("获取租户数据中心异常。", "CtsyTenantFormPlugin_6", "bos-base-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("租户数据中心获取成功。", "CtsyTenantFormPlugin_7", "bos-base-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Copies the combo's selected value into accountid, so after a selection both fields hold
        // the same value; initDataAccount relies on this when it selects the combo by accountid.
        if (ACCOUNT_NUMBER.equalsIgnoreCase(name)) {
            IDataModel model = this.getModel();
            String selectText = (String) model.getValue(ACCOUNT_NUMBER);
            this.getModel().setValue(ACCOUNT_ID, selectText);
        } else if ("tenanttype".equalsIgnoreCase(name)) {
            DynamicObject tenantObject = this.getView().getModel().getDataEntity();
            String currentAccountId = RequestContext.get().getAccountId();
            String accountId = tenantObject.getString(ACCOUNT_ID);
            if (!currentAccountId.equals(accountId)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{TEST_CONNECTION});
                return;
            }

            this.getView().setVisible(Boolean.FALSE, new String[]{TEST_CONNECTION});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        if (tenantObject == null) {
            return;
        }
        // Only testconnection is checked, in this order: unsaved edits, link id, link record, same
        // data center. Each failing check shows a tip and cancels the operation.
        if (TEST_CONNECTION.equalsIgnoreCase(operate.getOperateKey())) {

            // testConnection saves the whole entity, so testing with pending edits would also
            // write those edits; the user must save first.
            if (this.getModel().getDataChanged()) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("请先保存租户配置。", "CtsyTenantFormPlugin_8", "bos-base-formplugin", new Object[0]));
                this.getView().showTipNotification(ResManager.loadKDString("请先保存租户配置。", "CtsyTenantFormPlugin_8", "bos-base-formplugin", new Object[0]));
                return;
            }

            // Example: isclinkid empty or 0 gives the accountid string as the key; isclinkid 123
            // gives "123".
            String iscLinkId = StringUtils.isEmpty(tenantObject.getString(ISC_LINK_ID)) || 0L == tenantObject.getLong(ISC_LINK_ID) ? tenantObject.getString(ACCOUNT_ID) : tenantObject.getString(ISC_LINK_ID);
            if(StringUtils.isEmpty(iscLinkId)){
                this.getView().showTipNotification(ResManager.loadKDString("租户数据源不存在，请先保存。", "CtsyTenantFormPlugin_3", "bos-base-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
            // Loads the link record by that key through the cache; an empty map means no such
            // record.
            Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache(new Object[]{iscLinkId},
                    dataEntityType);
            if(CollectionUtils.isEmpty(resultMap)){
                this.getView().showTipNotification(ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantFormPlugin_0", "bos-base-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject linkObj = null;
            // Takes the first non-null value; with a single requested key there is at most one.
            for(Map.Entry<Object,DynamicObject> entry : resultMap.entrySet()){
                DynamicObject obj = entry.getValue();
                if(null != obj){
                    linkObj = obj;
                    break;
                }
            }
            if(null == linkObj){
                this.getView().showTipNotification(ResManager.loadKDString("租户数据源连接不存在。", "CtsyTenantFormPlugin_0", "bos-base-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //当前数据中心和配置的一致，则不需要测试连接
            String currentAccountId = RequestContext.get().getAccountId();
            // Cancels when the configured data center is the one serving this request, matching
            // the case where the button is hidden.
            if(currentAccountId.equals(tenantObject.getString(ACCOUNT_ID))){
                this.getView().showTipNotification(ResManager.loadKDString("租户配置的数据中心和当前数据中心一致，不需要测试连接。", "CtsyTenantFormPlugin_9", "bos-base-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The test runs before the operation continues; afterDoOperation encodes and saves
            // once more if the operation succeeds.
            testConnection(tenantObject, linkObj);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        if (tenantObject == null) {
            return;
        }
        // After a successful save, the form is refreshed from the saved accountid: button
        // visibility is updated, the encoded values are decoded for display, and the model is
        // marked clean.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            showTestConnectionBut();
            decode3thAppSecretAndUserPwd();
            //清理数据改变
            this.getModel().setDataChanged(Boolean.FALSE);
            return;
        }
        if (TEST_CONNECTION.equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The order matters here: the model holds decoded values, so they are encoded before
            // saving and decoded right after, or the unencoded values would be stored.
            encode3thAppSecretAndUserPwd(tenantObject);
            //加密后保存租户配置
            SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            decode3thAppSecretAndUserPwd();
            //清理数据改变
            this.getModel().setDataChanged(Boolean.FALSE);
            return;
        }
    }

    private void testConnection(DynamicObject tenantObject, DynamicObject linkObject) {
        // state starts as "F" and becomes "S" only when the service reports success; an empty
        // reply or an exception leaves "F".
        tenantObject.set(STATE, "F");
        try {
            // Calls testConnection on ISCDataCopyService in the isc app's iscb service, passing
            // the link's number; the reply is read as a map with success and message entries.
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                    "ISCDataCopyService", "testConnection", new Object[]{linkObject.getString("number")});
            if (CollectionUtils.isEmpty(resultMap)) {
                return;
            }
            // success is read through String.valueOf, so a Boolean true or the text "true" both
            // pass; null or any other text counts as failure and shows the returned message.
            if (Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                tenantObject.set(STATE, "S");
                this.getView().showSuccessNotification(ResManager.loadKDString("连接测试成功。", "CtsyTenantFormPlugin_1", "bos-base-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantFormPlugin_2", "bos-base-formplugin", new Object[0]),
                        String.valueOf(resultMap.get("message")), MessageTypes.Default);
            }
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("连接测试失败。", "CtsyTenantFormPlugin_2", "bos-base-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
        } finally {
            // The finally block saves the state result whatever happened, encoding the two fields
            // first and decoding them afterwards so the form keeps showing editable values.
            encode3thAppSecretAndUserPwd(tenantObject);
            //加密后保存租户配置
            SaveServiceHelper.save(new DynamicObject[]{tenantObject});
            decode3thAppSecretAndUserPwd();
        }
    }

    private void encode3thAppSecretAndUserPwd(DynamicObject tenantObject) {
        // Encodes the values in the given entity in place; callers must decode afterwards to
        // restore editable values in the form.
        tenantObject.set(APP_SECRET, Encrypters.encode(tenantObject.getString(APP_SECRET)));
        tenantObject.set(USER_PWD, Encrypters.encode(tenantObject.getString(USER_PWD)));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so visibility uses the loaded accountid.
        showTestConnectionBut();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initDataAccount();
        // Decoding follows initDataAccount and comes before the dirty flag is cleared, because
        // both write model values that would otherwise mark the form as changed.
        decode3thAppSecretAndUserPwd();
        //清理数据改变
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    private void decode3thAppSecretAndUserPwd() {
        // Null values are skipped; each decoded value is written back through the model, which is
        // why callers clear the dirty flag afterwards.
        if (null != this.getModel().getValue(APP_SECRET)) {
            this.getModel().setValue(APP_SECRET, Encrypters.decode((String) this.getModel().getValue(APP_SECRET)));
        }
        if (null != this.getModel().getValue(USER_PWD)) {
            this.getModel().setValue(USER_PWD, Encrypters.decode((String) this.getModel().getValue(USER_PWD)));
        }
    }
    private void showTestConnectionBut() {
        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        String currentAccountId = RequestContext.get().getAccountId();
        String accountId = tenantObject.getString(ACCOUNT_ID);
        // Shows testconnection only when the tenant points to a different data center than the
        // current request's.
        if (!currentAccountId.equals(accountId)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{TEST_CONNECTION});
            return;
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{TEST_CONNECTION});
    }

    /**
     * description: 初始化数据中心
     **/
    private void initDataAccount() {
        DynamicObject tenantObject = this.getView().getModel().getDataEntity();
        // Nothing is preselected unless both accountid and accountnumber are stored.
        if (StringUtils.isEmpty(tenantObject.getString(ACCOUNT_ID)) || StringUtils.isEmpty(tenantObject.getString(ACCOUNT_NUMBER))) {
            return;
        }
        ComboEdit dbCombo = this.getView().getControl(ACCOUNT_NUMBER);
        ArrayList<ComboItem> items = CtsyUtils.getAccountItems(tenantObject);
        // When the fetched list is empty, a single item keeps the saved choice visible. Example:
        // accountid "1001" and accountnumber "main" give one item labelled "main" with value
        // "1001", which is then selected.
        if (CollectionUtils.isEmpty(items)) {
            String accountId = tenantObject.getString(ACCOUNT_ID);
            String accountName = tenantObject.getString(ACCOUNT_NUMBER);
            ComboItem item = new ComboItem(new LocaleString(accountName), accountId);
            items.add(item);
            dbCombo.setComboItems(items);
            this.getModel().setValue(ACCOUNT_NUMBER, tenantObject.getString(ACCOUNT_ID));
        } else {
            dbCombo.setComboItems(items);
            // Both branches select accountid, because combo item values are account ids.
            this.getModel().setValue(ACCOUNT_NUMBER, tenantObject.getString(ACCOUNT_ID));
        }
        // Clears the dirty flag set by the combo selection, so loading the form alone does not
        // count as an unsaved edit.
        this.getModel().setDataChanged(Boolean.FALSE);
    }
}
