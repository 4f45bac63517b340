/*
 * Host stand-in (SDK): hands out ids from the stand-in's one sequence.
 */
package kd.bos.id;

import standin.Db;

public class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return Db.genLongId();
    }
}
