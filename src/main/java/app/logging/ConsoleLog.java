/*
 * Appends timestamped lines to a dated log file in a log folder under the app's external cache
 * directory. open must run first and sets up the shared writer only once. Until then, or if
 * opening failed, write and log drop their messages.
 */
package app.logging;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class ConsoleLog {
    private static File logFile;
    private static PrintWriter writer;
    public static void open(Context context, String name, String format) {
        // Only the first successful call opens a file, so later calls with another name keep
        // writing to the first file.
        if (writer != null) return;
        File dir = new File(context.getExternalCacheDir(), "log");
        // %tF puts the current date into the name in ISO year-month-day form, so the same name on
        // the same day maps to the same file.
        logFile = new File(dir, String.format("%s-%tF-console.log", name, new Date()));
        try {
            logFile.getParentFile().mkdirs();
            // Append mode with auto-flush means reopening the file on the same day adds to its
            // existing lines.
            writer = new PrintWriter(new FileWriter(logFile, true), true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void log(String message) {
        write(message, true);
    }
    public static void write(String message, boolean format) {
        if (writer == null) return;
        synchronized (writer) {
            if (format) {
                // Removing newlines keeps each message on one log line.
                message = message.replace("\n", "");
            }
            // Each line starts with the time of day to the millisecond and a bar, as in
            // 14:03:07.215|message.
            writer.printf("%tT.%<tL|%s", new Date(), message).println();
            writer.flush();
        }
    }
}
