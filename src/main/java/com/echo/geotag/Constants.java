/*
 * Holds app-wide static settings: map coordinates, the log tag and debug flags, server hosts and
 * endpoints, activity request codes, the database version and the sync-level codes stored on
 * records. Most are compile-time constants. NBO_LAT, NBO_LON, test_domain_base, use_test_domain,
 * dbVersion and spoof_dbVersion are non-final, so running code can reassign them.
 */
package com.echo.geotag;

public class Constants {
	/**
	 * Latitude and longitude in decimal degrees, kept as a pair.
	 */
	public static double NBO_LAT = -1.274359;
	public static double NBO_LON = 36.813106;
	public static final String TWITTER_HANDLE = "example_handle";

    public static final String TAG = "MYLOG";
    public static final boolean DEBUG_MODE = false;
    public static final boolean DEBUG_DUPE_SYNC = false;

    /***************************************************
     *                API Settings                     *
     **************************************************/

    public static final boolean verbose = true;

    /**
     * The 26 uppercase letters in order, so charAt(i) gives the i-th letter, for example charAt(2)
     * is 'C'.
     */
    public static final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/*************************************************************************
	 *                           Server API Constants                        *
	 *************************************************************************/

	public static final String domain_base = "api.example";
    public static String test_domain_base = "sandbox.example";
	/**
	 * Non-final, so the host choice can be switched at runtime.
	 */
	public static boolean use_test_domain = false;

	public static final String log_endpoint = "/api/v2/agent/remote_log";

    public static final String api_auth          = "API_AUTH_PLACEHOLDER";
	
	/*************************************************************************
     *                   Server Result Codes                                 *
     *************************************************************************/
	public static final int REFERRAL_ACTION = 1;

    /*************************************************************************
     *                           Current Source Version Code                 *
     *************************************************************************/
    public static final String SOURCE = "2";

    public static final String IMAGE_DIR = "Echo Agent";

    /*************************************************************************
     *                      Activity Request Codes                           *
     *************************************************************************/
    public static final int GET_SURVEY_REQUEST_CODE = 1;
    public static final int LOGIN_REQUEST_CODE      = 3;

    /**
     * Non-final, so it can be changed at runtime instead of being inlined into callers as a
     * constant.
     */
    public static int dbVersion = 81;

    public static int spoof_dbVersion = -1;  // Set to greater than -1 to spoof

    /**
     * Sync levels are stored as plain ints. Among the values shown here, 6 is not assigned to any
     * level.
     */
    public static final int SYNC_LEVEL_UNSYNCABLE = 0; // Do not attempt sync
    public static final int SYNC_LEVEL_SYNCABLE = 1; // Ready for sync
    public static final int SYNC_LEVEL_SYNCING = 2; // Currently being synced
    public static final int SYNC_LEVEL_SYNC_ERROR = 3; // Error during sync
    public static final int SYNC_LEVEL_SYNCED = 4; // Synced successfully to server
    public static final int SYNC_LEVEL_ARCHIVED = 5; // Do not sync, gc

    public static final int SYNC_LEVEL_WAITING_FOR_MEDIA = 7; // Waiting for media upload

}
