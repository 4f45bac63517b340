/*
 * Maintains which organizations and business units belong to each tenant. The left tree is built
 * from enabled tenants, with tenant groups left out, under a root that is either a tenant group or
 * a synthetic "全部" node. Clicking a node or switching tabs reloads the visible tab's entry grid
 * from ctsy_tenantorgrelation, filtered by tenant id and by the tab's type value "0" or "1". The
 * New button opens an organization picker, and its close callback saves the new relation records.
 * The Delete button removes records, and Refresh rebuilds the tree. No state is cached in fields:
 * the focused tree node and the current tab are read again on every call through getFocusNodeId
 * and selectTab.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.ctsy.common.TenantType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：租户组织关系维护表单插件
 * <p>
 * 左侧树展示租户，右侧按页签维护租户与组织、租户与业务单元的关系。
 */
public class CtsyTenantOrgRelationFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {
    
    /**左侧树控件标识*/
    private static final String TREE_VIEW = "treeview";
    /**
     * Id of the synthetic "全部" root node; showAdvconbar hides the New and Delete buttons while
     * this node is focused.
     */
    private static final String ROOT_ID = "-1";
    
    /**组织工具栏*/
    private static final String ADVCONTOOLBARAP_ORG = "advcontoolbarap_org";
    private static final String ORG_ENTITY = "orgentity";
    private static final String UNIT_ENTITY = "unitentity";
    private static final String KEY_TAP = "tabap";
    private static final String UNIT_TAB_PAGE_AP = "unittabpageap";//单元页签
    private static final String TOOL_BAR_AP = "toolbarap";//菜单栏
    private static final String ADV_CON_BAR_ITEM_NEW = "advconbaritemnew";
    private static final String ADV_CON_BAR_ITEM_DEL = "advconbaritemdel";
    private static final String BOS_ADMIN_ORG = "bos_adminorg";
    
    /**Tab页查询标识 */
    private static final String ORG_RELATION_TYPE = "0";
    /**
     * These values are stored in the "type" field of ctsy_tenantorgrelation, so every query,
     * delete and save filters or tags records with the value that selectTab returns.
     */
    private static final String UNIT_RELATION_TYPE = "1";
    
    /**表体字段-组织包容*/
    private static final String ORG_ID = "orgid";
    private static final String TENANT_ID = "tenantid";
    private static final String CREATOR = "creator";
    private static final String CREATE_TIME = "createtime";
    
    /**表体字段-单元包容*/
    private static final String UNIT_ID = "unitid";
    /**
     * The unit grid has its own field keys, but switchTenantById fills them from the same orgid,
     * tenantid, creator and createtime fields of the relation record.
     */
    private static final String UNIT_TENANT_ID = "unittenantid";
    private static final String UNIT_CREATOR = "unitcreator";
    private static final String UNIT_CREATE_TIME = "unitcreatetime";
    
    private static final String TBL_REFRESH = "tblrefresh";
    
    @Override
    public void initialize()
    {
        super.initialize();
        // Refresh, New and Delete clicks from these containers all arrive in itemClick and are
        // routed there by operation key.
        addItemClickListeners(new String[] {ADVCONTOOLBARAP_ORG, TOOL_BAR_AP, KEY_TAP});
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Tab tab = this.getControl(KEY_TAP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void itemClick(final ItemClickEvent evt)
    {
        String operationKey = evt.getOperationKey();
        // New and Delete always act on the grid of the tab that is currently visible.
        String entityType = ORG_ENTITY;
        if (UNIT_RELATION_TYPE.equals(this.selectTab())) {
            entityType = UNIT_ENTITY;
        }
        switch (operationKey) {
	        case TBL_REFRESH: {
	            this.refresh();
	            break;
	        }
            case ADV_CON_BAR_ITEM_NEW:{
                // The current row count lets orgF7Select pre-select, in the picker, the
                // organizations already in the grid.
                int rowNumber = this.getModel().getEntryRowCount(entityType);
                this.orgF7Select(rowNumber);
                break;
            }
            case ADV_CON_BAR_ITEM_DEL:{
                this.deleteOrg(entityType);
                break;
            }
        }
    }
    
    @Override
	public void beforeBindData(EventObject e) {
		// Builds the tree before data binding; loadAllTenantTree then loads the grid for the root
		// node id.
		this.loadAllTenantTree();
    }

    /**
     * 打开组织F7
     * @param rowNumber：列表总行数
     */
    private void orgF7Select(int rowNumber) {
        // The array has one slot per grid row; a row with no organization leaves its slot null.
        Long[] orgList = new Long[rowNumber];
        String rowType = ORG_ID;
        if (UNIT_RELATION_TYPE.equals(this.selectTab())) {
            rowType = UNIT_ID;
        }
        for (int i = 0; i < orgList.length; i++) {
        	DynamicObject orgObject = (DynamicObject)this.getModel().getValue(rowType, i);
            if (orgObject != null && orgObject.getPkValue() != null) {
            	String strOrgId = String.valueOf(orgObject.getPkValue());
                if(StringUtils.isNotEmpty(strOrgId)){
	                Long orgId = Long.valueOf(strOrgId);
	                orgList[i] = orgId;
                }
            }
        }
        
        String tabType = this.selectTab();
        // The organization tab picks from bos_adminorg and the unit tab from bos_org, both in
        // multi-select mode.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(BOS_ADMIN_ORG, true);
        if (UNIT_RELATION_TYPE.equals(tabType)) {
            lsp = ShowFormHelper.createShowListForm("bos_org", true);
        }
        lsp.setSelectedRows(orgList);
        // The callback key matches ADV_CON_BAR_ITEM_NEW, which is how closedCallBack routes the
        // picker result to handleOrgSelect.
        lsp.setCloseCallBack(new CloseCallBack(this, ADV_CON_BAR_ITEM_NEW));
        getView().showForm(lsp);
    }
    
    /**
     * 删除组织关系
     */
    private void deleteOrg(String entityType) {
        EntryGrid entryGrid = this.getControl(entityType);
        int[] selectRows = entryGrid.getEntryState().getSelectedRows();
        // With no rows selected, nothing is deleted from storage or from the grid.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中待删除行。", "CtsyTenantOrgRelationFormPlugin_1",
                            "bos-base-formplugin", new Object[0]));
            return;
        }
        
        //要执行删除的组织ID
        List<Long> orgIds = new ArrayList<>(selectRows.length);
        String rowType = ORG_ID;
        if (UNIT_RELATION_TYPE.equals(this.selectTab())) {
            rowType = UNIT_ID;
        }
        for (int index : selectRows) {
        	DynamicObject relationObject =
                    this.getModel().getEntryEntity(entityType).get(index);
            if(null == relationObject)
                continue;
            DynamicObject orgObject = (DynamicObject) relationObject.get(rowType);
            if (null != orgObject) {
                orgIds.add(orgObject.getLong("id"));
            }
        }
        
        // The delete matches on orgid even on the unit tab, because units are stored in the orgid
        // field too; the tenant and type filters keep the same organization's links in other
        // tenants or tabs untouched.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter(ORG_ID, "in", orgIds.toArray()));
        qFilters.add(new QFilter(TENANT_ID, "=", Long.valueOf(this.getFocusNodeId())));
        qFilters.add(new QFilter("type", "=", this.selectTab()));
        DeleteServiceHelper.delete("ctsy_tenantorgrelation", qFilters.toArray(new QFilter[0]));
        
        // Removes the rows locally and then refreshes, which rebuilds the tree and reloads the
        // grid from storage.
        this.getModel().deleteEntryRows(entityType, selectRows);
        this.refresh();
    }
    
    /**
     * 获取所有有效的租户，并刷新树
     * @return 所有有效的租户ID
     */
    private Set<String> loadAllTenantTree() {
        // Only tenants with enable = "1" become child nodes, and group-type tenants are skipped.
        // The returned ids let refresh check whether the previously focused tenant still exists.
        TreeNode rootNode = this.getRootNode();
        QFilter[] filters = new QFilter[] { new QFilter("enable", "=", "1") };
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("ctsy_tenant"), filters);
        Set<String> tenantObjIds = new HashSet<>(tenantMap.size());
        if (!CollectionUtils.isEmpty(tenantMap)) {
            for (Map.Entry<Object, DynamicObject> entry : tenantMap.entrySet()) {
                DynamicObject tenantObject = entry.getValue();
                String tenantObjId = String.valueOf(entry.getKey()); // 当前租户ID
                String name = tenantObject.getString("name"); // 当前租户名称
                // 如果是租户组，则过滤
                if(!StringUtils.isEmpty(tenantObject.getString("tenanttype"))
                        && TenantType.GROUP.getType().equals(tenantObject.getString("tenanttype"))) {
                    continue;
                }
                TreeNode treeNode = new TreeNode();
                treeNode.setId(tenantObjId);
                treeNode.setText(name);
                treeNode.setParentid(rootNode.getId());
                rootNode.addChild(treeNode);
                tenantObjIds.add(tenantObjId);
            }
        }
        TreeView tv = this.getControl(TREE_VIEW);
        tv.addNode(rootNode);
        tv.expand(rootNode.getId());
 
        // Loads the grid for the root node, so the first screen shows relations filtered by the
        // root id.
        switchTenantById(rootNode.getId());
        return tenantObjIds;
    }
    
    /**
     * 获取租户组作为根节点，没有租户组时返回“全部”节点
     * @return 根节点
     */
    private TreeNode getRootNode() {
        // Default root shown when no tenant group exists.
        TreeNode rootNode = new TreeNode("", ROOT_ID, 
                ResManager.loadKDString("全部", "CtsyTenantOrgRelationFormPlugin_0", "bos-base-formplugin",
                        new Object[0]),
                true);
        QFilter[] filters = new QFilter[] { 
                new QFilter("tenanttype", "=",  TenantType.GROUP.getType()) };
        Map<Object,DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("ctsy_tenant"), filters);
        if( CollectionUtils.isEmpty(tenantMap) ) {
            return rootNode;
        }
        // If several group tenants are returned, each one replaces the root in turn, so the last
        // entry in map iteration order becomes the root, with its tenant name as the node text.
        for(Map.Entry<Object,DynamicObject> entry:tenantMap.entrySet()) {
            DynamicObject tenantObject = entry.getValue();
            if(!StringUtils.isEmpty(tenantObject.getString("tenanttype"))
                    && TenantType.GROUP.getType().equals(tenantObject.getString("tenanttype"))) {
                rootNode = new TreeNode("", String.valueOf(entry.getKey()), tenantObject.getString("name"),
                        true);
            }
        }
        return rootNode;
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        // Clicks whose node id is empty are ignored.
        if(StringUtils.isEmpty(nodeId))
            return;
        switchTenantById(nodeId);
    }
    
    /**
     * 判断选择的tab页
     * @return 0为：组织包容, 1为单元包容
     */
    private String selectTab() {
        // Any current tab key other than UNIT_TAB_PAGE_AP counts as the organization tab.
        String tabType = ORG_RELATION_TYPE;
        Tab tab = this.getControl(KEY_TAP);
        String tabKey = tab.getCurrentTab();
        if (UNIT_TAB_PAGE_AP.equals(tabKey)) {
            tabType = UNIT_RELATION_TYPE;
        }
        return tabType;
    }
    
    /**
     * 切换租户
     * @param nodeId:树节点ID
     */
    private void switchTenantById(String nodeId){
        // Button visibility is set first, so it follows the node even when the query below returns
        // nothing.
        this.showAdvconbar(nodeId);
        List<QFilter> qFilters = new ArrayList<>(2);
        // With an empty node id no tenant filter is added, and every relation of the tab's type is
        // loaded.
        if (!StringUtils.isEmpty(nodeId)){
            qFilters.add(new QFilter(TENANT_ID, "=", Long.valueOf(nodeId)));
        }
        qFilters.add(new QFilter("type", "=", this.selectTab()));
        Map<Object, DynamicObject> tenantOrgRelationMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenantorgrelation", qFilters.toArray(new QFilter[0]));
        
        String entityType = ORG_ENTITY;
        if (UNIT_RELATION_TYPE.equals(this.selectTab())) {
            entityType = UNIT_ENTITY;
        }
        // The grid is emptied before rows are rebuilt, so rows from the previously shown tenant
        // never mix with the new ones.
        this.getModel().deleteEntryData(entityType);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityType);
        // If the collection fetched just above still holds rows, the entry data is deleted again.
        cleanAllEntry(entityType);
        if (CollectionUtils.isEmpty(tenantOrgRelationMap)) {
            return;
        }
        // The row type comes from the form's own entity metadata, so the new rows match the grid's
        // entry fields.
        EntryProp entryProp = (EntryProp)this.getModel().getDataEntityType().getProperties().get(entityType);
        EntryType entryType = (EntryType) entryProp.getItemType();
        
        for( Map.Entry<Object, DynamicObject> entry: tenantOrgRelationMap.entrySet() ) {
        	DynamicObject relationObject = entry.getValue();
            DynamicObject row = new DynamicObject(entryType);
            // Example: on the unit tab, a relation with orgid 100 is shown as unitid 100, and its
            // creator and create time go into the unit-prefixed fields.
            if (ORG_RELATION_TYPE.equals(this.selectTab())) {
                row.set(ORG_ID, relationObject.get(ORG_ID));
                row.set(CREATE_TIME, relationObject.get(CREATE_TIME));
                row.set(TENANT_ID, relationObject.get(TENANT_ID));
                row.set(CREATOR, relationObject.get(CREATOR));
            } else {
                row.set(UNIT_ID, relationObject.get(ORG_ID));
                row.set(UNIT_CREATE_TIME, relationObject.get(CREATE_TIME));
                row.set(UNIT_TENANT_ID, relationObject.get(TENANT_ID));
                row.set(UNIT_CREATOR, relationObject.get(CREATOR));
            }
    		rows.add(row);
        }
        // The rows are pushed into the model cache and then the grid is redrawn; without
        // updateView the client would keep its old rows.
        this.getModel().updateEntryCache(rows);
        this.getView().updateView(entityType);
    }
    
    private void cleanAllEntry(String entityType){
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityType);
        if(!rows.isEmpty()){
            this.getModel().deleteEntryData(entityType);
        }
    }
    
    @Override
    public void tabSelected(final TabSelectEvent event) {
        // By the time this handler runs, selectTab already returns the new tab, so the focused
        // tenant is reloaded for that tab.
        switchTenantById(getFocusNodeId());
    }
    
    /**
     * 刷新树
     */
    private void refresh(){
	    TreeView tv = this.getControl(TREE_VIEW);
	    // The focus is read before the nodes are deleted, because deleteAllNodes and the rebuild
	    // leave no record of it.
	    Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
	    // A missing focus node is treated as an empty map, so focusNodeId becomes null.
	    Object focusNodeObjId = Optional.ofNullable(focusNode).orElseGet(Collections::emptyMap).get("id");
	    String focusNodeId = null != focusNodeObjId ? focusNodeObjId.toString() : null;
	    
	    tv.deleteAllNodes();
	    Set<String> tenantObjIds = this.loadAllTenantTree();
	    
	    TreeNode treeNode;
	    // Focus is restored only if that tenant is still among the enabled tenants. Example: if
	    // the focused tenant has been disabled, its id is not in tenantObjIds, so focus falls back
	    // to the root and the grid is loaded for the root id.
	    if(!CollectionUtils.isEmpty(focusNode) && tenantObjIds.contains(focusNodeId)) {
	        focusNodeId = String.valueOf(focusNode.get("id"));
	        String parentId = null != focusNode.get("parent") ? focusNode.get("parent").toString() : "";
	        String text = null != focusNode.get("text") ? focusNode.get("text").toString() : "";
	        treeNode = new TreeNode(parentId, focusNodeId, text);
	    } else {
	        treeNode = this.getRootNode();
	        focusNodeId = treeNode.getId();
	    }
	    tv.focusNode(treeNode);
	    switchTenantById(focusNodeId);
	    // Sends the tree changes to the client.
	    this.getView().sendFormAction(tv.getView());
	}

    /**
     * 获取当前焦点树节点，无焦点时取根节点
     * @return 树节点ID
     */
    private String getFocusNodeId() {
        TreeView treeView = this.getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();

        // Starts from the root id, which getRootNode queries again on each call, and is overridden
        // by the focused node's id when there is one.
        String nodeId = getRootNode().getId();
        if (!CollectionUtils.isEmpty(focusNode)){
            nodeId = String.valueOf(focusNode.get("id"));
        }
        return nodeId;
    }
    
    /**
     * 弹窗回调
     * @param e：弹窗callback事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (ADV_CON_BAR_ITEM_NEW.equals(actionId)) {
            this.handleOrgSelect(e);
        }
    }
    
    /**
     * 弹窗，选择组织后，回调处理
     * @param e
     */
    private void handleOrgSelect(ClosedCallBackEvent e) {
        ListSelectedRowCollection col = (ListSelectedRowCollection)e.getReturnData();
        // Closing the picker without a selection saves nothing and leaves the grid as it is.
        if (col == null || col.isEmpty()) {
            return;
        }
        List<Long> orgIds = new ArrayList<>(col.size());
        for (ListSelectedRow row : col) {
            Long orgId = (Long) row.getPrimaryKeyValue();
            orgIds.add(orgId);
        }
        
        String entityType = ORG_ENTITY;
        if (UNIT_RELATION_TYPE.equals(this.selectTab())) {
            entityType = UNIT_ENTITY;
        }
        
        // The tenant id is parsed from the focused node id, which falls back to the root id when
        // nothing is focused.
        Long tenantId = Long.valueOf(this.getFocusNodeId());
        
        // 提交前验证数据是否保存过
        boolean allFail = validateTenantOrgRelationBeforeSave(orgIds, tenantId);
        if(allFail)
            return;
        
        // 清理原有数据
        this.cleanAllEntry(entityType);
        updateRelation(orgIds, tenantId);
        
        // 清理后，刷新页面数据
        this.switchTenantById(this.getFocusNodeId());
    }
    
    /**
     * 提交前验证数据是否保存过
     * @param orgIds
     * @param tenantId
     * @return 是否全部验证失败
     */
    private boolean validateTenantOrgRelationBeforeSave(List<Long> orgIds, Long tenantId) {
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter(ORG_ID, "in", orgIds.toArray()));
        // Looks for the picked organizations linked to any other tenant with the same type; links
        // to the current tenant are handled in updateRelation.
        qFilters.add(new QFilter(TENANT_ID, "<>", tenantId));
        qFilters.add(new QFilter("type", "=", this.selectTab()));
        Map<Object, DynamicObject> tenantOrgRelationMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("ctsy_tenantorgrelation"), qFilters.toArray(new QFilter[0]));

        Set<Long> orgIdsUnPass = new HashSet<>(tenantOrgRelationMap.size());
        if (!CollectionUtils.isEmpty(tenantOrgRelationMap)) {
            StringJoiner errorMsg = new StringJoiner("\r\n");
            for(DynamicObject tenantOrgRel : tenantOrgRelationMap.values()) {
            	DynamicObject tenant =tenantOrgRel.getDynamicObject(TENANT_ID);
            	// Relations with no tenant reference are skipped and not counted as failures.
            	if(null == tenant)
            		continue;
        		 String tenantNumber = tenant.getString("number");
                 DynamicObject org =tenantOrgRel.getDynamicObject(ORG_ID);
                 String orgNumber = org.getString("number");
                 String orgName = org.getString("name");
                 errorMsg.add(String.format(ResManager.loadKDString("组织“(%1$s)%2$s”在租户“%3$s”已存在，不允许重复添加。", "CtsyTenantOrgRelationFormPlugin_2", "bos-base-formplugin",
                            new Object[0]), orgNumber, orgName, tenantNumber));

                orgIdsUnPass.add(org.getLong("id"));
			 }
            // Example: 3 organizations picked and 1 already linked elsewhere gives the title
            // "保存失败1条，成功2条", orgIds shrinks to 2, and the method returns false, so the 2 are
            // saved.
            orgIds.removeAll(orgIdsUnPass);
            String title = String.format(ResManager.loadKDString("保存失败%1$s条，成功%2$s条。", "CtsyTenantOrgRelationFormPlugin_3",
                    "bos-base-formplugin", new Object[0]), orgIdsUnPass.size(), orgIds.size());        
            // The message is shown whenever any conflict is found, even when some organizations
            // still pass.
            this.getView().showMessage(title, errorMsg.toString(), MessageTypes.Default);
            return orgIds.isEmpty();
        }
        return false;
    }
    
    /**
     * 更新组织关系
     * @param orgIds：选中的组织ID
     * @param tenantId：当前租户ID
     */
    private void updateRelation(List<Long> orgIds, Long tenantId) {
        // Collects the picked organizations already linked to this tenant with this type, so that
        // saving them again does not create duplicate records.
        Map<Long, Long> orgIdsMap = new HashMap<>(orgIds.size());
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter(ORG_ID, "in", orgIds.toArray()));
        qFilters.add(new QFilter(TENANT_ID, "=", tenantId));
        qFilters.add(new QFilter("type", "=", this.selectTab()));
        Map<Object, DynamicObject> tenantOrgRelationMap = 
                BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("ctsy_tenantorgrelation"), 
                        qFilters.toArray(new QFilter[0]));

        if (!CollectionUtils.isEmpty(tenantOrgRelationMap)) {
        	 for(Map.Entry<Object,DynamicObject> entry:tenantOrgRelationMap.entrySet()) {
        		 DynamicObject relationObj =entry.getValue();
                if(null != relationObj && null != relationObj.get(ORG_ID)){
	                DynamicObject orgObj = (DynamicObject)relationObj.get(ORG_ID);
	                orgIdsMap.put(orgObj.getLong("id"), orgObj.getLong("id"));
                }
        	 }
        }
        
        List<DynamicObject> saveEntryList = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
        	DynamicObjectType dataEntityType =EntityMetadataCache.getDataEntityType("ctsy_tenantorgrelation");
            DynamicObject relationObj = new DynamicObject(dataEntityType);
            // Organizations already linked to this tenant are skipped and keep their original
            // creator and create time.
            if (!CollectionUtils.isEmpty(orgIdsMap) && orgIdsMap.containsKey(orgId)) {
                continue;
            }
            relationObj.set(TENANT_ID, tenantId);
            relationObj.set(ORG_ID, orgId);
            relationObj.set("type", this.selectTab());
            // New records are stamped with the current user and the current time.
            relationObj.set(CREATOR, RequestContext.get().getCurrUserId());
            relationObj.set(CREATE_TIME, new Date());
            saveEntryList.add(relationObj);
        }
        // All new records are saved in one call; when every pick was already linked, the array is
        // empty.
        SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
    }
    
    /**
     * 根据当前树按钮展示按钮状态
     *
     * @param nodeId 树id
     */
    private void showAdvconbar(String nodeId) {
        boolean isVisible = false;
        // The buttons are visible only for a non-empty node id other than ROOT_ID, so a tenant
        // group root also shows them.
        if (!StringUtils.isEmpty(nodeId) && !nodeId.equals(ROOT_ID)) {
            isVisible = true;
        }
        this.getView().setVisible(isVisible, ADV_CON_BAR_ITEM_NEW);
        this.getView().setVisible(isVisible, ADV_CON_BAR_ITEM_DEL);
    }
}
