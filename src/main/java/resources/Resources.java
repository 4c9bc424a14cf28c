/*
 * Serves file contents and MIME types from an in-memory cache keyed by File, and reads from disk
 * when a file is not cached. cacheDirectory walks a tree and calls cacheFile for each
 * non-directory entry. getAsBinary, getAsString and getMime check the RESOURCES map first. A MIME
 * type comes from a small extension table, then the platform content-type probe, then text/plain.
 */
package resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.Utils;

public class Resources {
    private static class Resource {
        File file;
        String mimeType;
        byte[] content;
        public Resource(File file, String mimeType, byte[] content) {
            this.file = file;
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    /**
     * Extension overrides that getMime checks before Files.probeContentType, so for uncached files
     * these extensions get these types whatever the probe reports.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();
    private static final HashMap<File, Resource> RESOURCES = new HashMap<>();

    static {
        //ADD sporadic mime types
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("ico", "image/vnd.microsoft.icon");
        MIME_TYPES.put("ttf", "application/x-font-ttf");
        MIME_TYPES.put("woff", "application/x-font-woff");
        MIME_TYPES.put("woff2", "application/font-woff2");
    }

    public static void cacheFile(File file) {
        try {
            // The entry is keyed by the File exactly as passed, but getMime looks up the absolute
            // form, so getMime finds a cached type only when this key is absolute.
            RESOURCES.put(file, new Resource(file, getMime(file), Files.readAllBytes(file.toPath())));
        } catch (IOException ex) {
            Logger.getLogger(Resources.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void cacheDirectory(File directory) {
        // listFiles returns null for a path that is not a readable directory, so the argument must
        // be an existing directory.
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) cacheDirectory(file);
            else cacheFile(file);
        }
    }

    public static byte[] getAsBinary(String path) {
        return getAsBinary(new File(path));
    }

    public static byte[] getAsBinary(File file) {
        // The isFile check runs before the cache lookup, so a cached file that no longer exists on
        // disk yields null.
        if (!file.isFile()) return null;
        if (RESOURCES.containsKey(file)) return RESOURCES.get(file).content;
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            Logger.getLogger(Resources.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static String getAsString(String path) {
        return getAsString(new File(path));
    }

    public static String getAsString(File file) {
        byte[] res = getAsBinary(file);
        if (res == null) return null;
        // The bytes are decoded with the platform default charset.
        return new String(res);
    }

    public static String getMime(File file) {
        file = file.getAbsoluteFile();
        if (RESOURCES.containsKey(file)) return RESOURCES.get(file).mimeType;
        try {
            String mime = MIME_TYPES.get(Utils.getExtension(file));
            if (mime != null) return mime;
            mime = Files.probeContentType(file.toPath());
            if (mime == null) return "text/plain";
            return mime;
        } catch (IOException ex) {
            Logger.getLogger(Resources.class.getName()).log(Level.SEVERE, null, ex);
            return "text/plain";
        }
    }
}
