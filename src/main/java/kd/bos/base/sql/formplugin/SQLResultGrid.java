/*
 * Runs a SQL statement handed to the form through its custom parameters and shows the result in
 * the entryentity grid. afterBindData starts handleBusinessLogic, which runs the query through
 * getData and getQueryResultList, adds field display names, checks the size, caches the result per
 * page and then pushes column definitions and rows to the client. The same columnList is filled by
 * getQueryResultList and renamed in place by getFieldDisplayName before the grid is built. Every
 * row is laid out as two index values (rk, then sequence) followed by one value per result column,
 * and getCommentIndex, getDataIndex and createColumns all rely on that offset of two.
 */
package kd.bos.base.sql.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.QueryTimeout;

import org.jetbrains.annotations.NotNull;

public class SQLResultGrid extends AbstractFormPlugin {
    /**
     * Passed to DB.timeout around each query run by getData.
     */
    private static final int TIME_OUT = 60;
    private static final String FSEQ_NAME = "fseqName";
    private static final String TABLE_KEY_ENTRYENTITY = "entryentity";
    /**
     * Page size reported to the grid; with the 1000-row cap this gives at most 20 pages.
     */
    private static final int PAGE_ROW = 50;
    /**
     * The public keys below name entries in the form's custom parameters or in the grid payload.
     */
    public static final String COLUMN_LIST = "columnList";
    public static final String DATA_LIST = "dataList";
    public static final String INDEX = "index";
    public static final String DBROUTE = "dbRoute";
    public static final String SQL = "sql";
    public static final String PARAMS = "params";
    public static final String IS_TABLE_STRUCTURE = "iSTableStructure";
    public static final String TABLE_NAME = "tableName";
    public static final String IS_SELECT = "iSSelect";
    private static final String DATA_INDEX = "dataIndex";
    private static final String HEADER = "header";
    /**
     * Shown instead of the real value for any column named in DataBaseSystemTableInfo's table
     * column map.
     */
    private static final String SQL_SECRET = "******";

    private static final Log log = LogFactory.getLog(SQLResultGrid.class);

    /**
     * Works only after binding, because it reads the show parameters and sends actions through the
     * view.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleBusinessLogic();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Does nothing unless a dbRoute value is present and the sql parameter is a String.
     */
    private void handleBusinessLogic() {
        Object dbRouteObject = getView().getFormShowParameter().getCustomParams().get(DBROUTE);
        Object sqlObject = getView().getFormShowParameter().getCustomParams().get(SQL);
        Object paramsObj = getView().getFormShowParameter().getCustomParams().get(PARAMS);

        if (dbRouteObject != null && sqlObject instanceof String) {
            String dbRouteText = (String) dbRouteObject;
            String sql = (String) sqlObject;

            // An empty route text falls back to the basedata route.
            DBRoute dbRoute = DBRoute.basedata;
            if (!StringUtils.isEmpty(dbRouteText)) {
                dbRoute = DBRoute.of(dbRouteText);
            }

            List<Column> columnList = new ArrayList<>(16);
            // getData fills columnList from the result metadata as a side effect, so columnList is
            // only ready after this call.
            List<List<Object>> dataList = getData(dbRoute, sql, columnList, paramsObj);
            // The return value is ignored because rows and column names are changed in place.
            getFieldDisplayName(dataList, columnList, sql);

            String pageId = this.getView().getPageId();
            try {
                // Stops before caching when the rows would exceed the byte budget; that check has
                // already shown the notification.
                if (validateDataIsBeyondMaxSize(dataList)) {
                    return;
                }
                // Keys carry the page id, so each open page keeps its own copy of the result.
                getPageCache().putBigObject("columnlist_" + pageId, SerializationUtils.toJsonString(columnList));
                getPageCache().putBigObject("datalist_" + pageId, SerializationUtils.toJsonString(dataList));
            } catch (KDException e) {
                log.error("SQLResultGrid handleBusinessLogic error redisCacheOverMaxSize:", e);
                if ((null != e.getErrorCode())
                        && (BosErrorCode.redisCacheOverMaxSize.getCode()).equals(e.getErrorCode().getCode())){
                    this.getView().showErrorNotification(ResManager.loadKDString("查询数据过多，请添加数据过滤条件。"
                            , "SQLResultGrid_1", "bos-base-formplugin"));
                    return;
                }
            } catch (Exception e) {
                log.error("SQLResultGrid handleBusinessLogic error:", e);
                this.getView().showErrorNotification(ResManager.loadKDString("查询数据过多，请添加数据过滤条件。"
                        , "SQLResultGrid_1", "bos-base-formplugin"));
                return;
            }

            // getColumnList builds a new list on each call, so both calls see the same names.
            createGrid(getColumnList(columnList), TABLE_KEY_ENTRYENTITY);
            setGridData(getColumnList(columnList), dataList);
        }

    }

    /**
     * Adds the UTF-8 byte length of every cell, the two index values included, to any size already
     * recorded for the thread under CACHE_ACCESS_SIZE. It checks after each cell so it stops
     * early; for example, a cell holding three Chinese characters adds 9 bytes.
     */
    private boolean validateDataIsBeyondMaxSize(List<List<Object>> dataList) {
        Object size = ThreadTruck.get("CACHE_ACCESS_SIZE");
        long totalSize = 0;

        if (null != size) {
            totalSize += (long) size;
        }

        long maxTotalSize = getMaxTotalSize();

        for (List<Object> columnStrList : dataList) {
            for (Object columnStr : columnStrList) {
                if (null != columnStr) {
                    totalSize += columnStr.toString().getBytes(StandardCharsets.UTF_8).length;
                }

                if (totalSize >= maxTotalSize) {
                    this.getView().showErrorNotification(ResManager.loadKDString("查询结果占用内存过多，请添加数据过滤条件，减少查询行数或字段。"
                            , "SQLResultGrid_2", "bos-base-formplugin"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Half the redis total-size limit from the system property, so the default 52428800 gives
     * 26214400 bytes.
     */
    private static long getMaxTotalSize() {
        return Long.getLong("redisCache.limit.totalSize", 52428800L) / 2L;
    }

    /**
     * 获取数据库字目段备注
     *
     * @param dataList   ksql执行结果集
     * @param columnList ksql结果的列对象集合
     * @param sql        ksql语句
     * @return 构造好备注的结果集
     */
    private List<List<Object>> getFieldDisplayName(List<List<Object>> dataList, List<Column> columnList, String sql) {
        //获取是否为表结构
        Object iSTableStructure = getView().getFormShowParameter().getCustomParams().get(IS_TABLE_STRUCTURE);
        //获取表名称
        Object tableNameObj = getView().getFormShowParameter().getCustomParams().get(TABLE_NAME);
        //是否为select *
        Object iSSelect = getView().getFormShowParameter().getCustomParams().get(IS_SELECT);

        // Table-structure mode: only whether the flag is present is checked, not its value, and
        // the comment is written into each row.
        if (iSTableStructure != null && tableNameObj != null) {
            String tableName = (String) tableNameObj;
            List<String> tableNameList = new ArrayList<>(1);
            tableNameList.add(tableName.toLowerCase(Locale.ENGLISH));
            Map<String, String> tableFieldDisplayNameMap = getFieldDisplayName(tableNameList);
            // Only row positions 0 to 3 are tried, and positions 0 and 1 hold Integer indexes, so
            // in effect the first two result columns are looked up as field names.
            for (List<Object> objectList : dataList) {
                boolean isDisplayName = false;
                for (int i = 0; i < objectList.size(); i++) {
                    Object obj = objectList.get(i);
                    if (obj instanceof String && i < 4) {
                        String objName = (String) obj;
                        if (StringUtils.isBlank(objName)) {
                            continue;
                        }
                        //判断是否是第一次添加,该表中就算列名称重复,也会添加同一个所以减少无意义的循环
                        if (!isDisplayName) {
                            String displayName = tableFieldDisplayNameMap.get(objName.toLowerCase(Locale.ENGLISH));
                            if (StringUtils.isNotEmpty(displayName)) {
                                // The first match in a row is written into the comment column and
                                // later matches in that row are skipped.
                                objectList.set(getCommentIndex(columnList), displayName);
                                isDisplayName = true;
                            }
                        }
                    }
                }
            }
        } else if (iSSelect != null) {
            List<String> tableNameList = getTableName(sql);
            Map<String, String> tableFieldDisplayNameMap = getFieldDisplayName(tableNameList);
            if (CollectionUtils.isEmpty(columnList)) {
                return dataList;
            }
            for (Column column : columnList) {
                String name = column.getName();
                if (StringUtils.isBlank(name)) {
                    continue;
                }
                String displayName = tableFieldDisplayNameMap.get(name.toLowerCase(Locale.ENGLISH));
                if (StringUtils.isNotEmpty(displayName)) {
                    name = name + "(" + displayName + ")";
                    column.setName(name);
                }
            }
        }
        return dataList;
    }

    /**
     * 动态获取备注字段的下标
     *
     * @param columnList 列集合
     * @return 下标
     */
    private int getCommentIndex(List<Column> columnList) {
        // With no columns, or no column whose name contains "comment" in any case, position 8 is
        // used.
        if (CollectionUtils.isEmpty(columnList)) {
            return 8;
        }
        int index = 0;
        for (Column column : columnList) {
            if (StringUtils.isNotBlank(column.getName()) &&
                    column.getName().toLowerCase(Locale.ENGLISH).contains("comment")) {
                //每行前两列为rk和序号
                return index + 2;
            }
            index++;
        }

        return 8;
    }

    /**
     * 通过sql解析出该sql中的表名称
     *
     * @param sql sql语句
     * @return 表名称
     */
    private List<String> getTableName(String sql) {
        List<String> tableNameList = new ArrayList<>(4);
        if (StringUtils.isBlank(sql)) {
            return tableNameList;
        }
        // Splits only on single spaces and keeps tokens that start with t_ in any case, removing
        // closing parentheses, so "t_a)" becomes "t_a". The names are lowercased to match the
        // lowercase lookup in getFieldDisplayName.
        String[] names = sql.split(" ");
        for (String name : names) {
            if (name.toLowerCase(Locale.ENGLISH).startsWith("t_")) {
                name = name.replace(")", "");
                tableNameList.add(name.toLowerCase(Locale.ENGLISH));
            }
        }
        return tableNameList;
    }

    /**
     * 查询表字段备注
     *
     * @param tableNameList 表名结合
     * @return 结果
     */
    private Map<String, String> getFieldDisplayName(List<String> tableNameList) {
        // Builds a map from lowercased field name or alias to a display name; an empty or
        // unmatched table list gives an empty map.
        Map<String, String> fieldMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(tableNameList)) {
            return fieldMap;
        }
        List<String> numberList = new ArrayList<>(8);

        // Finds the entity ids whose ftablename is in the list, using the meta route.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_meta_mainentityinfo where ");
        sqlBuilder.appendIn("ftablename", tableNameList.toArray());
        DB.query(DBRoute.meta, sqlBuilder, resultSet -> {
            while (resultSet.next()) {
                numberList.add(resultSet.getString("fid"));
            }
            return null;
        });

        if (CollectionUtils.isEmpty(numberList)) {
            return fieldMap;
        }

        // Each entity is loaded from the metadata cache, and an exception for one entity is logged
        // as a warning without stopping the others.
        for (String number : numberList) {
            try {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(number);
                if (dt == null) {
                    continue;
                }
                DataEntityPropertyCollection properties = dt.getProperties();
                Iterator<IDataEntityProperty> iterator = properties.iterator();
                while (iterator.hasNext()) {
                    IDataEntityProperty iDataEntityProperty = iterator.next();
                    if (iDataEntityProperty == null) {
                        continue;
                    }
                    // Properties lacking either a name or an alias are skipped, so later blank
                    // checks on them always pass.
                    if (StringUtils.isBlank(iDataEntityProperty.getName()) || StringUtils.isBlank(iDataEntityProperty.getAlias())) {
                        continue;
                    }
                    // Uses the zh_CN display name unless the request locale is exactly en_US, and
                    // stores "-" when the chosen text is blank or there is no display name.
                    String displayName = "-";
                    if (iDataEntityProperty.getDisplayName() != null) {
                        displayName = iDataEntityProperty.getDisplayName().getLocaleValue_zh_CN();
                        Locale locale = RequestContext.get().getLang().getLocale();
                        String lang = locale.getLanguage() + "_" + locale.getCountry();
                        if ("en_US".equals(lang)) {
                            displayName = iDataEntityProperty.getDisplayName().getLocaleValue_en();
                        }
                    }
                    if (StringUtils.isBlank(displayName)) {
                        displayName = "-";
                    }
                    if (StringUtils.isNotBlank(iDataEntityProperty.getName())) {
                        //当取不到备注 且map中键已存在的时候 不再放入这个数据 (这里认为 不同实体的同一个字段的备注回是同一个)
                        if (displayName.equals("-") &&
                                fieldMap.containsKey(iDataEntityProperty.getName().toLowerCase(Locale.ENGLISH))) {
                            continue;
                        }
                        fieldMap.put(iDataEntityProperty.getName().toLowerCase(Locale.ENGLISH), displayName);
                    }
                    if (StringUtils.isNotBlank(iDataEntityProperty.getAlias())) {
                        //当取不到备注 且map中键已存在的时候 不再放入这个数据
                        if (displayName.equals("-") &&
                                fieldMap.containsKey(iDataEntityProperty.getAlias().toLowerCase(Locale.ENGLISH))) {
                            continue;
                        }
                        fieldMap.put(iDataEntityProperty.getAlias().toLowerCase(Locale.ENGLISH), displayName);
                    }
                }
            } catch (Exception e) {
                log.warn("读取表字段备注异常: " + e.getMessage(), e);
            }
        }
        return fieldMap;
    }


    private List<List<Object>> getData(DBRoute dbRoute, String sql, List<Column> columnList, Object paramsObj) {
        Object[] params = null;
        // Parameters are bound only when they arrive as a non-empty fastjson JSONArray; anything
        // else runs the SQL without bindings.
        if (paramsObj instanceof JSONArray) {
            if (!((JSONArray) paramsObj).isEmpty()) {
                params = ((JSONArray) paramsObj).toArray();
            }
        }
        //结果中需以******显示的字段
        Map<String, String> tableColumnMap = DataBaseSystemTableInfo.getTableColumnMap();
        // The timeout and the read-write context are both closed when the query returns or throws.
        try (QueryTimeout q = DB.timeout(TIME_OUT);) {
            try (RWContext ctx = DB.rw().create("ksql_query_function")) {
                if (null != params && params.length > 0) {
                    return DB.query(dbRoute, sql, params, rs -> getQueryResultList(columnList, tableColumnMap, rs));
                } else {
                    return DB.query(dbRoute, sql, rs -> getQueryResultList(columnList, tableColumnMap, rs));
                }
            }
        } catch (KDException e) {
            log.error("SQLResultGrid getData KDException:", e);
            // A QUERY_BEYOND_MAX_SIZE error is shown to the user and gives no rows; any other
            // KDException is rethrown as KDBizException with its code and message.
            if (e.getErrorCode() != null && e.getErrorCode().toString().equals("QUERY_BEYOND_MAX_SIZE")) {
                this.getView().showErrorNotification(e.getMessage());
                return Collections.emptyList();
            } else {
                throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
            }
        } catch (Exception e) {
            log.error("SQLResultGrid getData Exception:", e);
            // Any other failure, including SQLException from the callback, is rethrown with only
            // its message.
            throw new KDBizException(e.getMessage());
        }
    }

    @NotNull
    private List<List<Object>> getQueryResultList(List<Column> columnList, Map<String, String> tableColumnMap,
                                                  ResultSet rs) throws SQLException {
        List<List<Object>> data = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        int columnNumber = meta.getColumnCount();

        // Columns are added before any row is read, so columnList stays filled even when no rows
        // come back or the budget is exceeded.
        for (int i = 1; i <= columnNumber; i++) {
            Column column = new Column();
            column.setName(meta.getColumnName(i));
            column.setcType(meta.getColumnType(i));
            columnList.add(column);
        }

        // Uses the same byte budget as validateDataIsBeyondMaxSize, starting from the thread's
        // recorded size.
        int i = 0;
        Object size = ThreadTruck.get("CACHE_ACCESS_SIZE");
        long totalSize = 0;

        if (null != size) {
            totalSize += (long) size;
        }

        long maxTotalSize = getMaxTotalSize();

        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            // i is raised before the cap check, so rows 1 to 1000 are kept and the 1001st row is
            // read only to stop the loop.
            int index = ++i;
            //查1000条数据
            if (i > 1000) {
                break;
            }

            // The same 1-based index is added twice, once for the hidden rk column and once for
            // the sequence column.
            row.add(index);
            row.add(index);

            for (int n = 1; n <= columnNumber; n++) {
                String columnStr;
                String columnName = meta.getColumnName(n);
                //获取字段名
                if (tableColumnMap.containsKey(columnName.toLowerCase(Locale.ENGLISH))) {
                    //该字段的值不显示
                    columnStr = SQL_SECRET;
                    row.add(columnStr);
                } else {
                    // SQL null becomes an empty string; every other value is stored as its
                    // toString text.
                    columnStr = rs.getObject(n) == null ? "" : rs.getObject(n).toString();
                    row.add(columnStr);
                }

                if (null != columnStr) {
                    totalSize += columnStr.getBytes(StandardCharsets.UTF_8).length;
                }

                // Going over the budget discards every row collected so far and returns an empty
                // list after showing the notification.
                if (totalSize >= maxTotalSize) {
                    this.getView().showErrorNotification(ResManager.loadKDString("查询结果占用内存过多，请添加数据过滤条件，减少查询行数或字段。"
                            , "SQLResultGrid_2", "bos-base-formplugin"));
                    return Collections.emptyList();
                }
            }

            data.add(row);
        }
        return data;
    }

    /**
     * 获取列集合
     *
     * @param columnList 列
     */
    private List<String> getColumnList(List<Column> columnList) {
        // A null input gives null; each column must have a non-null name.
        List<String> returnList = null;
        if (columnList != null) {
            returnList = new ArrayList<>(10);

            for (Column column : columnList) {
                // Dots become middle dots, so "t.fid" is shown as "t·fid".
                if (column.getName().indexOf(".") != -1) {
                    returnList.add(column.getName().replace(".", "·"));
                } else {
                    returnList.add(column.getName());
                }
            }
        }
        return returnList;
    }

    /**
     * 设置表格数据属性
     *
     * @param colNames 字段名集合
     * @param rs       数据集合
     */
    private void setGridData(List<String> colNames, List<List<Object>> rs) {
        Map<String, Object> data = new HashMap<>(10);

        // The key sent is the lowercased "dataindex" and maps each column name to its position in
        // the rows.
        data.put(DATA_INDEX.toLowerCase(Locale.ENGLISH), getDataIndex(colNames));
        data.put("rows", rs);
        data.put("datacount", rs.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", PAGE_ROW);
        data.put("pageindex", 1);
        // For example, 101 rows at 50 per page give 3 pages, and 1000 rows give 20.
        int pageCount = getPageCount(PAGE_ROW, rs.size());
        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        data.put("rowcount", PAGE_ROW);

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(SQLResultGrid.TABLE_KEY_ENTRYENTITY, "data", data);
    }

    /**
     * 计算页数
     *
     * @param pageRow pageRow
     * @param total   总数
     */
    private int getPageCount(int pageRow, int total) {
        // Rounds up by integer division plus one for any remainder; pageRow must not be zero.
        int pageCount = total / pageRow;
        if (total % pageRow > 0) {
            pageCount++;
        }
        if (pageCount < 0) pageCount = 0;
        return pageCount;
    }

    /**
     * 获取字段映射列表
     *
     * @param colNames 字段列表
     * @return 字段映射列表
     */
    private Map<String, Integer> getDataIndex(List<String> colNames) {
        // Positions 0 and 1 are taken by rk and fseqName, so columns start at 2. A duplicate name
        // gets its list index as a suffix: ["fid","fid"] gives fid to 2 and fid_1 to 3, and a
        // column named rk becomes rk_0. These keys must match the ones createColumns derives.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        for (int i = 0; i < colNames.size(); i++) {
            String key = colNames.get(i);
            if (dataIndex.containsKey(key)) {
                // 存在了该key，key即字段名加上下标
                key = key + "_" + i;
            }
            dataIndex.put(key, i + 2);
        }

        return dataIndex;
    }

    /**
     * 构造表格列配置信息
     *
     * @param colNames 字段名集合（英文）
     */
    private void createGrid(List<String> colNames, String gridKey) {
        // Asks the client to call createGridColumns on the grid, naming rk as the row key field
        // and fseqName as the sequence field.
        Map<String, Object> meta = new HashMap<>(8);
        meta.put("key", gridKey);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>();
        args.put("rk", "rk");
        args.put("seq", FSEQ_NAME);
        args.put("columns", createColumns(colNames));
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * 构造列属性（根据字段名称集合）
     *
     * @param colNames 字段名称集合
     * @return 列属性配置
     */
    public List<Map<String, Object>> createColumns(List<String> colNames) {
        // Derives data-index keys in the same way as getDataIndex, so each column's dataIndex
        // points at the right row position, while the header keeps the name unchanged.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        List<Map<String, Object>> cols = new ArrayList<>(8);
        // The rk and sequence columns come first to match the two leading values in each row.
        cols.add(genRKColumn());
        cols.add(genSeqColumn());
        for (int i = 0; i < colNames.size(); i++) {
            String dataIndexKey = colNames.get(i);
            String viewKey = colNames.get(i);
            if (dataIndex.containsKey(dataIndexKey)) {
                // 存在了该key，key即字段名加上下标
                dataIndexKey = dataIndexKey + "_" + i;
            }
            dataIndex.put(dataIndexKey, i + 2);
            cols.add(createColumn(dataIndexKey, viewKey));
        }

        return cols;
    }

    /**
     * 生成序列列
     */
    public static Map<String, Object> genSeqColumn() {
        // Sequence column, fixed in place when paging and shown as a number field.
        Map<String, Object> map = new HashMap<>(8);
        map.put(DATA_INDEX, FSEQ_NAME);
        map.put(HEADER, new LocaleString(ResManager.loadKDString("序号", "SQLResultGrid_0", "bos-base-formplugin")));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);

        return map;
    }

    /**
     * 生成rk列
     */
    public static Map<String, Object> genRKColumn() {
        // Row-key column, kept hidden; the grid uses it only to identify rows.
        Map<String, Object> map = new HashMap<>(8);
        map.put(DATA_INDEX, "rk");
        map.put(HEADER, new LocaleString("rk"));
        map.put("visible", Boolean.FALSE);
        map.put("width", "50");

        return map;
    }

    /**
     * 构建列对象
     *
     * @param dataIndexKey 列的数据索引
     * @param viewKey      列标题
     * @return 列属性配置
     */
    public Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
        // Every result column is visible, and its header is the plain column name wrapped as a
        // LocaleString.
        Map<String, Object> map = new HashMap<>();
        map.put("visible", true);
        map.put(DATA_INDEX, dataIndexKey);
        map.put(HEADER, new LocaleString(viewKey));
        return map;
    }
}
