/*
 * Host stand-in (SDK): organization services; this host is not the ultimate edition.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static boolean isGalaxyUltimate() {
        return false;
    }
}
