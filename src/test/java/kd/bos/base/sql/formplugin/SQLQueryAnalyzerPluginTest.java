/*
 * Opens the bd_ksql_analyzer form in a console Session and drives it with typed commands (code,
 * codesel, item, set, click, hints, customhints, closetab). It then inspects the result pages
 * opened as children, the editor text, the active result tab and the history entry rows. The
 * BeforeAll creates and fills t_sqlt_order, which every test queries. The helpers find open result
 * pages by form id and read the grid payload each page receives under the entryentity.data action.
 * The tests cover listing routes and tables, KSQL and dialect runs, table actions, translating,
 * commenting and formatting, search and hints, and refused or failing statements.
 */
package kd.bos.base.sql.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import standin.Db;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.View;

/** The SQL query analyzer, driven as the console drives it, on tables made here. */
class SQLQueryAnalyzerPluginTest {

    @BeforeAll
    static void tables() {
        System.setProperty("mc.server.url", "http://localhost:18088");
        // Every statement uses if not exists or on conflict do nothing, so running again on the
        // same database still leaves exactly 1200 rows.
        Db.execute("create table if not exists t_sqlt_order (fid bigint primary key, fnumber varchar(50), famount numeric(10,2), fpwd varchar(50))");
        // This column comment comes back as the last field of famount's row in the table
        // definition page.
        Db.execute("comment on column t_sqlt_order.famount is '订单金额'");
        Db.execute("create index if not exists idx_sqlt_order_number on t_sqlt_order (fnumber)");
        // Rows 1 to 1200 get fnumber NO plus g, famount g times 1.5 and fpwd secret plus g; 1200
        // rows is more than the 1000 that a run without limit returns.
        Db.execute("insert into t_sqlt_order select g, 'NO' || g, g * 1.5, 'secret' || g from generate_series(1, 1200) g on conflict do nothing");
    }

    private static Session analyzer(String... lines) {
        Session session = new Session().run("open bd_ksql_analyzer");
        return session.run(lines);
    }

    private static String printed(Session session, String... lines) {
        // Only the text the given lines print is returned, by cutting the output at its length
        // from before the run.
        int start = session.output().length();
        return session.run(lines).output().substring(start);
    }

    private static List<View> pages(Session session, String formId) {
        // Closed pages are left out, and the rest keep the order of the view's children.
        return session.view().getChildren().stream().filter(v -> !v.isClosed())
                .filter(v -> formId.equals(v.getFormShowParameter().getFormId())).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> grid(View page) {
        // The grid payload is the map from the first entryentity.data action sent to the page; get
        // throws if the page never received one.
        return (Map<String, Object>) page.actions.stream().filter(a -> "entryentity.data".equals(a[0])).findFirst().get()[1];
    }

    @SuppressWarnings("unchecked")
    private static List<List<Object>> rows(View page) {
        return (List<List<Object>>) grid(page).get("rows");
    }

    private static DynamicObjectCollection history(Session session) {
        return session.view().getModel().getEntryEntity("entryentity_his");
    }

    private static String text(Session session) {
        return ((CodeEdit) session.view().getControl("sqlarea")).getText();
    }

    private static String activeTab(Session session) {
        return ((Tab) session.view().getControl("resulttab")).getCurrentTab();
    }

    @Test
    void openingListsTheRoutesAndTheTablesOfTheChosenRoute() {
        Session session = analyzer();
        // The routes are listed as sys, basedata, meta, log, with sys chosen first, and opening
        // prints the tables of sys.
        List<ComboItem> items = ((ComboEdit) session.view().getControl("dbroute")).getComboItems();
        assertEquals("[sys, basedata, meta, log]", items.stream().map(ComboItem::getValue).collect(Collectors.toList()).toString());
        assertEquals("sys", session.view().getModel().getValue("dbroute"));
        assertTrue(session.output().contains("{\"name\":\"t_sqlt_order\"}"), session.output());

        // Created after the form opened, so its presence shows when each route's table list is
        // read.
        Db.execute("create table if not exists t_sqllate (fid bigint)");
        assertTrue(printed(session, "set dbroute meta").contains("{\"name\":\"t_sqllate\"}"), "meta is read now");
        assertFalse(printed(session, "set dbroute sys", "hints sqlarea {\"userInput\":\"t_sqllate\"}").contains("{\"name\":\"t_sqllate\"}"),
                "sys comes from the cache, read before t_sqllate existed, and so do its hints");
    }

    @Test
    void selectsRunAsKsqlOrDialectSqlOpenResultPagesAndHistoryRows() {
        Fixtures.saved("ctsy_tenant", "number", "SQLT1", "name", "租户SQLT1", "tenanttype", "1", "appsecret", "s3cret");
        // The escaped \n becomes a line break in the editor, which gives two statements, two
        // result pages and two history rows.
        Session session = analyzer("code sqlarea select fid, fnumber from t_sqlt_order where fid < 3;\\nselect count(*) from t_sqlt_order",
                "item button_ksql_code_child");
        List<View> grids = pages(session, "bd_ksql_result_grid");
        assertEquals(2, grids.size());
        // A select without a limit gets limit 1000 appended before it runs.
        assertEquals("select fid, fnumber from t_sqlt_order where fid < 3 limit 1000", grids.get(0).getFormShowParameter().getCustomParam("sql"));
        // Each grid row starts with rk and fseqName (see dataindex below), followed by the
        // selected columns.
        assertEquals("[[1, 1, 1, NO1], [2, 2, 2, NO2]]", rows(grids.get(0)).toString());
        assertEquals("[[1, 1, 1200]]", rows(grids.get(1)).toString());
        // An executeresult of 1 marks a successful statement; each statement adds one history row.
        assertEquals("11", history(session).stream().map(r -> r.getString("executeresult")).collect(Collectors.joining()));

        // The _new_ buttons keep earlier result pages open; select * on the dialect run returns
        // 1000 of the 1200 rows.
        session.run("code sqlarea select * from t_sqlt_order", "item button_dialect_sql_new_code_child",
                "code sqlarea select fnumber, fappsecret from t_ctsy_tenant where fnumber = 'SQLT1'", "item button_ksql_new_code_child");
        grids = pages(session, "bd_ksql_result_grid");
        assertEquals(4, grids.size(), "new window keeps the earlier pages");
        assertEquals(1000, rows(grids.get(2)).size());
        // Captions number the result pages across the session, so this one is the third.
        assertEquals("查询结果（3）", grids.get(2).getFormShowParameter().getCaption());
        // dataindex maps column labels to grid positions, and a column with a field name shows
        // that name in parentheses.
        assertEquals("{rk=0, fseqName=1, fnumber(编码)=2, fappsecret(第三方应用密钥)=3}", grid(grids.get(3)).get("dataindex").toString());
        assertEquals("[[1, 1, SQLT1, ******]]", rows(grids.get(3)).toString());
        assertEquals(4, history(session).size());
        // The result page opened last becomes the active result tab.
        assertEquals(grids.get(3).getPageId(), activeTab(session));
    }

    @Test
    void explainIndexDefinitionAndGenerateSelectAnswerForATableMade() {
        // The index, definition and select-generation buttons take the editor text as a table
        // name.
        Session session = analyzer("code sqlarea select fnumber from t_sqlt_order where fid = 5", "item button_explain_sql_code_child",
                "code sqlarea t_sqlt_order", "item button_table_index_code_child", "item button_table_definition_code_child",
                "item button_table_select_sql_code_child");
        List<View> grids = pages(session, "bd_ksql_result_grid");
        assertEquals("[执行计划（1）, 表索引（2）, 表定义（3）]",
                grids.stream().map(v -> v.getFormShowParameter().getCaption()).collect(Collectors.toList()).toString());
        // Because of fid = 5, the plan's third column starts with an index scan on the primary
        // key.
        assertTrue(rows(grids.get(0)).get(0).get(2).toString().startsWith("Index Scan using t_sqlt_order_pkey"));
        assertTrue(rows(grids.get(1)).stream().anyMatch(r -> r.contains("idx_sqlt_order_number")));
        // The third definition row describes famount and ends with its column comment.
        assertEquals("[3, 3, 3, famount, numeric, -1, 655366, false, 订单金额]", rows(grids.get(2)).get(2).toString());
        // Generating a select adds, after the table name, a select that lists every column.
        assertEquals("t_sqlt_order\nselect fid,fnumber,famount,fpwd \nfrom t_sqlt_order;", text(session));
        // Each of the four actions adds a successful history row.
        assertEquals("1111", history(session).stream().map(r -> r.getString("executeresult")).collect(Collectors.joining()));

        session.run("code sqlarea t_sqlt order", "item button_table_definition_code_child",
                "code sqlarea select fnumber from t_sqlt_order", "item button_fireinspect_child");
        // A table name with a space is refused, and the refusal goes to the fifth history row;
        // fireinspect then opens its own tab page carrying the SQL.
        assertEquals("t_sqlt order表名不正确。", history(session).get(4).getString("remark"));
        View inspect = pages(session, "bd_sql_fireinspect_tab").get(0);
        assertEquals("select fnumber from t_sqlt_order", inspect.getFormShowParameter().getCustomParam("sql"));
        assertEquals(inspect.getPageId(), activeTab(session));
    }

    @Test
    void translateCommentAndFormatRewriteTheEditor() {
        Session session = analyzer("code sqlarea select top 10 fid from t_sqlt_order", "item button_translate_sql_code_child");
        String translation = (String) pages(session, "bd_ksql_result_code_edit").get(0).getFormShowParameter().getCustomParam("resultMessgeCodeType");
        // top 10 is rewritten for each dialect (LIMIT for PostgreSQL, FETCH FIRST for Oracle, kept
        // as is for SQL Server), and each line ends in \r\n.
        assertTrue(translation.contains("·TO POSTGRESSQL:\r\nselect fid from t_sqlt_order LIMIT 10\r\n"), translation);
        assertTrue(translation.contains("·TO ORACLE:\r\nselect fid from t_sqlt_order FETCH FIRST 10 ROWS ONLY;\r\n"), translation);
        assertTrue(translation.contains("·TO SQLSERVER:\r\nselect top 10 fid from t_sqlt_order\r\n"), translation);

        // With nothing selected, the button toggles -- at the start of every line: commenting
        // trims each line, and uncommenting leaves every line indented by two spaces.
        session.run("code sqlarea select fid\\n  from t_sqlt_order", "item button_isannotated_code_child");
        assertEquals("-- select fid\n-- from t_sqlt_order", text(session));
        session.run("item button_isannotated_code_child");
        assertEquals("  select fid\n  from t_sqlt_order", text(session));
        session.run("codesel sqlarea fid", "item button_isannotated_code_child", "codesel sqlarea /*fid*/", "item button_isannotated_code_child");
        assertTrue(session.output().contains("  select /*fid*/\n  from t_sqlt_order"));
        assertEquals("  select fid\n  from t_sqlt_order", text(session));

        // Clearing the selection first makes format apply to the whole text, and each statement is
        // laid out on its own lines ending in a semicolon.
        session.run("codesel sqlarea", "code sqlarea select a.fid from t_sqlt_order a where a.fid > 1;create table t_sqlt_x (fid bigint, fname varchar(20))",
                "item button_format_sql_code_child");
        assertEquals("\n    select\n        a.fid \n    from\n        t_sqlt_order a \n    where\n        a.fid > 1;\n"
                + "\n    create table t_sqlt_x (\n       fid bigint,\n        fname varchar(20)\n    );\n", text(session));
    }

    @Test
    void allTablesSearchHintsAndClosingResultTabs() {
        Session session = analyzer("item button_all_table_code_child");
        // The list of all tables opens on a bd_ksql_result_view page rather than a grid page.
        View all = pages(session, "bd_ksql_result_view").get(0);
        assertTrue(rows(all).stream().anyMatch(r -> r.contains("t_sqlt_order")));

        // hints returns the matching tables as dynamicHints; customhints returns each named table
        // with its columns.
        session.run("hints sqlarea {\"userInput\":\"t_sqlt\"}", "customhints sqlarea {\"word\":[[\"t_sqlt_order\"]]}");
        assertTrue(session.output().matches("(?s).*\"dynamicHints\":\\[[^]]*\\{\"name\":\"t_sqlt_order\"}.*"), session.output());
        assertTrue(session.output().contains("\"code\":[{\"name\":\"t_sqlt_order\",\"child\":[{\"name\":\"fid\"},{\"name\":\"fnumber\"},"
                + "{\"name\":\"famount\"},{\"name\":\"fpwd\"}]}]"), "each table once, with its columns");

        // A run without _new_ closes every earlier result page, including the all-tables view.
        session.run("code sqlarea select fid from t_sqlt_order where fid = 1;select fid from t_sqlt_order where fid = 2",
                "item button_dialect_sql_code_child");
        assertTrue(all.isClosed(), "a new run closes the earlier pages");
        List<View> grids = pages(session, "bd_ksql_result_grid");
        // closetab takes comma-separated page ids and closes each of those pages.
        session.run("closetab resulttab " + grids.get(0).getPageId() + "," + grids.get(1).getPageId());
        assertTrue(grids.get(0).isClosed() && grids.get(1).isClosed());

        // The search opens bd_ksql_searchtable as the current view, and btnok runs the search.
        session.run("item button_table_search_code_child");
        assertEquals("bd_ksql_searchtable", session.view().getFormShowParameter().getFormId());
        // SQLT_ORD finds t_sqlt_order despite the different case and the partial name; t_nomatch
        // still opens a page, but that page has no rows.
        session.run("set tablename SQLT_ORD", "click btnok", "item button_table_search_code_child", "set tablename t_nomatch", "click btnok");
        List<View> found = pages(session, "bd_ksql_result_view");
        assertEquals("[搜索表（3）, 搜索表（4）]", found.stream().map(v -> v.getFormShowParameter().getCaption()).collect(Collectors.toList()).toString());
        assertEquals("[[0, 0, t_sqlt_order]] []", rows(found.get(0)) + " " + rows(found.get(1)));
    }

    @Test
    void statementsOtherThanSelectsAndBadOrEmptyOnesFailWithTheirMessage() {
        Session session = analyzer("code sqlarea update t_sqlt_order set fnumber = 'x' where fid = 1", "item button_ksql_code_child",
                "code sqlarea select pg_sleep(1)", "item button_dialect_sql_new_code_child",
                "code sqlarea select fid from t_sqlt_order where fid = 1;;select fnumber fromm t_sqlt_order", "item button_dialect_sql_new_code_child");
        DynamicObjectCollection rows = history(session);
        assertEquals(4, rows.size(), "no row for the empty statement");
        // An executeresult of 2 marks a refused or failed statement.
        assertEquals("2-该语句不支持.", rows.get(0).getString("executeresult") + "-" + rows.get(0).getString("remark"));
        assertEquals("查询语句中包含不允许执行的函数：pg_sleep。", rows.get(1).getString("remark"));
        assertEquals("1", rows.get(2).getString("executeresult"));
        // A failed dialect run keeps the database's error code and text after the failure prefix.
        assertTrue(rows.get(3).getString("remark").startsWith("执行失败原因为：\nErrorCode:"), rows.get(3).getString("remark"));
        assertTrue(rows.get(3).getString("remark").contains("syntax error at or near \"t_sqlt_order\""), rows.get(3).getString("remark"));

        session.run("code sqlarea select fid from where", "item button_ksql_code_child");
        // A KSQL parse error opens two message pages, the parser error and the no-statement
        // message, and adds no history row.
        assertEquals("[missing operand after 'from' at 11, 没有可使用的KSQL语句。]", pages(session, "bd_ksql_result_area").stream()
                .map(v -> v.getFormShowParameter().getCustomParam("resultMessge")).collect(Collectors.toList()).toString());
        assertEquals(4, history(session).size());

        session.run("item button_translate_sql_code_child");
        // Translating the same broken text adds one history row, whose remark starts with the
        // MySQL attempt and its parse error.
        assertTrue(history(session).get(4).getString("remark").startsWith("·TO MYSQL:\r\n翻译失败missing operand"));
        // With an empty editor, translate fails with the no-statement message and switches to the
        // info tab.
        session.run("code sqlarea", "item button_translate_sql_code_child");
        assertEquals("2-没有可使用的KSQL语句。", history(session).get(5).getString("executeresult") + "-" + history(session).get(5).getString("remark"));
        assertEquals("tabpageap_info", activeTab(session));
        session.run("item button_ksql_code_child");
        // Count of the no-statement tip: the parse error, the empty translate and this empty run.
        assertEquals(3, session.view().tips.stream().filter("没有可使用的KSQL语句。"::equals).count(), "parse error, translate, execute");

        // SELECT INTO gets past the analyzer, but the database runs it in a read-only transaction
        // and rejects it there.
        session.run("code sqlarea select fid into t_sqlt_copy from t_sqlt_order", "item button_dialect_sql_code_child");
        assertTrue(history(session).get(6).getString("remark").endsWith("cannot execute SELECT INTO in a read-only transaction"),
                history(session).get(6).getString("remark"));
    }

    @Test
    void systemTablesAreRefusedAndSecretColumnsMasked() {
        // Every statement here reaches a system table or schema, so no grid page opens.
        Session session = analyzer("code sqlarea select * from pg_tables", "item button_dialect_sql_code_child",
                "code sqlarea select a.fid from t_sqlt_order a, pg_class c where a.fid = 1", "item button_ksql_new_code_child",
                "code sqlarea select table_name from information_schema.tables", "item button_dialect_sql_new_code_child",
                "code sqlarea pg_class", "item button_table_index_code_child");
        String refused = "查询语句中包含数据库系统自带的表，查询语句禁止执行。";
        DynamicObjectCollection rows = history(session);
        assertEquals("执行失败原因为：\n" + refused, rows.get(0).getString("remark"));
        assertEquals("执行失败原因为：\n" + refused, rows.get(1).getString("remark"));
        // information_schema is refused as unsupported, not as a system table, and the index
        // action on pg_class gets the refusal without the failure prefix.
        assertEquals("该语句不支持.", rows.get(2).getString("remark"));
        assertEquals(refused, rows.get(3).getString("remark"));
        assertTrue(pages(session, "bd_ksql_result_grid").isEmpty());

        // fpwd comes back masked, while fnumber under the alias fpwd_no shows NO7.
        session.run("code sqlarea select fid, fpwd, fnumber as fpwd_no from t_sqlt_order where fid = 7", "item button_dialect_sql_code_child");
        assertEquals("[[1, 1, 7, ******, NO7]]", rows(pages(session, "bd_ksql_result_grid").get(0)).toString());
    }
}
