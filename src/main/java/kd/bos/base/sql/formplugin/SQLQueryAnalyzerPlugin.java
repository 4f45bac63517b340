/*
 * Runs the SQL query analyzer page. Toolbar operations arrive in beforeDoOperation, which sets the
 * mode flags, executetype and the tab counter, then calls execute, transKSQL or an editor helper.
 * execute takes the selected or whole editor text, strips comments through oneCompleteSql and
 * splits it into statements. Each statement is recorded in the history entry, checked, and shown
 * as a result, error or translation page in the result tab, while informationBuilder collects a
 * text log for the information area. Opened page ids are kept as one ";"-joined string in the page
 * cache so a later run can close them, and per-route table names cached there feed the editor's
 * autocomplete.
 */
package kd.bos.base.sql.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.xdb.QueryTimeout;
import org.hibernate.engine.jdbc.internal.BasicFormatterImpl;
import org.hibernate.engine.jdbc.internal.DDLFormatterImpl;

public class SQLQueryAnalyzerPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, TabCloseListener, CodeEditListener {

    /**
     * Query timeout in seconds, passed to DB.timeout in selectDBbySql and quoted in its timeout
     * message.
     */
    private static final int TIME_OUT = 60;

    /**
     * Upper bound on the table-name hints built by getTableNameFilter.
     */
    private static final int TABLE_LIMIT = 200;

    // 换行符
    private static final String LINE_FEED = "\r\n";

    private static final Log log = LogFactory.getLog(SQLQueryAnalyzerPlugin.class);

    /**
     * Hint put in front of statements that must be sent as native SQL instead of KSQL, by
     * selectExecuteQuery, the dictionary queries and changeToSqlLimit.
     */
    private static final String PREFIX_DIALECT = "/*dialect*/";

    /**
     * Statement separator used when parseStmtList splits text without parsing it.
     */
    private static final String SPLIT_FLAG = ";";

    /**
     * Page-cache key holding every opened result page id as one ";"-separated string; also the map
     * key of closeWindow actions.
     */
    private static final String PAGE_ID = "pageId";
    private static final String ENTER_LINE = "\n";
    /**
     * Matches a bracketed fragment holding "<dbuser>@" followed by four dot-separated groups of
     * one to three digits; filterSensitiveInfo formats the user into %s and removes the match from
     * error messages.
     */
    private static final String REGEX_TEMPLATE_DATABASE = "\\[.*%s@(\\d{1,3}\\.){3}\\d{1,3}.*\\]";
    /**
     * Same as above for a quoted 'user'@'n.n.n.n' fragment.
     */
    private static final String REGEX_TEMPLATE_SERVICE = "'%s'@'(\\d{1,3}\\.){3}\\d{1,3}'";

    private static final String RESULT_GRID = "bd_ksql_result_grid";
    private static final String RESULT_VIEW = "bd_ksql_result_view";

    private static final String RESULT_TAB_KEY = "resulttab";
    private static final String INFOMATION_TEXTAREA = "infomationtextarea";

    private static final String RESULT_AREA = "bd_ksql_result_area";
    private static final String TEXT_DBROUTE = "dbroute";
    private static final String TEXTAREA_SQLAREA = "sqlarea";
    /**
     * Text log for the information area; every run appends to it and only resetExcute replaces it.
     */
    private StringBuilder informationBuilder = new StringBuilder();

    private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";
    private static final String SHOWPAGEID = "showPageId";
    private static final String TEXT_DB_ROUTE = "dbRouteText";
    private static final String SHOW_TAB = "showTab";
    private static final String EXECUTE_RESULT = "executeresult";
    private static final String REMARK = "remark";

    private static final String NUMBER = "number";
    private static final String AUTO_COMPLETE = "autoComplete";
    private static final String TABPAGEAP_INFO = "tabpageap_info";
    private static final String MESSAGE_12 = "SQLQueryAnalyzerPlugin_12";
    private static final String UPDATE_HINTS = "updateHints";
    private static final String ENTRY_ENTITY_HIS = "entryentity_his";
    private static final String ENTRY_DIALECTENABLE = "dialectenable_entry";
    private static final String ENTRY_SQL = "sql_entry";
    /**
     * Token substituted for each '*' while text passes the KSQL parser or limit rewriting, turned
     * back into '*' afterwards.
     */
    private static final String SQL_PLACE_HOLDER = "sqlplaceholder";

    /**
     * Page-cache key template for the JSON list of table names of one route; route "sys" gives
     * "tablelist_sys".
     */
    private static final String TABLELISTCACHE = "tablelist_%s";

    /**
     * Mode flags set by beforeDoOperation; execute acts on the first true one in the order
     * explain, structure, index, select SQL, select, inspect, and createNewResultPage reads them
     * for parameters and captions.
     */
    private boolean iSSelect = false;

    private boolean iSExplain = false;

    private boolean iSTableIndex = false;

    private boolean iSTableStructure = false;

    private boolean iSTableSelectSql = false;

    private boolean iSInpect = false;

    /**
     * Database type codes as returned by DBInstance.getDbtype and compared in the switch
     * statements below.
     */
    private static final String DATA_BASE_TYPE_ORACLE = "0";

    private static final String DATA_BASE_TYPE_POST_GRE_SQL = "1";

    private static final String DATA_BASE_TYPE_MYSQL = "2";

    private static final String DATA_BASE_TYPE_MD = "3";

    private static final String DATA_BASE_TYPE_SQLSERVER = "6";
    private static final String DATA_BASE_TYPE_GAUSSDB = "14";
    private static final String DATA_BASE_TYPE_KINGBASE = "15";
    private static final String DATA_BASE_TYPE_VASTBASE = "16";
    private static final String DATA_BASE_TYPE_TDSQL = "17";
    private static final String DATA_BASE_TYPE_GBASE = "18";
    private static final String DATA_BASE_TYPE_TIDB = "19";
    private static final String DATA_BASE_TYPE_YAS = "20";
    public static final String DATA_BASE_TYPE_OCEANBASE_ORACLE = "21";
    public static final String DATA_BASE_TYPE_OCEANBASE_MYSQL = "22";
    private static final String DATA_BASE_TYPE_GOLDEN = "24";
    private static final String GAUSSDB_ORACLE = "25";

    /**
     * Row limit that changeToKSqlLimit adds to KSQL queries.
     */
    private static final int LINE_NUM = 1000;
    /**
     * Maximum number of suggestions returned by getHints.
     */
    private static final int LIMIT_TALBE_SIZE = 50;

    /**
     * Zero-based counter of tabs opened in the current run; each page-opening call uses it for the
     * caption number and then increments it.
     */
    int showTab = 0;
    /**
     * Whether the current statement runs as native SQL; also stored in every history row.
     */
    boolean dialect = true;

    /**
     * Code of the running operation ("1" KSQL, "2" dialect SQL, "3" explain and so on); only "1"
     * gets the automatic row limit.
     */
    String executetype = "";

    /**
     * Hooks toolbar clicks, history-grid row clicks, result-tab closing and both hint events of
     * the SQL editor to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");

        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY_HIS);
        entryGrid.addRowClickListener(this);

        Tab tab = this.getView().getControl(RESULT_TAB_KEY);
        tab.addTabCloseListener(this);

        CodeEdit codeEdit = this.getControl(TEXTAREA_SQLAREA);
        // 自定义代码提示
        codeEdit.addCustomHintsListerner(this);
        // 代码提示
        codeEdit.addHintsListener(this);
    }

    /**
     * Dispatches toolbar operations. The same-window KSQL and dialect runs call resetExcute and
     * restart tab numbering at zero, while the other runs keep the pages already open and number
     * new tabs after the count of cached page ids. Each branch sets the mode flag and executetype
     * that execute and changeToKSqlLimit read later.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 执行KSQL
        if (StringUtils.equals("button_ksql_code_child", operateKey)) {
            // Closes the pages of the previous run and clears the log before the new run starts.
            resetExcute();
            iSSelect = true;
            showTab = 0;
            dialect = false;
            executetype = "1";
            execute();

            // 新窗口执行KSQL
        } else if (StringUtils.equals("button_ksql_new_code_child", operateKey)) {
            iSSelect = true;
            dialect = false;
            executetype = "1";
            // Counting cached pages keeps captions running on: with two pages already open, the
            // next caption is "(3)".
            showTab = getAllCachedPageIds().size();
            execute();

            // 执行方言SQL
        } else if (StringUtils.equals("button_dialect_sql_code_child", operateKey)) {
            resetExcute();
            iSSelect = true;
            showTab = 0;
            dialect = true;
            executetype = "2";
            execute();

            // 新窗口执行方言SQL
        } else if (StringUtils.equals("button_dialect_sql_new_code_child", operateKey)) {
            iSSelect = true;
            dialect = true;
            executetype = "2";
            showTab = getAllCachedPageIds().size();
            execute();

            // 执行计划
        } else if (StringUtils.equals("button_explain_sql_code_child", operateKey)) {
            iSExplain = true;
            executetype = "3";
            showTab = getAllCachedPageIds().size();
            execute();

            // 表索引
        } else if (StringUtils.equals("button_table_index_code_child", operateKey)) {
            iSTableIndex = true;
            executetype = "4";

            showTab = getAllCachedPageIds().size();
            execute();

            // 翻译
        } else if (StringUtils.equals("button_translate_sql_code_child", operateKey)) {
            showTab = getAllCachedPageIds().size();
            executetype = "5";

            // Translation never queries the database, so it bypasses execute.
            transKSQL();

            // 表结构
        } else if (StringUtils.equals("button_table_definition_code_child", operateKey)) {
            iSTableStructure = true;
            executetype = "6";

            showTab = getAllCachedPageIds().size();
            execute();

            // 注释/取消注释
        } else if (StringUtils.equals("button_isannotated_code_child", operateKey)) {
            // Rewrites the editor text and opens no tab.
            isAnnotated();

            // 格式化
        } else if (StringUtils.equals("button_format_sql_code_child", operateKey)) {
            formateSql();

        } else if (StringUtils.equals("button_table_select_sql_code_child", operateKey)) {
            iSTableSelectSql = true;
            executetype = "7";

            showTab = getAllCachedPageIds().size();
            execute();

            // 探测SQL
        } else if (StringUtils.equals("button_fireinspect_child", operateKey)) {
            // Inspect shares executetype "7" with the table-select button; only the iSInpect flag
            // tells the two apart in execute.
            executetype = "7";
            iSInpect = true;
            dialect = false;
            showTab = getAllCachedPageIds().size();
            execute();

            // 所有表
        } else if (StringUtils.equals("button_all_table_code_child", formOperate.getOperateKey())) {
            executetype = "8";

            showTab = getAllCachedPageIds().size();

            IDataModel model = this.getModel();
            String dbRouteText = (String) model.getValue(TEXT_DBROUTE);
            // Shows the cached table list only; nothing is queried here.
            showAllTable(dbRouteText);

            // 搜索
        } else if (StringUtils.equals("button_table_search_code_child", operateKey)) {
            // Opens the table search dialog as a modal form and stores the current route and tab
            // counter in the page cache under dbRouteText and showTab.
            FormShowParameter lsp = new FormShowParameter();
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setFormId("bd_ksql_searchtable");
            this.getView().showForm(lsp);

            IDataModel model = this.getModel();
            showTab = getAllCachedPageIds().size();
            String dbRouteText = (String) model.getValue(TEXT_DBROUTE);
            getPageCache().put(TEXT_DB_ROUTE, dbRouteText);
            getPageCache().put(SHOW_TAB, String.valueOf(showTab));
        }
    }

    /**
     * Shows the cached table list of a route as a one-column result page, each name becoming a
     * one-element row. When getTableList has cached no list for that route, nothing is opened.
     */
    private void showAllTable(String dbRouteText) {
        String key = String.format(TABLELISTCACHE, dbRouteText);
        boolean forceRefreshNode = getPageCache().getBigObject(key) != null;
        List<String> tableList = null;
        if (forceRefreshNode) {
            String tableCache = getPageCache().getBigObject(key);
            tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
            List<List<Object>> tableNames = new ArrayList<>(tableList.size());
            for (String tableName : tableList) {
                List<Object> object = new ArrayList<>(1);
                object.add(tableName);
                tableNames.add(object);
            }

            createResultViewPage(showTab, tableNames);
        }
    }

    // 显示所有表
    private void createResultViewPage(int index, List<List<Object>> tableNames) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(RESULT_VIEW);
        Map<String, Object> params = new HashMap<String, Object>();
        index++;
        List<String> colNames = new ArrayList<String>(3);
        colNames.add(ResManager.loadKDString("表名", "SQLQueryTablePlugin_5", BOS_BASE_FORMPLUGIN, new Object[0]));

        params.put("colNames", colNames);
        params.put("tableNames", tableNames);
        params.put("index", index);

        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        String msg = ResManager.loadKDString("显示所有表（%s）", "SQLQueryAnalyzerPlugin_29", BOS_BASE_FORMPLUGIN,
            new Object[0]);
        lsp.setCaption(String.format(msg, index));
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        getView().getPageCache().put(SHOWPAGEID, lsp.getPageId());
        this.getView().showForm(lsp);
        addPageIdIntoCache(lsp.getPageId());
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Splits text into statements. KSQL text ("1") without '*' goes straight to the KSQL parser,
     * and KSQL text with '*' has each '*' replaced by SQL_PLACE_HOLDER first. Any other
     * executetype is split on ";" and on "\n" without parsing, so blank pieces can be returned.
     * Empty input, or an empty parse result, opens an error tab and shows a tip.
     */
    private Collection<Object> parseStmtList(String sqlText, String executetype) {
        Collection<Object> stmtCol = new ArrayList<>(4);
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12, BOS_BASE_FORMPLUGIN,
            new Object[0]);
        if (StringUtils.isBlank(sqlText)) {
            showError(showTab++, noUseKsql);
            this.getView().showTipNotification(noUseKsql);
            return stmtCol;
        }

        // The empty branch covers KSQL text without '*', which needs no rewriting before it is
        // parsed.
        if (!(sqlText.indexOf('*') > -1) && "1".equals(executetype)) {
        } else {
            if (!"1".equals(executetype)) {
                sqlText = sqlText.replace(ENTER_LINE, SPLIT_FLAG);
                String[] sqls = sqlText.split(SPLIT_FLAG);
                for (String sql : sqls) {
                    stmtCol.add(sql);
                }
                return stmtCol;
            }

            sqlText = sqlText.replace("*", SQL_PLACE_HOLDER);
        }
        try {
            Lexer lexer = new Lexer(sqlText);
            SqlParser parser = new SqlParser(lexer);
            stmtCol = parser.parseStmtList();
        }
        catch (ParserException e) {
            log.warn("sql 解析失败: " + e.getMessage(), e);
            showError(showTab++, e.getMessage());
        }

        if (CollectionUtils.isEmpty(stmtCol)) {
            showError(showTab++, noUseKsql);
            this.getView().showTipNotification(noUseKsql);
            return stmtCol;
        }
        return stmtCol;
    }

    /**
     * Resolves the route from the combo (basedata when it is empty) and its database instance, and
     * returns without output when no instance matches. Each statement gets its own history row,
     * marked success before the work starts and failure with a remark when the work throws or the
     * statement is rejected. The finally block records the dialect flag and the elapsed time, and
     * afterwards the log is shown and the last recorded page is activated.
     */
    private void execute() {
        IDataModel model = getModel();
        String dbRouteText = (String) model.getValue(TEXT_DBROUTE);
        DBRoute dbRoute = DBRoute.basedata;
        if (!StringUtils.isEmpty(dbRouteText)) {
            dbRoute = DBRoute.of(dbRouteText);
        }
        DBInstance dbInstance = getDbInstance(dbRoute);
        if (dbInstance == null) {
            return;
        }
        log.info("sql execute dbtype " + dbInstance.getDbtype());

        String sqlText = getSelectionSQLText();
        boolean iSHaveValidSql = false;
        // 执行选中的sql
        // 把选中的SQL合并为一行并去掉注释，再拆分为语句
        if (StringUtils.isNotBlank(sqlText)) {

            // Selected text is collapsed to one comment-free line before splitting, so a statement
            // spread over several lines stays whole.
            sqlText = oneCompleteSql(sqlText);
            Collection<Object> stmtCol = parseStmtList(sqlText, executetype);
            if (CollectionUtils.isEmpty(stmtCol)) {
                return;
            }

            int rowIndex;
            for (Object item : stmtCol) {
                // Blank pieces from splitting on ";" are skipped and get no history row.
                if (StringUtils.isEmpty(item.toString())) {
                    continue;
                }
                rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_HIS);
                long startTimes = System.currentTimeMillis();
                String sql = null;
                try {
                    sql = item.toString();

                    // Restores any '*' that parseStmtList hid from the parser.
                    if (sql.indexOf(SQL_PLACE_HOLDER) > -1) {
                        sql = sql.replace(SQL_PLACE_HOLDER, "*");
                    }
                    sql = sql.trim();
                    model.setValue("executetype", executetype, rowIndex);
                    model.setValue(ENTRY_SQL, sql, rowIndex);

                    informationBuilder.append(sql).append(ENTER_LINE);
                    iSHaveValidSql = true;
                    
                    // Set before the work runs; the catch block and unSupportSQL overwrite it with
                    // "2".
                    model.setValue(EXECUTE_RESULT, "1", rowIndex);
                    
                    if (iSExplain) {
                        expainExecute(dbRoute, sql, dbInstance);
                    } else if (iSTableStructure) {
                        getTableStructure(dbRoute, sql, dbInstance);
                    } else if (iSTableIndex) {
                        getTableIndex(dbRoute, sql, dbInstance);
                    } else if (iSTableSelectSql) {
                        tableGenerateSelectSql(dbRoute, sql, dbInstance);
                    } else if (iSSelect && (sql.toLowerCase(Locale.ENGLISH).startsWith("select")
                        || sql.toLowerCase(Locale.ENGLISH).startsWith("/*no_sharding*/select"))) {

                        isUseDialectExcute(sql);
                        SQLParseUtil.checkSQLFunction(sql);

                        // Statements that call sleep(...) or name pg_catalog. or
                        // information_schema. objects are rejected without running; the test uses
                        // the lowercased text, so "SLEEP(5)" is caught too.
                        String rex = "(sleep\\(.+\\))";
                        Pattern pattern = Pattern.compile(rex);
                        if (!pattern.matcher(sql.toLowerCase()).find()
                                && !sql.toLowerCase().contains("pg_catalog.")
                                && !sql.toLowerCase().contains("information_schema.")) {
                            selectExecuteQuery(dbRoute, dbInstance, sql);
                            String msg = ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5",
                                BOS_BASE_FORMPLUGIN, new Object[0]);
                            informationBuilder.append(ENTER_LINE).append(msg).append(ENTER_LINE);
                        } else {
                            unSupportSQL(model, rowIndex);
                        }
                    } else if (iSInpect) {
                        getInspectResult(dbRoute, sql);
                    } else {
                        unSupportSQL(model, rowIndex);
                    }
                }
                catch (Exception e) {
                    // Any failure, including a KDBizException from the checks, marks the row
                    // failed, stores the message as its remark and opens an error tab.
                    log.debug("SQLQueryAnalyzerPlugin execute error:" + sql);
                    model.setValue(EXECUTE_RESULT, "2", rowIndex);
                    model.setValue(REMARK, e.getMessage(), rowIndex);
                    showError(showTab++, e.getMessage());
                    String msg = ResManager.loadKDString("执行失败。", "SQLQueryAnalyzerPlugin_6", BOS_BASE_FORMPLUGIN,
                        new Object[0]);
                    informationBuilder.append(ENTER_LINE).append(msg).append(ENTER_LINE);
                }
                finally {
                    model.setValue(ENTRY_DIALECTENABLE, dialect, rowIndex);
                    // Elapsed seconds; 1234 ms is logged as "1.234s".
                    double result = (System.currentTimeMillis() - startTimes) / 1000.0;
                    informationBuilder.append(result).append("s").append(ENTER_LINE).append(ENTER_LINE);
                }
            }
        }

        // When no statement reached dispatch, the info tab is the one activated.
        if (!iSHaveValidSql) {
            IFormView formView = this.getView();
            informationBuilder.append(ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12,
                BOS_BASE_FORMPLUGIN, new Object[0]));
            this.getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            formView.showTipNotification(ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12, BOS_BASE_FORMPLUGIN,
                new Object[0]));
        }
        getModel().setValue(INFOMATION_TEXTAREA, informationBuilder.toString());
        Tab tab = this.getView().getControl(RESULT_TAB_KEY);
        // Activates the page recorded last under SHOWPAGEID, which is a result page, an error page
        // or the info tab.
        tab.activeTab(this.getPageCache().get(SHOWPAGEID));
    }

    /**
     * Marks the history row as unsupported and opens an error tab with the same text. It then
     * points the final activation at the info tab, overriding the error page that showError
     * recorded.
     */
    private void unSupportSQL(IDataModel model, int rowIndex) {
        model.setValue(EXECUTE_RESULT, "2", rowIndex);
        String remark = ResManager.loadKDString("该语句不支持.", "SQLQueryAnalyzerPlugin_0", BOS_BASE_FORMPLUGIN,
            new Object[0]);
        model.setValue(REMARK, remark, rowIndex);
        showError(showTab++, remark);
        informationBuilder.append(remark).append(ENTER_LINE).append(ENTER_LINE);
        this.getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
    }

    /**
     * Opens the inspect form in a new result tab, passing the route key and the statement; the
     * statement is neither checked nor executed here.
     */
    private void getInspectResult(DBRoute dbRoute, String sql) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bd_sql_fireinspect_tab");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dbroute", dbRoute.getRouteKey());
        params.put("sql", sql);
        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setCaption(ResManager.loadKDString("SQL探测结果", "SQLQueryAnalyzerPlugin_27", BOS_BASE_FORMPLUGIN,
            new Object[0]));
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
        this.getView().showForm(lsp);
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * Fetches the current account's database instances through the GetDbInstanceListService API.
     * Without an mc.server.url system property the call is skipped and an empty array is returned,
     * and a response's "data" array is used only when its errorcode is 100. Any exception, such as
     * an unreachable service or a missing errorcode, is logged and the empty array is kept.
     */
    public static JSONArray getDbInstanceList() {

        HashMap<String,String> header = new HashMap<>(1);
        header.put("Content-type","application/json");

        HashMap<String, Object> params = new HashMap<>(1);
        params.put("dataCenterId",RequestContext.get().getAccountId());

        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if(StringUtils.isNotBlank(host)){
            try {
                // 30 is the timeout argument handed to MCApiUtil.
                String sHttpResponse = MCApiUtil.callMcApiService("/kapi/app/mc/GetDbInstanceListService", "application/json",header,params,30);
                log.debug("getDbInstanceList result: " + sHttpResponse);
                if(StringUtils.isNotBlank(sHttpResponse)){
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    if(resp.getInteger("errorcode") == 100){
                        data = resp.getJSONArray("data");
                    }
                }
            }catch (Exception e){
                log.warn(e.getMessage(), e);
            }
        }
        return data;
    }

    /**
     * Fills the route combo from the deduplicated instance list, captioned by "name" for zh_CN and
     * zh_TW and by "number" otherwise, then selects "sys" and loads its table list for
     * autocomplete. With an empty instance list, the combo and its value are left as they are.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Lang lang = RequestContext.get().getLang();
        super.afterCreateNewData(e);
        ComboEdit dbCombo = getView().getControl(TEXT_DBROUTE);

        ArrayList<ComboItem> dbInstenceItem = new ArrayList<>(10);
        JSONArray dbInstanceList = getDbInstanceList();
        String defDBValue = "sys";
        if (!dbInstanceList.isEmpty()) {
            dbInstanceList = filterDuplicationDB(dbInstanceList);
            Iterator<Object> iterator = dbInstanceList.iterator();
            for (; iterator.hasNext(); ) {
                JSONObject dbInstanceJson = (JSONObject) iterator.next();
                String routeKey = dbInstanceJson.getString(NUMBER);
                String caption = null;
                if (Lang.zh_CN != lang && Lang.zh_TW != lang) {
                    caption = dbInstanceJson.getString(NUMBER);
                } else {
                    caption = dbInstanceJson.getString("name");
                }

                ComboItem item = new ComboItem(new LocaleString(caption), routeKey);
                dbInstenceItem.add(item);
            }
            dbCombo.setComboItems(dbInstenceItem);

            getModel().setValue(TEXT_DBROUTE, defDBValue);

            // A failure while loading tables is only logged, so the page still opens.
            try {
                DBRoute dbRoute = DBRoute.basedata;
                if (!StringUtils.isEmpty(defDBValue)) {
                    dbRoute = DBRoute.of(defDBValue);
                }
                DBInstance dbInstance = getDbInstance(dbRoute);
                if (dbInstance != null) {
                    String dbtype = dbInstance.getDbtype();
                    getTableList(dbRoute, dbInstance, dbtype, defDBValue);
                }
            }
            catch (Exception e1) {
                log.warn("initialize table list error " + e1.getMessage(), e1);
            }

        }

    }

    /**
     * Keeps one entry per "number" in first-seen order, but a later duplicate replaces the earlier
     * object: [A(sys), B(x), C(sys)] becomes [C, B].
     */
    private JSONArray filterDuplicationDB(JSONArray dbInstanceList) {
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < dbInstanceList.size(); i++) {
            JSONObject jsb = dbInstanceList.getJSONObject(i);
            map.put(jsb.getString(NUMBER), jsb);
        }

        JSONArray dbInstanceListNew = new JSONArray();
        for (JSONObject value : map.values()) {
            dbInstanceListNew.add(value);
        }

        return dbInstanceListNew;
    }

    // 获取当前选中的SQL
    private String getSelectionSQLText() {
        CodeEdit sqlEditor = getControl(TEXTAREA_SQLAREA);
        String sqlText = sqlEditor.getSelectionText();
        // Falls back to the whole editor text when nothing is selected.
        if (StringUtils.isEmpty(sqlText)) {
            sqlText = getAllSQLText();
        }

        return sqlText;
    }

    // 获取全部SQL
    private String getAllSQLText() {
        CodeEdit sqlEditor = getControl(TEXTAREA_SQLAREA);
        return sqlEditor.getText();
    }

    private String oneCompleteSql(String oriSQL) {
        oriSQL = oriSQL.trim();
        if (oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*/select")
            || oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*//*no_sharding*/select")) {

            // Element 1 is the text between the first marker and any second one.
            oriSQL = oriSQL.split("/\\*specialchar\\*/")[1];
            return oriSQL;
        }
        StringBuilder sb = new StringBuilder();
        boolean isStart = false;
        String[] tempSqls = oriSQL.split("\\n");
        for (int j = 0; j < tempSqls.length; j++) {
            String tmpResult = tempSqls[j].trim();

            if (tmpResult != null) {
                // 如果某行内包含/***/,在这里把他去掉
                if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") != -1) {
                    tmpResult = tmpResult.replaceAll("\\/\\*.*?\\*\\/", "");
                } else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") == -1 && tmpResult.indexOf("--") == -1) {
                    // 多行注释开始，进入下一行
                    isStart = true;
                } else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("--") != -1
                    && tmpResult.indexOf("--") < tmpResult.indexOf("/*")) {
                    // 单行注释时匹配--后面的内容,并直接删除
                    tmpResult = tmpResult.replaceAll("--.*", "");
                }
                // 多行注释结束
                if (isStart && tmpResult.indexOf("*/") != -1) {
                    isStart = false;
                    continue;
                }

                // Cuts a "--" comment tail from whatever is left of the line.
                tmpResult = tmpResult.replaceAll("--.*", "").trim();
            }

            // 多行注释，在开始与结束之间的SQL需要被删除
            if (isStart) {
                continue;
            }
            if (tmpResult != null && tmpResult.length() > 0) {
                sb.append(tmpResult).append(" ");
            }
        }

        return sb.toString().trim();
    }

    /**
     * Resolves the account for the current request's account and tenant, then looks up the
     * instance whose route key matches.
     */
    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return getDataBaseInstance(correctAccount, route.getRouteKey());
    }

    // 获取数据库实例
    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        DBInstance returnInstance = null;

        if (StringUtils.isEmpty(routeKey)) {
            return returnInstance;
        }

        if (CollectionUtils.isEmpty(dbInstanceList)) {
            return returnInstance;
        }

        // Route keys match regardless of case. Among several matches, the first one whose readOnly
        // is "1" wins; if there is none, the last match is returned. An empty route key or
        // instance list gives null.
        for (DBInstance instance : dbInstanceList) {
            if (routeKey.equalsIgnoreCase(instance.getRouteKey())) {
                returnInstance = instance;
                if ("1".equals(instance.getReadOnly())) {
                    break;
                }
            }
        }

        return returnInstance;
    }

    /**
     * Starts a fresh run. It replaces the log, closes every page listed under PAGE_ID that the
     * session still holds, asks the client to close each such window, then drops the id list.
     */
    private void resetExcute() {

        informationBuilder = new StringBuilder();
        List<String> pageIds = getAllCachedPageIds();
        if (!pageIds.isEmpty()) {
            for (String pageId : pageIds) {
                IFormView formView = SessionManager.getCurrent().getView(pageId);
                if (formView != null) {
                    formView.close();
                    Map<String, Object> arg = new HashMap<String, Object>(1);
                    arg.put(PAGE_ID, pageId);
                    this.getView().getService(IClientViewProxy.class).addAction("closeWindow",
                        arg);
                }
            }
        }
        resetCachedPageIDs();
    }

    private void selectExecuteQuery(DBRoute dbRoute, DBInstance dbInstance, String sql) {
        try {
            if (dialect)
                sql = PREFIX_DIALECT + sql;
            checkSqlValidity(dbRoute, sql, dbInstance);
            createNewResultPage(showTab++, dbRoute, sql, dbInstance.getDbtype(), null, Collections.emptyList());
        }
        catch (Exception ex) {
            throw new KDBizException(filterSensitiveInfo(ex, dbInstance));
        }
    }

    // 在新页签中显示结果
    private void createNewResultPage(int index, DBRoute dbRoute, String sql, String dbtype, String tableName,
        List<Object> paramList) {
        // Opens RESULT_GRID in a new tab with a one-based index, the route key, the SQL after
        // changeToKSqlLimit and any bind values. Structure mode also passes the table name and
        // select mode passes iSSelect. The caption follows the first true flag among explain,
        // index and structure, and is "query result" otherwise.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(RESULT_GRID);
        Map<String, Object> params = new HashMap<String, Object>();
        index++;
        params.put("index", index);
        params.put("dbRoute", dbRoute.getRouteKey());
        params.put("sql", changeToKSqlLimit(sql, dbtype));

        if (!CollectionUtils.isEmpty(paramList)) {
            params.put("params", paramList.toArray());
        }
        if (iSTableStructure) {
            params.put("iSTableStructure", iSTableStructure);
            params.put("tableName", tableName);
        } else if (iSSelect) {
            params.put("iSSelect", iSSelect);
        }

        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);

        if (iSExplain) {
            String msg = ResManager.loadKDString("执行计划（%s）", "SQLQueryAnalyzerPlugin_20", BOS_BASE_FORMPLUGIN,
                new Object[0]);
            lsp.setCaption(String.format(msg, index));
        } else if (iSTableIndex) {
            String msg = ResManager.loadKDString("表索引（%s）", "SQLQueryAnalyzerPlugin_21", BOS_BASE_FORMPLUGIN,
                new Object[0]);
            lsp.setCaption(String.format(msg, index));
        } else if (iSTableStructure) {
            String msg = ResManager.loadKDString("表定义（%s）", "SQLQueryAnalyzerPlugin_22", BOS_BASE_FORMPLUGIN,
                new Object[0]);
            lsp.setCaption(String.format(msg, index));
        } else {
            String msg = ResManager.loadKDString("查询结果（%s）", "SQLQueryAnalyzerPlugin_2", BOS_BASE_FORMPLUGIN,
                new Object[0]);
            lsp.setCaption(String.format(msg, index));
        }
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());

        this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
        this.getView().showForm(lsp);
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * Forgets every recorded page id without closing its view.
     */
    private void resetCachedPageIDs() {
        getPageCache().remove(PAGE_ID);
    }

    /**
     * Parses the ";"-joined string under PAGE_ID into ids, dropping blank pieces: ";a;b" gives [a,
     * b], and a missing entry gives an empty list.
     */
    private List<String> getAllCachedPageIds() {
        List<String> list = new ArrayList<String>(10);
        StringBuilder sb = new StringBuilder();
        // 获取已经存在的PageIds。
        String pageIdsText = getPageCache().get(PAGE_ID);
        if (pageIdsText != null) {
            sb.append(pageIdsText);
            String[] pageIds = sb.toString().split(";");
            for (int i = 0; i < pageIds.length; ++i) {
                if (StringUtils.isNotEmpty(pageIds[i].trim())) {
                    list.add(pageIds[i].trim());
                }
            }
        }
        return list;
    }

    /**
     * Appends ";" and the id, so the stored string always starts with ";"; adding "a" then "b"
     * stores ";a;b".
     */
    private void addPageIdIntoCache(String pageId) {
        StringBuilder sb = new StringBuilder();
        String pageIds = getPageCache().get(PAGE_ID);
        if (pageIds != null) {
            sb.append(pageIds);
        }
        sb.append(";");
        sb.append(pageId);
        getPageCache().put(PAGE_ID, sb.toString());
    }

    /**
     * Builds grid column descriptors: the sequence column first, then one visible column per name,
     * with that name as both key and caption.
     */
    public List<Map<String, Object>> createColumns(List<String> colNames) {
        List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(10);

        cols.add(genSeqColumn());
        Iterator<String> colIt = colNames.iterator();
        while (colIt.hasNext()) {
            cols.add(createColumn(colIt.next()));
        }
        return cols;
    }

    // 序号
    public static Map<String, Object> genSeqColumn() {
        // Column bound to fseq, fixed while paging, numeric, width 100.
        Map<String, Object> map = new HashMap<String, Object>(5);
        map.put("dataIndex", "fseq");
        map.put("header", new LocaleString(
            ResManager.loadKDString("序号", "SQLQueryAnalyzerPlugin_4", BOS_BASE_FORMPLUGIN, new Object[0])));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    public Map<String, Object> createColumn(String key) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("header", new LocaleString(key));
        map.put("visible", true);
        map.put("dataIndex", key);
        return map;
    }

    /**
     * Rejects statements that name a database system table or are flagged by checkSqlInjection. It
     * then runs the statement once through selectDBbySql, so database errors surface before any
     * page opens. Every failure is rethrown as a KDBizException carrying only the message.
     */
    private void checkSqlValidity(DBRoute dbRoute, String sql, DBInstance dbInstance) throws KDBizException {
        try {
            if (selectSystemTable(sql, dbInstance.getDbtype())) {
                throw new KDBizException(ResManager.loadKDString("查询语句中包含数据库系统自带的表，查询语句禁止执行。",
                        "SQLQueryAnalyzerPlugin_8", BOS_BASE_FORMPLUGIN, new Object[0]));
            }

            if (checkSqlInjection(dbInstance.getDbtype(), sql)) {
                throw new KDBizException(ResManager.loadKDString("sql语句中有注入风险，取消操作。",
                        "SQLQueryAnalyzerPlugin_24", BOS_BASE_FORMPLUGIN, new Object[0]));
            }

            selectDBbySql(dbRoute, sql, dbInstance.getDbtype(), Collections.emptyList());
        }
        catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private String filterSensitiveInfo(Exception e, DBInstance dbInstance) {
        String message = e.getMessage();
        // 去掉报错信息中的数据库用户、地址和实例名
        String user = dbInstance.getDbuser();
        Pattern dbCompile = Pattern.compile(String.format(REGEX_TEMPLATE_DATABASE, user));
        Matcher dbMatcher = dbCompile.matcher(message);
        if (dbMatcher.find()) {
            message = StringUtils.replace(message, dbMatcher.group(), "");
        }

        Pattern compile = Pattern.compile(String.format(REGEX_TEMPLATE_SERVICE, user));
        Matcher matcher = compile.matcher(message);
        if (matcher.find()) {
            message = StringUtils.replace(message, matcher.group(), "");
        }

        String instance = dbInstance.getDBInsatnce();
        // The check looks for the bare instance name, but only "<instance>." is replaced.
        if (message.contains(instance)) {
            message = StringUtils.replace(message, instance + ".", "");
        }

        return ResManager.loadKDString("执行失败原因为：", "SQLQueryAnalyzerPlugin_9", BOS_BASE_FORMPLUGIN, new Object[0])
            + ENTER_LINE + message;
    }

    /**
     * Opens RESULT_AREA with the message in a new tab captioned index + 1, recording it as the
     * page to activate and in the page list.
     */
    private void showError(int index, String errorMessage) {
        FormShowParameter lsp = new FormShowParameter();
        int next = index + 1;
        lsp.setFormId(RESULT_AREA);
        lsp.setCustomParam("resultMessge", errorMessage);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        lsp.setCaption(String.format(
            ResManager.loadKDString("错误结果（%s）", "SQLQueryAnalyzerPlugin_11", BOS_BASE_FORMPLUGIN, new Object[0]), next));
        this.getView().showForm(lsp);
        this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * Collects the tables a statement touches through RWTableInfo and returns true at the first
     * one whose lowercased name DataBaseSystemTableInfo reports as a system table for the type.
     */
    private boolean selectSystemTable(String sql, String dbType) {
        RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);
        Set<String> tables = tableInfo.getAllTables();
        for (String table : tables) {
            if (StringUtils.isBlank(table)) {
                continue;
            }
            if (DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH), dbType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Translates the selected or whole KSQL into each supported target without touching the
     * database. A history row is created first and marked failed when there is no text, or only
     * separators. Otherwise the full translation opens in a code-view tab, and the row is marked
     * by whether that text contains the localized "translation failed" marker that execTransKSQL
     * writes on any error.
     */
    public void transKSQL() {
        IFormView formView = this.getView();
        IDataModel model = getModel();

        // 1、确定被执行的SQL语句。
        String ksqlStrs = getSelectionSQLText();
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_HIS);
        model.setValue(ENTRY_DIALECTENABLE, dialect, rowIndex);
        model.setValue("executetype", executetype, rowIndex);

        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12, BOS_BASE_FORMPLUGIN,
            new Object[0]);

        if (null != ksqlStrs && !"".equals(ksqlStrs)) {
            model.setValue(ENTRY_SQL, ksqlStrs.trim(), rowIndex);
        } else {
            this.getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
            this.getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            Tab tab = getView().getControl(RESULT_TAB_KEY);
            tab.activeTab(getPageCache().get(SHOWPAGEID));
            model.setValue(EXECUTE_RESULT, "2", rowIndex);
            model.setValue(REMARK, noUseKsql, rowIndex);
            formView.showTipNotification(noUseKsql);
            return;
        }

        ksqlStrs = oneCompleteSql(ksqlStrs);
        // Used only to check that some non-empty statement exists; getSqlShow splits the same way
        // for its per-statement target.
        String[] sqls = ksqlStrs.split(";");
        boolean isValid = false;
        for (int i = 0; i < sqls.length; i++) {
            String sql = sqls[i];
            if (StringUtils.isEmpty(sql)) {
                continue;
            }
            isValid = true;
        }

        // The timer starts after validation, so the logged time covers translation and opening the
        // tab.
        long startTimes = System.currentTimeMillis();

        if (!isValid) {
            this.getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            this.getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);

            model.setValue(EXECUTE_RESULT, "2", rowIndex);
            model.setValue(REMARK, noUseKsql, rowIndex);

            formView.showTipNotification(noUseKsql);

            Tab tab = this.getView().getControl(RESULT_TAB_KEY);
            tab.activeTab(getPageCache().get(SHOWPAGEID));

            return;
        } else {
            ksqlStrs = ksqlStrs.trim();
            informationBuilder.append(ksqlStrs).append(ENTER_LINE);
            // sql具体翻译语句

            StringBuilder sqlShow = getSqlShow(ksqlStrs, sqls);
            showSqlTranslate(showTab++, sqlShow.toString());
            if (sqlShow.indexOf(ResManager.loadKDString("翻译失败", "SQLQueryAnalyzerPlugin_10", BOS_BASE_FORMPLUGIN,
                new Object[0])) == -1) {
                model.setValue(EXECUTE_RESULT, "1", rowIndex);
                informationBuilder.append(ENTER_LINE)
                    .append(ResManager.loadKDString("翻译完成", "SQLQueryAnalyzerPlugin_14", BOS_BASE_FORMPLUGIN,
                        new Object[0]))
                    .append(ENTER_LINE);
            } else {
                model.setValue(EXECUTE_RESULT, "2", rowIndex);
                model.setValue(REMARK, sqlShow, rowIndex);
                informationBuilder.append(ENTER_LINE)
                    .append(ResManager.loadKDString("翻译失败", "SQLQueryAnalyzerPlugin_10", BOS_BASE_FORMPLUGIN,
                        new Object[0]))
                    .append(ENTER_LINE);
            }
            double result = (System.currentTimeMillis() - startTimes) / 1000.0;
            informationBuilder.append(result).append("s").append(ENTER_LINE);
            getModel().setValue(INFOMATION_TEXTAREA, informationBuilder.toString());
        }
    }

    /**
     * Translates the whole text once per target, with the heading before each result. Code 8,
     * under "TO ORACLE", is translated statement by statement with ";" appended. Codes taken from
     * type constants are converted with Integer.parseInt.
     */
    private StringBuilder getSqlShow(String ksqlStrs, String[] sqls) {
        StringBuilder sqlShow = new StringBuilder();
        // mysql
        String retMySql = execTransKSQL(ksqlStrs, 6);
        sqlShow.append("·TO MYSQL:").append(LINE_FEED).append(retMySql).append(LINE_FEED).append(LINE_FEED);
        // oracle
        sqlShow.append("·TO ORACLE:").append(LINE_FEED);
        for (int i = 0; i < sqls.length; i++) {
            String sql = sqls[i];
            sql = oneCompleteSql(sql);
            if (StringUtils.isEmpty(sql)) {
                continue;
            }
            String retOraclesql = execTransKSQL(sql, 8);
            sqlShow.append(retOraclesql).append(";").append(LINE_FEED);
        }

        // sqlserver
        String retsqlserver = execTransKSQL(ksqlStrs, 3);
        sqlShow.append(LINE_FEED).append("·TO SQLSERVER:").append(LINE_FEED).append(retsqlserver).append(LINE_FEED);

        // postgressql
        String retPoSQL = execTransKSQL(ksqlStrs, 5);
        sqlShow.append(LINE_FEED).append("·TO POSTGRESSQL:").append(LINE_FEED).append(retPoSQL).append(LINE_FEED);

        // dmsql
        String retdmsql = execTransKSQL(ksqlStrs, 11);
        sqlShow.append(LINE_FEED).append("·TO DMSQL:").append(LINE_FEED).append(retdmsql).append(LINE_FEED);

        // gssql
        String retgssql = execTransKSQL(ksqlStrs, 12);
        sqlShow.append(LINE_FEED).append("·TO GSSQL:").append(LINE_FEED).append(retgssql).append(LINE_FEED);

        // kingsql
        String retkingsql = execTransKSQL(ksqlStrs, 15);
        sqlShow.append(LINE_FEED).append("·TO KINGSQL:").append(LINE_FEED).append(retkingsql).append(LINE_FEED);

        // tdsql
        String rettdsql = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_TDSQL));
        sqlShow.append(LINE_FEED).append("·TO TDSQL:").append(LINE_FEED).append(rettdsql).append(LINE_FEED);

        // tidb
        String rettidb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_TIDB));
        sqlShow.append(LINE_FEED).append("·TO TiDB:").append(LINE_FEED).append(rettidb).append(LINE_FEED);

        // vastdb
        String retvastdb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_VASTBASE));
        sqlShow.append(LINE_FEED).append("·TO Vastbase:").append(LINE_FEED).append(retvastdb).append(LINE_FEED);

        // yasdb
        String retyasdb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_YAS));
        sqlShow.append(LINE_FEED).append("·TO YashanDB:").append(LINE_FEED).append(retyasdb).append(LINE_FEED);

        // gbbase
        String retgbbase = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_GBASE));
        sqlShow.append(LINE_FEED).append("·TO GBase:").append(LINE_FEED).append(retgbbase).append(LINE_FEED);

        // gaussdb
        String retgaussdb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_GAUSSDB));
        sqlShow.append(LINE_FEED).append("·TO gaussDB:").append(LINE_FEED).append(retgaussdb).append(LINE_FEED);

        // oceanBaseOracle
        String oceanBaseOracle = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_OCEANBASE_ORACLE));
        sqlShow.append(LINE_FEED).append("·TO OceanBaseOracle:").append(LINE_FEED).append(oceanBaseOracle).append(LINE_FEED);

        // gaussDbOracle
        String gaussDbOracle = execTransKSQL(ksqlStrs, Integer.parseInt(GAUSSDB_ORACLE));
        sqlShow.append(LINE_FEED).append("·TO gaussDbOracle:").append(LINE_FEED).append(gaussDbOracle).append(LINE_FEED);

        //goldendb
        String golden = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_GOLDEN));
        sqlShow.append(LINE_FEED).append("·TO GoldenDB:").append(LINE_FEED).append(golden).append(LINE_FEED);

        return sqlShow;
    }

    /**
     * Returns the translator output or, on any exception, the localized "translation failed" text
     * followed by the exception message; it never throws.
     */
    public String execTransKSQL(String ksql, int sqlType) {
        try {
            return TransUtil.translate(ksql, sqlType, new FormatOptions());
        }
        catch (Exception e) {
            return String.format(ResManager.loadKDString("翻译失败%s", "SQLQueryAnalyzerPlugin_13",
                BOS_BASE_FORMPLUGIN, new Object[0]), e.getMessage());
        }
    }

    /**
     * Opens the translation text in a code-edit page in a new tab captioned index + 1 and records
     * its page id.
     */
    private void showSqlTranslate(int index, String sqlTranslate) {
        FormShowParameter lsp = new FormShowParameter();
        int next = index + 1;
        lsp.setFormId("bd_ksql_result_code_edit");
        lsp.setCustomParam("resultMessgeCodeType", sqlTranslate);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        lsp.setCaption(String.format(
            ResManager.loadKDString("翻译（%s）", "SQLQueryAnalyzerPlugin_15", BOS_BASE_FORMPLUGIN, new Object[0]), next));
        this.getView().showForm(lsp);
        this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
        addPageIdIntoCache(lsp.getPageId());
    }

    // 执行计划
    private void expainExecute(DBRoute dbRoute, String sql, DBInstance dbInstance) throws KDBizException {

        // The system-table check runs before the type switch, so a forbidden table fails even on
        // an unsupported type.
        checkSqlHaveSystemTable(sql, dbInstance);

        String dbtype = dbInstance.getDbtype();

        try {
            // Each branch calls a helper that ends in selectExecuteQuery; DATA_BASE_TYPE_SQLSERVER
            // and unknown types fail with the unknownDbType message.
            switch (dbtype) {
                case DATA_BASE_TYPE_ORACLE:
                case DATA_BASE_TYPE_OCEANBASE_ORACLE:
                    oracleExpain(dbRoute, sql, dbInstance);
                    break;

                case DATA_BASE_TYPE_POST_GRE_SQL:
                case DATA_BASE_TYPE_MYSQL:
                case DATA_BASE_TYPE_GAUSSDB:
                case DATA_BASE_TYPE_KINGBASE:
                case DATA_BASE_TYPE_TDSQL:
                case DATA_BASE_TYPE_TIDB:
                case DATA_BASE_TYPE_VASTBASE:
                case DATA_BASE_TYPE_YAS:
                case DATA_BASE_TYPE_GBASE:
                case DATA_BASE_TYPE_OCEANBASE_MYSQL:
                case DATA_BASE_TYPE_GOLDEN:
                case GAUSSDB_ORACLE:
                    mySqlExpain(dbRoute, sql, dbInstance);
                    break;
                case DATA_BASE_TYPE_MD:
                    dmExplain(dbRoute, sql, dbInstance);
                    break;
                case DATA_BASE_TYPE_SQLSERVER:
                default:
                    throw new KDBizException(unknownDbType(dbtype));

            }

            informationBuilder.append(ENTER_LINE)
                .append(ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5", BOS_BASE_FORMPLUGIN,
                    new Object[0]))
                .append(ENTER_LINE);
        }
        catch (Exception e) {
            // Rewraps keeping only the message, which already has the filtering applied in
            // selectExecuteQuery.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Localized "unhandled database type" message with the type code filled in.
     */
    private static String unknownDbType(String dbType) {
        return String.format(ResManager.loadKDString("未处理该数据库类型：%s", "SQLQueryAnalyzerPlugin_16",
            BOS_BASE_FORMPLUGIN, new Object[0]), dbType);
    }

    /**
     * Prefixes "EXPLAIN FOR" and shows the output through selectExecuteQuery like any query.
     */
    private void dmExplain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
        // 查询执行计划
        sql = "EXPLAIN FOR " + sql;
        selectExecuteQuery(dbRoute, dbInstance, sql);
    }

    /**
     * Only DATA_BASE_TYPE_MYSQL is screened; every other type returns false.
     */
    private boolean checkSqlInjection(String dbType, String sql) {
        if (DATA_BASE_TYPE_MYSQL.equals(dbType)) {
            return mysqlSqlInjection(sql);
        }
        return false;
    }

    /**
     * True when the lowercased text contains "updatexml".
     */
    private boolean mysqlSqlInjection(String sql) {
        sql = sql.toLowerCase();
        if (sql.contains("updatexml")) {
            return true;
        }
        return false;
    }

    private void oracleExpain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
        // 生成执行计划
        sql = PREFIX_DIALECT + "explain PLAN FOR " + sql;
        try {
            DB.execute(dbRoute, sql);
        }
        catch (Exception ex) {
            throw new KDBizException(filterSensitiveInfo(ex, dbInstance));
        }

        // 查询执行计划
        sql = "SELECT * FROM table(dbms_xplan.display)";
        selectExecuteQuery(dbRoute, dbInstance, sql);
    }

    /**
     * Prefixes "explain " and runs the result as a query.
     */
    private void mySqlExpain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
        // 查询执行计划
        sql = "explain " + sql;
        selectExecuteQuery(dbRoute, dbInstance, sql);
    }

    /**
     * Treats the statement text as a table name. It rejects names with inner spaces, wraps the
     * name as "select 1 from <name>" for the system-table check, then builds the column query,
     * runs it once and opens a structure page. Failures are rethrown with sensitive details
     * removed.
     */
    private void getTableStructure(DBRoute dbRoute, String tableName, DBInstance dbInstance)
            throws KDBizException {
        checkSqlIsEmpty(tableName);
        String checkSystemTable = "select 1 from " + tableName;
        checkSqlHaveSystemTable(checkSystemTable, dbInstance);

        try {
            List<Object> paramList = new ArrayList<>(10);
            String dbtype = dbInstance.getDbtype();
            String sql = tableDefinitionSql(tableName, dbInstance.getDBInsatnce(), dbtype, paramList);
            selectDBbySql(dbRoute, sql, dbtype, paramList);
            createNewResultPage(showTab++, dbRoute, sql, dbtype, tableName, paramList);
            informationBuilder.append(ENTER_LINE)
                .append(ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5", BOS_BASE_FORMPLUGIN,
                    new Object[0]))
                .append(ENTER_LINE);
        }
        catch (Exception e) {
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        }
    }

    /**
     * Builds a native dictionary query listing a table's columns for the given type, appending
     * bind values to paramList in placeholder order. Names are upper-cased for user_tab_columns
     * lookups, lower-cased for pg_class lookups and left unchanged for information_schema lookups.
     * Unknown types throw the unhandled-type message.
     */
    private String tableDefinitionSql(String tableName, String dbInstance, String dbType, List<Object> paramList)
            throws KDBizException {
        String sql = "";
        if (DATA_BASE_TYPE_ORACLE.equals(dbType) || DATA_BASE_TYPE_VASTBASE.equals(dbType) || DATA_BASE_TYPE_OCEANBASE_ORACLE.equals(dbType)) {
            // Oracle/vastbase数据库指定表的列信息 OceanBaseOracle
            String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
            String from = "from user_tab_columns t, user_col_comments c ";
            String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
            String orderBy = "order by t.COLUMN_ID";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            paramList.add(tableName.toUpperCase());
        } else if (DATA_BASE_TYPE_POST_GRE_SQL.equals(dbType) || GAUSSDB_ORACLE.equals(dbType)) {
            // 表定义SQL,PostgreSQL数据库指定表的列信息
            String select = "SELECT a.attnum,a.attname AS field,t.typname AS type,a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
            String from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
            String where = "WHERE c.relname = ? and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid ";
            String orderBy = "ORDER BY a.attnum";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            paramList.add(tableName.toLowerCase());
        } else if (DATA_BASE_TYPE_MYSQL.equals(dbType) || DATA_BASE_TYPE_OCEANBASE_MYSQL.equals(dbType) || DATA_BASE_TYPE_GOLDEN.equals(dbType) ) {
            // MYSQl
            String select = "SELECT TABLE_NAME ,COLUMN_NAME ,COLUMN_TYPE ,IS_NULLABLE ,COLUMN_KEY ,COLUMN_DEFAULT ,NUMERIC_PRECISION ,NUMERIC_SCALE ,CHARACTER_SET_NAME ,COLLATION_NAME ,COLUMN_COMMENT,TABLE_SCHEMA ";
            String from = "FROM information_schema.COLUMNS ";
            String where = "WHERE TABLE_SCHEMA= ? AND TABLE_NAME= ? ";
            sql = PREFIX_DIALECT + select + from + where;
            // Order matters: the instance name fills the first "?" (TABLE_SCHEMA) and the table
            // name the second.
            paramList.add(dbInstance);
            paramList.add(tableName);
        } else if (DATA_BASE_TYPE_MD.equals(dbType)) {
            // 达梦
            String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
            String from = "from user_tab_columns t, user_col_comments c ";
            String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
            String orderBy = "order by t.COLUMN_ID";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            paramList.add(tableName.toUpperCase());
        } else if (DATA_BASE_TYPE_SQLSERVER.equals(dbType)) {
            // SQLServer
            String select = "select TABLE_NAME ,COLUMN_NAME ,TABLE_CATALOG ,TABLE_SCHEMA ,ORDINAL_POSITION ,COLUMN_DEFAULT ,IS_NULLABLE ,DATA_TYPE ,CHARACTER_MAXIMUM_LENGTH ,CHARACTER_OCTET_LENGTH ,NUMERIC_PRECISION ,NUMERIC_PRECISION_RADIX,NUMERIC_SCALE ,DATETIME_PRECISION ,CHARACTER_SET_CATALOG ,CHARACTER_SET_SCHEMA ,CHARACTER_SET_NAME ,COLLATION_CATALOG ,COLLATION_SCHEMA ,COLLATION_NAME,DOMAIN_CATALOG ,DOMAIN_SCHEMA ,DOMAIN_NAME ";
            String from = "from INFORMATION_SCHEMA.COLUMNS ";

            String where = "where table_name = ? ";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(tableName);
        } else if (DATA_BASE_TYPE_GAUSSDB.equals(dbType)) {
            // gauseDB
            sql = getLikePgTableSQL(tableName, paramList);
        } else if (DATA_BASE_TYPE_KINGBASE.equals(dbType)) {
            // kingbase
            sql = getLikePgTableSQL(tableName, paramList);
        } else if (DATA_BASE_TYPE_TDSQL.equals(dbType) || DATA_BASE_TYPE_TIDB.equals(dbType) || DATA_BASE_TYPE_GAUSSDB.equals(dbType)) {

            // tdsql、tidb
            String select = "SELECT TABLE_NAME ,COLUMN_NAME ,COLUMN_TYPE ,IS_NULLABLE ,COLUMN_KEY ,COLUMN_DEFAULT ,NUMERIC_PRECISION ,NUMERIC_SCALE ,CHARACTER_SET_NAME ,COLLATION_NAME ,COLUMN_COMMENT,TABLE_SCHEMA ";
            String from = "FROM information_schema.COLUMNS ";
            String where = "WHERE TABLE_SCHEMA= ? AND TABLE_NAME= ? ";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(dbInstance);
            paramList.add(tableName);
        } else if (DATA_BASE_TYPE_GBASE.equals(dbType)) {
            // gbase
            String select = "SELECT T.TABLE_NAME,T.COLUMN_NAME,T.DATA_TYPE,T.DATA_LENGTH_OCTET,DATA_PRECISION,NULLABLE,C.COMMENTS ";
            String from = "FROM USER_TAB_COLUMNS T INNER JOIN USER_COL_COMMENTS C ON T.TABLE_NAME = C.TABLE_NAME AND T.COLUMN_NAME = C.COLUMN_NAME ";
            String where = "WHERE T.TABLE_NAME = ? ";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(tableName.toUpperCase());
        } else if (DATA_BASE_TYPE_YAS.equals(dbType)) {
            // yasdb
            String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.COLUMN_ID,c.COMMENTS ";
            String from = "from user_tab_columns t, user_col_comments c ";
            String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
            String orderBy = "order by t.COLUMN_ID";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            paramList.add(tableName.toUpperCase());
        } else {
            throw new KDBizException(String.format(
                ResManager.loadKDString("未处理该数据库类型：%s", "SQLQueryAnalyzerPlugin_16", BOS_BASE_FORMPLUGIN, new Object[0]),
                dbType));
        }

        return sql;
    }

    /**
     * Column query over pg_class, pg_attribute and pg_type used by the GaussDB and Kingbase
     * branches; binds the lowercased table name.
     */
    private String getLikePgTableSQL(String table, List<Object> paramList) {
        String select = "SELECT a.attnum,a.attname AS field,t.typname AS type,a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
        String from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
        String where = "WHERE c.relname = ? and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid ";
        String orderBy = "ORDER BY a.attnum";
        paramList.add(table.toLowerCase());
        return PREFIX_DIALECT + select + from + where + orderBy;
    }

    /**
     * Same flow as getTableStructure, but it uses the index query and passes its bind values to
     * both the check run and the result page.
     */
    private void getTableIndex(DBRoute dbRoute, String tableName, DBInstance dbInstance)
            throws KDBizException {
        checkSqlIsEmpty(tableName);
        String checkSystemTable = "select 1 from " + tableName;
        checkSqlHaveSystemTable(checkSystemTable, dbInstance);

        try {
            String dbtype = dbInstance.getDbtype();
            List<Object> paramList = new ArrayList<>(1);
            String sql = getTableIndexSql(dbtype, tableName, paramList);
            selectDBbySql(dbRoute, sql, dbtype, paramList);
            createNewResultPage(showTab++, dbRoute, sql, dbtype, tableName, paramList);
            informationBuilder.append(ENTER_LINE)
                .append(ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5", BOS_BASE_FORMPLUGIN,
                    new Object[0]))
                .append(ENTER_LINE);
        }
        catch (Exception e) {
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        }
    }

    /**
     * Picks the index query per type. The MySQL-like types put the quoted name into "show index
     * from" because an identifier cannot be bound. The other types bind the name, upper-cased for
     * dictionary views and lower-cased for pg_indexes.
     */
    private String getTableIndexSql(String dbType, String tableName, List<Object> paramList) {
        String sql;
        switch (dbType) {
            case DATA_BASE_TYPE_ORACLE:
            case DATA_BASE_TYPE_VASTBASE:
            case DATA_BASE_TYPE_YAS:
            case DATA_BASE_TYPE_OCEANBASE_ORACLE:
                sql = getOracleTableIndexSQL(tableName, paramList);
                break;
            case DATA_BASE_TYPE_POST_GRE_SQL:
            case DATA_BASE_TYPE_GBASE:
            case DATA_BASE_TYPE_GAUSSDB:
            case DATA_BASE_TYPE_KINGBASE:
            case GAUSSDB_ORACLE:
                sql = getLikePgIndexSQL(tableName, paramList);
                break;
            case DATA_BASE_TYPE_TDSQL:
            case DATA_BASE_TYPE_TIDB:
            case DATA_BASE_TYPE_MYSQL:
            case DATA_BASE_TYPE_OCEANBASE_MYSQL:
            case DATA_BASE_TYPE_GOLDEN:
                sql = PREFIX_DIALECT + "show index from " + quoteMySqlIdentifier(tableName);
                break;
            case DATA_BASE_TYPE_SQLSERVER:
                // sp_helpindex gets the table name as its bound argument.
                sql = PREFIX_DIALECT + "exec sp_helpindex ?";
                paramList.add(tableName);
                break;
            case DATA_BASE_TYPE_MD:
                sql = getDMTableIndexSql(tableName, paramList);
                break;
            default:
                throw new KDBizException(unknownDbType(dbType));
        }
        return sql;
    }

    /**
     * Joins user_indexes with user_ind_columns for one upper-cased table, unique indexes first.
     */
    private static String getDMTableIndexSql(String tableName, List<Object> paramList) {
        // 达梦表索引SQL,达梦数据库指定表的索引信息
        String select = "select a.TABLE_NAME,a.UNIQUENESS,a.index_name,b.COLUMN_NAME,b.COLUMN_POSITION,b.COLUMN_LENGTH,b.DESCEND,a.index_type,a.TABLE_TYPE,a.table_owner,a.last_analyzed ";
        String from = "from user_indexes a ,user_ind_columns b ";
        String where = "where a.table_name=b.table_name and a.index_name = b.index_name and a.table_name = ? order by a.uniqueness desc";
        paramList.add(tableName.toUpperCase());
        return PREFIX_DIALECT + select + from + where;
    }

    /**
     * Same query as getDMTableIndexSql, used for the Oracle-style types.
     */
    private static String getOracleTableIndexSQL(String tableName, List<Object> paramList) {
        // Oracle/vastdb数据库指定表的索引信息
        String select = "select a.TABLE_NAME,a.UNIQUENESS,a.index_name,b.COLUMN_NAME,b.COLUMN_POSITION,b.COLUMN_LENGTH,b.DESCEND,a.index_type,a.TABLE_TYPE,a.table_owner,a.last_analyzed ";
        String from = "from user_indexes a ,user_ind_columns b ";
        String where = "where a.table_name=b.table_name and a.index_name = b.index_name and a.table_name = ? order by a.uniqueness desc";
        paramList.add(tableName.toUpperCase());
        return PREFIX_DIALECT + select + from + where;
    }

    /**
     * Lists rows of pg_indexes for the lowercased table name.
     */
    private String getLikePgIndexSQL(String table, List<Object> paramList) {
        // 与PostgreSQL类似的数据库，指定表的索引信息
        String select = "select * ";
        String from = "from pg_indexes ";
        String where = "where tablename= ?";
        paramList.add(table.toLowerCase());
        return PREFIX_DIALECT + select + from + where;
    }

    /**
     * Backtick-quotes each dot-separated part and doubles any embedded backtick: "db.t`x" becomes
     * "`db`.`t``x`". The -1 limit keeps empty parts, so "t." gives "`t`.``".
     */
    private static String quoteMySqlIdentifier(String name) {
        String[] parts = name.trim().split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return sb.toString();
    }

    /**
     * Checks that the trimmed name contains no inner space, so "t_a b" fails. On failure it writes
     * the message to the information area and points activation at the info tab before throwing.
     */
    private void checkSqlIsEmpty(String tableName) throws KDBizException {
        if (tableName.trim().indexOf(" ") != -1) {
            informationBuilder.append(ResManager.loadKDString("表名不正确。", "SQLQueryAnalyzerPlugin_17",
                BOS_BASE_FORMPLUGIN, new Object[0])).append(ENTER_LINE);

            String info = informationBuilder.toString();
            getModel().setValue(INFOMATION_TEXTAREA, info);
            this.getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            throw new KDBizException(String.format(ResManager.loadKDString("%s表名不正确。", "SQLQueryAnalyzerPlugin_28",
                BOS_BASE_FORMPLUGIN, new Object[0]), tableName));
        }
    }

    /**
     * Adds the system-table message to the log before throwing, so it appears in the information
     * area as well as in the caller's error tab.
     */
    private void checkSqlHaveSystemTable(String selectSql, DBInstance dbInstance) throws KDBizException {
        if (selectSystemTable(selectSql, dbInstance.getDbtype())) {
            informationBuilder.append(ResManager.loadKDString("查询语句中包含数据库系统自带的表，查询语句禁止执行。",
                    "SQLQueryAnalyzerPlugin_8", BOS_BASE_FORMPLUGIN, new Object[0]))
                .append(ENTER_LINE);
            throw new KDBizException(ResManager.loadKDString("查询语句中包含数据库系统自带的表，查询语句禁止执行。",
                    "SQLQueryAnalyzerPlugin_8", BOS_BASE_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Runs the statement, after changeToKSqlLimit, under a 60-second timeout inside an RW context
     * named "ksql_query_function". The handler reads only the first row, so the call serves to
     * surface database errors. A KDException with code bos.sQLRWTimeOut becomes the localized
     * timeout message, and any other KDException becomes "ErrorCode:" plus its message.
     */
    private void selectDBbySql(DBRoute dbRoute, String sql, String dbtype, List<Object> paramList) throws KDBizException {
        sql = changeToKSqlLimit(sql, dbtype);

        try (QueryTimeout q = DB.timeout(TIME_OUT);
            RWContext ctx = DB.rw().create("ksql_query_function")) {
            if (CollectionUtils.isEmpty(paramList)) {
                DB.query(dbRoute, sql, ResultSet::next);
            } else {
                DB.query(dbRoute, sql, paramList.toArray(), ResultSet::next);
            }
        }
        catch (KDException e) {
            log.warn(e);
            // The error code is compared through its string form.
            if (e.getErrorCode() != null && e.getErrorCode().toString().equals("bos.sQLRWTimeOut")) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("查询超时%s秒，取消当前操作。", "SQLQueryAnalyzerPlugin_23", BOS_BASE_FORMPLUGIN, new Object[0]),
                    TIME_OUT));
            }
            throw new KDBizException("ErrorCode:" + e.getErrorCode() + ENTER_LINE + e.getMessage());
        }
    }

    // 注释/取消注释
    public void isAnnotated() {
        // Works on the whole editor text; an empty editor only writes the "no usable KSQL"
        // message. Otherwise the rewritten text replaces the editor content.
        IFormView formView = this.getView();
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12, BOS_BASE_FORMPLUGIN,
            new Object[0]);

        String ksqlStrs = getAllSQLText();
        if (ksqlStrs == null || "".equals(ksqlStrs)) {
            informationBuilder.append(noUseKsql);
            formView.showTipNotification(noUseKsql);
            getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
            return;
        }

        CodeEdit sqlCodeEditor = getControl(TEXTAREA_SQLAREA);
        // 获取被选中的sql
        String selectSql = sqlCodeEditor.getSelectionText();
        StringBuilder newSql = getAnnotatedSql(ksqlStrs, selectSql);
        CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
        sqlEditor.setText(newSql.toString());
    }

    private StringBuilder getAnnotatedSql(String ksqlStrs, String selectSql) {
        // 根据换行符进行分割
        String[] sqls = ksqlStrs.split("\\n");
        boolean isAnnotated = false;
        if (isAnnotated(sqls[0])) {
            isAnnotated = true;
        }
        StringBuilder newSql = new StringBuilder();
        // 用户选择了一段SQL
        if (StringUtils.isNotEmpty(selectSql)) {
            String newSelectSql;
            if (selectSql.contains("/*") && selectSql.contains("*/")) {
                newSelectSql = selectSql.replace("/*", "");
                newSelectSql = newSelectSql.replace("*/", "");
                ksqlStrs = ksqlStrs.replace(selectSql, newSelectSql);
            } else {
                newSelectSql = "/*" + selectSql + "*/";
                ksqlStrs = ksqlStrs.replace(selectSql, newSelectSql);
            }
            newSql.append(ksqlStrs);
        } else {
            // 用户没有选择一段SQL，直接注释所有SQL
            if (!isAnnotated) {
                for (int i = 0; i < sqls.length; ++i) {
                    // Two leading spaces are absorbed, so "  select" becomes "-- select" instead
                    // of "--   select".
                    if (sqls[i].length() >= 2 && sqls[i].substring(0, 2).equals("  ")) {
                        sqls[i] = "-- " + sqls[i].substring(2);
                    } else {
                        sqls[i] = "-- " + sqls[i];
                    }
                }
            }
            // 取消注释
            else {
                for (int i = 0; i < sqls.length; ++i) {
                    if (isAnnotated(sqls[i])) {
                        sqls[i] = deleteAnnotation(sqls[i]);
                    }
                }
            }
            for (int i = 0; i < sqls.length; ++i) {
                if (i == sqls.length - 1) {
                    newSql.append(sqls[i]);
                } else {
                    newSql.append(sqls[i]).append(ENTER_LINE);
                }
            }

        }
        return newSql;
    }

    /**
     * Removes the first "--". Lines longer than two characters get the first "-- " (or "--" when
     * none exists) replaced by two spaces, so "-- select" becomes "  select" again, and a bare
     * "--" becomes empty. Null passes through.
     */
    String deleteAnnotation(String line) {
        if (line == null) {
            return line;
        }
        // 长度大于2时用空格替换注释符，保持缩进
        if (isNeed2Replace(line)) {
            if (line.indexOf("-- ") > -1) {
                return line.replaceFirst("-- ", "  ");
            } else {
                return line.replaceFirst("--", "  ");
            }
        } else {
            return line.replaceFirst("--", "");
        }
    }

    /**
     * A length over 2 makes deleteAnnotation pad with spaces instead of deleting.
     */
    boolean isNeed2Replace(String line) {
        return line.length() > 2;
    }

    /**
     * True when the trimmed line starts with "--"; null gives false.
     */
    boolean isAnnotated(String line) {
        if (line == null) {
            return false;
        } else {
            return line.trim().startsWith("--");
        }
    }

    /**
     * Formats the whole editor text. oneCompleteSql strips comments and joins lines, then each
     * non-blank ";"-piece is formatted and ended with ";\n", so comments do not survive
     * formatting. Any formatter exception shows an error and leaves the editor unchanged.
     */
    public void formateSql() {
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12, BOS_BASE_FORMPLUGIN,
            new Object[0]);

        IFormView formView = this.getView();
        String sqlStrs = getAllSQLText();

        if (sqlStrs == null || sqlStrs.length() == 0) {
            informationBuilder.append(noUseKsql);
            formView.showTipNotification(noUseKsql);
            getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
            return;
        }

        sqlStrs = oneCompleteSql(sqlStrs);
        if (sqlStrs.length() == 0) {
            informationBuilder.append(noUseKsql);
            formView.showTipNotification(noUseKsql);
            return;
        }
        StringBuilder newSql = new StringBuilder();
        String[] sqls = sqlStrs.split(";");
        for (int i = 0; i < sqls.length; i++) {
            // 跳过空语句
            if (StringUtils.isBlank(sqls[i])) {
                continue;
            }
            try {
                String sqlLine = sqls[i].trim();
                newSql.append(getSqlFormatter(sqlLine)).append(";\n");
            }
            catch (Exception e) {
                formView.showErrorNotification(
                    ResManager.loadKDString("格式化失败。", "SQLQueryAnalyzerPlugin_19", BOS_BASE_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
        sqlEditor.setText(newSql.toString());
    }

    /**
     * Uses Hibernate's DDL formatter for text starting with create or alter and the basic
     * formatter for select, insert, delete or update, matching any case; anything else is returned
     * unchanged.
     */
    protected String getSqlFormatter(String sql)
    {
            if (sql.toLowerCase(Locale.ENGLISH).startsWith("create") || sql.toLowerCase(Locale.ENGLISH).startsWith("alter")) {
                return new DDLFormatterImpl().format(sql);
            }
            if (sql.toLowerCase(Locale.ENGLISH).startsWith("select") || sql.toLowerCase(Locale.ENGLISH).startsWith("insert")
                    || sql.toLowerCase(Locale.ENGLISH).startsWith("delete") || sql.toLowerCase(Locale.ENGLISH).startsWith("update")) {
                return new BasicFormatterImpl().format(sql);
            }
            return sql;
    }

    /**
     * Appends a generated "select <columns> \nfrom <table>;" statement to the editor text. Column
     * names come from column 2 of the same dictionary query that getTableStructure uses. Finding
     * no columns raises the "table not found" message, which the catch block rewraps with the
     * failure heading.
     */
    public void tableGenerateSelectSql(DBRoute dbRoute, String tableName, DBInstance dbInstance)
            throws KDBizException {
        checkSqlIsEmpty(tableName);
        String checkSystemTable = "select 1 from " + tableName;
        checkSqlHaveSystemTable(checkSystemTable, dbInstance);

        try {
            String dbtype = dbInstance.getDbtype();
            List<Object> paramList = new ArrayList<>(10);
            String sql = tableDefinitionSql(tableName, dbInstance.getDBInsatnce(), dbtype, paramList);
            // The overload without bind values is used when tableDefinitionSql added none.
            List<String> columns = CollectionUtils.isEmpty(paramList)
                ? DB.query(dbRoute, sql, SQLQueryAnalyzerPlugin::getQueryTableColumnResult)
                : DB.query(dbRoute, sql, paramList.toArray(), SQLQueryAnalyzerPlugin::getQueryTableColumnResult);

            StringBuilder fields = new StringBuilder();
            for (String field : columns) {
                fields.append(field).append(",");
            }

            if (fields.length() <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("表%s未查询到。", "SQLQueryAnalyzerPlugin_25",
                    BOS_BASE_FORMPLUGIN, new Object[0]), tableName));
            }

            String sqlStrs = getAllSQLText();
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            StringBuilder selectSql = new StringBuilder();
            selectSql.append(sqlStrs);
            selectSql.append(ENTER_LINE);
            // subSequence drops the trailing comma: columns a and b give "select a,b \nfrom t;".
            selectSql.append("select ").append(fields.subSequence(0, fields.length() - 1)).append(" \nfrom ")
                .append(tableName).append(";");
            sqlEditor.setText(selectSql.toString());

        }
        catch (Exception e) {
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        }

    }

    /**
     * Collects column 2 of every row; getFetchSize only sets the initial capacity.
     */
    private static List<String> getQueryTableColumnResult(ResultSet resultSet) throws SQLException {
        List<String> columns = new ArrayList<String>(resultSet.getFetchSize());
        while (resultSet.next()) {
            columns.add(resultSet.getString(2));
        }

        return columns;
    }

    /**
     * Any '*' in the statement turns dialect on; the field stays on for the later statements of
     * the run and is stored in their history rows.
     */
    void isUseDialectExcute(String sql) {
        if (sql.indexOf('*') > -1) {
            dialect = true;
        }
    }

    // 关闭页签
    @Override
    public void tabClose(TabCloseEvent event) {
        // Closes each closed tab's view if the session still has it, then sends one closeWindow
        // action listing all the tab keys. The ids stay in the PAGE_ID list, and resetExcute later
        // skips views it no longer finds.
        List<String> tabKeys = event.getTabKeys();

        List<Map<String, String>> tabListClose = new ArrayList<Map<String, String>>(10);
        for (String tabKey : tabKeys) {
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            if (formView != null) {
                formView.close();
            }
            HashMap<String, String> arg = new HashMap<String, String>();
            arg.put(PAGE_ID, tabKey);
            tabListClose.add(arg);
        }

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);

    }

    /**
     * When the route combo changes, reloads the table list of the new route (basedata when empty)
     * for autocomplete; a route with no matching instance is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (TEXT_DBROUTE.equalsIgnoreCase(name)) {

            IDataModel model = getModel();
            String dbRouteText = (String) model.getValue(TEXT_DBROUTE);

            DBRoute dbRoute = DBRoute.basedata;
            if (!StringUtils.isEmpty(dbRouteText)) {
                dbRoute = DBRoute.of(dbRouteText);
            }

            DBInstance dbInstance = getDbInstance(dbRoute);
            if (dbInstance != null) {
                String dbtype = dbInstance.getDbtype();
                getTableList(dbRoute, dbInstance, dbtype, dbRouteText);

            }
        }
    }

    /**
     * Gets a route's table names from the page cache, or else by querying with getTableListSql and
     * keeping only names starting with "t_" in any case; a non-empty result is cached under
     * tablelist_<route>. The route is also stored as dbRouteText for getHints. When names exist,
     * the editor is set for real-time hints with the keyword blacklist and given up to 200 names
     * plus the prefixes "t_" and "tk_".
     */
    private void getTableList(DBRoute dbRoute, DBInstance dbInstance, String dbtype, String dbRouteText) {
        // 获取数据库表余数据自动完成
        String key = String.format(TABLELISTCACHE, dbRouteText);
        boolean forceRefreshNode = getPageCache().getBigObject(key) != null;

        List<String> tableList = null;
        if (forceRefreshNode) {
            // 页面缓存
            String tableCache = getPageCache().getBigObject(key);
            tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
            getPageCache().put(TEXT_DB_ROUTE, dbRouteText);
        } else {
            try {
                //查询条件参数
                List<Object> params = new ArrayList<>(1);
                //拼接得到SQL
                String sql = getTableListSql(dbtype, dbInstance.getDBInsatnce(), params);
                log.info("获取数据库表列表sql: " + sql);
                if (!CollectionUtils.isEmpty(params)) {
                    // The two branches differ only in whether bind values are passed.
                    tableList = DB.query(dbRoute, sql, params.toArray(), resultSet -> {
                        List<String> tables = new ArrayList<String>(resultSet.getFetchSize());
                        while (resultSet.next()) {
                            String table = resultSet.getString(1);
                            if (StringUtils.isNotBlank(table) && table.toLowerCase(Locale.ENGLISH).indexOf("t_") == 0) {
                                tables.add(resultSet.getString(1));
                            }
                        }
                        return tables;
                    });
                } else {
                    tableList = DB.query(dbRoute, sql, resultSet -> {
                        List<String> tables = new ArrayList<String>(resultSet.getFetchSize());
                        while (resultSet.next()) {
                            String table = resultSet.getString(1);
                            if (StringUtils.isNotBlank(table) && table.toLowerCase(Locale.ENGLISH).indexOf("t_") == 0) {
                                tables.add(resultSet.getString(1));
                            }
                        }
                        return tables;
                    });
                }

                if (!CollectionUtils.isEmpty(tableList)) {
                    // Empty results are not cached, so the next call queries again.
                    getPageCache().putBigObject(key, SerializationUtils.toJsonString(tableList));
                    getPageCache().put(TEXT_DB_ROUTE, dbRouteText);
                }
            }
            catch (Exception e) {
                // Query errors, including running the empty SQL returned for unknown types, are
                // only logged and leave no hints.
                log.warn("getTableList error " + e);
            }
        }
        if (tableList == null || tableList.isEmpty()) {
            return;
        }

        List<Map<String, Object>> tableHints = getTableNameFilter(tableList);

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> configMap = new HashMap<String, Object>(4);
        configMap.put("k", TEXTAREA_SQLAREA);
        configMap.put("realTimeGetHint", true);
        configMap.put(AUTO_COMPLETE, true);
        configMap.put("keyWords", setBlacklist());
        clientViewProxy.addAction("u", configMap);

        Map<String, Object> dataMap = new HashMap<String, Object>(2);
        dataMap.put("code", tableHints.toArray());
        dataMap.put(AUTO_COMPLETE, true);
        dataMap.put("prefix", setHints().toArray());

        clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, "setHints", new Object[] {dataMap});
    }

    /**
     * Stops at the first blank or non-"t_" name or at TABLE_LIMIT entries, so the order of the
     * input list matters.
     */
    private List<Map<String, Object>> getTableNameFilter(List<String> tableList) {
        List<Map<String, Object>> tableHints = new ArrayList<Map<String, Object>>(tableList.size());
        for (String tableName : tableList) {
            Map<String, Object> hint = new HashMap<String, Object>(1);
            if (!StringUtils.isNotBlank(tableName)
                || tableName.toLowerCase(Locale.ENGLISH).indexOf("t_") != 0
                || tableHints.size() >= TABLE_LIMIT) {
                break;
            }
            hint.put("name", tableName);
            tableHints.add(hint);
        }

        return tableHints;
    }

    // 查询获取所有表名SQL
    private String getTableListSql(String dbType, String dbInstance, List<Object> params) {
        // Native query listing table names per type; the MySQL-like branch binds the instance name
        // as table_schema. The first branch reads KSQL_USERTABLES without the dialect hint, and
        // unknown types get an empty string.
        String sql = "";
        String select = "";
        switch (dbType) {
            case DATA_BASE_TYPE_ORACLE:
            case DATA_BASE_TYPE_VASTBASE:
            case DATA_BASE_TYPE_OCEANBASE_ORACLE:
            case DATA_BASE_TYPE_GBASE:
                sql = "SELECT TABLE_NAME FROM KSQL_USERTABLES";
                break;
            case DATA_BASE_TYPE_POST_GRE_SQL:
            case DATA_BASE_TYPE_GAUSSDB:
            case DATA_BASE_TYPE_KINGBASE:
            case GAUSSDB_ORACLE:
                select = "select tablename from pg_tables order by tablename ";
                sql = PREFIX_DIALECT + select;
                break;
            case DATA_BASE_TYPE_MYSQL:
            case DATA_BASE_TYPE_TDSQL:
            case DATA_BASE_TYPE_TIDB:
            case DATA_BASE_TYPE_OCEANBASE_MYSQL:
            case DATA_BASE_TYPE_GOLDEN:
                params.add(dbInstance);
                select = "select table_name from information_schema.tables where table_schema= ?";
                sql = PREFIX_DIALECT + select;
                break;
            case DATA_BASE_TYPE_SQLSERVER:
            case DATA_BASE_TYPE_MD:
                select = "select table_name from information_schema.tables ";
                sql = PREFIX_DIALECT + select;
                break;
            case DATA_BASE_TYPE_YAS:
                select = "SELECT TABLE_NAME FROM ALL_TABLES ";
                sql = PREFIX_DIALECT + select;
                break;
            default:
                break;
        }
        return sql;
    }

    /**
     * Keywords sent to the editor under "keyWords" along with the hint configuration.
     */
    private Map<String, Object> setBlacklist() {
        List<String> blacklist = new ArrayList<String>(5);
        blacklist.add("DROP");
        blacklist.add("DELETE");
        blacklist.add("UPDATE");
        blacklist.add("INSERT");
        blacklist.add("CREATE");
        Map<String, Object> blacklistMap = new HashMap<String, Object>(1);
        blacklistMap.put("blacklist", blacklist);
        return blacklistMap;
    }

    /**
     * Prefixes sent with the table hints under "prefix".
     */
    private List<String> setHints() {
        List<String> hintsList = new ArrayList<>(2);
        hintsList.add("t_");
        hintsList.add("tk_");
        return hintsList;
    }

    /**
     * Answers the editor's custom-hint request. word["word"] holds lists of table names, and each
     * name is looked up for its columns; the result, one entry per table with its columns under
     * "child", is pushed through updateHints. No instance, no names or no hints means nothing is
     * sent.
     */
    @Override
    public void customHints(Map<String, Object> word) {
        IDataModel model = getModel();
        String dbRouteText = (String) model.getValue(TEXT_DBROUTE);

        DBRoute dbRoute = DBRoute.basedata;
        if (!StringUtils.isEmpty(dbRouteText)) {
            dbRoute = DBRoute.of(dbRouteText);
        }

        DBInstance dbInstance = getDbInstance(dbRoute);
        if (dbInstance == null) {
            return;
        }
        String dbtype = dbInstance.getDbtype();
        List<Object> tableNames = (List<Object>) word.get("word");
        if (CollectionUtils.isEmpty(tableNames)) {
            return;
        }

        List<Map<String, Object>> tableHints = getTableColumns(tableNames, dbRoute, dbInstance, dbtype);

        if (CollectionUtils.isEmpty(tableHints)) {
            return;
        }

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> configMap = new HashMap<String, Object>(1);
        configMap.put("k", TEXTAREA_SQLAREA);
        clientViewProxy.addAction("u", configMap);

        Map<String, Object> dataMap = new HashMap<String, Object>(2);
        dataMap.put("code", tableHints);
        dataMap.put(AUTO_COMPLETE, true);
        clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, UPDATE_HINTS, new Object[] {dataMap});

    }

    /**
     * Suggests table names while typing, once the input contains "t_". The cached list for the
     * route last stored under dbRouteText is filtered case-insensitively by the input with every
     * "t_" removed, sorted shortest first and cut to 50. Input "t_bd_" filters by "bd_", and input
     * "t_" filters by "" and matches every cached name.
     */
    @Override
    public void getHints(Map<String, Object> word) {
        if (CollectionUtils.isEmpty(word)) {
            return;
        }
        String tableName = word.get("userInput").toString();
        if (tableName.indexOf("t_") < 0) {
            return;
        }
        String dbRouteText = getPageCache().get(TEXT_DB_ROUTE);
        String key = String.format(TABLELISTCACHE, dbRouteText);
        boolean forceRefreshNode = getPageCache().getBigObject(key) != null;
        if (!forceRefreshNode) {
            return;
        }
        // 页面缓存
        String tableCache = getPageCache().getBigObject(key);
        List<String> tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
        if (CollectionUtils.isEmpty(tableList)) {
            return;
        }

        List<String> shardsList = tableList.stream().filter(
            f -> f.toLowerCase(Locale.ENGLISH).contains(tableName.toLowerCase(Locale.ENGLISH).replaceAll("t_", "")))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(shardsList)) {
            return;
        }

        // Orders by length only; names of equal length keep their filtered order because List.sort
        // is stable.
        shardsList.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return 1;
                }
                if (o1.length() == o2.length()) {
                    return 0;
                }
                if (o1.length() < o2.length()) {
                    return -1;
                }
                return 0;
            }
        });

        // 最多显示50个
        if (shardsList.size() > LIMIT_TALBE_SIZE) {
            shardsList = shardsList.subList(0, LIMIT_TALBE_SIZE);
        }

        List<Map<String, Object>> tableHints = new ArrayList<Map<String, Object>>(shardsList.size());
        for (String name : shardsList) {
            Map<String, Object> hint = new HashMap<String, Object>(1);
            hint.put("name", name);
            tableHints.add(hint);
        }

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> configMap = new HashMap<String, Object>(2);
        configMap.put("key", TEXTAREA_SQLAREA);
        configMap.put("methodname", UPDATE_HINTS);
        clientViewProxy.addAction("u", configMap);

        Map<String, Object> dataMap = new HashMap<String, Object>(3);
        dataMap.put("dynamicHints", tableHints.toArray());
        dataMap.put(AUTO_COMPLETE, true);
        dataMap.put("userInput", tableName);
        clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, UPDATE_HINTS, new Object[] {dataMap});

    }

    /**
     * Flattens the nested name lists, then for each non-blank name adds a hint entry and attaches
     * its columns as "child" when they can be read. A lookup failure is logged and leaves that
     * table without children.
     */
    private List<Map<String, Object>> getTableColumns(List<Object> tableNames, DBRoute dbRoute, DBInstance dbInstance,
        String dbtype) {
        List<Map<String, Object>> tableHints = new ArrayList<Map<String, Object>>(8);
        List<String> names = new ArrayList<>(8);
        // Each element of word["word"] is cast to a list; names are taken with toString.
        for (Object objects : tableNames) {
            List<Object> tables = (List<Object>) objects;
            for (Object name : tables) {
                names.add(name.toString());
            }
        }

        if (CollectionUtils.isEmpty(names)) {
            return tableHints;
        }

        for (String tableName : names) {
            try {
                if (StringUtils.isBlank(tableName)) {
                    continue;
                }
                Map<String, Object> nameMap = new HashMap<String, Object>(8);
                nameMap.put("name", tableName);
                tableHints.add(nameMap);
                List<Map<String, Object>> columnsList = getDateBaseTableColumns(dbRoute, tableName, dbInstance, dbtype);
                if (!CollectionUtils.isEmpty(columnsList)) {
                    nameMap.put("child", columnsList);
                }
            }
            catch (Exception e) {
                log.warn("sql customHints " + e.getMessage(), e);
            }
        }
        return tableHints;
    }

    /**
     * Fills childList with the column-2 value of each row of the dictionary query from inside the
     * result handler; the list the handler returns is always empty and is ignored.
     */
    private List<Map<String, Object>> getDateBaseTableColumns(DBRoute dbRoute, String tableName,
        DBInstance dbInstance, String dbtype) throws KDBizException {
        List<Map<String, Object>> childList = new ArrayList<>();
        List<Object> paramList = new ArrayList<>(10);
        String sql = tableDefinitionSql(tableName, dbInstance.getDBInsatnce(), dbtype, paramList);
        if (CollectionUtils.isEmpty(paramList)) {
            DB.query(dbRoute, sql, resultSet -> {
                List<String> fids = new ArrayList<String>(resultSet.getFetchSize());
                while (resultSet.next()) {
                    Map<String, Object> columnsMap = new HashMap<String, Object>(1);
                    columnsMap.put("name", resultSet.getString(2));
                    childList.add(columnsMap);
                }
                return fids;
            });
        } else {
            DB.query(dbRoute, sql, paramList.toArray(), resultSet -> {
                List<String> fids = new ArrayList<String>(resultSet.getFetchSize());
                while (resultSet.next()) {
                    Map<String, Object> columnsMap = new HashMap<String, Object>(1);
                    columnsMap.put("name", resultSet.getString(2));
                    childList.add(columnsMap);
                }
                return fids;
            });
        }
        return childList;
    }

    // KSQL执行时给查询语句加上行数限制
    private String changeToKSqlLimit(String sql, String dbtype) {
        // Only KSQL runs ("1") are limited; every other executetype passes the text through
        // unchanged.
        if (!executetype.equals("1")) {
            return sql;
        }

        try {
            // Text containing "count(1)" or "count(*)" in exactly that lowercase form stays
            // unlimited; otherwise TransUtil adds a 1000-row limit. If that fails and the text has
            // '*', changeToSqlLimit tries the native route.
            if (!sql.contains("count(1)") && !sql.contains("count(*)")) {
                sql = TransUtil.changeToKSqlLimit(sql, LINE_NUM);
            }
        }
        catch (Exception e1) {
            log.warn("ksql add limit error " + e1.getMessage(), e1);
            if (sql.indexOf('*') > -1) {
                sql = changeToSqlLimit(sql, dbtype, executetype);
            }
        }
        log.debug("selectDBbySql sql " + sql + " dbtype: " + dbtype);
        return sql;
    }

    // sql语句值加limit处理
    private String changeToSqlLimit(String sql, String dbtype, String executetype) {
        // These guards repeat the caller's conditions: blank sql, no '*', a blank type or a
        // non-KSQL run returns the input unchanged.
        if (StringUtils.isBlank(sql) || !(sql.indexOf('*') > -1) || StringUtils.isBlank(dbtype)
            || !executetype.equals("1")) {
            return sql;
        }
        try {
            sql = oneCompleteSql(sql);
            sql = sql.replace("*", SQL_PLACE_HOLDER);
            sql = TransUtil.changeToKSqlLimit(sql, LINE_NUM);
            sql = execTransKSQL(sql, Integer.parseInt(changeDBType(dbtype)));
            sql = sql.replace(SQL_PLACE_HOLDER, "*");
            sql = PREFIX_DIALECT + sql;
        }
        catch (Exception e) {
            log.warn("sql add limit error " + e.getMessage(), e);
            return sql;
        }
        return sql;
    }

    /**
     * Maps platform type codes to translator codes; a code without a case passes through
     * unchanged, so DATA_BASE_TYPE_TIDB "19" stays "19".
     */
    private String changeDBType(String dbtype) {
        String kSqlDbType = "5";
        switch (dbtype) {
            case DATA_BASE_TYPE_ORACLE:
                kSqlDbType = "2";
                break;
            case DATA_BASE_TYPE_POST_GRE_SQL:
                kSqlDbType = "5";
                break;
            case DATA_BASE_TYPE_MYSQL:
            case "7":
                kSqlDbType = "6";
                break;
            case DATA_BASE_TYPE_MD:
                kSqlDbType = "11";
                break;
            case "4":
                kSqlDbType = "12";
                break;
            case "5":
                kSqlDbType = "13";
                break;
            case DATA_BASE_TYPE_SQLSERVER:
                kSqlDbType = "3";
                break;
            default:
                kSqlDbType = dbtype;
                break;
        }
        return kSqlDbType;
    }

}
