/*
 * String helpers for blank checks and for pulling a yyyy-MM-dd date out of an HDFS path.
 */
package com.ralrodor.sender.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Matches digit shapes only; month and day ranges are not checked.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 取出hdfs路径中的日期(yyyy-MM-dd), 没有则返回null
     */
    public static String getDateStr(String path) {
        Matcher matcher = DATE.matcher(path);
        // find returns the first match anywhere in the path, so the earliest date-shaped segment
        // wins.
        return matcher.find() ? matcher.group() : null;
    }
}
