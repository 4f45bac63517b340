/*
 * Host stand-in (SDK): the ORM entry point; only counting is used.
 */
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import standin.Orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.count(entityName, filters);
    }
}
