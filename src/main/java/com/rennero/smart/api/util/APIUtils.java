package com.rennero.smart.api.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class APIUtils {

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" in the server's default time zone.
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
