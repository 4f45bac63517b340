/*
 * Host stand-in (SDK): a read/write context; the stand-in has one database, so it only names it.
 */
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {
    private final String name;

    public RWContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
