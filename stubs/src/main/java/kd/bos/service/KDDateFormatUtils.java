/* Stand-in for the platform: the user's date formats. */
package kd.bos.service;

import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
