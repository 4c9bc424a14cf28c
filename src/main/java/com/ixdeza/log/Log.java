package com.ixdeza.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static facade over java.util.logging that maps its own LEVEL_* integers onto JUL levels and
 * filters through the root logger's level.
 */
public class Log {

    /**
     * Pas de log
     */
    public static final int LEVEL_NO_LOG = 0;

    /**
     * Erreurs
     */
    public static final int LEVEL_ERROR = 1;

    /**
     * Avertissements
     */
    public static final int LEVEL_WARNING = 2;

    /**
     * Informations
     */
    public static final int LEVEL_INFO = 3;

    /**
     * Debug
     */
    public static final int LEVEL_DEBUG = 4;

    /**
     * Mode verbeux
     */
    public static final int LEVEL_VERBOSE = 5;

    /**
     * Holds the last mode passed to setDebugMode, even a value outside
     * LEVEL_NO_LOG..LEVEL_VERBOSE.
     */
    private static int debugMode = LEVEL_INFO;

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Must stay declared above the static block, because static initializers run in text order and
     * setHandler needs this non-null.
     */
    private static final ExtendedSimpleFormatter FORMATTER = new ExtendedSimpleFormatter();

    static {
        // Replaces every root handler, the JVM's default console handler included, so output goes
        // only through StdHandler.
        setHandler(new StdHandler());
        setDebugMode(LEVEL_INFO);
    }

    /**
     * Set the handler removing the previous ones
     * 
     * @param h the handler
     */
    public static void setHandler(Handler h) {
        Logger rootLogger = Logger.getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler handler : handlers) {
            rootLogger.removeHandler(handler);
        }
        // Every handler installed here or by addHandler shares this one formatter instance.
        h.setFormatter(FORMATTER);
        rootLogger.addHandler(h);
    }

    /**
     * Add a handler to the logger
     * 
     * @param handler the handler
     */
    public static void addHandler(Handler handler) {
        Logger rootLogger = Logger.getLogger("");
        // Unlike setHandler, keeps the handlers already attached.
        handler.setFormatter(FORMATTER);
        rootLogger.addHandler(handler);
    }

    public static int getDebugMode() {
        return debugMode;
    }

    /**
     * Log an error
     *
     * @param message the message
     */
    public static void e(String message) {
        log(LEVEL_ERROR, message);
    }

    /**
     * Log an error
     *
     * @param message the message
     * @param ex the throwable
     */
    public static void e(String message, Throwable ex) {
        log(LEVEL_ERROR, message, ex);
    }

    /**
     * Log a warning
     *
     * @param message the message
     */
    public static void w(String message) {
        log(LEVEL_WARNING, message);
    }

    /**
     * Log a warning
     *
     * @param message the message
     * @param ex the throwable
     */
    public static void w(String message, Throwable ex) {
        log(LEVEL_WARNING, message, ex);
    }

    /**
     * Log an informative message
     *
     * @param message the message
     */
    public static void i(String message) {
        log(LEVEL_INFO, message);
    }

    /**
     * Log a debugging message
     *
     * @param message the message
     */
    public static void d(String message) {
        log(LEVEL_DEBUG, message);
    }

    /**
     * Log a debugging message
     *
     * @param message the message
     * @param ex the throwable
     */
    public static void d(String message, Throwable ex) {
        log(LEVEL_DEBUG, message, ex);
    }

    /**
     * Log a verbose message
     *
     * @param message the message
     */
    public static void v(String message) {
        log(LEVEL_VERBOSE, message);
    }

    private static void setLevel(Level level) {
        Logger rootLogger = Logger.getLogger("");
        rootLogger.setLevel(level);
    }

    /**
     * Set the debug mode
     *
     * @param mode including {@link Log#LEVEL_NO_LOG}, {@link Log#LEVEL_ERROR},
     * {@link Log#LEVEL_WARNING}, {@link Log#LEVEL_INFO}, {@link Log#LEVEL_DEBUG},
     * {@link Log#LEVEL_VERBOSE}
     */
    public static void setDebugMode(int mode) {
        debugMode = mode;
        // The root level decides what LOG passes on, since LOG has no level of its own set here.
        // LEVEL_NO_LOG turns the root level off, and unknown modes leave it unchanged.
        switch (debugMode) {
            case LEVEL_NO_LOG:
                setLevel(Level.OFF);
                break;
            case LEVEL_ERROR:
                setLevel(Level.SEVERE);
                break;
            case LEVEL_WARNING:
                setLevel(Level.WARNING);
                break;
            case LEVEL_INFO:
                setLevel(Level.INFO);
                break;
            case LEVEL_DEBUG:
                setLevel(Level.CONFIG);
                break;
            case LEVEL_VERBOSE:
                setLevel(Level.FINEST);
                break;
            default:
        }
    }

    private static void log(int level, String message) {
        log(level, message, null);
    }

    private static void log(int level, String message, Throwable ex) {
        // Debug messages go out at CONFIG and verbose ones at FINE. With LEVEL_INFO (root at
        // INFO), d() and v() are dropped, and LEVEL_DEBUG (root at CONFIG) shows d() but not v().
        // Unknown levels log nothing.
        switch (level) {
            case Log.LEVEL_NO_LOG:
                break;
            case Log.LEVEL_ERROR:
                if (ex == null) {
                    LOG.log(Level.SEVERE, message);
                } else {
                    LOG.log(Level.SEVERE, message, ex);
                }
                break;
            case Log.LEVEL_WARNING:
                if (ex == null) {
                    LOG.log(Level.WARNING, message);
                } else {
                    LOG.log(Level.WARNING, message, ex);
                }
                break;
            case Log.LEVEL_INFO:
                if (ex == null) {
                    LOG.log(Level.INFO, message);
                } else {
                    LOG.log(Level.INFO, message, ex);
                }
                break;
            case Log.LEVEL_DEBUG:
                if (ex == null) {
                    LOG.log(Level.CONFIG, message);
                } else {
                    LOG.log(Level.CONFIG, message, ex);
                }
                break;
            case Log.LEVEL_VERBOSE:
                if (ex == null) {
                    LOG.log(Level.FINE, message);
                } else {
                    LOG.log(Level.FINE, message, ex);
                }
                break;
            default:
        }
    }
}
