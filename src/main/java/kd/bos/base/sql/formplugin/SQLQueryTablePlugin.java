/*
 * Table search form of the SQL query analyzer. On OK it reads the route and tab count the analyzer
 * left in its page cache, filters the analyzer's cached table list of that route by the typed
 * text, shows the matching tables in the analyzer's result tab as a result view page, and closes.
 */
package kd.bos.base.sql.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 搜索表
 */
public class SQLQueryTablePlugin extends AbstractFormPlugin {

    private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";
    private static final String BTN_OK = "btnok";
    private static final String TABLE_NAME = "tablename";

    /**
     * Registers btnok with the click listeners; without this line click never runs and OK does
     * nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    /**
     * Only btnok is registered here, so the handler treats every click as OK without checking the
     * source. The parent view must be the analyzer, since its page cache supplies dbRouteText and
     * showTab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView parentView = getView().getParentView();
        IPageCache parentCache = parentView.getPageCache();
        String text = (String) getModel().getValue(TABLE_NAME);
        // A null or blank entry becomes "", which every name contains, so pressing OK with nothing
        // typed lists the whole cached table list.
        String search = text == null ? "" : text.trim().toLowerCase(Locale.ENGLISH);
        // The key follows the route the analyzer has selected; if no list is cached under it, the
        // result tab still opens, empty.
        String tableCache = parentCache.getBigObject(String.format("tablelist_%s", parentCache.get("dbRouteText")));
        List<List<Object>> tableNames = new ArrayList<>(10);
        if (tableCache != null) {
            for (String tableName : SerializationUtils.fromJsonStringToList(tableCache, String.class)) {
                // Matching is by substring and ignores case: typing "BD_MAT" lists t_bd_material.
                if (tableName.toLowerCase(Locale.ENGLISH).contains(search)) {
                    List<Object> row = new ArrayList<>(1);
                    row.add(tableName);
                    tableNames.add(row);
                }
            }
        }

        // showTab must be set and numeric, or parseInt throws; with showTab "2" the new tab is
        // number 3 and is captioned 搜索表（3）.
        int index = Integer.parseInt(parentCache.get("showTab")) + 1;
        List<String> colNames = new ArrayList<>(1);
        colNames.add(ResManager.loadKDString("表名", "SQLQueryTablePlugin_5", BOS_BASE_FORMPLUGIN, new Object[0]));
        Map<String, Object> params = new HashMap<>(4);
        params.put("colNames", colNames);
        params.put("tableNames", tableNames);
        params.put("index", index);

        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bd_ksql_result_view");
        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey("resulttab");
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        String msg = ResManager.loadKDString("搜索表（%s）", "SQLQueryTablePlugin_6", BOS_BASE_FORMPLUGIN, new Object[0]);
        lsp.setCaption(String.format(msg, index));
        lsp.setParentFormId(parentView.getFormShowParameter().getFormId());
        // showPageId names the newest tab, while pageId gathers the id of every tab, each after a
        // ";", so the first value is ";" followed by its id.
        parentCache.put("showPageId", lsp.getPageId());
        String pageIds = parentCache.get("pageId");
        parentCache.put("pageId", (pageIds == null ? "" : pageIds) + ";" + lsp.getPageId());
        parentView.showForm(lsp);
        // Sends the parent's pending actions, including the new tab, before this form closes.
        getView().sendFormAction(parentView);
        getView().close();
    }
}
