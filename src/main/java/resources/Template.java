/*
 * Fills {{key}} placeholders in a fixed layout with text accumulated per key through append.
 * getContent rebuilds the result from the unchanged layout on every call, so it can be called any
 * number of times.
 */
package resources;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class Template {
    private final String LAYOUT;
    private final Map<String, StringBuilder> TO_APPEND = new HashMap<>();

    public Template(String content) {
        LAYOUT = content;
    }

    public static Template build(String content) {
        return new Template(content);
    }

    /**
     * Repeated appends to one key concatenate, and the full accumulated text replaces that key's
     * placeholder.
     */
    public Template append(String key, String value) {
        if (!TO_APPEND.containsKey(key)) {
            TO_APPEND.put(key, new StringBuilder());
        }
        TO_APPEND.get(key).append(value);
        return this;
    }

    public byte[] getBytes() {
        try {
            return getContent().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return getContent().getBytes();
        }
    }

    public String getContent() {
        StringBuilder content = new StringBuilder(LAYOUT);
        for (Map.Entry<String, StringBuilder> entry : TO_APPEND.entrySet()) {
            String key = "{{" + entry.getKey() + "}}";
            String value = entry.getValue().toString();
            int index = content.indexOf(key);
            // Moving the index past the inserted value stops it from being rescanned. For example,
            // with layout "{{t}}-{{t}}" and value "Hi", the first replacement gives "Hi-{{t}}",
            // the search resumes at 2 and finds the next placeholder at 3, and the loop ends with
            // "Hi-Hi".
            for(; index!=-1; index+=value.length(), index = content.indexOf(key, index)) {
                content.replace(index, index+key.length(), value);
            }
        }
        return content.toString();
    }

    @Override
    public String toString() {
        return getContent();
    }
}
