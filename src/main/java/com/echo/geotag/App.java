/*
 * Application subclass that builds the process-wide helpers (database, connectivity, location,
 * Gson, API) that activities reach through getInstance. It also stores login data in preferences,
 * clears it on logout, and picks clients. A media upload queue works one step at a time:
 * runBlobUploadQueue takes one unsaved response blob and asks the server for an upload URL.
 * onReceiveUploadUrl then posts the file as multipart to that URL. onUploadBlobError or
 * onUploadBlobFinished marks the row and calls runBlobUploadQueue again, looping until no blob is
 * left. queue_running is cleared when the queue empties or a URL step fails; nothing in this class
 * sets it to true.
 */
package com.echo.geotag;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.helpers.DatabaseHelper;
import com.echo.geotag.helpers.LocHelper;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.helpers.firebase;
import com.echo.geotag.objects.Client;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.ClientSurveyResponse;
import com.echo.geotag.objects.Syncable;
import com.echo.geotag.responses.BlobSaveJSON;
import com.echo.geotag.responses.UploadURLJSON;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends MultiDexApplication {
    /**
     * Request codes for startActivityForResult; getClient uses REQUEST_CLIENT.
     */
    public static final int REQUEST_CLIENT = 2;
    public static final int REQUEST_DRAWING = 5;
    public static final int REQUEST_LOC = 4;
    public static final int REQUEST_PHOTO = 3;
    final String TAG = "MYLOG";
    public ConnectivityManager cMgr;
    public DatabaseHelper dbh;
    public NetworkInfo netInfo;
    /**
     * Set in onCreate, so getInstance returns null before the Application has been created.
     */
    private static App sInstance;
    public APIHelper api;
    /**
     * Cleared by queueEmpty and by failures while getting an upload URL.
     */
    public boolean queue_running = false;

    public Gson gson;

    public LocHelper locHelper;

    public static App getInstance() {
        return sInstance;
    }

    public void onCreate() {
        super.onCreate();
        firebase.InitializeCrashlytics();
        // Must be set before initializeInstance, which hands sInstance to EAPref.loadPreferences.
        sInstance = this;
        initializeInstance();
    }

    /**
     * Creates the helpers in a fixed order: logging first, then the database, connectivity,
     * preferences and location. Gson must exist before any API reply is parsed.
     */
    public void initializeInstance() {
        RemoteLogger.init(this);
        this.dbh = DatabaseHelper.getInstance(this);
        this.cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        EAPref.loadPreferences(sInstance);

        this.locHelper = new LocHelper(this);

        this.gson = new Gson();

        this.api = new APIHelper(this);
    }

    public void gotoSettings(Activity a) {
        // Picks the settings screen by Util.aboveICS: SettingsActivity when it is true,
        // SettingsActivityCompat otherwise.
        a.startActivity(Util.aboveICS() ? new Intent(this, SettingsActivity.class)
                : new Intent(this, SettingsActivityCompat.class));
    }

    /**
     * Logged in means the account, password and enterprise id are all non-null in EAPref.
     * Otherwise it optionally opens AuthenticateActivity for a result under LOGIN_REQUEST_CODE,
     * and returns false either way.
     */
    public boolean checkLoggedIn(Activity a, boolean goto_if_no) {
        if (EAPref.auth_account == null ||
                EAPref.auth_pw == null ||
                EAPref.auth_eid == null) {
            if (goto_if_no)
                a.startActivityForResult(new Intent(this, AuthenticateActivity.class), Constants.LOGIN_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * Each non-null argument is written to its preference key and a null one leaves the stored
     * value as it was. HAS_LINKED_ACCOUNTS is always written. The account is stored lowercased and
     * the group list is joined by Util.barify.
     */
    public void doLogin(String auth_account, String auth_pw, String auth_eid, String auth_currency, List<String> group_ids, String def_group, boolean hasLinkedAccounts, ArrayList<String> accountIds, ArrayList<String> enterpriseNames, ArrayList<String> enterpriseIds) {
        if (auth_account != null) {
            EAPref.setStringPreference(this, "ACCOUNT", auth_account.toLowerCase());
        }
        if (auth_pw != null)
            EAPref.setStringPreference(this, "PW", auth_pw);

        if (auth_eid != null)
            EAPref.setStringPreference(this, "AUTH_EID", auth_eid);

        if (auth_currency != null) {
            EAPref.setStringPreference(this, "CURRENCY", auth_currency);
        }

        if (group_ids != null) {
            String bar_list = Util.barify(group_ids);
            EAPref.setStringPreference(this, "GROUPS", bar_list);
        }

        if (def_group != null) {
            EAPref.setStringPreference(this, "DEF_GROUP", def_group);
        }

        EAPref.setBooleanPreference(this, "HAS_LINKED_ACCOUNTS", hasLinkedAccounts);

        if (accountIds != null)
            EAPref.setStringArrayPreference(this, "ACCOUNT_IDS", accountIds);

        if (enterpriseNames != null)
            EAPref.setStringArrayPreference(this, "ENTERPRISE_NAMES", enterpriseNames);

        // The default-group fallback runs only when enterpriseIds is null, group_ids is given and
        // def_group is null. For example, group_ids [g1, g2] sets DEF_GROUP to g1, while an empty
        // list sets nothing.
        if (enterpriseIds != null)
            EAPref.setStringArrayPreference(this, "ENTERPRISE_IDS", enterpriseIds);
        else if (group_ids != null && def_group == null)
            if (group_ids.size() > 0)
                EAPref.setStringPreference(this, "DEF_GROUP", group_ids.get(0));
    }

    public void doLogout(Activity a) {
        // Only these six keys are cleared; AUTH_EID, HAS_LINKED_ACCOUNTS and the array preferences
        // keep their values.
        EAPref.setStringPreference(this, "ACCOUNT", null);
        EAPref.setStringPreference(this, "PW", null);
        EAPref.setStringPreference(this, "G_ID_TOKEN", null);
        EAPref.setStringPreference(this, "CURRENCY", null);
        EAPref.setStringPreference(this, "GROUPS", null);
        EAPref.setStringPreference(this, "DEF_GROUP", null);

        // Reloads so the in-memory EAPref fields match the cleared preferences.
        EAPref.loadPreferences(this);

        Toast.makeText(this, "You are now logged out", Toast.LENGTH_LONG).show();
    }

    /**
     * Without forcePick, an already set client is looked up by id first; if there is only a phone,
     * a new Client is built with the default group. With forcePick, the picker is launched for
     * REQUEST_CLIENT and the method returns null; the chosen client comes back to the parent
     * activity's result handler.
     */
    public Client getClient(Syncable s, final Activity parentActivity, boolean forcePick) {
        Client existingClient = null;
        if (s.isClientSet() && !forcePick) {
            if (s.client_id != null) {
                existingClient = Client.GetByID(this, s.client_id);
            } else if (s.client_phone != null) {
                existingClient = new Client(s.client_phone, EAPref.def_group);
            }
        }

        if (forcePick) {
            Intent i = new Intent(this, ClientChoiceActivity.class);
            i.putExtra("phone", s.client_phone);
            parentActivity.startActivityForResult(i, REQUEST_CLIENT);
        }
        return existingClient;
    }

    public void queueEmpty() {
        queue_running = false;
        RemoteLogger.log("Queue empty.");
    }

    public void runBlobUploadQueue() {
        final ClientSurveyResponse surveyResponse = ClientSurveyResponse.getOneUnsavedBlob(this.getApplicationContext());
        // With no unsaved blob left, the queue flag is cleared, the user is told sync is complete
        // and the remote logs are synced.
        if (surveyResponse == null) {
            queueEmpty();
            Toast.makeText(this.getApplicationContext(),"Sync complete", Toast.LENGTH_SHORT).show();
            RemoteLogger.log("queue empty");
            RemoteLogger.syncLogs(this.getApplicationContext());
            return;
        }

        // The count is used only for the log line and the toast.
        int pendingQueueLen = ClientSurveyResponse.uploadableBlobQueueLength(getApplicationContext());

        RemoteLogger.log("uploading, queue length: " + pendingQueueLen);
        Toast.makeText(this.getApplicationContext(),"Uploading media (queue length:" + String.valueOf(pendingQueueLen) + ")", Toast.LENGTH_SHORT).show();

        // First step: sends the save_media path as the target, along with the response's survey
        // key, question key and local id, and asks for an upload URL.
        Intent i = api.createAPIServiceIntent(getApplicationContext(), APIHelper.GET_UPLOAD_URL, "/api/v2/agent/get_upload_url",
                new String[]{"target", "cskey", "qkey", "local_id"},
                new String[]{"/api/v2/agent/save_media", surveyResponse.cs_key, surveyResponse.q_key, surveyResponse.id},
                new APIResultReceiver(null, this) {
                    @Override
                    protected void onReceiveResult(int requestCode, Bundle resultData) {
                        int status = resultData.getInt("status");
                        switch(status) {
                            case APIHelper.ERROR:
                                RemoteLogger.log("get_upload_url failed");
                                // A failed URL request stops the chain here with no retry; STARTED
                                // and other statuses are ignored.
                                queue_running = false;
                                break;
                            case APIHelper.FINISHED:
                                RemoteLogger.log("get_upload_url returned ok");

                                onReceiveUploadUrl(surveyResponse, resultData);
                                break;
                        }
                    }
                }, "POST");

        if (i != null) {
            this.startService(i);
        }
    }

    private void onReceiveUploadUrl(final ClientSurveyResponse surveyResponse, Bundle resultData) {
        String result = resultData.getString("result");

        UploadURLJSON uploadUrl = gson.fromJson(result, UploadURLJSON.class);

        // A reply with no url ends the queue run without marking the row.
        if (uploadUrl.url == null) {
            RemoteLogger.log("Failed to get Blob Upload URL");
            queue_running = false;
            return;
        }

        RemoteLogger.log("Get upload url succeeded, for: " + surveyResponse.id);

        Intent upload_intent = api.createAPIServiceIntent(this.getApplicationContext(), APIHelper.UPLOAD_BLOB, uploadUrl.url,
                new String[]{"cskey", "qkey", "local_id"},
                new String[]{ surveyResponse.cs_key, surveyResponse.q_key, surveyResponse.id },
                new APIResultReceiver(null, App.this) {
                    @Override
                    protected void onReceiveResult(int requestCode, Bundle resultData) {
                        int status = resultData.getInt("status");
                        switch(status) {
                            case APIHelper.ERROR:
                                onUploadBlobError(resultData);
                                break;
                            case APIHelper.FINISHED:
                                onUploadBlobFinished(resultData);
                                break;
                        }
                    }
                }, "POST");

        if (upload_intent != null) {
            // The file path is the response's response field. The multipart flag asks the service
            // to send it as a file upload.
            upload_intent.putExtra("blob_path", surveyResponse.response);
            upload_intent.putExtra("multipart", true);
            this.startService(upload_intent);
        }
    }

    /**
     * The error reply is JSON holding errorClass, cskey and local_id.
     */
    private void onUploadBlobError(Bundle resultData) {
        String result = resultData.getString("result");
        try {
            JSONObject errorObject = new JSONObject(result);
            final String errorclass = errorObject.getString("errorClass");
            final String cskey = errorObject.getString("cskey");
            final String local_id = errorObject.getString("local_id");

            RemoteLogger.log("upload blob failed, for: " + local_id);
            // A missing file also marks the whole survey as a sync error, with a message shown for
            // that item.
            switch (errorclass) {
                case "java.io.FileNotFoundException":
                    ContentValues surveyValues = new ContentValues();
                    surveyValues.put("ItemSyncError", "Error: Missing photo(s)");
                    surveyValues.put("LocalStatus", Syncable.ST_SYNC_ERROR);
                    ClientSurvey.updateClientSurvey(this.getApplicationContext(), cskey, surveyValues, EAProvider.CLIENTSURVEY_BY_AGENT_URI);

                    RemoteLogger.log(result);
            }
            // Any failed upload is marked as an error, so the queue moves on rather than trying
            // the same blob again at once.
            ContentValues cv = new ContentValues();
            cv.put("BlobNeedsSave", ClientSurveyResponse.SAVE_STATUS_ERROR);
            ClientSurveyResponse.updateClientSurveyResponse(this.getApplicationContext(), cv, cskey, local_id);
        } catch (JSONException e) {
            RemoteLogger.log(e.toString());
            e.printStackTrace();
        }

        this.runBlobUploadQueue();
    }

    private void onUploadBlobFinished(Bundle resultData) {
        String result;
        result = resultData.getString("result");
        // The success reply names its row by local_id, so the row is found from the reply and not
        // from the earlier request.
        BlobSaveJSON blobSave = gson.fromJson(result, BlobSaveJSON.class);

        Context c = this.getApplicationContext();

        ClientSurveyResponse csr = ClientSurveyResponse.Get(c, blobSave.local_id);
        // If no row matches, the reply is skipped and the queue moves to the next blob.
        if (csr == null) {
            RemoteLogger.log("??? can't find CSR " + blobSave.local_id);
            this.runBlobUploadQueue();
            return;
        }

        // Success marks the row SYNCED and failure marks it ERROR; either way it leaves the
        // unsaved set, so the next run picks a different blob.
        if (blobSave.success) {

            RemoteLogger.log("upload blob succeeded, for: " + csr.id);
            ContentValues cv = new ContentValues();
            cv.put("BlobNeedsSave", ClientSurveyResponse.SAVE_STATUS_SYNCED);
            csr.UpdateResponse(c, cv, EAProvider.CLIENTSURVEYRESPONSES_BLOB_QUEUE_URI);

            RemoteLogger.log("Saved blob " + csr.id);
        } else {
            RemoteLogger.log("upload blob failed, for: " + csr.id);
            ContentValues cv = new ContentValues();
            cv.put("BlobNeedsSave", ClientSurveyResponse.SAVE_STATUS_ERROR);
            csr.UpdateResponse(c, cv, EAProvider.CLIENTSURVEYRESPONSES_BLOB_QUEUE_URI);
            RemoteLogger.log("Failed to save blob: " + blobSave.message);
        }

        this.runBlobUploadQueue();
    }
}
