/*
 * Checks how Args splits an array into positionals, flags and key/value pairs.
 */
package args;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ArgsTest {

    @Test
    void parsesKeysValuesAndPositionals() {
        Args args = new Args(new String[]{"a", "-v", "-n", "3", "b", "-x", "no"});
        assertEquals("a", args.get("0"));
        assertEquals("b", args.get("1"));
        assertTrue(args.has("v"));
        // Positionals are keyed "0" and "1". "-v" followed by another key has no value, and a
        // value that is not a number makes getInt return null.
        assertNull(args.get("v"));
        assertEquals(3, args.getInt("n"));
        assertNull(args.getInt("x"));
    }
}
