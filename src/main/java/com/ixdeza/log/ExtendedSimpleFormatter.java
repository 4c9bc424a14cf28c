package com.ixdeza.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, source and message, then the stack trace when there is one.
 */
public class ExtendedSimpleFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        String source = record.getSourceClassName() == null ? record.getLoggerName()
                : record.getSourceClassName().equals(Log.class.getName()) ? logCaller()
                : record.getSourceClassName() + "." + record.getSourceMethodName();
        StringBuilder line = new StringBuilder(String.format("%1$tF %1$tT %2$s %3$s : %4$s%n",
                new Date(record.getMillis()), record.getLevel().getName(), source, formatMessage(record)));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }

    /**
     * JUL names Log itself as the source of what goes through it; the handler formats on the
     * logging thread, so the caller of Log is found on this thread's stack.
     */
    private static String logCaller() {
        return StackWalker.getInstance().walk(frames -> frames
                .dropWhile(frame -> !frame.getClassName().equals(Log.class.getName()))
                .dropWhile(frame -> frame.getClassName().equals(Log.class.getName()))
                .findFirst().map(frame -> frame.getClassName() + "." + frame.getMethodName()).orElse(Log.class.getName()));
    }
}
