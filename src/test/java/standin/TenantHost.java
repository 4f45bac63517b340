package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Tenants whose server is the stand-in's tenant host (HostServer), or a port where nothing answers;
 * as an extension (@ExtendWith), it runs the tenant host for the test class.
 */
public final class TenantHost implements BeforeAllCallback, AfterAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        HostServer.start();
    }

    @Override
    public void afterAll(ExtensionContext context) {
        HostServer.stop();
    }

    public static int port() {
        return Integer.parseInt(Settings.get("http.port"));
    }

    /** A port nobody listens on. */
    public static int downPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tenant of that account on that port, saved by its save operation. */
    public static DynamicObject saved(String number, String accountId, int port, String tenantType) {
        DynamicObject tenant = Fixtures.tenant(number, "tn-" + number.toLowerCase(), accountId);
        tenant.set("accountnumber", accountId);
        tenant.set("serverip", "http://127.0.0.1");
        tenant.set("serverport", String.valueOf(port));
        tenant.set("appid", "app-" + number);
        tenant.set("appsecret", "secret-" + number);
        tenant.set("pwd", "pwd-" + number);
        tenant.set("user", "administrator");
        tenant.set("tenanttype", tenantType);
        OperationResult result = OperationServiceHelper.executeOperate("save", "ctsy_tenant", new DynamicObject[]{tenant},
                OperateOption.create());
        assertTrue(result.isSuccess(), result.toString());
        return tenant;
    }

    public static String state(DynamicObject tenant) {
        return Orm.loadOne("ctsy_tenant", tenant.getPkValue()).getString("state");
    }
}
