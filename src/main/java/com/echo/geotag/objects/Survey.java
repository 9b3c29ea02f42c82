/*
 * Holds one survey row and converts it to and from the Surveys table. getValues flattens the
 * fields into ContentValues, joining the question id list with Util.barify, and SaveToDB inserts
 * them through the content provider. FromCursor rebuilds a Survey from a cursor row, splitting the
 * list back with Util.alist_unbarify. Saving, deleting and listing go through a provider URI with
 * the enterprise id eid appended, while GetByKey reads one row by key through a separate
 * single-survey URI. CreateTable must have run first so that the columns named by the COL_
 * constants exist.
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

import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.Util;

import java.util.List;

public class Survey {



    /**
     * Row id stored in the _id column, which CreateTable declares as a VARCHAR primary key, so it
     * is a string and not a SQLite rowid.
     */
    public String key;
    /**
     * Enterprise id appended to the provider URI on save, delete and list, so it must be set
     * before those calls.
     */
    public String eid;
    public String name;
    public int status;
    public int type;
    /**
     * Question ids in order, persisted as a single TEXT column and not as a separate table.
     */
    public List<String> q_id_list;
    public int create_ts;
    public int change_ts;
    public String invite_message;
    public String thanks_message;
    public boolean allow_anonymous;

    public static final String TABLE        = "Surveys";
    public static final String COL_ID       = "_id";
    public static final String COL_EID      = "SurveyEID";
    public static final String COL_NAME     = "SurveyName";
    public static final String COL_STATUS   = "SurveyStatus";
    public static final String COL_TYPE     = "SurveyType";
    public static final String COL_QLIST    = "SurveyQList";
    public static final String COL_CREATE_TS = "SurveyCreateTS";
    public static final String COL_CHANGE_TS = "SurveyChangeTs";
    public static final String COL_INVITE_M= "SurveyInviteM";
    public static final String COL_THANKS_M= "SurveyThanksM";
    public static final String COL_ALLOW_ANON= "AllowAnon";

    /**
     * Projection used by GetByKey and List; the order does not matter to FromCursor, which looks
     * up each column by name.
     */
    public static final String[] ALL_COLS = new String[]{
        Survey.COL_ID,
        Survey.COL_EID,
        Survey.COL_NAME,
        Survey.COL_STATUS,
        Survey.COL_TYPE,
        Survey.COL_QLIST,
        Survey.COL_CREATE_TS,
        Survey.COL_CHANGE_TS,
        Survey.COL_INVITE_M,
        Survey.COL_THANKS_M,
        Survey.COL_ALLOW_ANON
    };

    /**
     * Status codes stored in COL_STATUS and compared by isActive and printStatus.
     */
    public static final int ST_DESIGN = 1;
    public static final int ST_ACTIVE = 2;

    /**
     * Type codes stored in COL_TYPE and labelled by printType.
     */
    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_RECURRING = 2;
    public static final int TYPE_QUIZ = 4;

    public Survey(
            String set_key,
            String set_eid,
            String set_name,
            int set_status,
            int set_type,
            List<String> set_q_list,
            int set_create_ts,
            int set_change_ts,
            String set_invite_message,
            String set_thanks_message,
            boolean set_allow_anonymous
            ){
        key = set_key;
        eid = set_eid;
        name = set_name;
        status = set_status;
        type = set_type;
        q_id_list = set_q_list;
        create_ts = set_create_ts;
        change_ts = set_change_ts;
        invite_message = set_invite_message;
        thanks_message = set_thanks_message;
        allow_anonymous = set_allow_anonymous;

    }

    /**
     * Deletes the row whose _id equals key, scoped by the enterprise URI built from eid; the
     * deleted-row count returned by the resolver is discarded.
     */
    public void Delete(Context c){
        String where_string = Survey.COL_ID + "=?";
        String[] where_args = new String[]{key};

        c.getContentResolver().delete(
            Uri.withAppendedPath(EAProvider.SURVEYS_AT_ENTERPRISE_URI, eid),
            where_string,
            where_args
            );
    }

    /**
     * Puts all eleven columns, including _id, so the result can be inserted as a complete row;
     * allow_anonymous goes in as a Boolean, which SQLite keeps as an integer that FromCursor
     * compares with 1.
     */
    public ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put(Survey.COL_ID, key);
        values.put(Survey.COL_EID, eid);
        values.put(Survey.COL_NAME, name);
        values.put(Survey.COL_STATUS, status);
        values.put(Survey.COL_TYPE, type);
        values.put(Survey.COL_QLIST, Util.barify(q_id_list));
        values.put(Survey.COL_CREATE_TS, create_ts);
        values.put(Survey.COL_CHANGE_TS, change_ts);
        values.put(Survey.COL_INVITE_M, invite_message);
        values.put(Survey.COL_THANKS_M, thanks_message);
        values.put(Survey.COL_ALLOW_ANON, allow_anonymous);

        return values;
    }

    /**
     * Inserts the full row from getValues under the enterprise URI for eid; the URI returned by
     * insert is not checked.
     */
    public void SaveToDB(Context c) {
        Log.d("SAVE_DB", "saving to the database");

        ContentValues values = this.getValues();
        Log.d("ENT_ID", this.eid);
        c.getContentResolver().insert(Uri.withAppendedPath(EAProvider.SURVEYS_AT_ENTERPRISE_URI, this.eid), values);

        Log.d("MYLOG", "Saving Survey [ "+this.key+" ]");

    }

    @Override
    public String toString(){
        return name;
    }

    public boolean isActive() {
        return status == ST_ACTIVE;
    }

    public String printCreateDate(){
        return Util.epoch_to_date(create_ts);
    }

    public String printType(){
        switch(this.type){
            case TYPE_STANDARD:
                return "Survey";
            case TYPE_QUIZ:
                return "Quiz";
            default:
                return "Unknown Type";
        }
    }

    public String printStatus(){
        switch(this.status){
            case ST_DESIGN:
                return "Design";
            case ST_ACTIVE:
                return "Active";
            default:
                return "Unknown Status";
        }
    }

    /**
     * Counts the entries in q_id_list, whether that list was passed to the constructor or rebuilt
     * by FromCursor.
     */
    public int countQuestions(){
        return this.q_id_list.size();
    }


    
    /**
     * Builds the schema from the same COL_ constants that getValues and FromCursor use, so their
     * column names stay aligned; _id is a text primary key and COL_ALLOW_ANON is an INTEGER flag.
     */
    public static void CreateTable(SQLiteDatabase db){
        String qry;
        qry  = "CREATE TABLE " + TABLE + " (" + Survey.COL_ID + " VARCHAR PRIMARY KEY UNIQUE, " + Survey.COL_EID + " NVARCHAR, " + Survey.COL_NAME + " NVARCHAR, " + Survey.COL_STATUS + " INTEGER, " + Survey.COL_TYPE + " INTEGER, " + Survey.COL_QLIST + " TEXT, " + Survey.COL_CREATE_TS + " INTEGER, " + Survey.COL_CHANGE_TS + " INTEGER, " + Survey.COL_INVITE_M + " TEXT, " + Survey.COL_THANKS_M + " TEXT, " + COL_ALLOW_ANON + " INTEGER);";
        db.execSQL(qry);
        Log.d("MYLOG", qry);
    }

    public static Survey FromCursor(Cursor cur){
        // Each getColumnIndexOrThrow call throws IllegalArgumentException when the cursor lacks
        // that column, so the query must project every column in ALL_COLS.
        List<String> q_list = Util.alist_unbarify(cur.getString(cur.getColumnIndexOrThrow(Survey.COL_QLIST)));

        // The allow-anonymous flag is true only when the stored integer is exactly 1.
        return new Survey(
            cur.getString(cur.getColumnIndexOrThrow(Survey.COL_ID)),
            cur.getString(cur.getColumnIndexOrThrow(Survey.COL_EID)),
            cur.getString(cur.getColumnIndexOrThrow(Survey.COL_NAME)),
            cur.getInt(cur.getColumnIndexOrThrow(Survey.COL_STATUS)),
            cur.getInt(cur.getColumnIndexOrThrow(Survey.COL_TYPE)),
            q_list,
            cur.getInt(cur.getColumnIndexOrThrow(Survey.COL_CREATE_TS)),
            cur.getInt(cur.getColumnIndexOrThrow(Survey.COL_CHANGE_TS)),
            cur.getString(cur.getColumnIndexOrThrow(Survey.COL_INVITE_M)),
            cur.getString(cur.getColumnIndexOrThrow(Survey.COL_THANKS_M)),
            cur.getInt(cur.getColumnIndexOrThrow(Survey.COL_ALLOW_ANON))==1
            );
    }

    /**
     * Queries SURVEY_URI with key appended and returns the first row as a Survey, or null when no
     * row matches; the cursor is closed before returning.
     */
    public static Survey GetByKey(Context c, String key){
        Uri single_uri = Uri.withAppendedPath(EAProvider.SURVEY_URI, key);

        Cursor cur = c.getContentResolver().query(single_uri, Survey.ALL_COLS, null, null, null);
        
        Survey s = null;
        if(cur.moveToFirst()){
            s = Survey.FromCursor(cur);
        }
        cur.close();

        return s;
    }

    /**
     * Returns a loader for the enterprise's surveys, most recently changed first. The limit of 20
     * rides on the sort-order string as "SurveyChangeTs DESC LIMIT 20", because CursorLoader has
     * no separate limit argument, so it depends on the provider passing sortOrder into the SQL
     * unchanged.
     */
    public static CursorLoader List(Activity a, String set_eid){
        String entries_limit = String.valueOf(20);
        Uri base_uri = Uri.withAppendedPath(EAProvider.SURVEYS_AT_ENTERPRISE_URI, set_eid);
        return new CursorLoader(a, 
            base_uri, 
            Survey.ALL_COLS, 
            null,
            null,
            COL_CHANGE_TS + " DESC LIMIT " + entries_limit);
    }





}
