/*
 * Drives the tenant form against a local tenant server started by the TenantHost extension. Its
 * port gives a reachable address and its down port an unreachable one. The tests cover fetching
 * data centers, and saving a tenant with its secrets and the connection records made for it. They
 * also cover connection tests that store state S or F, and the refusals that come before a test.
 * Assertions read the View and the stored records through Orm.
 */
package kd.bos.base.ctsy.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import standin.Fixtures;
import standin.Fixtures.Session;
import standin.Orm;
import standin.TenantHost;

/** The tenant form, driven as the console drives it. */
@ExtendWith(TenantHost.class)
class CtsyTenantFormPluginTest {

    @Test
    void dataCentersComeFromTheTenantServerAndTheChoiceSetsTheAccount() {
        // bar_accounts is clicked first with no address and then with only an address, giving the
        // address tip and then the port tip, in that order.
        Session session = new Session().run("open ctsy_tenant", "click bar_accounts", "set serverip http://127.0.0.1",
                "click bar_accounts");
        assertEquals("[请填写访问地址。, 请填写访问端口。]", session.view().tips.toString());

        // With the port set, the data centers load into the accountnumber combo as 1001 and 1002;
        // choosing 1002 copies it into accountid.
        session.run("set serverport " + TenantHost.port(), "click bar_accounts", "set accountnumber 1002");
        ComboEdit combo = session.view().getControl("accountnumber");
        assertEquals("1001 1002", combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(" ")));
        assertTrue(session.view().successes.contains("租户数据中心获取成功。"));
        assertEquals("1002", session.view().getModel().getValue("accountid"));
    }

    @Test
    void aSaveEncodesTheSecretsAndLinksTheTenantOfAnotherAccount() {
        // The tenant is saved twice, and the counts below show that the second save adds no extra
        // data sources or plug-in records.
        Session session = new Session().run("open ctsy_tenant", "set number FT2", "set name 租户FT2",
                "set serverip http://127.0.0.1", "set serverport " + TenantHost.port(), "click bar_accounts",
                "set accountnumber 1002", "set tenantid tn-ft2", "set appid app-ft2", "set appsecret s-ft2",
                "set pwd p-ft2", "set user administrator", "set tenanttype 1", "op save", "op save");

        DynamicObject stored = Orm.loadOne("ctsy_tenant", session.view().getModel().getDataEntity().getPkValue());
        // Stored secrets carry an enc: prefix while the form keeps showing them plain, and
        // accountnumber is stored as the data center's name rather than its number.
        assertTrue(stored.getString("appsecret").startsWith("enc:") && stored.getString("pwd").startsWith("enc:"));
        assertEquals("租户数据中心", stored.getString("accountnumber"));
        assertEquals("s-ft2", session.view().getModel().getValue("appsecret"));
        assertEquals("p-ft2", session.view().getModel().getValue("pwd"));

        // Two links are expected. One has id 1002 and number API_FT2_1002. The other is an ierp
        // link reached through isclinkid, numbered from the tenant number and account, holding the
        // plain secrets and proxy user 100.
        DynamicObject api = Orm.loadOne("isc_database_link", 1002L);
        DynamicObject ierp = Orm.loadOne("isc_database_link", stored.getLong("isclinkid"));
        assertEquals("ierp FT2_1002 s-ft2 p-ft2 100", ierp.getString("database_type") + " " + ierp.getString("number") + " "
                + ierp.getString("appsecret_new") + " " + ierp.getString("newpwd") + " " + ierp.getString("ierp_proxy_user"));
        assertEquals("API_FT2_1002", api.getString("number"));
        assertEquals(1, Orm.count("isc_data_source", new QFilter[]{new QFilter("dblink", "=", ierp.getPkValue())}));
        assertEquals(1, Orm.count("isc_data_source", new QFilter[]{new QFilter("number", "=", "API_FT2_1002"),
                new QFilter("dblink", "=", 1002L)}));
        // After the save, the number-editable dynamic plug-in and its binding to bos_basetpl each
        // exist once.
        assertEquals(1, Orm.count("bos_dynplugin", new QFilter[]{new QFilter("number", "=", "CTSY_NUMBER_EDITABLE_CONTROL_DYN")}));
        assertEquals(1, Orm.count("bos_dynpluginbind", new QFilter[]{new QFilter("objecttype", "=", "bos_basetpl")}));
    }

    @Test
    void aConnectionTestSavesTheStateTheServerAnswers() {
        // TenantHost.saved creates one tenant pointing at the live port and one at the down port,
        // both on data center 1002.
        DynamicObject up = TenantHost.saved("FT3", "1002", TenantHost.port(), "1");
        DynamicObject down = TenantHost.saved("FT4", "1002", TenantHost.downPort(), "1");
        Session session = new Session().run("open ctsy_tenant " + up.getPkValue(), "op testconnection");
        assertEquals("S", TenantHost.state(up));
        assertTrue(session.view().successes.contains("连接测试成功。"));

        session.run("open ctsy_tenant " + down.getPkValue(), "op testconnection");
        assertEquals("F", TenantHost.state(down));
        // A failed test shows a message starting with the failure text and the connection
        // exception, and stores F. The form still shows appsecret plain.
        assertTrue(session.view().messages.get(0).startsWith("连接测试失败。\njava.net.ConnectException"), session.output());
        assertEquals("secret-FT4", session.view().getModel().getValue("appsecret"));
    }

    @Test
    void aConnectionTestIsRefusedForEditsMissingLinksAndTheLocalAccount() {
        DynamicObject local = TenantHost.saved("FT5", "1001", TenantHost.port(), "1");
        DynamicObject unlinked = Fixtures.saved("ctsy_tenant", "number", "FT6", "accountid", "1009", "tenanttype", "1");
        // The four tests are refused in order: an unsaved edit, a new tenant with no data source,
        // a tenant whose link is missing, and a tenant on the current data center 1001. Because of
        // these refusals, state stays empty.
        Session session = new Session().run("open ctsy_tenant " + local.getPkValue(), "set name 改名", "op testconnection",
                "open ctsy_tenant", "op testconnection", "open ctsy_tenant " + unlinked.getPkValue(), "op testconnection",
                "open ctsy_tenant " + local.getPkValue(), "op testconnection");
        assertTrue(session.output().contains("[tip] 请先保存租户配置。"), session.output());
        assertTrue(session.output().contains("[tip] 租户数据源不存在，请先保存。"), session.output());
        assertTrue(session.output().contains("[tip] 租户数据源连接不存在。"), session.output());
        assertTrue(session.output().contains("[tip] 租户配置的数据中心和当前数据中心一致，不需要测试连接。"), session.output());
        assertEquals("", TenantHost.state(local));
    }
}
