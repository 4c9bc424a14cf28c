package com.ixdeza.log;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes records below WARNING to standard output and the others to standard error. It lets every
 * level through: the root logger's level, set by Log.setDebugMode, does the filtering.
 */
public class StdHandler extends Handler {

    public StdHandler() {
        setLevel(Level.ALL);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        PrintStream out = record.getLevel().intValue() < Level.WARNING.intValue() ? System.out : System.err;
        out.print(getFormatter().format(record));
        out.flush();
    }

    @Override
    public void flush() {
        System.out.flush();
        System.err.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
