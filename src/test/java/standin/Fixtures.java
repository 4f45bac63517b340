package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data and a console whose output the test can read. */
public final class Fixtures {
    private Fixtures() {
    }

    /** A saved object of the entity with these field values (field, value, field, value, ...). */
    public static DynamicObject saved(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new tenant, not saved, as the tenant form fills it. */
    public static DynamicObject tenant(String number, String tenantId, String accountId) {
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("ctsy_tenant");
        tenant.set("number", number);
        tenant.set("name", "租户" + number);
        tenant.set("tenantid", tenantId);
        tenant.set("accountid", accountId);
        tenant.set("tenanttype", "1");
        tenant.set("enable", "1");
        return tenant;
    }

    /** A console that keeps what it prints. */
    public static final class Session {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public final Console console = new Console(new PrintStream(bytes, true));

        public Session run(String... lines) {
            for (String line : lines) {
                console.run(line);
            }
            return this;
        }

        public View view() {
            return console.current();
        }

        public String output() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
