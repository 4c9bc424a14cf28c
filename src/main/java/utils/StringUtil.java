/*
 * Reads the whole stream, decodes it with the given charset and closes it, also on failure.
 */
package utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StringUtil {

    public static String inputStreamToString(InputStream in, Charset charset) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), charset);
        }
    }
}
