/*
 * Host stand-in (SDK): date helper: now moved by a number of days.
 */
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;

public class Utils {

    public static Date getDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
