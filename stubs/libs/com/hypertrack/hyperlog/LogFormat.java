// Stand-in for HyperLog's LogFormat, which no registry here serves: turns a log call into one line.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFormat {
    private final String deviceDetails;

    public LogFormat(Context context) {
        deviceDetails = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    public String getFormattedLogMessage(String beautifiedTimestamp, String deviceDetails, String logLevel,
                                         String tags, String message, String fileInfo) {
        return beautifiedTimestamp + " " + logLevel + "/" + tags + ": " + message;
    }

    String format(String logLevel, String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        return getFormattedLogMessage(time, deviceDetails, logLevel, tag, message, "");
    }
}
