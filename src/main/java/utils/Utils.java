package utils;

import java.io.File;
import java.util.Base64;
import java.util.zip.CRC32;

public class Utils {

    public static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    public static String longToHexString(long value) {
        return Long.toHexString(value);
    }

    /**
     * The part of the name after its last dot, or "" when it has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String base64encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
