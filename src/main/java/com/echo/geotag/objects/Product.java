/*
 * Maps catalogue entries, both products and the categories that group them, onto rows of the
 * Products table. getValues and FromCursor convert between fields and columns; the booleans are
 * written as Boolean values and read back as the integer 1 meaning true. Items are saved under a
 * category URI built from catID, while deletion, listing and counting go through a URI scoped by
 * enterprise id. getAll lists only non-category rows, and getCats returns category rows,
 * optionally only top-level ones.
 */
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
import com.echo.geotag.helpers.Util;

import java.util.ArrayList;
import java.util.List;

public class Product 
{
	// Table / Product names and columns
	public static final String TABLE = "Products";
	public static final String COL_ID = "_id";
	public static final String COL_EID = "ProductEID";
	public static final String COL_NAME = "ProductName";
	public static final String COL_DETAILS = "ProductDetails";
	public static final String COL_PRICE = "ProductPrice";
	public static final String COL_PRICE_EDITABLE = "ProductPriceEditable";
	public static final String COL_CURRENCY = "ProductCurrency";
	public static final String COL_TAX = "ProductTax";
	public static final String COL_IS_CAT = "IsCategory";
	/**
	 * Stored as a string here but declared INTEGER in CreateTable; getCats compares it with "0" to
	 * find top-level categories.
	 */
	public static final String COL_CAT_ID = "CategoryID";
	
	static final String[] ALL_COLS =  {
	    COL_ID, COL_EID, COL_NAME, COL_DETAILS, COL_PRICE, COL_PRICE_EDITABLE, COL_CURRENCY, 
	    COL_TAX, COL_IS_CAT, COL_CAT_ID
	};
	
	// Fields 
	public String id;
	public String eid;
	public String name;
	public String details;
	/**
	 * An integer amount, printed together with currency by Util.printAmount.
	 */
	public int price;
	/**
	 * Stored as 1 or 0; FromCursor treats only 1 as true.
	 */
	public boolean price_editable;
	public String currency;
	public double tax;
	public boolean isCat;
	public String catID;
	
	public Product( 
			String iden, String eid, String n, String des, int price, boolean editable, 
			String currency, double tax, boolean isCat, String catID )
		{
		this.id = iden;
		this.eid = eid;
		this.name = n;
		this.details = des;
		this.price = price;
		this.price_editable = editable;
		this.currency = currency;
		this.tax = tax;
		this.isCat = isCat;
		this.catID = catID;
		}
	
	// Convert Product to contentvalues
	public ContentValues getValues(){
		ContentValues vals = new ContentValues();
		vals.put( COL_ID, this.id );
		vals.put( COL_EID, this.eid );
		vals.put( COL_NAME, this.name );
		vals.put( COL_DETAILS, this.details );
		vals.put( COL_PRICE, this.price );
		vals.put( COL_PRICE_EDITABLE, this.price_editable );
		vals.put( COL_CURRENCY, this.currency );
		vals.put( COL_TAX, this.tax );
		vals.put( COL_IS_CAT, this.isCat );
		vals.put( COL_CAT_ID, this.catID );
		return vals;
		}
	
	// Save Product to DB via ContentProvider
	public void SaveToDB( Activity instructing_activity )
		{
		ContentValues values = this.getValues();
		instructing_activity.getContentResolver().insert( 
				Uri.withAppendedPath( EAProvider.PRODUCT_IN_CAT_URI, this.catID ), values );
		Log.d( "MYLOG", "Saving Product [ " + this.id + " ]" );
		}
	
	// Delete this product only
	public void Delete( Activity a, String eid )
		{
		// Only this product's row, by its id, among the products stored under this.eid.
		a.getContentResolver().delete( Uri.withAppendedPath( EAProvider.PRODUCTS_AT_ENTERPRISE_URI, this.eid ), COL_ID + "=?", new String[] { this.id } );
		}
	
	/**
	 * Returns Util.printAmount's text for price and currency; any tax above 0 appends " + Tax",
	 * and the tax amount itself is not shown.
	 */
	public String printPrice(){
		String price_text = Util.printAmount(this.price, this.currency);
		if(this.tax > 0) {
			price_text += " + Tax";
			
		}
		return price_text;
	}
	
	// Create SqLite table command
	public static void CreateTable( SQLiteDatabase db )
		{
		String cmd = 	"CREATE TABLE " + TABLE + 
						" (" +
							COL_ID + " NVARCHAR PRIMARY KEY, " +
							COL_CAT_ID + " INTEGER, " +
							COL_NAME + " TEXT, " +
							COL_EID + " NVARCHAR, " +
							COL_DETAILS + " TEXT, " +
							COL_CURRENCY + " NVARCHAR, " +
							COL_TAX + " DECIMAL, " +
							COL_PRICE + " INTEGER, " +
							COL_PRICE_EDITABLE + " INTEGER, " +
							COL_IS_CAT + " INTEGER" +
						");"; 
		db.execSQL( cmd ); // could skip the semicolon at end of cmd, but can't hurt
		Log.d( "MYLOG", cmd );
		}
	
	// Delete all products for this enterprise
	public static void eraseAll( Activity a, String eid )
		{
		// With no selection, every row under this enterprise's URI is deleted, categories
		// included.
		a.getContentResolver().delete( Uri.withAppendedPath( EAProvider.PRODUCTS_AT_ENTERPRISE_URI, eid ), null, null );
		}
	
	// Return a CursorLoader for all Product for this enterprise
	public static CursorLoader getAll( Activity a, String eid )
		{
		if( eid != null )
			{
			// Excludes category rows with IsCategory "0". The limit is appended to the sort
			// clause, so at most 20 products come back, in descending name order.
			CursorLoader all = new CursorLoader( 
					a, 
					Uri.withAppendedPath( EAProvider.PRODUCTS_AT_ENTERPRISE_URI, eid ), 
					ALL_COLS, 
					COL_IS_CAT+"=?", 
					new String[] { "0" }, 
					COL_NAME + " DESC LIMIT " + String.valueOf( 20 ) );
			return all;
			}
		return null;
		}
	
	// Return the number of Product stored in the database for this enterprise
	public static int Count( Context c, String eid )
		{
		int count = 0;
		if( eid != null )
			{
			ContentResolver cr = c.getContentResolver();
			// With no selection, categories are counted along with products, unlike getAll.
			Cursor cursor = cr.query(
					Uri.withAppendedPath( EAProvider.PRODUCTS_AT_ENTERPRISE_URI, eid ), 
					ALL_COLS, 
					null, 
					new String[] { }, 
					COL_NAME + " DESC" );
			count = cursor.getCount();
			cursor.close();
			}
		return count;
		}
	
	// Builds a product from the cursor's current row
	public static Product FromCursor( Cursor c )
		{
		// Both integer flags become true only when the column holds exactly 1; 0, any other value
		// or NULL reads as false.
		Product product = new Product( 
				c.getString(c.getColumnIndexOrThrow(COL_ID)), 
				c.getString(c.getColumnIndexOrThrow(COL_EID)), 
				c.getString(c.getColumnIndexOrThrow(COL_NAME)), 
				c.getString(c.getColumnIndexOrThrow(COL_DETAILS)), 
				c.getInt(c.getColumnIndexOrThrow(COL_PRICE)),
				( c.getInt(c.getColumnIndexOrThrow(COL_PRICE_EDITABLE)) == 1 ),
				c.getString(c.getColumnIndexOrThrow(COL_CURRENCY)), 
				c.getDouble(c.getColumnIndexOrThrow(COL_TAX)),
				( c.getInt(c.getColumnIndexOrThrow(COL_IS_CAT)) == 1 ),
				c.getString(c.getColumnIndexOrThrow(COL_CAT_ID)) );
		return product;
		}
	
	// Retrieve a product object for the given iden from the DB
	public static Product GetByID( Context c, String iden )
		{
		// A null id, or no matching row, returns null.
		Product product = null;
		if( iden != null )
			{
			ContentResolver cr = c.getContentResolver();
			Cursor cursor = cr.query(
					Uri.withAppendedPath( EAProvider.PRODUCT_URI, iden ), 
					ALL_COLS, 
					null, 
					null, 
					null );
			if( cursor.moveToFirst() )
				product = FromCursor( cursor );
			cursor.close();
			}
		return product;
		}
	
	// Returns categories; only top-level ones (category ID 0) if catIDSelection is set
	public static Cursor getCats( Activity a, boolean catIDSelection )
		{
		// With catIDSelection true the query becomes "IsCategory=? AND CategoryID=?" with ["1",
		// "0"]; otherwise only "IsCategory=?" with ["1"].
		List<String> terms = new ArrayList<String>();
		String select = COL_IS_CAT+"=?";
		terms.add("1");
		if(catIDSelection == true ){ 
			select += " AND "+COL_CAT_ID+"=?";
			terms.add("0");
		}

		String[] select_terms = terms.toArray( new String[terms.size()]);
		Log.d("MYLOG", select+" "+terms.toString());
		
		// Queries the whole product URI, so categories from any enterprise match.
		Cursor cursor = a.getContentResolver().query(
				EAProvider.PRODUCT_URI, 
				ALL_COLS, 
				select, 
				select_terms, 
				null );
		// The activity takes over the cursor's lifecycle, so callers should not close it
		// themselves.
		a.startManagingCursor( cursor );
		return cursor;
		}
	
}
