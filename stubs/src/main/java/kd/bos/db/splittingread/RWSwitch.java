/*
 * Host stand-in (SDK): the read/write switch of DB.rw(); the stand-in has one database.
 */
package kd.bos.db.splittingread;

public class RWSwitch {
    public RWContext create(String name) {
        return new RWContext(name);
    }
}
