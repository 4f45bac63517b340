/*
 * Shows the rows of a query result in the entryentity grid and keeps a copy of them in the page
 * cache. After data binding, handleBusinessLogic reads the tableNames rows and colNames headers
 * from the form's custom parameters and prefixes each row with its index. It then sends a
 * createGridColumns action (createGrid/createColumns) before the row data
 * (setGridData/getDataIndex), because the rows are keyed by the dataIndex names those columns
 * define. Finally, it serializes the column list and rows into the page cache under page-scoped
 * keys, unless their total UTF-8 size reaches the configured limit.
 */
package kd.bos.base.sql.formplugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;

/**
 *查询数据详情
 */
public class SQLResultView extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SQLResultView.class);
    private static final String FSEQ_NAME = "fseqName";
    private static final String TABLE_KEY_ENTRYENTITY = "entryentity";
    /**
     * Rows per page reported to the client grid; the page counts in setGridData are derived from
     * it.
     */
    private static final int PAGE_ROW = 50;

    private static final String DATAINDEX = "dataIndex";

    private static final String HEADER = "header";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleBusinessLogic();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    private void handleBusinessLogic() {
        // tableNames holds one list of cell values per row, and colNames holds the headers; if
        // either is missing, nothing is drawn or cached.
        Object tableNamesObject = getView().getFormShowParameter().getCustomParams().get("tableNames");
        Object colNamesObject = getView().getFormShowParameter().getCustomParams().get("colNames");
        if (tableNamesObject == null || colNamesObject == null) {
            return;
        }
        List<List<Object>> tableNames = (List<List<Object>>) tableNamesObject;
        List<String> colNames = (List<String>) colNamesObject;
        List<List<Object>> rs = new ArrayList<>(8);
        int indexNum = 0;
        // Each row gets its zero-based index twice, filling position 0 (rk) and position 1
        // (fseqName), which getDataIndex reserves, so the first value lands at position 2; input
        // row ["a","b"] at position 3 becomes [3, 3, "a", "b"].
        for (List<Object> objects : tableNames) {
            List<Object> names = new ArrayList<>(8);
            names.add(indexNum);
            names.add(indexNum);
            for (Object object : objects) {
                names.add(object);
            }
            rs.add(names);
            indexNum++;
        }
        // The client grid columns are created before the data is set, since the data refers to
        // their dataIndex keys.
        createGrid(colNames, TABLE_KEY_ENTRYENTITY);
        setGridData(colNames, rs);
        String pageId = getView().getPageId();
        // The cached column list uses the raw column names, without the "_i" suffix the grid gives
        // to repeated names.
        List<Column> columnList = new ArrayList<>(16);
        for (String colName : colNames) {
            Column column = new Column();
            column.setName(colName);
            columnList.add(column);
        }
        try {
            // Columns and rows are cached as JSON under "columnlist_"/"datalist_" plus the page id
            // only when the size check passes; when it fails, the check has already shown its own
            // notification.
            if (!validateDataIsBeyondMaxSize(rs)) {
                getPageCache().putBigObject("columnlist_" + pageId, SerializationUtils.toJsonString(columnList));
                getPageCache().putBigObject("datalist_" + pageId, SerializationUtils.toJsonString(rs));
            }
        } catch (KDException e) {
            // A notification is shown only for the redis cache over-max-size error code; a
            // KDException with any other code leaves the grid as drawn, with no message.
            if (null != e.getErrorCode() && BosErrorCode.redisCacheOverMaxSize.getCode().equals(e.getErrorCode().getCode())) {
                log.error("SQLResultView handleBusinessLogic error redisCacheOverMaxSize:", e);
                // 查询数据过多，请添加数据过滤条件。
                getView().showErrorNotification(ResManager.loadKDString("查询数据过多，请添加数据过滤条件。", "SQLResultView_0",
                        "bos-base-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            log.error("SQLResultView handleBusinessLogic error:", e.getMessage());
            // 查询数据过多，请添加数据过滤条件。
            getView().showErrorNotification(ResManager.loadKDString("查询数据过多，请添加数据过滤条件。", "SQLResultView_0",
                    "bos-base-formplugin", new Object[0]));
        }
    }

    /** 校验数据总大小是否超限
     * @param dataList
     * @return
     */
    private boolean validateDataIsBeyondMaxSize(List<List<Object>> dataList) {
        // The running total starts from the CACHE_ACCESS_SIZE value held by ThreadTruck for this
        // thread, which must be a Long for the cast to succeed; the UTF-8 byte length of every
        // non-null cell is added to it, the two index cells included.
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
                // The total is tested after every cell, so scanning stops at the first cell that
                // reaches the limit; returning true makes the caller skip caching.
                if (totalSize >= maxTotalSize) {
                    getView().showErrorNotification(ResManager.loadKDString("查询结果占用内存过多，请添加数据过滤条件，减少查询行数或字段。",
                            "SQLResultGrid_2", "bos-base-formplugin", new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取存储的总大小上限值
     *
     * @return
     */
    private static long getMaxTotalSize() {
        // The limit comes from the system property redisCache.limit.totalSize, falling back to
        // 1024*1024*1024 = 1,073,741,824 bytes when the property is unset or not a valid long.
        return Long.getLong("redisCache.limit.totalSize", 1024 * 1024 * 1024);
    }

    /**
     * 设置分录数据
     *
     * @param colNames
     * @param rs
     */
    private void setGridData(List<String> colNames, List<List<Object>> rs) {
        Map<String, Object> data = new HashMap<>();
        // All rows are sent in one payload; the page figures are computed from PAGE_ROW, not by
        // slicing rs.
        data.put("dataindex", getDataIndex(colNames));
        data.put("rows", rs);
        data.put("datacount", rs.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", PAGE_ROW);
        data.put("pageindex", 1);
        int pageCount = getPageCount(PAGE_ROW, rs.size());
        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        // rowcount is fixed at PAGE_ROW whatever rs.size() is, while datacount carries the real row
        // count.
        data.put("rowcount", PAGE_ROW);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(TABLE_KEY_ENTRYENTITY, "data", data);
    }

    /**
     * 分录行数 -》 页数
     *
     * @param pageRow
     * @param total
     * @return
     */
    private int getPageCount(int pageRow, int total) {
        int pageCount = 0;
        // Integer division rounds down, so one page is added when there is a remainder: for total
        // 120, 120/50 = 2 and 2*50 = 100 < 120, giving 3 pages; total 100 gives 2 and total 0
        // gives 0.
        if ((pageCount = total / pageRow) * pageRow < total) {
            pageCount++;
        }
        if (pageCount < 0) {
            pageCount = 0;
        }
        return pageCount;
    }

    /**
     * 获取客户端表格的dataIndex信息
     *
     * @return
     */
    private Map<String, Integer> getDataIndex(List<String> colNames) {
        // Keeps insertion order, with rk at 0 and fseqName at 1, then each column name at its list
        // position plus 2, matching the row layout built in handleBusinessLogic.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(16);
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        for (int i = 0; i < colNames.size(); i++) {
            String key = colNames.get(i);
            // A name already present gets its list index appended, so ["id","name","id"] maps
            // id→2, name→3, id_2→4; a column named rk or fseqName is suffixed the same way.
            if (dataIndex.containsKey(key)) {
                key = key + "_" + i;
            }
            dataIndex.put(key, i + 2);
        }
        return dataIndex;
    }

    /**
     * Asks the client to run createGridColumns on the grid control, naming rk and fseqName as its
     * row-key and sequence fields, and passes the column definitions as a single argument map.
     */
    private void createGrid(List<String> colNames, String gridKey) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", gridKey);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>();
        args.put("rk", "rk");
        args.put("seq", FSEQ_NAME);
        args.put("columns", createColumns(colNames));
        meta.put("args", new Map[] {args});
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * 创建表格列信息
     *
     * @param colNames
     * @return
     */
    private List<Map<String, Object>> createColumns(List<String> colNames) {
        // Repeated and reserved names are renamed with the same "_i" rule used in getDataIndex, while
        // the header keeps the original name; this map is used only for that check.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(16);
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        List<Map<String, Object>> cols = new ArrayList<>(10);
        cols.add(genRKColumn());
        cols.add(genSeqColumn());
        for (int i = 0; i < colNames.size(); i++) {
            String dataIndexKey = colNames.get(i);
            String viewKey = colNames.get(i);
            if (dataIndex.containsKey(dataIndexKey)) {
                dataIndexKey = dataIndexKey + "_" + i;
            }
            dataIndex.put(dataIndexKey, i + 2);
            cols.add(createColumn(dataIndexKey, viewKey));
        }
        return cols;
    }

    /**
     * 生成序号列
     *
     * @return
     */
    private Map<String, Object> genSeqColumn() {

        Map<String, Object> map = new HashMap<>(16);
        // The sequence column reads fseqName, which holds the row index at position 1, and stays
        // fixed when columns are paged.
        map.put(DATAINDEX, FSEQ_NAME);
        map.put(HEADER, new LocaleString(
                ResManager.loadKDString("序号", "SQLResultGrid_0", "bos-base-formplugin", new Object[0])));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * 生成隐藏的rk列
     *
     * @return
     */
    private Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>(16);
        // A hidden column bound to position 0 of each row, which the grid uses as the row key.
        map.put(DATAINDEX, "rk");
        map.put(HEADER, new LocaleString("rk"));
        map.put("visible", Boolean.FALSE);
        map.put("width", "50");
        return map;
    }

    private Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
        Map<String, Object> map = new HashMap<>();
        map.put("visible", true);
        map.put(DATAINDEX, dataIndexKey);
        map.put(HEADER, new LocaleString(viewKey));
        return map;
    }

}
