/*
 * Writes tagged log lines to Crashlytics and HyperLog, and uploads the HyperLog store to the
 * server. init must run before log or syncLogs, and log also needs firebase.InitializeCrashlytics
 * to have set firebase.crashlytics. syncLogs reads the stored lines from a file and hands them to
 * syncBatch in groups, each posted as one API service call.
 */
package com.echo.geotag.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.echo.geotag.EAPref;
import com.hypertrack.hyperlog.HyperLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;

public class RemoteLogger {
    public static void init(Context cx) {
        HyperLog.initialize(cx,new CustomLogMessageFormat(cx));
        HyperLog.setLogLevel(Log.VERBOSE);
    }

    /**
     * level counts attempts, and a failure retries while level is at most 3, so a call from level
     * 0 makes up to five attempts.
     */
    private static void syncLogs(final Context cx,
                                 int level) {
        log(">>> about to push logs");
        File logs = HyperLog.getDeviceLogsInFile(cx, true);
        JSONArray logs_json = new JSONArray();
        try (BufferedReader br = new BufferedReader(new FileReader(logs))) {
            String line;
            while ((line = br.readLine()) != null) {
                logs_json.put(line);
                // Batches are 200 lines, so 450 lines go out as 200, 200 and 50.
                if (logs_json.length() == 200) {
                    RemoteLogger.syncBatch(cx, logs_json);
                    logs_json = new JSONArray(); // push the buffer to the server -- start a new buffer
                }
            }
            if (logs_json.length() > 0) {
                RemoteLogger.syncBatch(cx, logs_json);
            }
        } catch (Exception e) {
            log("Exception Syncing Logs: " + e.getMessage());
            for(StackTraceElement elem : e.getStackTrace()) {
                log(elem.toString());
            }
            if(level <= 3) RemoteLogger.syncLogs(cx, level+1);
        }
    }

    static public void syncLogs(final Context cx) {
        RemoteLogger.syncLogs(cx, 0);
    }

    private static void syncBatch(Context cx, JSONArray logs) {
        String[] param_names = new String[]{"logEntries"};
        // The whole batch travels as one JSON array string in the logEntries parameter.
        String[] param_vals = new String[]{logs.toString()};
        // The result only writes a status line through log, which itself lands in the next upload.
        APIResultReceiver ar = new APIResultReceiver(null,  cx) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultData.getInt("status")) {
                    case APIHelper.FINISHED:
                        RemoteLogger.log("Syncing logs successful");
                        break;
                    case APIHelper.ERROR:
                        RemoteLogger.log("Error syncing logs");
                        break;
                }
            }
        };
        Intent intent = new APIHelper(cx).createAPIServiceIntent(cx, APIHelper.SYNC_LOGS, Util.full_url("/api/v2/agent/remote_log"), param_names, param_vals, ar, "POST");
        // A null intent means nothing is sent and no result will come.
        if (intent != null) {
            cx.startService(intent);
        }
    }

    public static void log(String logstr) {
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        // The method name at index 3 of the current stack trace labels the line.
        String caller_method = callStack[3].getMethodName();
        String logline = EAPref.auth_account + ": " + caller_method + ": " + logstr;
        firebase.crashlytics.log(logline);
        HyperLog.d("ECHO_LOGS", logline);
    }
}
