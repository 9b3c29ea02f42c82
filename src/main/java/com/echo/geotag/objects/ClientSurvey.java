/*
 * Represents one survey case filled in by an agent, stored in the "ClientSurveys" table, and fits
 * it into the Syncable sync flow. A case starts with a local "CREATED_" key and ST_INCOMPLETE
 * status, gathers responses tied to that key, and becomes ST_UNSYNCED through markComplete and a
 * later save. getNextSyncable returns the most recently changed unsynced case. getAPIParams and
 * getAPIVals build matching name and value arrays for upload, and SyncedWithNewID moves the case
 * row and its responses from the local key to the new id. Static loaders list an agent's cases by
 * status, and archiveSynced moves synced cases to ST_ARCHIVED.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.DatabaseHelper;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.helpers.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientSurvey extends Syncable {
    public static final String TABLE = "ClientSurveys";
    public static final String COL_ID = "_id";
    public static final String COL_EID = "ClientSurveyEID";
    public static final String COL_AGENT_EMAIL = "CSAgentEmail";
    public static final String COL_SURVEY_KEY = "CSSurveyKey";
    public static final String COL_CHANGE_TS = "CSChangeTs";
    public static final String COL_CREATE_TS = "CSCreateTS";
    public static final String COL_PROGRESS = "CSProgress";

    /**
     * Only seven of the fourteen names have constants. The rest, such as "ClientID", "LocalStatus"
     * and "ItemLat", appear as literals here and again in getValues, FromCursor, CreateTable and
     * the queries, so renaming one means changing every copy.
     */
    public static final String[] ALL_COLS = new String[] {
            COL_ID, COL_EID, COL_AGENT_EMAIL,
            "ClientID", "ClientSumm", "ClientPhone",
            COL_SURVEY_KEY,
            "LocalStatus", COL_CREATE_TS, COL_CHANGE_TS, COL_PROGRESS,
            "ItemSyncError", "ItemLat", "ItemLon"};

	public String eid;
	/**
	 * Stored as the _id column and matched by the ClientSurveyKey column of each response. It
	 * starts as a local placeholder, and SyncedWithNewID replaces it.
	 */
	public String key;
    public String agent_email;
    public String survey_key;
    public int create_ts; // epoch timestamp
    public int change_ts; // when this case last changed locally
	/**
	 * A whole-number percentage computed by setProgress.
	 */
	public int progress;

    /**
     * getValues does not store this and FromCursor does not read it, so printDetails shows it only
     * when something has set it on the object.
     */
    public String survey_name;

    public ClientSurvey(String _agent_email, String _eid, String _survey_key, double _lat, double _lon) {
        // The placeholder key counts milliseconds, so cases started in the same second differ.
        key = "CREATED_" + String.valueOf(System.currentTimeMillis());
        eid = _eid;
        agent_email = _agent_email;
        survey_key = _survey_key;
        // A new case starts incomplete, so ListIncomplete finds it. Once markComplete sets
        // ST_UNSYNCED and the case is saved, getNextSyncable can pick it up.
        status = ST_INCOMPLETE;
        // Both timestamps take the same value at creation. Only change_ts moves later, in
        // markComplete.
        create_ts = change_ts = (int)Util.nowTimestamp();
        progress = 0;
        lat = _lat;
        lon = _lon;
    }

    /**
     * The parameter order matches the column reads in FromCursor. Status, client fields, sync
     * error and coordinates go to the inherited Syncable fields.
     */
    public ClientSurvey(String _key, String _eid, String _agent_email,
                        String _client_id, String _client_summary, String _client_phone,
                        String _s_key, int _status, int _create_ts,
                        int _change_ts, int _progress, String _sync_error, double _lat,
						double _lon) {
		key = _key;
		eid = _eid;
        agent_email = _agent_email;
        client_id = _client_id;
        client_summary = _client_summary;
        client_phone = _client_phone;
        survey_key = _s_key;
        status = _status;
        create_ts = _create_ts;
        change_ts = _change_ts;
		progress = _progress;
        sync_error = _sync_error;
		lat = _lat;
		lon = _lon;
	}

    public Cursor getResponsesCursor(Activity activity) {
        return activity.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, key),
                ClientSurveyResponse.ALL_COLS,
                null, null, null);
    }

    /**
     * Filters by survey_key, not the case key, because the rows are the survey's questions.
     */
    public Cursor getRequiredQuestions(Activity activity) {
        return activity.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.QUESTION_REQUIRED_IN_SURVEY_URI, survey_key),
                Question.ALL_COLS,
                null, null, null);
    }

    /**
     * A null cursor counts as zero responses.
     */
    public int countResponses(Activity activity) {
        int count = 0;
        Cursor cursor = getResponsesCursor(activity);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * key goes into the _id column. FromCursor reads back the same fourteen columns, so the two
     * methods must change together.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(ClientSurvey.COL_ID, key);
        values.put(ClientSurvey.COL_EID, eid);
        values.put(ClientSurvey.COL_AGENT_EMAIL, agent_email);
        values.put("ClientID", client_id);
        values.put("ClientSumm", client_summary);
        values.put("ClientPhone", client_phone);
        values.put(ClientSurvey.COL_SURVEY_KEY, survey_key);
        values.put("LocalStatus", status);
        values.put(ClientSurvey.COL_CREATE_TS, create_ts);
        values.put(ClientSurvey.COL_CHANGE_TS, change_ts);
        values.put(ClientSurvey.COL_PROGRESS, progress);
        values.put("ItemSyncError", sync_error);
        values.put("ItemLat", lat);
        values.put("ItemLon", lon);

        return values;
    }

    /**
     * Runs the Syncable step first, then inserts the whole row under the agent's URI. Any field
     * changes, such as those from markComplete or setProgress, must be made before this call to be
     * stored.
     */
    @Override
    public void SaveToDB(Activity activity) {
        super.SaveToDB(activity);
        ContentValues values = getValues();

        activity.getContentResolver().insert(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, agent_email), values);

        RemoteLogger.log("Saving ClientSurvey [ " + key + " ]");
    }

    /**
     * Removes the case row, then every response whose ClientSurveyKey equals key. It returns true
     * whatever the superclass returns and however many rows were deleted.
     */
    @Override
    public boolean Delete(Context context) {
        super.Delete(context);

        context.getContentResolver().delete(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, String.valueOf(agent_email)),
                COL_ID + "=?", new String[]{key});

        // delete any responses
        context.getContentResolver().delete(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, key),
                "ClientSurveyKey=?", new String[]{key});

        return true;
    }

    @Override
    public ContentValues SyncedWithNewID(Activity activity, String old_id, String new_id) {
        // The key changes first, so getID and getValues already report the new id while the rest
        // of the method runs.
        key = new_id;

        // update the column ClientSurveyKey in any responses associated to this survey
        ContentValues values = new ContentValues();
        values.put("ClientSurveyKey", new_id);
        // Responses are re-pointed from old_id to new_id before anything else. Otherwise they
        // would stay tied to a key that no longer exists once the case row is renamed.
        int update_count = activity.getContentResolver().update(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, old_id),
                values,
                "ClientSurveyKey=?",
                new String[]{old_id});

        ContentValues cv = new ContentValues();
        // Among the moved responses, only PHOTO and DRAW ones that hold a response string are
        // flagged SAVE_STATUS_UNSYNCED, so their media is saved again under the new key. The count
        // of flagged rows decides the case status below.
        cv.put("BlobNeedsSave", ClientSurveyResponse.SAVE_STATUS_UNSYNCED);
        int blob_responses = activity.getContentResolver().update(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, new_id),
                cv,
                "ClientSurveyKey=? AND ResponseString IS NOT NULL AND (CSRQtype=? OR CSRQtype=?)",
                new String[]{new_id, "PHOTO", "DRAW"});

        RemoteLogger.log("Updated ClientSurvey [ " + old_id + " ] with new ID [ " + new_id + " ] "
                + "and updated " + String.valueOf(update_count) + " responses for cs key -> " + new_id);

        ContentValues cv2;
        // With at least one flagged response, the case goes to ST_WAITING_FOR_MEDIA through the
        // superclass overload. Otherwise the plain overload picks the status.
        if (blob_responses > 0) {
            // photo/drawing responses still need their blobs saved
            cv2 = super.SyncedWithNewID(activity, old_id, new_id, ST_WAITING_FOR_MEDIA);

            RemoteLogger.log("Also marked " + String.valueOf(blob_responses)
                    + " blob-responses as unsaved for cs key -> " + new_id);
        }
        else {
            RemoteLogger.log("No blobs found for old id -> " + old_id + " and new id "
                    + new_id + " cs key -> " + new_id);

            cv2 = super.SyncedWithNewID(activity, old_id, new_id);
        }

        // The values from the superclass gain the new _id and are applied to the row that still
        // holds old_id, which renames the case row. The same values are returned to the caller.
        cv2.put(ClientSurvey.COL_ID, new_id);
        activity.getContentResolver().update(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, agent_email),
                cv2, ClientSurvey.COL_ID + "=?", new String[]{old_id});

        return cv2;
    }

    /**
     * Changes only the object; SaveToDB must follow for the new status to reach the table. The
     * location taken here replaces the one recorded when the case was created.
     */
    public void markComplete(App app) {
        status = ST_UNSYNCED;
        lat = app.locHelper.getCurrentLat();
        lon = app.locHelper.getCurrentLon();
        change_ts = (int)Util.nowTimestamp();
    }

    /**
     * Divides as doubles, then truncates. For example, 3 responses for 7 questions give 3/7 × 100
     * = 42.86, stored as 42. Every response row of the case counts, whatever its question.
     */
    public void setProgress(Activity activity, int q_count) {
        int r_count = countResponses(activity);
        progress = (int)(((double) r_count/(double)q_count) * 100);
    }

    /**
     * Walks the survey's required questions in the order the provider returns them. It returns the
     * first one that has no answer, or an answer that isAnswered rejects, and whose logicPass
     * holds for item and survey; it returns null when there is none. In a do-while, continue jumps
     * to the moveToNext test, so skipping an "MS" question still moves to the next row. The answer
     * is fetched before the type check, so "MS" rows still cost a lookup.
     */
    public Question hasIncompleteRequiredQuestion(Activity activity, ClientSurvey item, Survey survey) {
        Cursor c1 = getRequiredQuestions(activity);
        Question question = null;

        String r_code;
        ClientSurveyResponse response;
        Question temp_question;
        if (c1.moveToFirst()) do {
            r_code = c1.getString(c1.getColumnIndexOrThrow("_id"));
            String qtype = c1.getString(c1.getColumnIndexOrThrow("QuestionType"));

            response = ClientSurveyResponse.GetAnswer(activity, key, r_code, eid, qtype, false);

            if (qtype.equals("MS"))
                // multi-section questions are skipped
                continue;

            if (response == null || !response.isAnswered()) {
                // this question is unanswered
                temp_question = Question.FromCursor(c1, Question.ALL_COLS);
                if (temp_question.logicPass(activity, item, survey)) {
                    question = temp_question;
                    break;
                }
            }
        } while (c1.moveToNext());

        if (c1 != null)
            c1.close();

        return question;
    }


    /**
     * Joins create_ts, eid, survey_key and the lower-cased agent email with underscores. For
     * example, 1000, "E1", "S1" and "Ann" give "1000_E1_S1_ann". agent_email must not be null, or
     * toLowerCase throws NullPointerException.
     */
    public String deviceCaseId() {
        return String.valueOf(create_ts) + "_" + eid + "_"
                + survey_key + "_" + agent_email.toLowerCase();
    }

	/**
	 * Names are matched to getAPIVals by position, with thirteen entries in each. A new parameter
	 * needs its value added at the same index there. The superclass call's return value is
	 * discarded.
	 */
	@Override
	public String[] getAPIParams(Activity activity) {
		super.getAPIParams(activity);

		List<String> params = new ArrayList<String>();
		params.add("csrs");
		params.add("key");
		params.add("agent_email");
		params.add("client_phone");
		params.add("survey_key");
		params.add("create_ts");
		params.add("change_ts");
		params.add("lat");
		params.add("lon");
		params.add("type");
		params.add("group");
        params.add("device_case_id");
        params.add("api_version");

		return params.toArray(new String[0]);
	}

	@Override
	public String[] getAPIVals(Activity activity, App app) {
		super.getAPIVals(activity, app);

		List<String> vals = new ArrayList<String>();

		// Every response of the case is read into a list and serialized with the app's Gson as the
		// first value, paired with "csrs".
		Cursor cursor = getResponsesCursor(activity);

        RemoteLogger.log("CS: " + key
                + " progress " + progress);

        List<ClientSurveyResponse> csrs = new ArrayList<ClientSurveyResponse>();

        ClientSurveyResponse response;
        // The loop steps until isAfterLast, so a case with no responses adds nothing and sends an
        // empty JSON array.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            response = ClientSurveyResponse.FromCursor(cursor, ClientSurveyResponse.ALL_COLS);
            csrs.add(response);

            RemoteLogger.log("CS: " + key
                    + " q " + response.q_key
                    + " type " + response.qtype
                    + " response " + response.response
                    + " sync " + response.sync_status);

            cursor.moveToNext();
        }
        cursor.close();

        vals.add(app.gson.toJson(csrs));
		vals.add(key);
		vals.add(agent_email);
		vals.add(client_phone);
		vals.add(survey_key);
		vals.add(String.valueOf(create_ts));
		vals.add(String.valueOf(change_ts));
		vals.add(String.valueOf(lat));
        vals.add(String.valueOf(lon));
		vals.add("clientsurvey");
		// The group comes from EAPref.def_group at upload time, not from anything stored with the
		// case.
		vals.add(EAPref.def_group);
        vals.add(deviceCaseId());
        vals.add("201407");

		return vals.toArray(new String[0]);
	}

    @Override
    public String printCreateDate() {
        return Util.epoch_to_date(create_ts);
    }

	public int getProgress() { return progress; }

    @Override
    public String getID() {
        return key;
    }

    @Override
    public String printDetails() {
        // Pieces are added only when non-null, giving for example "Status: X | client summary |
        // survey name".
        String summary = "Status: " + printStatus();
        if (client_summary != null) {
            summary += " | " + client_summary;
        }
        if (survey_name != null) {
            summary += " | " + survey_name;
        }

        return summary;
    }

    @Override
    public String toString() {
        return "Case started at " + printCreateDate();
    }

	/**
	 * Names must match ALL_COLS because every read is by name. ItemLat and ItemLon are FLOAT and
	 * are read back with getDouble.
	 */
	public static void CreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ClientSurveys (_id VARCHAR PRIMARY KEY,"
                + " ClientSurveyEID NVARCHAR, CSAgentEmail NVARCHAR,"
                + " ClientID NVARCHAR, ClientSumm NVARCHAR, ClientPhone NVARCHAR,"
                + " ItemSyncError TEXT,"
                + " CSSurveyKey NVARCHAR,"
                + " LocalStatus INTEGER, CSCreateTS INTEGER, CSChangeTs INTEGER,"
                + " ItemLat FLOAT, ItemLon FLOAT, CSProgress INTEGER);");

        Log.d("MYLOG", "CREATE TABLE ClientSurveys (_id VARCHAR PRIMARY KEY,"
                + " ClientSurveyEID NVARCHAR, CSAgentEmail NVARCHAR,"
                + " ClientID NVARCHAR, ClientSumm NVARCHAR, ClientPhone NVARCHAR,"
                + " ItemSyncError TEXT,"
                + " CSSurveyKey NVARCHAR,"
                + " LocalStatus INTEGER, CSCreateTS INTEGER, CSChangeTs INTEGER,"
                + " ItemLat FLOAT, ItemLon FLOAT, CSProgress INTEGER);");
    }

    /**
     * The cursor must sit on a row and include all fourteen ALL_COLS columns, or
     * getColumnIndexOrThrow throws.
     */
    public static ClientSurvey FromCursor(Cursor cursor) {
        return new ClientSurvey(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_EID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_AGENT_EMAIL)),
                cursor.getString(cursor.getColumnIndexOrThrow("ClientID")),
                cursor.getString(cursor.getColumnIndexOrThrow("ClientSumm")),
                cursor.getString(cursor.getColumnIndexOrThrow("ClientPhone")),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_SURVEY_KEY)),
                cursor.getInt(cursor.getColumnIndexOrThrow("LocalStatus")),
                cursor.getInt(cursor.getColumnIndexOrThrow(COL_CREATE_TS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COL_CHANGE_TS)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COL_PROGRESS)),
                cursor.getString(cursor.getColumnIndexOrThrow("ItemSyncError")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("ItemLat")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("ItemLon")));
    }

    /**
     * Get the queue cursor for a particular agent.
     *
     * @param agent_email The email of the agent / field agent e.g. employee or field user
     */
    public static CursorLoader getQueue(Activity activity, String agent_email) {
        // The list is copied because Arrays.asList returns a fixed-size list whose add throws. The
        // extra "SurveyName" column is requested on top of the case columns.
        List<String> cols = new ArrayList<String>(Arrays.asList(ClientSurvey.ALL_COLS));
        cols.add("SurveyName");
        String[] cols_arr = cols.toArray(new String[cols.size()]);

        // Keeps statuses from ST_UNSYNCED up to but not including ST_ARCHIVED, plus
        // ST_WAITING_FOR_MEDIA wherever it falls. Rows are sorted by status, and the LIMIT in the
        // sort string caps them at 100.
        return new CursorLoader(activity,
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, agent_email),
                cols_arr, "(LocalStatus>=? AND LocalStatus<?) OR LocalStatus=?",
                new String[] {String.valueOf(ST_UNSYNCED),
                        String.valueOf(ST_ARCHIVED),
                        String.valueOf(ST_WAITING_FOR_MEDIA)}, "LocalStatus"
                + " LIMIT " + String.valueOf(100));
    }

    /**
     * Sorting by change_ts descending makes the most recently changed unsynced case come back. The
     * method returns null when the agent has none.
     */
    public static Syncable getNextSyncable(Activity activity, String agent_email) {
        ClientSurvey item = null;
        Cursor c = activity.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, agent_email),
                ClientSurvey.ALL_COLS,
                "LocalStatus=?", new String[]{
                        String.valueOf(ST_UNSYNCED)}, ClientSurvey.COL_CHANGE_TS + " DESC");

        if (c.moveToFirst()) {
            item = ClientSurvey.FromCursor(c);
        }

        c.close();

        return item;
    }

    /**
     * Returns the 20 most recently changed cases of the agent, in any status.
     */
    public static CursorLoader List(Activity activity, String agent_email) {
        return new CursorLoader(activity,
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, agent_email), ClientSurvey.ALL_COLS,
                null, null, ClientSurvey.COL_CHANGE_TS + " DESC LIMIT " + String.valueOf(20));
    }

    /**
     * Returns only incomplete cases of survey s, newest change first, at most 20.
     */
    public static CursorLoader ListIncomplete(Activity activity, Survey s, String agent_email) {
        return new CursorLoader(activity,
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, agent_email), ClientSurvey.ALL_COLS,
                "LocalStatus=? AND " + ClientSurvey.COL_SURVEY_KEY + "=?",
                new String[]{String.valueOf(ST_INCOMPLETE), s.key},
                ClientSurvey.COL_CHANGE_TS + " DESC LIMIT " + String.valueOf(20));
    }

    /**
     * Moves every ST_SYNCED case of the agent to ST_ARCHIVED. COLLATE NOCASE makes the email
     * comparison ignore letter case, so "Ann" also matches rows stored as "ann".
     */
    public static void archiveSynced(Context context, String email) {
        ContentValues cv1 = new ContentValues();
        cv1.put("LocalStatus", ST_ARCHIVED);

        String where = "LocalStatus=?"
                + " AND " + ClientSurvey.COL_AGENT_EMAIL + "=? COLLATE NOCASE";
        context.getContentResolver().update(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_BY_AGENT_URI, email),
                cv1, where, new String[]{String.valueOf(ST_SYNCED), String.valueOf(email)});
    }

    /**
     * Looks the case up by _id alone through CLIENTSURVEY_CONTENT_URI, with no agent filter. It
     * returns null when there is no such row.
     */
    public static ClientSurvey GetByKey(Context context, String key) {
        ClientSurvey item = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.CLIENTSURVEY_CONTENT_URI, key),
                ALL_COLS, null, null, null);

        if (cursor.moveToFirst())
            item = FromCursor(cursor);

        cursor.close();

        return item;
    }

    /**
     * Runs raw SQL on DatabaseHelper's database directly instead of through the content provider.
     * It counts the survey's cases whose LocalStatus is one of the four listed codes, using the
     * row count of the selected ids.
     */
    public static int countSyncable(Context context, String s_key) {
        String where = "SELECT " + ClientSurvey.COL_ID
                + " FROM " + ClientSurvey.TABLE
                + " WHERE LocalStatus IN (2, 7, 3, 4)"
                + " AND " + ClientSurvey.COL_SURVEY_KEY + "=?";

        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        Cursor c = dbh.sqLiteDatabase.rawQuery(where, new String[]{String.valueOf(s_key)});
        int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * The update goes under the URI built from EAPref.auth_account, not from the case's own
     * agent_email. When client_uri is given, observers registered on it are notified so they can
     * reload.
     */
    public static void updateClientSurvey(Context context, String cs_key, ContentValues cv, Uri client_uri) {
        context.getContentResolver().update(Uri.withAppendedPath(
                EAProvider.CLIENTSURVEY_BY_AGENT_URI, EAPref.auth_account),
                cv, ClientSurvey.COL_ID + "=?", new String[]{cs_key});

        if (client_uri != null)
            context.getContentResolver().notifyChange(client_uri, null);
    }
}
