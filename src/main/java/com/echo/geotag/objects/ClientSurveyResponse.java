/*
 * Maps one answer to one survey question onto a row of the ClientSurveyResponses table and reads
 * and writes it through the app's content provider. Objects come either from the four-argument
 * constructor, as a new answer not yet stored, or from FromCursor over a row read by GetAnswer,
 * Get or getOneUnsavedBlob. getValues turns the fields back into the column map that SaveToDB
 * inserts. UpdateResponse writes changed columns and then updates the parent survey's LocalStatus.
 * The queue methods load, count or fetch rows through the provider's blob URIs.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.helpers.Util;

public class ClientSurveyResponse 
{
	// Table names and columns
	public static final String TABLE = "ClientSurveyResponses";
	public static final String COL_ID = "_id";
	/**
	 * Enterprise id of the answer; Delete appends it to the response URI.
	 */
	public static final String COL_EID = "CSREID";
	public static final String COL_CSKEY = "ClientSurveyKey";
	public static final String COL_QKEY = "QuestionKey";
	public static final String COL_RESPONSE = "ResponseString";
	public static final String COL_CHANGE_TS = "CSChangeTs";
	/**
	 * Holds one of the SAVE_STATUS_ codes below; printSyncStatus turns it into text.
	 */
	public static final String COL_BLOB_SYNC_STATUS = "BlobNeedsSave";
	public static final String COL_QTYPE = "CSRQtype";
	
	public static final String[] ALL_COLS =  {
	    COL_ID, COL_EID, COL_CSKEY, COL_QKEY, COL_RESPONSE, COL_CHANGE_TS, COL_BLOB_SYNC_STATUS, COL_QTYPE
	};
	
	// possible values for blob_sync_status
	public static final int SAVE_STATUS_SYNCED = 0;
	public static final int SAVE_STATUS_UNSYNCED = 1;
	public static final int SAVE_STATUS_ERROR = 2;
	
	// Fields 
	public String id;
	public String eid;
	public String cs_key;
	public String q_key;
	public String response;
	public int change_ts;
	public int sync_status;
	public String qtype;

	/**
	 * Builds a fresh, unanswered response: no text and a change_ts of 0, so isAnswered is false
	 * until both are set.
	 */
	public ClientSurveyResponse( String _qkey, String _cskey, String _eid, String qtype )
		{
		// Question key "Q7" and survey key "CS3" give the id "Q7_CS3", so each question has at
		// most one row per survey under this primary key.
		id = _qkey + "_" + _cskey; // a composite key
		eid = _eid;
		cs_key = _cskey;
		q_key = _qkey;
		response = null;
		change_ts = 0;
		sync_status = SAVE_STATUS_SYNCED;
		this.qtype = qtype;
		}
	
	public ClientSurveyResponse( String _id, String _eid, String _cskey, String _qkey, 
			String _response, int _change_ts, int _blob_sync_status, String qtype )
		{
		id = _id;
		eid = _eid;
		cs_key = _cskey;
		q_key = _qkey;
		response = _response;
		change_ts = _change_ts;
		sync_status = _blob_sync_status;
		this.qtype = qtype;
		}
	
	// DELETE a single answer
	public void Delete( Context appctx )
		{
		// Removes only the row whose _id matches this object, within the URI scoped by eid.
		appctx.getContentResolver().delete( Uri.withAppendedPath( EAProvider.CLIENTSURVEYRESPONSE_URI, eid ), 
				COL_ID + "=?", new String[] { id } );
		}
	
	// Convert ClientSurveyResponse to contentvalues
	public ContentValues getValues(){
		ContentValues vals = new ContentValues();
		vals.put(COL_ID, id);
		vals.put(COL_EID, eid);
		vals.put(COL_CSKEY, cs_key);
		vals.put(COL_QKEY, q_key);
		vals.put(COL_RESPONSE, response);
		vals.put(COL_CHANGE_TS, change_ts);
		vals.put(COL_BLOB_SYNC_STATUS, sync_status);
		vals.put(COL_QTYPE, qtype);
		return vals;
		}
	
	public void SaveToDB( Context c ) 
		{
		ContentValues values = this.getValues();
		// The insert goes to the survey-scoped URI built from cs_key, so cs_key must be set before
		// saving.
		c.getContentResolver().insert(Uri.withAppendedPath(EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI,
					this.cs_key),
					values);
			RemoteLogger.log( "CS: " + cs_key + " Saving ClientSurveyResponse [ " + id + " ] qtype " + qtype );
		}
	
		
	// Test answered status of a question
	public boolean isAnswered()
		{
		// All three conditions must hold; a response with text but change_ts 0 still counts as
		// unanswered.
		if( change_ts > 0 && response != null && response.length() > 0 )
			return true;
		else
			return false;
		}
	
	// UPDATE object in DB with new values
	public void UpdateResponse( Context c, ContentValues new_vals ) {
		UpdateResponse( c, new_vals, null );
	}
	
	public void UpdateResponse( Context c, ContentValues new_vals, Uri triggerOnUpdate )	{
		c.getContentResolver()
			.update( 
				Uri.withAppendedPath( EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, this.cs_key ), 
					new_vals, 
					COL_ID+"=?", 
					new String[] { this.id } );
		
		// mark the parent survey's local status
		ContentValues status_update_values = new ContentValues();
		// After any answer update, the parent survey row whose _id equals cs_key gets LocalStatus
		// set to Syncable.ST_SYNCED, under the URI for the account in EAPref.auth_account.
		status_update_values.put( "LocalStatus", Syncable.ST_SYNCED );		
		c.getContentResolver().update( 
				Uri.withAppendedPath( EAProvider.CLIENTSURVEY_BY_AGENT_URI, EAPref.auth_account ), 
					status_update_values, 
					COL_ID+"=?", 
					new String[] { cs_key } );
		
		// Only with a trigger URI are observers of that URI notified; the two-argument overload
		// passes null and notifies no one extra.
		if( triggerOnUpdate != null )
			c.getContentResolver().notifyChange( triggerOnUpdate, null );
		}
	

	public double[] getLatLon(){
		double[] lat_lon = null;
		if(response != null){
			// Expects "lat,lon" text: "12.5,-3.25" gives {12.5, -3.25}. A null response returns
			// null instead of an array.
			String[] resp = TextUtils.split(response, ",");
			lat_lon = new double[2];
			lat_lon[0] = Double.valueOf(resp[0]);
			lat_lon[1] = Double.valueOf(resp[1]);
		}
		return lat_lon;
	}
	
	public String printSyncStatus(){
		String result = "Unknown";
		// Any value other than the three SAVE_STATUS codes falls through to "Unknown".
		if(sync_status == SAVE_STATUS_SYNCED)
			result = "Synced";
		else if(sync_status == SAVE_STATUS_UNSYNCED)
				result = "Unsynced";
		else if(sync_status == SAVE_STATUS_ERROR)
			result = "Error";
		return result;
	}
	
	// Return denormalized response string appropriate to data
	public String printResponse( Question q )
		{
		// If the question matches none of the type checks below, the result stays null.
		String result = null;
		if( q.typeMC() == true )
			{
			// Multiple-choice responses hold a 1-based choice number, so 3 reads
			// mc_choices.get(2). No answer, 0 or a negative number prints as an empty string.
			int key = ( response != null ? Integer.parseInt( response ) : -1 );
			if( key > 0 )
				result = q.mc_choices.get( key - 1 );
			else
				result = "";
			}
		else if( q.typeNumber() == true )
			result = response;
		else if( q.typeOE() == true )
			result = response;
		else if( q.typeGeo() == true )
			result = response;
		else if( q.typePhoto() == true )
			result = ( response != null ? "[ Image ]" : "[ No Image ]" );
		else if( q.typeMultiSelect() == true )
			result = response;
		else if( q.typeRank() == true )
			result = response;
		else if( q.typeDrawing() == true )
			result = response;
		
		return result;
		}
	
	public String printChangeDate()
		{
		return Util.epoch_to_date( change_ts );
		}
	
	// Create SqLite table command
	public static void CreateTable( SQLiteDatabase db )
		{
		// Reads go by column name, so this column order need not match ALL_COLS.
		String cmd = 	"CREATE TABLE " + TABLE + 
						" (" +
						COL_ID + " VARCHAR PRIMARY KEY UNIQUE, " +
						COL_EID + " NVARCHAR, " +
						COL_CSKEY + " NVARCHAR, " +
						COL_QKEY + " NVARCHAR, " +
						COL_RESPONSE + " TEXT, " +
						COL_BLOB_SYNC_STATUS + " INTEGER, " +
						COL_CHANGE_TS + " INTEGER, " +
						COL_QTYPE + " NVARCHAR" +
						");"; 
		db.execSQL( cmd ); // could skip the semicolon at end of cmd, but can't hurt
		Log.d( "MYLOG", cmd );
		}
	
	// Builds a response from the cursor's current row
	public static ClientSurveyResponse FromCursor( Cursor c, final String[] colNames ){
		// getColumnIndexOrThrow throws if the cursor lacks any of these columns, so the query must
		// project every column in ALL_COLS. The cursor must already sit on a row.
		ClientSurveyResponse csr_from_db = new ClientSurveyResponse( 
				c.getString(c.getColumnIndexOrThrow(COL_ID)), 
				c.getString(c.getColumnIndexOrThrow(COL_EID)), 
				c.getString(c.getColumnIndexOrThrow(COL_CSKEY)), 
				c.getString(c.getColumnIndexOrThrow(COL_QKEY)), 
				c.getString(c.getColumnIndexOrThrow(COL_RESPONSE)),
				c.getInt(c.getColumnIndexOrThrow(COL_CHANGE_TS)),
				c.getInt(c.getColumnIndexOrThrow(COL_BLOB_SYNC_STATUS)),
				c.getString(c.getColumnIndexOrThrow(COL_QTYPE)));
		return csr_from_db;
	}
	
	// Retrieve an answer from the database. Could be null if nothing has been written.
	public static ClientSurveyResponse GetAnswer( 
			Context c, 
			ClientSurvey clientSurvey,
			Question question,
			boolean create_if_missing)
		{
		// With a null survey or question this returns null without querying, even when
		// create_if_missing is true.
		if(clientSurvey != null && question != null){
			final String survey_id = clientSurvey.key;
			final String question_id = question.key;
			final String enterprise_id = clientSurvey.eid;
			final String qtype = question.qtype;
			return GetAnswer(c, survey_id, question_id, enterprise_id, qtype, create_if_missing);
		} else {
			return null;
		}
	}
	
	public static ClientSurveyResponse GetAnswer( Context c, 
			String cs_key, String q_key, String eid, String qtype, boolean create_if_missing )
		{
		ClientSurveyResponse csr = null;
		if( cs_key != null && q_key != null ) {
			ContentResolver cr =c.getContentResolver();
			Cursor cursor = cr.query(
					Uri.withAppendedPath(EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, cs_key), 
					ALL_COLS, 
					COL_QKEY+"=?", 
					new String[] { q_key }, 
					null);
			// Only the first matching row is used. When there is none, create_if_missing decides
			// between a new, unsaved object and null, so the caller must call SaveToDB to store a
			// created one.
			if (cursor != null && cursor.moveToFirst()) {
				csr = FromCursor(cursor, ALL_COLS);
			} else { // no result, so create
				if (create_if_missing) {
					csr = new ClientSurveyResponse(q_key, cs_key, eid, qtype);
				}
			}
			if (cursor != null)
				cursor.close();
		}
		return csr;
	}
	
	public static ClientSurveyResponse Get( Context c, String ID )
		{
		ClientSurveyResponse csr = null;
		if( ID != null )
			{
			ContentResolver cr = c.getContentResolver();
			Cursor cursor = cr.query(
					Uri.withAppendedPath( EAProvider.CLIENTSURVEYRESPONSE_URI, ID), 
					ALL_COLS, 
					null, 
					null, 
					null );
			// An empty result leaves csr null.
			if( cursor.moveToFirst() )  
				csr = FromCursor( cursor, ALL_COLS );
			cursor.close();
			
			}
		return csr;
		}
	
	// Return one response whose blob needs saving - used as the next one to save
	public static ClientSurveyResponse getOneUnsavedBlob( Context c )
		{
		ClientSurveyResponse result = null;
		ContentResolver cr = c.getContentResolver();
		Cursor cursor = cr.query(
				EAProvider.CLIENTSURVEYRESPONSE_BLOB_NEEDS_SAVE_URI, 
				ALL_COLS, 
				null, 
				null, 
				null );
		// Takes the first row the provider returns, or null when none needs saving.
		if( cursor.moveToFirst() )
			result = FromCursor( cursor, ALL_COLS );
		cursor.close();
		return result;
		}
	
	public static CursorLoader getQueue( Activity calling_activity )
		{
		// Returns the loader unstarted; its query runs only once a LoaderManager starts it.
		CursorLoader result = new CursorLoader( 
				calling_activity, 
				EAProvider.CLIENTSURVEYRESPONSES_BLOB_QUEUE_URI, 
				ALL_COLS, 
				null, 
				null, 
				null );
		return result;
		}
	
	public static boolean uploadableBlobQueueEmpty( Context c )
		{
		return ( uploadableBlobQueueLength( c ) == 0 );
		}
	
	public static int uploadableBlobQueueLength( Context c )
		{
		ContentResolver cr = c.getContentResolver();
		// Queries the same URI as getOneUnsavedBlob, so a length of 0 means that method returns
		// null.
		Cursor cursor = cr.query(
				EAProvider.CLIENTSURVEYRESPONSE_BLOB_NEEDS_SAVE_URI, 
				ALL_COLS, 
				null, 
				null, 
				null );
		int count = cursor.getCount();
		cursor.close();
		return count;
		}
	
	public static void updateClientSurveyResponse( Context c, ContentValues values, String cs_key, String qkey )
		{
		// The row is selected by _id, with the qkey argument as its value.
		c.getContentResolver().update(
				Uri.withAppendedPath( EAProvider.CLIENTSURVEYRESPONSE_IN_CS_URI, cs_key ), 
					values, 
					COL_ID+"=?", 
					new String[] { qkey } );
		}

	
}
