package web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

/**
 * Encodes maps, collections, Jsonizable objects (through toJsonObject) and other objects (from
 * their fields) as JSON. Dates are written as epoch milliseconds.
 */
public class JSON {

    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .registerTypeHierarchyAdapter(Jsonizable.class, (JsonSerializer<Jsonizable>) (src, type, context) -> context.serialize(src.toJsonObject()))
            .registerTypeHierarchyAdapter(Date.class, (JsonSerializer<Date>) (src, type, context) -> new JsonPrimitive(src.getTime()))
            .create();

    public static String encode(Object object) {
        return GSON.toJson(object);
    }
}
