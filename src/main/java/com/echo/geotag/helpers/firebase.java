/*
 * Holds the app's Crashlytics instance and a Java logger in static fields set by
 * InitializeCrashlytics, which must run before log or recordException. log writes each message to
 * both, and recordException prints the stack trace and reports the exception.
 */
package com.echo.geotag.helpers;

import com.echo.geotag.EAPref;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.logging.Logger;

public class firebase {

    private static Logger logger;
    public static FirebaseCrashlytics crashlytics;

    public static void InitializeCrashlytics() {
        crashlytics = FirebaseCrashlytics.getInstance();
        logger = Logger.getGlobal();

        crashlytics.setCrashlyticsCollectionEnabled(true);

        if(EAPref.auth_eid != null && EAPref.auth_account != null) {
            // The user id is set only when both parts are present, in the form "eid:account".
            String userid = EAPref.auth_eid + ":" + EAPref.auth_account;
            crashlytics.setUserId(userid);
        }
    }

    public static void log(String message) {
        logger.info(message);
        crashlytics.log(message);
    }

    public static void recordException(Throwable e) {
        e.printStackTrace();
        crashlytics.recordException(e);
    }

}
