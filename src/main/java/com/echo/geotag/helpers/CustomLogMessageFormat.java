/*
 * Formats HyperLog lines as level, message and device details joined by " : ". The timestamp, tags
 * and file info are dropped.
 */
package com.echo.geotag.helpers;

import android.content.Context;

import com.hypertrack.hyperlog.LogFormat;

class CustomLogMessageFormat extends LogFormat {

    CustomLogMessageFormat(Context context) {
        super(context);
    }

    public String getFormattedLogMessage(String beautifiedTimestamp,
                                         String deviceDetails,
                                         String logLevel,
                                         String tags,
                                         String message,
                                         String fileInfo) {
        // For example, level E and message X give "E : X : " followed by the device details.
        return logLevel+" : "+message+" : "+deviceDetails;
    }
}
