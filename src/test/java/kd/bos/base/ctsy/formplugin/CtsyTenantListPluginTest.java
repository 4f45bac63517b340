/*
 * Drives the tenant list against the TenantHost server to check connection tests, deployment,
 * enabling, distribution lookups and the administrator-only toolbar. field reloads a tenant from
 * storage, so assertions see what the operations persisted rather than the fixture object.
 * backToAdmin rebuilds the request context from settings after each test, because some tests
 * switch the current user to 101.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.Orm;
import standin.TenantHost;
import standin.View;

/** The tenant list, driven as the console drives it. */
@ExtendWith(TenantHost.class)
class CtsyTenantListPluginTest {

    @AfterEach
    void backToAdmin() {
        RequestContext.set(RequestContext.fromSettings());
    }

    private static String field(DynamicObject tenant, String field) {
        return Orm.loadOne("ctsy_tenant", tenant.getPkValue()).getString(field);
    }

    @Test
    void theListsTestAndItsBulkRefreshSaveTheStateTheServerAnswers() {
        DynamicObject up = TenantHost.saved("LT1", "1002", TenantHost.port(), "1");
        DynamicObject other = TenantHost.saved("LT2", "1002", TenantHost.port(), "2");
        DynamicObject down = TenantHost.saved("LT3", "1002", TenantHost.downPort(), "1");
        // Testing the one selected row stores a state only for that row and queues a
        // testconnection client callback. Replaying the callback is expected to test the rest,
        // including the tenant of type 2, and to record F for the tenant on the down port.
        Session session = new Session().run("list ctsy_tenant", "select " + up.getPkValue(), "item testconnection");
        assertEquals("S", field(up, "state"));
        assertEquals("", field(other, "state"));
        assertTrue(session.view().clientCallBacks.contains("testconnection"));

        session.run("callback testconnection");
        assertEquals("S", field(other, "state"));
        assertEquals("F", field(down, "state"));
    }

    @Test
    void deployingRecordsItOnTheLinkAndEnablingNeedsATestedConnection() {
        DynamicObject tested = TenantHost.saved("LT4", "1002", TenantHost.port(), "1");
        DynamicObject failed = TenantHost.saved("LT5", "1002", TenantHost.downPort(), "1");
        // The failed tenant is tested, disabled and then refused re-enabling, so enable stays 0.
        // The tested tenant then ends up deployed and enabled, and its link records a deployment
        // with public permission mode.
        Session session = new Session().run("list ctsy_tenant", "select " + failed.getPkValue(), "item testconnection",
                "item tbldisable", "item tblenable");
        assertTrue(session.view().tips.contains("连接状态正常才能启用。"));
        assertEquals("0", field(failed, "enable"));

        session.run("select " + tested.getPkValue(), "item testconnection", "item tbldisable", "item tblenable");
        assertEquals("已部署", field(tested, "deploy_state"));
        assertEquals("1", field(tested, "enable"));
        String deployed = Orm.loadOne("isc_database_link", field(tested, "isclinkid")).getString("deployed");
        assertTrue(deployed.contains("\"permissionMode\":\"PUBLIC\""), deployed);

        // Deploying the failed tenant still succeeds, so deployment does not need a passing
        // connection test.
        session.run("select " + failed.getPkValue(), "item deployconnection");
        assertEquals("已部署", field(failed, "deploy_state"));
    }

    @Test
    void distributingOpensTheTestedAndDeployedTenantsWithTheSelection() {
        DynamicObject ready = TenantHost.saved("LT6", "1002", TenantHost.port(), "1");
        // A deploy state written in English must still count as deployed when rows are
        // preselected.
        DynamicObject deployedInEnglish = Fixtures.saved("ctsy_tenant", "number", "LT12", "accountid", "1002", "tenanttype", "1",
                "state", "S", "deploy_state", "Deployed");
        Session session = new Session().run("list ctsy_tenant", "select " + ready.getPkValue(), "item testconnection",
                "item deployconnection", "item distributeconfig");
        // distributeconfig first asks for confirmation; answering yes opens the
        // ctsy_tenant_distribute lookup with the selected id as distribute_id.
        assertTrue(session.view().getPendingConfirm() != null, session.output());

        session.run("confirm yes");
        View lookup = session.view();
        ListShowParameter shown = (ListShowParameter) lookup.getFormShowParameter();
        assertEquals("ctsy_tenant_distribute 目标租户 true", shown.getBillFormId() + " " + shown.getCaption() + " " + shown.isLookUp());
        assertEquals("[" + ready.getPkValue() + "]", String.valueOf(shown.getCustomParam("distribute_id")));
        BillList rows = lookup.getControl("billlistap");
        // Every shown row has state S and a non-empty deploy state, and both ready tenants are
        // preselected.
        assertTrue(rows.getData().stream().allMatch(r -> "S".equals(r.getString("state")) && !r.getString("deploy_state").isEmpty()));
        assertTrue(Arrays.asList(rows.getSelectedRows().getPrimaryKeyValues()).containsAll(
                Arrays.asList(ready.getPkValue(), deployedInEnglish.getPkValue())), "deployed in any language");
    }

    @Test
    void onlyAdministratorsUseTheToolbarAndTheAccountColumnShowsTheDataCentersName() {
        DynamicObject plain = Fixtures.saved("ctsy_tenant", "number", "LT7", "accountid", "1002", "tenanttype", "1",
                "serverip", "http://127.0.0.1", "serverport", String.valueOf(TenantHost.port()));
        Session session = new Session().run("list ctsy_tenant");
        BillList list = session.view().getControl("billlistap");
        // The account column is expected to show the data center's name instead of the stored id
        // 1002.
        assertTrue(list.getData().stream().anyMatch(r -> plain.getPkValue().equals(r.get("id"))
                && "租户数据中心".equals(r.getString("accountnumber"))));

        View view = session.view();
        // As user 101, a toolbar item gives only the administrator tip, and tblclose closes the
        // view.
        RequestContext.get().setCurrUserId(101L);
        session.run("select " + plain.getPkValue(), "item testconnection", "item tblclose");
        assertEquals("[只有管理员才可以操作租户。]", view.tips.toString());
        assertTrue(view.isClosed());
    }

    @Test
    void theToolbarRefusesMissingRowsLocalTenantsAndMissingLinks() {
        DynamicObject first = TenantHost.saved("LT8", "1002", TenantHost.port(), "1");
        DynamicObject local = TenantHost.saved("LT9", "1001", TenantHost.port(), "1");
        DynamicObject unlinked = Fixtures.saved("ctsy_tenant", "number", "LT10", "accountid", "1002", "isclinkid", "9",
                "tenanttype", "1");
        DynamicObject gone = Fixtures.saved("ctsy_tenant", "number", "LT11", "accountid", "1002", "tenanttype", "1");
        // The refusals come in this order: nothing selected, two rows for one deploy, a tenant on
        // the current data center, and a link id 9 with no record, reported as an error. Last
        // comes a tenant deleted after it was selected.
        Session session = new Session().run("list ctsy_tenant", "item tblenable",
                "select " + first.getPkValue() + "," + local.getPkValue(), "item deployconnection",
                "select " + local.getPkValue(), "item testconnection", "select " + unlinked.getPkValue(), "item testconnection",
                "select " + gone.getPkValue());
        Orm.delete("ctsy_tenant", new Object[]{gone.getPkValue()});
        session.run("item testconnection");
        assertEquals("[请选择要执行的数据。, 不支持同时测试或部署多条数据，请选择一条数据。, 租户配置的数据中心和当前数据中心一致，不需要测试连接和部署。, 数据已不存在，请刷新页面。]",
                session.view().tips.toString());
        assertEquals("[租户数据源连接不存在。]", session.view().errors.toString());
    }
}
