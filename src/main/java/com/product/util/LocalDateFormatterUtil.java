/*
 * Formats LocalDateTime values as yyyy-MM-dd HH:mm:ss with one shared DateTimeFormatter.
 */
package com.product.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * LocalDateTime format 处理
 *
 */
public class LocalDateFormatterUtil {


    private LocalDateFormatterUtil() {
    }

    /**
     * LocalDateTime 转换DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
     */
    public static final DateTimeFormatter standstandardDateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * LocalDateTime转string
     */
    public static String toDateTime(LocalDateTime dateTime) {
        // DateTimeFormatter is immutable and thread-safe, so no lock is needed. A null dateTime
        // throws NullPointerException.
        return standstandardDateTimeFormat.format(dateTime);
    }


}
