/*
 * Models one survey question and maps it to and from rows of a SQLite table reached through the
 * app's content provider. getValues flattens the object into ContentValues, turning lists into
 * bar-joined strings via Util.barify and settings into JSON, and FromCursor reverses this with
 * Util.alist_unbarify and Gson. SaveToDB, GetByID and InSurvey move rows through EAProvider URIs,
 * with the survey key or question key carried as the last path segment. The type predicates,
 * printType and logicPass all read qtype, which must therefore be non-null before any of them is
 * called.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Question {
    /**
     * Row primary key (_id); also appended to QUESTION_URI by GetByID to fetch a single question.
     */
    public String key;
    /**
     * Server-side question id; InSurvey matches it against the survey's q_id_list.
     */
    public String qid;
    public String eid;
    public String survey_key;
    public String short_id;
    public String text;
    public String text_trans;
    public String qtype;
    /**
     * Parallel to mc_choices_translated: when the translated list is non-empty, optionText reads
     * it at the same index, so it must be at least as long.
     */
    public List<String> mc_choices;
    public List<String> mc_choices_translated;
    public int create_ts;
    public int change_ts;
    public boolean required;
    /**
     * Key of the question whose answer gates this one; logicPass passes it to GetByID as a row
     * key, and null means the question is always shown.
     */
    public String logic_sq;
    public List<String> logic_value_pass; //blue|red|yellow
    public int action;
    /**
     * Raw map written out with JSONObject and read back with Gson, so after a round trip JSON
     * numbers come back as Double values.
     */
    public HashMap settings;


    public static final String TABLE = "Questions";
    public static final String COL_ID = "_id";
    public static final String COL_QID = "QuestionServerID";
    public static final String COL_EID = "QuestionEID";
    public static final String COL_SURVEY_KEY = "QuestionSurveyKey";
    public static final String COL_SHORT_ID = "QuestionShortID";
    public static final String COL_TEXT = "QuestionText";
    public static final String COL_TEXT_TRANS = "QuestionTextTrans";
    public static final String COL_QTYPE = "QuestionType";
    public static final String COL_MC_CHOICES = "QuestionMCChoices";
    public static final String COL_MC_CHOICES_TRANS= "QuestionMCChoicesTrans";
    public static final String COL_CREATE_TS = "SurveyCreateTS";
    public static final String COL_CHANGE_TS = "SurveyChangeTs";
    public static final String COL_REQUIRED = "QuestionRequired";
    public static final String COL_LOGIC_SQ = "LogicSQ";
    public static final String COL_LOGIC_VALUE_PASS = "LogicPassValues";
    public static final String COL_QUESTION_ACTION = "SurveyQuestionAction";
    public static final String COL_QUESTION_SETTINGS = "QuestionSettings";

    /**
     * Stored verbatim in qtype and compared with String.equals, so the codes are case-sensitive.
     */
    public static final String TYPE_MC = "MC";
    public static final String TYPE_MS = "MS";
    public static final String TYPE_OE = "OE";
    public static final String TYPE_GEO = "GEO";
    public static final String TYPE_DRAW = "DRAW";
    public static final String TYPE_PHOTO= "PHOTO";
    public static final String TYPE_NUMBER = "NUMBER";
    public static final String TYPE_RANK = "RANK";
    public static final String TYPE_TIME = "TIME";
    public static final String TYPE_DATE = "DATE";
    public static final String TYPE_INFO = "INFO";


    /**
     * Projection used for every query here; FromCursor finds columns by name, so their order here
     * does not matter, but each one must be present.
     */
    public static final String[] ALL_COLS = new String[]{ COL_ID, COL_QID, COL_EID, COL_SURVEY_KEY, COL_SHORT_ID, COL_TEXT, COL_TEXT_TRANS, COL_QTYPE, COL_MC_CHOICES, COL_MC_CHOICES_TRANS, COL_CREATE_TS, COL_CHANGE_TS, COL_REQUIRED, COL_LOGIC_SQ, COL_LOGIC_VALUE_PASS, COL_QUESTION_ACTION, COL_QUESTION_SETTINGS};

    /**
     * Parameter order differs from field order: action comes before logic_value_pass, so
     * positional calls must follow this signature.
     */
    public Question(String key, String qid, String eid, String survey_key, String short_id, String text, String text_trans, String qtype, List<String> mc_choices, List<String> mc_choices_translated, int create_ts, int change_ts, boolean required, String logic_sq, int action, List<String> logic_value_pass, HashMap settings){
        this.key = key;
        this.qid = qid;
        this.eid = eid;
        this.survey_key = survey_key;
        this.short_id = short_id;
        this.text = text;
        this.text_trans = text_trans;
        this.qtype = qtype; //question type
        this.mc_choices = mc_choices;
        this.mc_choices_translated = mc_choices_translated;
        this.create_ts = create_ts;
        this.change_ts = change_ts;
        this.required = required;
        this.logic_sq = logic_sq;
        this.logic_value_pass = logic_value_pass;
        this.action = action;
        this.settings = settings;
    }

    /**
     * Keys each value by its column name; the three lists become single bar-joined strings,
     * because a table column cannot hold a list.
     */
    public ContentValues getValues() {
        ContentValues vals = new ContentValues();
        String cur_surv_mc_choices = Util.barify(this.mc_choices);
        String cur_surv_mc_choices_trans = Util.barify(this.mc_choices_translated);
        String cur_value_pass = Util.barify(this.logic_value_pass);

        vals.put(COL_ID, this.key);
        vals.put(COL_QID, this.qid);
        vals.put(COL_EID, this.eid);
        vals.put(COL_SURVEY_KEY, this.survey_key);
        vals.put(COL_SHORT_ID, this.short_id);
        vals.put(COL_TEXT, this.text);
        vals.put(COL_TEXT_TRANS, this.text_trans);
        vals.put(COL_QTYPE, this.qtype);
        vals.put(COL_MC_CHOICES, cur_surv_mc_choices);
        vals.put(COL_MC_CHOICES_TRANS, cur_surv_mc_choices_trans);
        vals.put(COL_CREATE_TS, this.create_ts);
        vals.put(COL_CHANGE_TS, this.change_ts);
        // Stored as an integer, and FromCursor treats the flag as true only when that integer is
        // exactly 1.
        vals.put(COL_REQUIRED, this.required);
        vals.put(COL_LOGIC_SQ, this.logic_sq);
        vals.put(COL_LOGIC_VALUE_PASS, cur_value_pass);
        vals.put(COL_QUESTION_ACTION, this.action);
        String settingsJson;
        // Null settings are written as an empty JSON object, so FromCursor's Gson parse yields an
        // empty map rather than null.
        if (this.settings == null) {
            settingsJson = "{}";
        } else {
            JSONObject jsonObj = new JSONObject(this.settings);
            settingsJson = jsonObj.toString();
        }
        vals.put(COL_QUESTION_SETTINGS, settingsJson);

        return  vals;
    }



    /**
     * Goes through the ContentResolver, so the Activity is needed only as a context for the
     * provider call.
     */
    public void SaveToDB(Activity act){
        ContentValues vals = getValues();
        // survey_key becomes the last path segment of the insert URI, so it must be set before saving.
        act.getContentResolver().insert(Uri.withAppendedPath(EAProvider.QUESTION_IN_SURVEY_URI, survey_key), vals);
        String msg = "Saving Question [ " + this.key + " ]";
        Log.d("MYLOG", msg);
    }

    /**
     * Each type predicate calls equals on qtype, so a Question with a null qtype throws
     * NullPointerException here.
     */
    public boolean typeMC(){
        return this.qtype.equals(TYPE_MC);
    }
    public boolean typeOE(){
        return this.qtype.equals(TYPE_OE);
    }
    public boolean typeGeo() { return this.qtype.equals(TYPE_GEO); }
    public boolean typeDrawing(){
        return this.qtype.equals(TYPE_DRAW);
    }
    public boolean typePhoto(){
        return this.qtype.equals(TYPE_PHOTO);
    }
    public boolean typeNumber() { return this.qtype.equals(TYPE_NUMBER); }
    public boolean typeMultiSelect() { return this.qtype.equals(TYPE_MS); }
    public boolean typeRank() { return this.qtype.equals(TYPE_RANK); }
    public boolean typeTime() { return this.qtype.equals(TYPE_TIME); }
    public boolean typeDate() { return this.qtype.equals(TYPE_DATE); }
    public boolean typeInfo() { return this.qtype.equals(TYPE_INFO); }
    /**
     * BARCODE has no TYPE_ constant and printType does not label it, so it shows as "N/A" there
     * while still counting as supported.
     */
    public boolean typeBarCode() { return this.qtype.equals("BARCODE"); }

    public boolean supportsImage(){
        return typePhoto() || typeDrawing();
    }

    /**
     * Twelve accepted codes; PASSWORD and END get labels in printType but are not accepted here.
     */
    public boolean isSupportedType(){
        return ( typeMC() || typeOE() || typeGeo() || typeDrawing() || typePhoto() || typeNumber() || typeMultiSelect() || typeRank() || typeTime() || typeDate() || typeInfo() || typeBarCode());
    }


    /**
     * Returns at most len characters plus "...", e.g. len 5 on "Where do you live" gives
     * "Where..."; shorter or null text comes back unchanged, and len must not be negative or
     * substring throws.
     */
    public String truncatedText(int len){
        String ret = this.text;
        if (ret != null){
            if (ret.length() > len){
                ret = this.text.substring(0, len) + "...";
            }
        }
        return ret;
    }

    @Override
    public String toString(){
        // Uses shortId and printType, so it inherits their null-qtype failure and the 15-character
        // truncation.
        String ret = "<Question id=" + this.shortId() + " qtype=" + this.printType() + " />";
        return ret;
    }

    /**
     * pos must be a valid index into mc_choices; e.g. choices [Yes, No] with translations [Sí, No]
     * and pos 0 give "Yes (Sí)".
     */
    public String optionText(int pos) {
        String choice_text = this.mc_choices.get(pos);
        // An empty translated list means the question has no translations, so only the base choice
        // is shown.
        if (this.mc_choices_translated.size() > 0) {
            String tmp_trans_choice = this.mc_choices_translated.get(pos);
            if (tmp_trans_choice != null) {
                choice_text += " (" + tmp_trans_choice + ")";
            }
        }
        if (choice_text == null) { choice_text = ""; }
        return choice_text;
    }

    /**
     * Prefers the explicit short id; without one it falls back to the first 15 characters of text,
     * or null if text is null too.
     */
    public String shortId(){
        if (this.short_id != null){
            return this.short_id;
        }else{
            return this.truncatedText(15);
        }
    }

    /**
     * Same fallback as shortId(), with a caller-chosen truncation length.
     */
    public String shortId(int len){
        if (this.short_id != null){
            return this.short_id;
        }else{
            return this.truncatedText(len);
        }
    }

    public String printCreateDate(){
        return Util.epoch_to_date(this.create_ts);
    }

    /**
     * Independent ifs rather than else-ifs; the codes are distinct, so at most one matches, and
     * any unlisted code keeps "N/A".
     */
    public String printType(){
        String ret = "N/A";

        if (this.qtype.equals(TYPE_MC)){ ret = "Multiple Choice"; }
        if (this.qtype.equals(TYPE_MS)){ ret = "Multiple Select"; }
        if (this.qtype.equals(TYPE_OE)){ ret = "Open Ended"; }
        if (this.qtype.equals(TYPE_NUMBER)){ ret = "Number"; }
        if (this.qtype.equals(TYPE_TIME)){ ret = "Time"; }
        if (this.qtype.equals(TYPE_DATE)){ ret = "Date"; }
        if (this.qtype.equals(TYPE_RANK)){ ret = "Ranking"; }
        if (this.qtype.equals(TYPE_GEO)){ ret = "Location (GPS)"; }
        if (this.qtype.equals(TYPE_PHOTO)){ ret = "Photo"; }
        if (this.qtype.equals(TYPE_DRAW)){ ret = "Drawing"; }
        if (this.qtype.equals("PASSWORD")){ ret = "Password"; }
        if (this.qtype.equals(TYPE_INFO)){ ret = "Info"; }
        if (this.qtype.equals("END")){ ret = "End"; }

        return ret;
    }

    /**
     * Returns true when no logic is set or the gating question has an empty answer; false when the
     * gating question is not found in parent_survey or has no response record; otherwise
     * Util.logicPasses decides from the response, the accepted values and the gating question's
     * type.
     */
    public boolean logicPass(Context ctx, ClientSurvey csurvey, Survey parent_survey){
        boolean ret = false;

        if (this.logic_sq != null) {
            String root_qid = this.logic_sq;
            // Scoped to the parent survey's key, so a logic_sq that points into another survey
            // finds nothing and the logic fails.
            Question skip_question = Question.GetByID(ctx, root_qid, parent_survey.key);
            if (skip_question != null) {
                // Looks up this client survey's answer to the gating question, passing the gating
                // question's own type rather than this one's.
                ClientSurveyResponse csr = ClientSurveyResponse.GetAnswer(ctx, csurvey.key, skip_question.key, csurvey.eid, skip_question.qtype, false);
                if (csr != null) {
                    String logic_question_response = csr.response;
                    if (logic_question_response != null && logic_question_response.length() > 0){
                        ret = Util.logicPasses(logic_question_response, this.logic_value_pass, skip_question.qtype);
                    } else {
                        ret = true; // default to passing logic if there is no answer
                    }
                }
            }
        } else {
            // No logic set
            ret = true;
        }

        return ret;
    }



    /**
     * Untyped Gson parse into a raw HashMap; a null column value gives a null map.
     */
    private static HashMap jsonStringToMap(String hmString){
        Gson gson = new Gson();
        return gson.fromJson(hmString, HashMap.class);
    }


    public static void CreateTable(SQLiteDatabase db){
        // Declared column types are affinities only: QuestionType is INTEGER, but SQLite keeps
        // non-numeric codes such as MC as text, which is what FromCursor reads back with
        // getString.
        String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" +  COL_ID + " VARCHAR PRIMARY KEY UNIQUE, " + COL_QID + " NVARCHAR, " + COL_EID + " NVARCHAR, " +  COL_SURVEY_KEY + " NVARCHAR, " + COL_SHORT_ID + " NVARCHAR, " + COL_TEXT + " TEXT, " + COL_TEXT_TRANS + " TEXT, " + COL_QTYPE + " INTEGER, " + COL_MC_CHOICES + " TEXT, " + COL_MC_CHOICES_TRANS + " TEXT, " + COL_CREATE_TS + " INTEGER, " + COL_CHANGE_TS + " INTEGER, " + COL_REQUIRED + " INTEGER, " + COL_LOGIC_SQ + " NVARCHAR, " + COL_LOGIC_VALUE_PASS + " TEXT, " + COL_QUESTION_ACTION + " INTEGER, " + COL_QUESTION_SETTINGS + " TEXT);";
        db.execSQL(CREATE_TABLE);
        Log.d("MYLOG", CREATE_TABLE);
    }

    /**
     * Reads whichever row the cursor is positioned on, so the caller must move it first; every
     * ALL_COLS column must be in the projection or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public static Question FromCursor(Cursor cursor, String[] indices){
        Question ret = null;

        int key_idx = cursor.getColumnIndexOrThrow(Question.COL_ID);
        int qid_idx = cursor.getColumnIndexOrThrow(Question.COL_QID);
        int eid_idx = cursor.getColumnIndexOrThrow(Question.COL_EID);
        int survkey_idx = cursor.getColumnIndexOrThrow(Question.COL_SURVEY_KEY);
        int short_id_idx = cursor.getColumnIndexOrThrow(Question.COL_SHORT_ID);

        int text_idx = cursor.getColumnIndexOrThrow(Question.COL_TEXT);
        int text_trans_idx = cursor.getColumnIndexOrThrow(Question.COL_TEXT_TRANS);
        int qtype_idx = cursor.getColumnIndexOrThrow(Question.COL_QTYPE);

        int mc_choices_idx = cursor.getColumnIndexOrThrow(Question.COL_MC_CHOICES);
        int mc_choices_ts_idx = cursor.getColumnIndexOrThrow(Question.COL_MC_CHOICES_TRANS);
        int create_ts_idx = cursor.getColumnIndexOrThrow(Question.COL_CREATE_TS);
        int change_ts_idx = cursor.getColumnIndexOrThrow(Question.COL_CHANGE_TS);

        int required_idx = cursor.getColumnIndexOrThrow(Question.COL_REQUIRED);
        int logic_sq_idx = cursor.getColumnIndexOrThrow(Question.COL_LOGIC_SQ);
        int action_idx = cursor.getColumnIndexOrThrow(Question.COL_QUESTION_ACTION);

        int logic_value_idx = cursor.getColumnIndexOrThrow(Question.COL_LOGIC_VALUE_PASS);

        int settings_idx = cursor.getColumnIndexOrThrow(Question.COL_QUESTION_SETTINGS);

        String key = cursor.getString(key_idx);
        String qid = cursor.getString(qid_idx);
        String eid = cursor.getString(eid_idx);
        String survkey = cursor.getString(survkey_idx);
        String short_id = cursor.getString(short_id_idx);

        String text = cursor.getString(text_idx);
        String text_trans = cursor.getString(text_trans_idx);
        String qtype = cursor.getString(qtype_idx);
        String mc_choices_bar = cursor.getString(mc_choices_idx);
        String mc_choices_trans_bar = cursor.getString(mc_choices_ts_idx);
        String logic_value_pass_bar = cursor.getString(logic_value_idx);

        int create_ts = cursor.getInt(create_ts_idx);
        int change_ts = cursor.getInt(change_ts_idx);
        int required = cursor.getInt(required_idx);
        String logic_sq = cursor.getString(logic_sq_idx);
        int action = cursor.getInt(action_idx);

        // Rebuilds the three lists from the bar-joined strings written by getValues, so a choice
        // containing the bar separator would split into two on the way back.
        List<String> mc_choices = Util.alist_unbarify(mc_choices_bar);
        List<String> mc_trans_choices = Util.alist_unbarify(mc_choices_trans_bar);
        List<String> logic_value_pass = Util.alist_unbarify(logic_value_pass_bar);

        String settings_json = cursor.getString(settings_idx);
        HashMap settings = jsonStringToMap(settings_json);

        // required is true only when the stored integer is exactly 1, matching how getValues wrote
        // the boolean.
        ret = new Question(key, qid, eid, survkey, short_id, text, text_trans, qtype, mc_choices, mc_trans_choices, create_ts, change_ts, (required == 1), logic_sq, action, logic_value_pass, settings);

        return ret;
    }


    /**
     * Selects by question key in the URI and by survey key in the WHERE clause; returns null when
     * no row matches both.
     */
    public static Question GetByID(Context ctx, String key, String survey_key){
        Question ret = null;

        String where = Question.COL_SURVEY_KEY + "=?";
        String[] whereArgs = new String[] { survey_key };

        Cursor cursor = ctx.getContentResolver().query(Uri.withAppendedPath(EAProvider.QUESTION_URI, key), Question.ALL_COLS, where, whereArgs, null);
        // Only the first matching row is used; the cursor is closed after FromCursor has copied
        // its values into the new object.
        if (cursor.moveToFirst()){
            ret = Question.FromCursor(cursor, Question.ALL_COLS);
        }
        cursor.close();

        return ret;
    }

    /**
     * Returns an unstarted loader; the query runs only when the loader manager starts it, and the
     * rows arrive as a Cursor for FromCursor to read.
     */
    public static CursorLoader InSurvey(Activity activity, Survey survey) {
        //Get where clause
        String where = "";
        // The placeholder count comes from countQuestions while the arguments come from q_id_list,
        // so the two must agree or the bind fails; e.g. three ids give "QuestionServerID IN
        // (?,?,?)".
        int s_count = survey.countQuestions();
        List<String> placeholders = new ArrayList<String>();
        for (int kk=0; kk < s_count; kk++) {
            placeholders.add("?");
        }
        where = Question.COL_QID + " IN (" + TextUtils.join(",", placeholders) + ")";

        //Get Args
        String[] whereArgs = new String[survey.q_id_list.size()];
        // toArray fills the pre-sized array in list order, one argument per placeholder.
        whereArgs = survey.q_id_list.toArray(whereArgs);

        // Combines a survey-scoped URI with the qid filter, so only the listed questions that the
        // provider returns for that survey are loaded.
        return new CursorLoader(activity, Uri.withAppendedPath(EAProvider.QUESTION_IN_SURVEY_URI, survey.key), Question.ALL_COLS, where, whereArgs, null);
    }
}
