package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.echo.geotag.EAProvider;

/**
 * A pay plan belonging to one enterprise, stored in the PayPlans table and reached through URIs
 * scoped by enterprise id.
 */
public class PayPlan
	{
	// Table names and columns
	public static final String TABLE = "PayPlans";
	public static final String COL_ID = "_id";
	public static final String COL_NAME = "PlanName";
	public static final String COL_DETAIL = "PlanDetail";
	public static final String COL_EID = "PlanEID";
	public static final String COL_UID = "PlanUID";
	static final String[] ALL_COLS =  { COL_ID, COL_EID, COL_NAME, COL_DETAIL, COL_UID };
	
	// Fields 
	public String id;
	public String eid;
	public String name;
	public String detail;
	public String unique_id;
	
	public PayPlan( String iden, String eid, String n, String d, String u )
		{
		this.id = iden;
		this.eid = eid;
		this.name = n;
		this.detail = d;
		this.unique_id = u;
		}
	
	// Convert PayPlan to contentvalues
	public ContentValues getValues(){
		ContentValues vals = new ContentValues();
		vals.put( COL_ID, this.id );
		vals.put( COL_EID, this.eid );
		vals.put( COL_NAME, this.name );
		vals.put( COL_DETAIL, this.detail );
		vals.put( COL_UID, this.unique_id );
		return vals;
		}
	
	// Save PayPlan to DB via ContentProvider
	public void SaveToDB( Activity a )
		{
		ContentValues values = this.getValues();
		// Inserted under this plan's enterprise path, so eid must be set before saving.
		a.getContentResolver().insert( Uri.withAppendedPath( EAProvider.PAYPLANS_AT_ENTERPRISE_URI, this.eid ), values );
		Log.d( "MYLOG", "Saving PayPlan [ " + this.unique_id + " ]" );
		}
	
	// Delete PayPlan
	public void Delete( Activity a, String eid )
		{
		// Only this plan's row, by its id, among the plans stored under this.eid.
		a.getContentResolver().delete( Uri.withAppendedPath( EAProvider.PAYPLANS_AT_ENTERPRISE_URI, this.eid ), COL_ID + "=?", new String[] { this.id } );
		}
	
	// Create SqLite table command
	public static void CreateTable( SQLiteDatabase db )
		{
		String cmd = 	"CREATE TABLE " + TABLE + 
						" (" +
							COL_ID + " NVARCHAR PRIMARY KEY, " +
							COL_NAME + " TEXT, " +
							COL_DETAIL + " TEXT, " +
							COL_EID + " NVARCHAR, " +
							COL_UID + " NVARCHAR" +
						");"; 
		db.execSQL( cmd ); // could skip the semicolon at end of cmd, but can't hurt
		Log.d( "MYLOG", cmd );
		}
	
	// Delete all 
	public static void eraseAll( Activity a, String eid )
		{
		// Removes every plan for the given enterprise.
		a.getContentResolver().delete( Uri.withAppendedPath( EAProvider.PAYPLANS_AT_ENTERPRISE_URI, eid ), null, null );
		}
	
	// Return a CursorLoader for all PayPlans for this enterprise
	public static CursorLoader getAll( Activity a, String eid )
		{
		if( eid != null )
			{
			CursorLoader all = new CursorLoader( 
					a, 
					Uri.withAppendedPath( EAProvider.PAYPLANS_AT_ENTERPRISE_URI, eid ), 
					ALL_COLS, 
					null, 
					null, 
					COL_NAME + " DESC LIMIT " + String.valueOf( 20 ) );
			return all;
			}
		return null;
		}
	
	// Return the number of PayPlans stored in the database for this enterprise
	public static int Count( Context appctx, String eid ) 
		{
		int count = 0;
		// A null eid gives 0 without running a query.
		if( eid != null )
			{
			ContentResolver cr = appctx.getContentResolver();
			Cursor cursor = cr.query(
					Uri.withAppendedPath( EAProvider.PAYPLANS_AT_ENTERPRISE_URI, eid ), 
					ALL_COLS, 
					null, 
					new String[] { }, 
					COL_NAME + " DESC" );
			// Counts all plans for the enterprise, with no limit applied.
			count = cursor.getCount();
			cursor.close();
			}
		return count;
		}
	
	// Builds a PayPlan from the cursor's current row
	public static PayPlan FromCursor( Cursor c )
		{
		return new PayPlan( 
				c.getString(c.getColumnIndexOrThrow(COL_ID)), 
				c.getString(c.getColumnIndexOrThrow(COL_EID)), 
				c.getString(c.getColumnIndexOrThrow(COL_NAME)), 
				c.getString(c.getColumnIndexOrThrow(COL_DETAIL)), 
				c.getString(c.getColumnIndexOrThrow(COL_UID)) );
		}
	
	// Retrieve a PayPlan object for the given iden from the DB
	public static PayPlan GetByID( Context c, String iden )
		{
		PayPlan plan = null;
		// Returns null for a null iden or when no row matches.
		if( iden != null )
			{
			ContentResolver cr = c.getContentResolver();
			Cursor cursor = cr.query(
					Uri.withAppendedPath( EAProvider.PAYPLAN_URI, iden ), 
					ALL_COLS, 
					null, 
					null, 
					null );
			if( cursor.moveToFirst() )
				plan = FromCursor( cursor );
			cursor.close();
			}
		return plan;
		}
	
	}
