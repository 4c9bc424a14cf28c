/*
 * Swaps System.out and System.err for buffers, logs at several debug modes and checks which lines
 * appear where. It restores the streams and the mode afterwards, so later tests are unaffected.
 * StdHandler picks System.out or System.err at publish time, which is why swapping them captures
 * the output.
 */
package com.ixdeza.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class LogTest {

    @Test
    void debugModeChoosesTheLinesShownAndWarningsGoToStandardError() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        int mode = Log.getDebugMode();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        ByteArrayOutputStream capturedErr = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(captured, true));
            System.setErr(new PrintStream(capturedErr, true));
            Log.setDebugMode(Log.LEVEL_INFO);
            Log.d("hidden debug");
            Log.setDebugMode(Log.LEVEL_DEBUG);
            Log.d("shown debug");
            Log.v("hidden verbose");
            Log.setDebugMode(Log.LEVEL_VERBOSE);
            Log.v("shown verbose");
            // A WARNING goes to standard error, never to standard output.
            Log.w("a warning");
        } finally {
            System.setOut(out);
            System.setErr(err);
            Log.setDebugMode(mode);
        }
        String lines = captured.toString();
        assertTrue(lines.contains("shown debug") && lines.contains("shown verbose"));
        assertFalse(lines.contains("hidden") || lines.contains("a warning"));
        // The source shown is the test method, not Log, so ExtendedSimpleFormatter has found Log's
        // caller.
        assertTrue(capturedErr.toString().contains("WARNING com.ixdeza.log.LogTest.debugModeChoosesTheLinesShownAndWarningsGoToStandardError : a warning"));
    }
}
