/*
 * Shared helper for API calls. One lazily created instance checks connectivity and builds the
 * intent that starts APIServiceTask, carrying a call id, a URL, parallel parameter and value
 * arrays, an HTTP method and a result receiver. createAPIServiceIntent returns null when no
 * network is connected, so callers must check the result before starting the service. Progress
 * dialogs and getProgress share a 0 to 100 scale, with getProgress computed from the records and
 * total_records counters. GetTokenTask fetches a Google ID token off the UI thread and stores it
 * in preferences.
 */
package com.echo.geotag.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class APIHelper {

    public App app;
    /**
     * APIServiceTask sets this true while a request runs and clears it when the request finishes
     * or fails.
     */
    public boolean busy = false;;
    private static APIHelper mInstance = null;
    public int records,total_records;

    public static APIHelper getInstance(Context ctx) {
        if (mInstance == null) {
            // Created on the first call and reused after that; later contexts are ignored.
            mInstance = new APIHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public APIHelper(Context ctx) {
        Log.d("MYLOG","Initializing APIHelper");
        app = App.getInstance();
    }

    public boolean isNetUp() {
        NetworkInfo networkInfo = app.cMgr.getActiveNetworkInfo();
        // With no active network, networkInfo is null and the network counts as down.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public ProgressDialog openProgDialog(Context c,String text, boolean indeterminate) {
        if (text == null) {
            text = "Working...";
        }
        ProgressDialog prog = new ProgressDialog(c);
        prog.setMessage(text);
        prog.setTitle("Please Wait");
        prog.setCancelable(false);
        prog.setIndeterminate(indeterminate);
        // A determinate dialog shows a horizontal bar from 0 to 100 with the count text hidden,
        // matching the percentages from getProgress.
        if (!indeterminate) {
            prog.setProgressNumberFormat(null);
            prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prog.setMax(100);
        }
        prog.show();
        return prog;
    }

    public Intent createAPIServiceIntent(Context c,int call_id,String url,String[] params,String[] vals,APIResultReceiver receiver,String method) {
        Intent intent;

        // ACTION_SYNC with an explicit component, so the intent goes to APIServiceTask.
        intent = new Intent(Intent.ACTION_SYNC, null, c, APIServiceTask.class);
        intent.putExtra("receiver",receiver);
        intent.putExtra("url", url);
        intent.putExtra("params",params);
        intent.putExtra("vals",vals);
        intent.putExtra("call_id",call_id);
        intent.putExtra("method",method);
        // The extras are filled in first, but with no connection the intent is dropped. In that
        // case queue_running is cleared, a toast is shown and null is returned.
        if (isNetUp() == false) {
            app.queue_running = false;
            Toast.makeText(c,"Internet Required!",Toast.LENGTH_SHORT).show();
            return null;
        }
        return intent;
    }

    public void updateProgDialog(ProgressDialog prog_dialog,Bundle data) {
        if (prog_dialog != null) {
            // Missing keys give progress 0 and a null text; with a null text the old message
            // stays.
            int progress = data.getInt("progress");
            String text = data.getString("progress_text");
            if (text != null) {
                prog_dialog.setMessage(text);
            }
            prog_dialog.setProgress(progress);
        }
    }

    public int getProgress() {
        int jsonProgress;
        if (total_records > 0) {
            // Computed in double so that records times 100 cannot overflow int. For example, 25 of
            // 200 records gives 12.5, which is truncated to 12.
            jsonProgress = (int) (((double) records * 100) / ((double) total_records));
        } else {
            jsonProgress = 0;
        }
        return jsonProgress;
    }


    /**
     * Call ids go out as the result code of each APIServiceTask reply, while STARTED, RUNNING,
     * FINISHED and ERROR travel in the reply's status entry. The two sets share values such as 3,
     * so they can only be told apart by where they are read.
     */
    public static final int SURVEY_LIST = 1,
        GET_SURVEY = 2,
        AUTHENTICATE = 3,
        ERROR = 4,
        SAVE_ENTRY = 4,
        VERIFY_LOGIN = 5,
        SYNC_PRODUCTS = 6,
        SYNC_ITEM = 7,
        CLIENT_LOOKUP = 8,
        TAG = 9,
        GET_UPLOAD_URL = 10,
        UPLOAD_BLOB = 11,
        GET_AGENT = 12,
        SAVE_AGENT = 13,
        PASSWORD_RESET = 14,
        BACKUP_DATABASE = 15,
        DOWNLOAD_DATABASE = 16,
        SYNC_LOGS = 17,
        FINISHED = 3,
        STARTED = 1,
        RUNNING = 2;

    /**
     * Passed with the recovery activity start and the Play services error dialog, so the activity
     * can match the result.
     */
    private static final int REQUEST_CODE = 1;
    private static final String WEB_CLIENT_ID = "";

    public static class GetTokenTask extends AsyncTask<String, String, String> {

        public App app;
        public Activity activity;
        public String accountName,name;

        public GetTokenTask(App application,Activity act,String account,String displayName) {
            app = application;
            accountName = account;
            name = displayName;
            activity = act;
        }

        @Override
        protected String doInBackground(String... params) {
            //Will handle getting the token off the UI thread.


            String token = null;
            Log.d("MYLOG","Getting google ID token for "+accountName);
            // Without an account name, no token is requested and null is returned.
            if (accountName != null) {
                try {
                    //Identify your web server's client ID
                    String scope = "audience:server:client_id:" + WEB_CLIENT_ID;

                    //With the account name acquired, go get the auth token
                    token = GoogleAuthUtil.getToken(activity, accountName, scope);
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    GooglePlayServicesUtil.getErrorDialog(
                            playEx.getConnectionStatusCode(),
                            activity,
                            REQUEST_CODE);
                } catch (UserRecoverableAuthException userAuthEx) {
                    Intent i = userAuthEx.getIntent();
                    // The user action can make the token retrievable; the activity gets the
                    // outcome under REQUEST_CODE.
                    activity.startActivityForResult(i, REQUEST_CODE);
                } catch (GoogleAuthException fatalAuthEx) {
                    Log.e("MYLOG", "Unrecoverable authentication exception: " + fatalAuthEx.getMessage(), fatalAuthEx);
                } catch (IOException ex) {
                    Log.e("MYLOG", "IO exception: " + ex.toString());
                }

                if (token != null) {
                    // Saved under G_ID_TOKEN before returning. Every caught failure leaves token
                    // null, so this step is skipped and null is returned.
                    EAPref.setStringPreference(app,"G_ID_TOKEN",token);
                    return token;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
        }
    }

}
