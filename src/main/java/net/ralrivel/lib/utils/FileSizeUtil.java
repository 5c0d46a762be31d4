/*
 * Gets a file's length from its open channel and turns byte counts into short strings with B, KB,
 * MB or GB and up to two decimals.
 */
package net.ralrivel.lib.utils;

import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 文件大小
 */
public class FileSizeUtil {

    /**
     * 文件的字节数；文件不存在、不可读或是目录时抛出异常
     */
    public static long getFileSize(String path) throws Exception {
        FileInputStream fis = new FileInputStream(path);
        try {
            return fis.getChannel().size();
        } finally {
            fis.close();
        }
    }

    /**
     * 字节数转为可读的大小，如 1536 -> "1.5KB"
     */
    public static String FormetFileSize(long size) {
        // Locale.US keeps a dot as the decimal point; "0.##" drops trailing zeros, so 1048576
        // gives "1MB".
        DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }
}
