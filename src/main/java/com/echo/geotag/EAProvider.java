/*
 * Exposes the app's local SQLite tables (surveys, questions, client surveys and their responses,
 * sales, sale lines, products, clients and pay plans) as a content provider. Each call runs the
 * incoming URI through the shared static UriMatcher, and the resulting code picks the table and,
 * for queries, a where clause built from the URI's last segment. Writes go to the database held by
 * the DatabaseHelper obtained in onCreate and then notify observers of the same URI. Query
 * registers its cursor on that URI, so open cursors are told to reload. Each operation accepts
 * only its own set of codes and rejects the rest with IllegalArgumentException.
 */
package com.echo.geotag;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.echo.geotag.helpers.DatabaseHelper;
import com.echo.geotag.helpers.RemoteLogger;

import java.util.HashMap;

public class EAProvider extends ContentProvider {
	/**
	 * Set once in onCreate, which the framework runs before the other methods; every method reads
	 * and writes through its sqLiteDatabase field.
	 */
	DatabaseHelper dbHelper;
	
	/**
	 * Host part of every public URI below; it has to equal the authority this provider is
	 * registered under for the resolver to route calls here.
	 */
	private static final String AUTHORITY = "com.echo.geotag.EAProvider";
	private static final String SURVEY_PATH = "Surveys";
	private static final String QUESTION_PATH = "Questions";
	private static final String  CLIENTSURVEY_PATH= "ClientSurveys";
	private static final String  CLIENTSURVEYRESPONSE_PATH = "ClientSurveyResponses";
	private static final String SALE_PATH = "Sales";
	private static final String SALELINE_PATH = "SaleLines";
	private static final String CLIENT_PATH = "Clients";
	private static final String PAYPLAN_PATH = "PayPlans";
	private static final String PRODUCT_PATH = "Products";
	
	/**
	 * Base URIs for callers. Those whose pattern takes a key need one more segment appended before
	 * they match: SURVEYS_AT_ENTERPRISE_URI plus "/12" matches SURVEYS_AT_ENTERPRISE, while the
	 * bare URI matches no pattern.
	 */
	public static final Uri SURVEY_URI = Uri.parse("content://" + AUTHORITY + "/" + SURVEY_PATH);
	public static final Uri SURVEYS_AT_ENTERPRISE_URI = Uri.parse("content://" + AUTHORITY + "/" + SURVEY_PATH + "/at_enterprise");
	public static final Uri QUESTION_URI = Uri.parse("content://" + AUTHORITY + "/" + QUESTION_PATH);
	public static final Uri QUESTION_IN_SURVEY_URI = Uri.parse("content://" + AUTHORITY+ "/" + QUESTION_PATH + "/in_survey");
	public static final Uri QUESTION_REQUIRED_IN_SURVEY_URI = Uri.parse("content://" + AUTHORITY+ "/" + QUESTION_PATH + "/in_survey/required");
	public static final Uri CLIENTSURVEYRESPONSE_URI = Uri.parse("content://" + AUTHORITY+ "/" + CLIENTSURVEYRESPONSE_PATH);
	public static final Uri CLIENTSURVEYRESPONSE_IN_CS_URI = Uri.parse("content://" + AUTHORITY+ "/" + CLIENTSURVEYRESPONSE_PATH + "/in_cs");
	public static final Uri CLIENTSURVEYRESPONSE_BLOB_NEEDS_SAVE_URI = Uri.parse("content://" + AUTHORITY+ "/" + CLIENTSURVEYRESPONSE_PATH + "/unsynced_blob");
	public static final Uri CLIENTSURVEYRESPONSES_BLOB_QUEUE_URI = Uri.parse("content://" + AUTHORITY+ "/" + CLIENTSURVEYRESPONSE_PATH + "/queue");
	public static final Uri CLIENTSURVEY_CONTENT_URI= Uri.parse("content://" + AUTHORITY + "/" + CLIENTSURVEY_PATH);
	public static final Uri CLIENTSURVEY_BY_AGENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CLIENTSURVEY_PATH + "/by_agent");
	public static final Uri SALE_URI = Uri.parse("content://" + AUTHORITY + "/" + SALE_PATH);
	public static final Uri SALE_BY_AGENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SALE_PATH + "/by_agent");
	public static final Uri SALELINE_IN_SALE_URI = Uri.parse("content://" + AUTHORITY + "/" + SALELINE_PATH + "/inSale");
	public static final Uri SALE_TOTAL_URI = Uri.parse("content://" + AUTHORITY + "/" + SALELINE_PATH + "/totalInSale");
	public static final Uri SALELINE_URI = Uri.parse("content://" + AUTHORITY + "/" + SALELINE_PATH);
	public static final Uri PRODUCT_URI = Uri.parse("content://" + AUTHORITY + "/" + PRODUCT_PATH);
	public static final Uri PRODUCT_IN_CAT_URI = Uri.parse("content://" + AUTHORITY + "/" + PRODUCT_PATH + "/inCat");
	public static final Uri PRODUCTS_AT_ENTERPRISE_URI = Uri.parse("content://" + AUTHORITY + "/" + PRODUCT_PATH + "/at_enterprise");
	public static final Uri CLIENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CLIENT_PATH);
	public static final Uri CLIENT_AT_ENTERPRISE_URI = Uri.parse("content://" + AUTHORITY + "/" + CLIENT_PATH + "/at_enterprise");
	public static final Uri PAYPLAN_URI = Uri.parse("content://" + AUTHORITY + "/" + PAYPLAN_PATH);
	public static final Uri PAYPLANS_AT_ENTERPRISE_URI = Uri.parse("content://" + AUTHORITY + "/" + PAYPLAN_PATH + "/at_enterprise");
	
    /**
     * Match codes returned by sURIMatcher, grouped by hundreds per table (1xx surveys, 2xx
     * questions, 3xx responses, 4xx client surveys, 5xx sale lines, 6xx products, 7xx sales, 8xx
     * clients, 9xx pay plans). Each must be distinct because the switch statements tell cases
     * apart by this value alone.
     */
    public static final int SURVEYS = 100; 
    public static final int SURVEYS_AT_ENTERPRISE = 120;
	public static final int SURVEY_KEY = 110;
	public static final int QUESTIONS = 200;
	public static final int QUESTION_KEY = 210;
	public static final int QUESTIONS_IN_SURVEY = 220;
	public static final int QUESTIONS_REQUIRED_IN_SURVEY = 230;
	public static final int CLIENTSURVEYRESPONSES = 300;
	public static final int CLIENTSURVEYRESPONSE_KEY = 310;
	public static final int CLIENTSURVEYRESPONSES_IN_CS = 320;
	public static final int CLIENTSURVEYRESPONSES_BLOB_NEEDS_SAVE = 330;
	public static final int CLIENTSURVEYRESPONSES_BLOB_QUEUE = 340;
	public static final int CLIENTSURVEYS = 400;
	public static final int CLIENTSURVEY_KEY = 410;
	public static final int CLIENTSURVEY_BY_AGENT = 420;
	public static final int SALELINES_IN_SALE = 500;
	public static final int SALELINE_ID = 510;
	public static final int SALELINE_TOTAL = 520;
	public static final int PRODUCT_ID = 610;
	public static final int PRODUCTS = 600;
	public static final int PRODUCTS_IN_CAT = 620;
	public static final int PRODUCTS_AT_ENTERPRISE = 630;
	public static final int SALES = 700;
	public static final int SALE_ID = 710;
	public static final int SALES_BY_AGENT = 720;
	public static final int CLIENTS = 800;
	public static final int CLIENT_ID = 810;
	public static final int CLIENTS_AT_ENTERPRISE = 820;
	public static final int PAYPLANS = 900;
	public static final int PAYPLAN_ID = 910;
	public static final int PAYPLANS_AT_ENTERPRISE = 930;
    /**
     * Built once in the static block and shared by all instances; any URI no pattern fits yields
     * NO_MATCH, which falls to each switch's default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The trailing slash disappears when the pattern is split on slashes, so SURVEY_URI itself
        // matches SURVEYS. At each level UriMatcher tries children in the order they were added
        // and takes the first fit, which is why literal segments such as at_enterprise,
        // in_survey/required, unsynced_blob and queue are added before the "*" entry beside them;
        // otherwise such a segment could be taken as the "*" key.
        sURIMatcher.addURI(AUTHORITY, SURVEY_PATH + "/", SURVEYS);
        // "#" admits only digits, "*" any single segment. For PRODUCT_ID and the at_enterprise
        // patterns of clients, products and pay plans, query puts the segment into SQL unquoted,
        // relying on "#" to let only a number through.
        sURIMatcher.addURI(AUTHORITY, SURVEY_PATH + "/at_enterprise/#", SURVEYS_AT_ENTERPRISE);
        sURIMatcher.addURI(AUTHORITY, SURVEY_PATH + "/*", SURVEY_KEY);
        sURIMatcher.addURI(AUTHORITY, QUESTION_PATH + "/", QUESTIONS);
        sURIMatcher.addURI(AUTHORITY, QUESTION_PATH + "/in_survey/required/*", QUESTIONS_REQUIRED_IN_SURVEY);
        sURIMatcher.addURI(AUTHORITY, QUESTION_PATH + "/in_survey/*", QUESTIONS_IN_SURVEY);
        sURIMatcher.addURI(AUTHORITY, QUESTION_PATH + "/*", QUESTION_KEY);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEYRESPONSE_PATH + "/", CLIENTSURVEYRESPONSES);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEYRESPONSE_PATH + "/in_cs/*", CLIENTSURVEYRESPONSES_IN_CS);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEYRESPONSE_PATH + "/unsynced_blob", CLIENTSURVEYRESPONSES_BLOB_NEEDS_SAVE);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEYRESPONSE_PATH + "/queue", CLIENTSURVEYRESPONSES_BLOB_QUEUE);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEYRESPONSE_PATH + "/*", CLIENTSURVEYRESPONSE_KEY);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEY_PATH + "/", CLIENTSURVEYS);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEY_PATH + "/by_agent/*", CLIENTSURVEY_BY_AGENT);
        sURIMatcher.addURI(AUTHORITY, CLIENTSURVEY_PATH + "/*", CLIENTSURVEY_KEY);
        sURIMatcher.addURI(AUTHORITY, SALELINE_PATH + "/inSale/*", SALELINES_IN_SALE);
        sURIMatcher.addURI(AUTHORITY, SALELINE_PATH + "/totalInSale/*", SALELINE_TOTAL);
        sURIMatcher.addURI(AUTHORITY, SALELINE_PATH + "/*", SALELINE_ID);
        // Products and PayPlans register no pattern for the bare table path, so PRODUCT_URI and
        // PAYPLAN_URI match only with a further segment.
        sURIMatcher.addURI(AUTHORITY, PRODUCT_PATH + "/#", PRODUCT_ID);
        sURIMatcher.addURI(AUTHORITY, PRODUCT_PATH + "/inCat/#", PRODUCTS_IN_CAT);
        sURIMatcher.addURI(AUTHORITY, PRODUCT_PATH + "/at_enterprise/#", PRODUCTS_AT_ENTERPRISE);
        sURIMatcher.addURI(AUTHORITY, SALE_PATH + "/", SALES);
        sURIMatcher.addURI(AUTHORITY, SALE_PATH + "/by_agent/*", SALES_BY_AGENT);
        sURIMatcher.addURI(AUTHORITY, SALE_PATH + "/*", SALE_ID);
        sURIMatcher.addURI(AUTHORITY, CLIENT_PATH + "/", CLIENTS);
        sURIMatcher.addURI(AUTHORITY, CLIENT_PATH + "/at_enterprise/#", CLIENTS_AT_ENTERPRISE);
        sURIMatcher.addURI(AUTHORITY, CLIENT_PATH + "/*", CLIENT_ID);
        sURIMatcher.addURI(AUTHORITY, PAYPLAN_PATH + "/#", PAYPLAN_ID);
        sURIMatcher.addURI(AUTHORITY, PAYPLAN_PATH + "/at_enterprise/#", PAYPLANS_AT_ENTERPRISE);
	}
	
	@Override
	public boolean onCreate() {
		 // Returning true tells the framework the provider started.
		 dbHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}
	
	/**
	 * Deletes from the table chosen by the URI code and returns the row count. The URI's key
	 * segment is not applied: rows are picked only by where and selectionArgs, so
	 * SALELINES_IN_SALE_URI plus "/5" with a null where clears every row of SaleLines, as
	 * SQLiteDatabase.delete removes all rows when where is null. Codes not listed, including the
	 * single-row key codes, throw.
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		int delinfo = 0;
		switch(uriType){
			case (SURVEYS):
			{
				delinfo = dbHelper.sqLiteDatabase.delete("Surveys", where, selectionArgs);
				break;
			}
			case (SURVEYS_AT_ENTERPRISE):
			{
				delinfo = dbHelper.sqLiteDatabase.delete("Surveys", where, selectionArgs);
				break;
			}
			case (QUESTIONS):{
				delinfo = dbHelper.sqLiteDatabase.delete("Questions", where, selectionArgs);
				break;
			}
			case (QUESTIONS_IN_SURVEY):{
				delinfo = dbHelper.sqLiteDatabase.delete("Questions", where, selectionArgs);
				break;
			}
			case (CLIENTSURVEYRESPONSES_IN_CS):{
				delinfo = dbHelper.sqLiteDatabase.delete("ClientSurveyResponses", where, selectionArgs);
				break;
			}
			case (CLIENTSURVEYS):{
				delinfo = dbHelper.sqLiteDatabase.delete("ClientSurveys", where, selectionArgs);
				break;
			}
			case (CLIENTSURVEY_BY_AGENT):{
				delinfo = dbHelper.sqLiteDatabase.delete("ClientSurveys", where, selectionArgs);
				break;
			}
			case (SALELINES_IN_SALE):{
				delinfo = dbHelper.sqLiteDatabase.delete("SaleLines", where, selectionArgs);
				break;
			}
			case (SALES_BY_AGENT):{
				delinfo = dbHelper.sqLiteDatabase.delete("Sales", where, selectionArgs);
				break;
			}
			case (SALES):{
				delinfo = dbHelper.sqLiteDatabase.delete("Sales", where, selectionArgs);
				break;
			}
			case (PAYPLANS_AT_ENTERPRISE):{
				delinfo = dbHelper.sqLiteDatabase.delete("PayPlans", where, selectionArgs);
				break;
			}
			case (PRODUCTS_AT_ENTERPRISE):{
				delinfo = dbHelper.sqLiteDatabase.delete("Products", where, selectionArgs);
				break;
			}
			default: throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return delinfo;
	}
	
	/**
	 * Writes every ContentValues into one table inside a single transaction and returns
	 * values.length. Only SURVEYS_AT_ENTERPRISE, QUESTIONS_IN_SURVEY, PRODUCTS_AT_ENTERPRISE and
	 * PAYPLANS_AT_ENTERPRISE are accepted; any other code inserts nothing and returns 0 without
	 * throwing.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int uriType = sURIMatcher.match(uri);
		String logMess = "";
		int returnVal=0;
		try {
			// One transaction for the whole array commits the rows together at endTransaction; if
			// an exception escapes the loop, setTransactionSuccessful is never reached and the
			// finally block rolls every row back.
			dbHelper.sqLiteDatabase.beginTransaction();
			switch(uriType){
				case (SURVEYS_AT_ENTERPRISE): {
					logMess = "Bulk inserted " + String.valueOf(values.length) + " rows into " + "Surveys";
					// The count is the array length, not the rows written: insertWithOnConflict
					// signals a failed row by returning -1 rather than throwing, so three values
					// with one rejected still report 3.
					returnVal = values.length;
					for(ContentValues value: values){
						// CONFLICT_REPLACE removes any existing row that clashes on a unique key
						// such as _id and inserts the new one, so re-sending the same rows
						// overwrites them instead of failing. The "_id" null-column argument lets
						// an empty ContentValues still insert a row.
						dbHelper.sqLiteDatabase.insertWithOnConflict("Surveys", "_id", value, SQLiteDatabase.CONFLICT_REPLACE);
					}
					dbHelper.sqLiteDatabase.setTransactionSuccessful();
					break;
				}
				case (QUESTIONS_IN_SURVEY): {
					logMess = "Bulk inserted " + String.valueOf(values.length) + " rows into " + "Questions";
					returnVal = values.length;
					for(ContentValues value: values){
						dbHelper.sqLiteDatabase.insertWithOnConflict("Questions", "_id", value, SQLiteDatabase.CONFLICT_REPLACE);
					}
					dbHelper.sqLiteDatabase.setTransactionSuccessful();
					break;
				}
				case(PRODUCTS_AT_ENTERPRISE):{
					logMess = "Bulk inserted " + String.valueOf(values.length) + " rows into " + "Products";
					returnVal = values.length;
					for(ContentValues value: values){
						dbHelper.sqLiteDatabase.insertWithOnConflict("Products", "_id", value, SQLiteDatabase.CONFLICT_REPLACE);
					}
					dbHelper.sqLiteDatabase.setTransactionSuccessful();
					break;
				}
				case(PAYPLANS_AT_ENTERPRISE):{
					logMess = "Bulk inserted " + String.valueOf(values.length) + " rows into " + "PayPlans";
					returnVal = values.length;
					for(ContentValues value: values){
						dbHelper.sqLiteDatabase.insertWithOnConflict("PayPlans", "_id", value, SQLiteDatabase.CONFLICT_REPLACE);
					}
					dbHelper.sqLiteDatabase.setTransactionSuccessful();
					break;
				}
				default:
					// No setTransactionSuccessful on this path, so the empty transaction just
					// ends; the method still logs and notifies observers.
					logMess = "Bulk inserted 0 rows into null";
					break;
			}
		} finally {
			dbHelper.sqLiteDatabase.endTransaction();
		}
		// Logged under the MYLOG tag only after the transaction has ended, so the message is
		// written whether or not the rows were committed.
		Log.d("MYLOG", logMess);
		getContext().getContentResolver().notifyChange(uri, null);
		return returnVal;
	}

	/**
	 * Inserts or replaces one row in the table picked by the URI code and returns the request URI
	 * unchanged; the row id from insertWithOnConflict is not passed back and a failed insert is
	 * not reported. The URI's key segment is not stored, so values alone decide every column,
	 * foreign keys included.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		switch(uriType){
			case(SURVEYS_AT_ENTERPRISE):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("Surveys", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case(QUESTIONS_IN_SURVEY):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("Questions", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case(CLIENTSURVEYRESPONSES_IN_CS):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("ClientSurveyResponses", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case(CLIENTSURVEY_BY_AGENT):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("ClientSurveys", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case(SALES_BY_AGENT):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("Sales", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case(SALELINES_IN_SALE):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("SaleLines", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			case(CLIENTS_AT_ENTERPRISE):{
				dbHelper.sqLiteDatabase.insertWithOnConflict("Clients", "_id", values, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			}
			default: throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	/**
	 * Builds a SELECT with SQLiteQueryBuilder: the URI code fixes the table and a base where
	 * clause from the last path segment, which the builder joins by AND with the caller's
	 * selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArguments, String sortOrder) {
		SQLiteQueryBuilder qB = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);
		switch (uriType){
			case SURVEY_KEY:
				qB.setTables("Surveys");
				// sqlEscapeString wraps the segment in single quotes and doubles any quote inside,
				// so a key of 7 becomes _id='7' and a segment holding an apostrophe still forms
				// one literal.
				qB.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case SURVEYS_AT_ENTERPRISE:
				qB.setTables("Surveys");
				qB.appendWhere("SurveyEID=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case QUESTIONS:
				qB.setTables("Questions");
				break;
			case QUESTION_KEY:
				qB.setTables("Questions");
				// Question keys match QuestionServerID rather than the local _id.
				qB.appendWhere("QuestionServerID=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case CLIENTSURVEYRESPONSE_KEY:
				qB.setTables("ClientSurveyResponses");
				qB.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case CLIENTSURVEYRESPONSES_IN_CS:
				qB.setTables("ClientSurveyResponses");
				qB.appendWhere("ClientSurveyKey=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case QUESTIONS_IN_SURVEY:
				qB.setTables("Questions");
				// For QUESTION_IN_SURVEY_URI plus "/7" the matcher yields QUESTIONS_IN_SURVEY and
				// this reads Questions where QuestionSurveyKey='7'.
				qB.appendWhere("QuestionSurveyKey=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case QUESTIONS_REQUIRED_IN_SURVEY:
				qB.setTables("Questions");
				// Same survey filter, narrowed to rows whose QuestionRequired is 1.
				qB.appendWhere("QuestionSurveyKey=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) 
						+ " AND " +  "QuestionRequired"+ "=1");
				break;
			case CLIENTSURVEYS:
				qB.setTables("ClientSurveys");
				break;
			case CLIENTSURVEY_KEY:
				qB.setTables("ClientSurveys");
				qB.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case CLIENTSURVEY_BY_AGENT:
				// Joins each client survey to its survey so rows also carry SurveyName.
				qB.setTables("ClientSurveys" + " JOIN " + "Surveys" +
					" ON " + "ClientSurveys" + "." + "CSSurveyKey" + " = " + 
					"Surveys" + "." + "_id");
				// With a projection map set, each requested column is looked up here and rewritten
				// to the mapped expression; a column absent from the map makes the query throw,
				// and a null projection selects every mapped column. _id and SurveyName are
				// qualified with their tables because both joined tables have an _id column.
				HashMap<String, String> surveyMap = new HashMap<String, String>();
				surveyMap.put("_id", "ClientSurveys" + "." + "_id");
				surveyMap.put("ClientSurveyEID", "ClientSurveyEID");
				surveyMap.put("CSAgentEmail", "CSAgentEmail");
				surveyMap.put("CSSurveyKey", "CSSurveyKey");
				surveyMap.put("CSCreateTS", "CSCreateTS");
				surveyMap.put("CSChangeTs", "CSChangeTs");
				surveyMap.put("CSProgress", "CSProgress");
				surveyMap.put("ClientID", "ClientID");
				surveyMap.put("ClientPhone", "ClientPhone");
				surveyMap.put("ClientSumm", "ClientSumm");
				surveyMap.put("LocalStatus", "LocalStatus");
				surveyMap.put("ItemSyncError", "ItemSyncError");
				surveyMap.put("ItemLat", "ItemLat");
				surveyMap.put("ItemLon", "ItemLon");
				surveyMap.put("SurveyName", "Surveys" + "."  + "SurveyName");
				qB.setProjectionMap(surveyMap);
				// COLLATE NOCASE makes the email comparison ignore ASCII case, so a mixed-case
				// agent email in the URI still finds rows stored in another case.
				qB.appendWhere("CSAgentEmail=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " COLLATE NOCASE");
				break;
			case PAYPLANS_AT_ENTERPRISE:
				qB.setTables("PayPlans");
				// Appended without quoting; the "#" pattern admits digits only, giving a clause
				// such as PlanEID=3.
				qB.appendWhere("PlanEID" + "=" + uri.getLastPathSegment());
				break;
			case SALES_BY_AGENT:
				qB.setTables("Sales");
				qB.appendWhere("AgentEmail=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " COLLATE NOCASE");
				break;
			case SALE_ID:
				qB.setTables("Sales");
				qB.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case CLIENTS_AT_ENTERPRISE:
				qB.setTables("Clients");
				// Unquoted like the pay plan filter, and likewise limited to digits by the "#"
				// pattern.
				qB.appendWhere("ClientEID" + "=" + uri.getLastPathSegment());
				break;
			case CLIENTS:
				qB.setTables("Clients");
				break;
			case CLIENT_ID:
				qB.setTables("Clients");
				qB.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case PRODUCT_ID:
				qB.setTables("Products");
				// Products are keyed by number in both the id and the enterprise filter, so
				// neither needs quoting once "#" has matched.
				qB.appendWhere("_id" + "=" + uri.getLastPathSegment());
				break;
			case PRODUCTS_AT_ENTERPRISE:
				qB.setTables("Products");
				qB.appendWhere("ProductEID" + "=" + uri.getLastPathSegment());
				break;
			case SALELINES_IN_SALE:
				qB.setTables("SaleLines");
				// Filters lines by their sale key; the same quoted form is used by SALELINE_TOTAL
				// below.
				qB.appendWhere("SaleID=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case SALELINE_TOTAL:
				// The sale's lines joined to their products, for a projection that sums them as
				// Sale.getSaleTotals does.
				qB.setTables("SaleLines JOIN Products ON (SaleLines.ProductID = Products._id)");
				qB.appendWhere("SaleID=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case SALELINE_ID:
				qB.setTables("SaleLines");
				qB.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case CLIENTSURVEYRESPONSES_BLOB_NEEDS_SAVE:
				// Rows whose response text is present and whose BlobNeedsSave flag is 1.
				qB.setTables("ClientSurveyResponses");
				qB.appendWhere("ResponseString" + " IS NOT NULL AND " +
						"BlobNeedsSave" + "=" + String.valueOf(1));
				break;
			case CLIENTSURVEYRESPONSES_BLOB_QUEUE:
				qB.setTables("ClientSurveyResponses");
				qB.appendWhere("ResponseString" + " IS NOT NULL AND " +
					"BlobNeedsSave" + "=" + String.valueOf(2) + " OR " + "BlobNeedsSave" + "=" +
					String.valueOf(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
		// groupBy and having are always null; the builder adds the caller's selection and
		// selectionArguments to the where appended above.
		Cursor dbCursor = qB.query(dbHelper.sqLiteDatabase, projection, selection, selectionArguments, null, null, sortOrder);
		// Registers the cursor on the request URI, so a later notifyChange on that URI from
		// insert, update or delete tells its observers to reload.
		dbCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return dbCursor;
	}

	/**
	 * Updates rows of the table picked by the URI code and returns the count. As in delete, the
	 * key segment is ignored: selection and selectionArgs alone choose rows, and a null selection
	 * updates every row of the table.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sURIMatcher.match(uri);
		String logMess = "";
		int returnCod = 0;
		switch(uriType){
			case CLIENTSURVEY_BY_AGENT:
				logMess = "Updated";
				returnCod = dbHelper.sqLiteDatabase.update("ClientSurveys", values, selection, selectionArgs);
				logMess+= " " + String.valueOf(returnCod) + " rows in " + "ClientSurveys";
				break;
			case SALELINES_IN_SALE:
				logMess = "Updated";
				returnCod = dbHelper.sqLiteDatabase.update("SaleLines", values, selection, selectionArgs);
				logMess+= " " + String.valueOf(returnCod) + " rows in " + "SaleLines";
				break;
			case SALES_BY_AGENT:
				logMess = "Updated";
				returnCod = dbHelper.sqLiteDatabase.update("Sales", values, selection, selectionArgs);
				logMess+= " " + String.valueOf(returnCod) + " rows in " + "Sales";
				break;
			case CLIENTSURVEYRESPONSES_IN_CS:
				logMess = "Updated";
				returnCod = dbHelper.sqLiteDatabase.update("ClientSurveyResponses", values, selection, selectionArgs);
				logMess+= " " + String.valueOf(returnCod) + " rows in " + "ClientSurveyResponses";
				break;
			case CLIENTSURVEYRESPONSES_BLOB_NEEDS_SAVE:
				// Nothing is written for this URI; only the log entry is produced.
				logMess = "Updated";
				logMess+= " " + String.valueOf(returnCod) + " rows in " + "ClientSurveyResponses";
				break;
			case SURVEYS:
				logMess = "Updated";
				returnCod = dbHelper.sqLiteDatabase.update("Surveys", values, selection, selectionArgs);
				logMess+= " " + String.valueOf(returnCod) + " rows in " + "Surveys";
				break;
			default: throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
		}
		// Reached only by accepted codes, since default throws first; the message reads, for
		// example, "Updated 2 rows in Sales".
		RemoteLogger.log(logMess);
		getContext().getContentResolver().notifyChange(uri, null);
		return returnCod;
	}
	
	/**
	 * Reports no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
