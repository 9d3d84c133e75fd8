/*
 * Writes log messages at or above a settable level to logcat. Once open has run, it also appends
 * them to one file per day, named after the app tag and the date, in a log folder under the
 * external cache. The directory, name and writer are static state shared by every caller and
 * guarded by the class lock. rotateLog must run to move to a new day's file, and deleteOldLogs
 * keeps only the newest files. Messages sent before open reach logcat only.
 */
package app.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

/**
 * The app's log: each message goes to logcat and, once opened, to one file a day in the
 * external cache's log/ folder.
 */
public class FileLogger {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    private static LogLevel level = LogLevel.DEBUG;
    private static File logDir;
    private static String logName;
    private static PrintWriter writer;

    /**
     * Must run before any file output: it fixes the directory and name that rotateLog and
     * deleteOldLogs rely on.
     */
    public static synchronized void open(Context context, String appTag, String format) {
        logDir = new File(context.getExternalCacheDir(), "log");
        logName = appTag;
        rotateLog();
    }

    /**
     * Closes the current file and opens the one of today.
     */
    public static synchronized void rotateLog() {
        // Without open there is no directory, so logging stays on logcat only.
        if (logDir == null) return;
        if (writer != null) writer.close();
        writer = null;
        try {
            logDir.mkdirs();
            // The %tF date gives names like tag-YYYY-MM-DD.log. The true flag appends, so
            // reopening on the same day continues the file. If opening fails, writer stays null
            // and file output stops until a later rotate succeeds.
            writer = new PrintWriter(new FileWriter(new File(logDir, String.format("%s-%tF.log", logName, new Date())), true));
        } catch (Exception e) {
            Log.e("FileLogger", "rotateLog()", e);
        }
    }

    public static synchronized void flush() {
        if (writer != null) writer.flush();
    }

    /**
     * Keeps the newest maxFiles log files of this app and deletes the others.
     */
    public static synchronized void deleteOldLogs(int maxFiles) {
        if (logDir == null) return;
        // Only this app's dated names match, so other files in the folder survive.
        File[] files = logDir.listFiles((dir, name) -> name.startsWith(logName + "-") && name.matches(".*-\\d{4}-\\d{2}-\\d{2}\\.log"));
        // listFiles returns null when the directory is missing or unreadable.
        if (files == null || files.length <= maxFiles) return;
        // The ISO date makes name order equal to date order, so the oldest files sort first. For
        // example, with 10 files and maxFiles 7, indices 0 to 2 are deleted.
        Arrays.sort(files);
        for (int i = 0; i < files.length - maxFiles; i++) {
            files[i].delete();
        }
    }

    public static void setLevel(LogLevel aLevel) {
        level = aLevel;
    }

    public static boolean isVerboseEnabled() {
        // VERBOSE is the lowest constant, so this is true only when level is VERBOSE.
        return level.compareTo(LogLevel.VERBOSE) <= 0;
    }

    public static boolean isDebugEnabled() {
        return level.compareTo(LogLevel.DEBUG) <= 0;
    }

    public static void verbose(String tag, String message, Object... args) {
        write(LogLevel.VERBOSE, tag, format(message, args), null);
    }

    public static void debug(String tag, String message) {
        write(LogLevel.DEBUG, tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        write(LogLevel.DEBUG, tag, message, t);
    }

    public static void debugFormat(String tag, String message, Object... args) {
        write(LogLevel.DEBUG, tag, format(message, args), null);
    }

    public static void info(String tag, String message) {
        write(LogLevel.INFO, tag, message, null);
    }

    public static void warning(String tag, String message, Throwable t) {
        write(LogLevel.WARNING, tag, message, t);
    }

    public static void warningFormat(String tag, String message, Object... args) {
        write(LogLevel.WARNING, tag, format(message, args), null);
    }

    public static void error(String tag, String message, Throwable t) {
        write(LogLevel.ERROR, tag, message, t);
    }

    public static void errorFormat(String tag, String message, Object... args) {
        write(LogLevel.ERROR, tag, format(message, args), null);
    }

    /**
     * Most callers pass text that is already formatted and may hold a '%': format only with
     * arguments.
     */
    private static String format(String message, Object... args) {
        // With no arguments the text passes through unchanged, e.g. "50%" stays "50%" instead of
        // throwing a format error.
        return args.length == 0 ? message : String.format(message, args);
    }

    private static void write(LogLevel aLevel, String tag, String message, Throwable t) {
        // Drops anything below the current level; at INFO, for example, DEBUG and VERBOSE messages
        // are dropped.
        if (aLevel.compareTo(level) < 0) return;
        // Ordinals 0 to 4 added to Log.VERBOSE (2) give logcat priorities 2 to 6, VERBOSE through
        // ERROR, so the enum order must match logcat's.
        Log.println(Log.VERBOSE + aLevel.ordinal(), tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
        // Logcat is written outside the lock. The file part runs under the lock so lines from
        // several threads don't interleave and rotateLog can't swap the writer mid-line.
        synchronized (FileLogger.class) {
            if (writer == null) return;
            // %<t reuses the same Date for date, time and milliseconds. The writer has no
            // auto-flush, so lines reach the file only on flush, on rotate, or when the buffer
            // fills.
            writer.printf("%tF %<tT.%<tL %s/%s: %s", new Date(), aLevel, tag, message).println();
            if (t != null) t.printStackTrace(writer);
        }
    }
}
