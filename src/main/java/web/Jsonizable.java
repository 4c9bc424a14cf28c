package web;

/**
 * An object that JSON.encode writes as the value toJsonObject returns.
 */
public interface Jsonizable {

    Object toJsonObject();
}
