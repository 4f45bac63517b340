/*
 * Host stand-in (SDK): app ids; the stand-in uses an app's number as its id.
 */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
