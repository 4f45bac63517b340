/*
 * Host stand-in (SDK): an account (data center) and its database instances.
 */
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

public class Account {
    private final List<DBInstance> dbInstanceList = new ArrayList<>();

    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }
}
