/*
 * Parses command-line tokens into a string map. A token starting with "-" becomes a key, and the
 * next token that does not start with "-" becomes its value. A key with no value maps to null.
 * Other tokens are stored under their position, "0", "1" and so on. The getters read that map, and
 * the numeric ones return null when a value is missing or does not parse.
 */
package args;

import java.util.HashMap;

public class Args {

    private final HashMap<String, String> argv;

    public static HashMap<String, String> getArgs(String[] args) {
        HashMap<String, String> argv = new HashMap<String, String>();
        // Holds the key still waiting for its value. For example, ["-x", "-n", "5", "a"] gives
        // {x=null, n=5, 0=a}.
        String last = null;
        int count = 0;
        for (String arg : args) {
            // A negative number such as -5 starts a new key named "5", not a value.
            if (arg.startsWith("-")) {
                if (last != null) {
                    argv.put(last, null);
                }
                last = arg.substring(1);
            } else {
                if (last != null) {
                    // A repeated key overwrites its earlier value.
                    argv.put(last, arg);
                    last = null;
                } else {
                    argv.put(count + "", arg);
                    count++;
                }
            }
        }
        if (last != null) {
            argv.put(last, null);
        }
        return argv;
    }

    public Args(String[] args) {
        this.argv = getArgs(args);
    }

    public String get(String key) {
        return argv.get(key);
    }

    /**
     * This separates a key given without a value, which is present but null, from an absent key;
     * get returns null for both.
     */
    public boolean has(String key) {
        return argv.containsKey(key);
    }

    public Integer getInt(String key) {
        String r = get(key);
        if (r == null) {
            return null;
        }
        try {
            return Integer.parseInt(r);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Long getLong(String key) {
        String r = get(key);
        if (r == null) {
            return null;
        }
        try {
            return Long.parseLong(r);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Double getDouble(String key) {
        String r = get(key);
        if (r == null) {
            return null;
        }
        try {
            return Double.parseDouble(r);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
