// Stand-in for the HyperLog library, which no registry here serves: a log store that keeps each
// line, formatted by the LogFormat it was initialized with, in a file under the app's files.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HyperLog {
    private static File store;
    private static LogFormat format;
    private static int logLevel = Log.WARN;

    public static synchronized void initialize(Context context, LogFormat logFormat) {
        store = new File(context.getFilesDir(), "hyperlog.txt");
        format = logFormat;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void d(String tag, String message) {
        if (store == null || logLevel > Log.DEBUG) return;
        try (FileWriter w = new FileWriter(store, true)) {
            w.write(format.format("DEBUG", tag, message).replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.e(tag, "HyperLog: " + e);
        }
    }

    /** A file of the kept lines; the store is emptied when deleteLogs is true. */
    public static synchronized File getDeviceLogsInFile(Context context, boolean deleteLogs) {
        File out = new File(context.getCacheDir(), "device_logs.txt");
        try {
            if (store != null && store.exists()) {
                Files.copy(store.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (deleteLogs) store.delete();
            } else {
                new FileWriter(out).close();
            }
        } catch (IOException e) {
            return null;
        }
        return out;
    }
}
