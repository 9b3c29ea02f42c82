/*
 * Stores one product's quantity, serial numbers and optional custom price within a sale, in the
 * SaleLines table, through the content provider. Each line links to its sale by SaleID. Sale
 * creates lines with the short constructor and SaveToDB, changes them with incrementQty, and reads
 * them back with FromCursor. Serials are kept in one text column, written by Util.barify and
 * parsed by Util.alist_unbarify. A custom_price of -1 means the product's own price applies when
 * Sale computes totals.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.Util;

import java.util.ArrayList;
import java.util.List;

public class SaleLine {

    public static final String TABLE = "SaleLines";
    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_SALE_ID = "SaleID";
    public static final String COL_PRODUCT_ID = "ProductID";
    public static final String COL_PRICE = "LinePrice";
    public static final String COL_QTY = "OrderQty";
    public static final String COL_TS = "Ts";
    public static final String COL_SERIALS = "Serials";

    public String id;
    public String sale_id;
    public String product_id;
    public int qty;
    public int ts;

    /**
     * Sale.sameNumberOfSerialsAsItems compares the size of this list against qty.
     */
    public List<String> serials;

    /**
     * Holds -1 when no custom price is set; Sale's total query uses LinePrice only when it is
     * above -1.
     */
    public int custom_price;

    static final String[] ALL_COLS = {COL_ID, COL_SALE_ID, COL_PRODUCT_ID, COL_QTY, COL_TS, COL_SERIALS, COL_PRICE};

    /**
     * The id is the timestamp, "_" and the product id, e.g. 12345 and "p7" give "12345_p7".
     * Nothing is stored until SaveToDB.
     */
    public SaleLine(String sale_id, String product_id, int qty) {
        this.id = String.valueOf(Util.nowTimestamp()) + "_" + product_id;
        this.sale_id = sale_id;
        this.product_id = product_id;
        this.qty = qty;
        this.ts = (int) Util.nowTimestamp();
        this.serials = new ArrayList<String>();
        this.custom_price = -1;
    }

    // constructor from cursor
    public SaleLine(String id, String sale_id, String product_id, int qty, int ts, List<String> serials, int custom_price) {
        this.id = id;
        this.sale_id = sale_id;
        this.product_id = product_id;
        this.qty = qty;
        this.ts = ts;
        this.serials = serials;
        this.custom_price = custom_price;
    }

    /**
     * Serials are collapsed into one string by Util.barify for the Serials column.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        String serialstring = Util.barify(serials);
        values.put(COL_ID, this.id);
        values.put(COL_QTY, this.qty);
        values.put(COL_SALE_ID, this.sale_id);
        values.put(COL_PRODUCT_ID, this.product_id);
        values.put(COL_TS, this.ts);
        values.put(COL_SERIALS, serialstring);
        values.put(COL_PRICE, this.custom_price);
        return values;
    }

    public void SaveToDB(Context c) {
        ContentValues values = getValues();
        c.getContentResolver().insert(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, this.sale_id), values);
        Log.d("MYLOG", "Saving SaleLine [ " + this.id + " ]");
    }

    public void Delete(Activity a) {
        a.getContentResolver().delete(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, String.valueOf(this.sale_id)), COL_ID + "=?", new String[]{id});
    }

    /**
     * Adds the increment to qty. A result above 0 updates only the stored row and leaves this
     * object's qty field unchanged. A result of 0 or less deletes the line; for example, qty 1
     * with increment -1 removes it. Exceptions are logged and not passed to the caller.
     */
    public void incrementQty(Sale s, Activity a, int qty_increment) {
        try {
            int new_qty = this.qty + qty_increment;
            if (new_qty > 0) {
                Log.d("MYLOG", "Incrementing orderline pid - " + this.product_id + ", new qty: " + String.valueOf(new_qty));
                ContentValues values = new ContentValues();
                values.put(SaleLine.COL_QTY, new_qty);
                a.getContentResolver().update(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, String.valueOf(this.sale_id)), values, COL_ID + "=?", new String[]{id});
            } else {
                Log.d("MYLOG", "Removing order line.");
                this.Delete(a);
            }
        } catch (Exception k) {
            Log.d("MYLOG", k.toString());
        }
    }

    public Product getProduct(Context context) {
        return Product.GetByID(context, product_id);
    }


    /**
     * LinePrice is INTEGER, which fits custom_price being an int with -1 as the marker.
     */
    public static void CreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SaleLine.TABLE + " ("
            + COL_ID + " NVARCHAR PRIMARY KEY, "
            + COL_PRODUCT_ID + " NVARCHAR, "
            + COL_SALE_ID + " NVARCHAR, "
            + COL_TS + " INTEGER, "
            + COL_SERIALS + " TEXT, "
            + COL_PRICE + " INTEGER, "
            + COL_QTY + " INTEGER"
            + ");");
    }

    /**
     * Finds a line by its own id, or returns null.
     */
    public static SaleLine Get(Context context, String id) {
        SaleLine result = null;
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALELINE_URI, id), ALL_COLS, null, null, null);
        if (c.moveToFirst()) {
            result = SaleLine.FromCursor(c);
        }
        c.close();
        return result;
    }

    /**
     * Returns the first line for this product in this sale; Sale.Increment uses it to choose
     * between updating and creating a line.
     */
    public static SaleLine Get(Context context, String product_id, String sale_id) {
        SaleLine result = null;
        String SaleID = String.valueOf(sale_id);
        Cursor c = context.getContentResolver().query(EAProvider.SALELINE_URI, ALL_COLS, COL_SALE_ID + "=? AND " + COL_PRODUCT_ID + "=?", new String[]{SaleID, product_id}, null);
        if (c.moveToFirst()) {
            result = SaleLine.FromCursor(c);
        }
        c.close();
        return result;
    }

    /**
     * Returns the lines of every sale, with the cursor handed to the activity to manage, or null
     * if the query throws SQLiteException.
     */
    public static Cursor getAll(Activity a) {
        try {
            Cursor c = a.getContentResolver().query(EAProvider.SALELINE_URI, ALL_COLS, null, null, null);
            a.startManagingCursor(c);
            return c;
        } catch (SQLiteException e) {
            Log.d("MYLOG", e.toString());
            return null;
        }
    }

    /**
     * The cursor must be on a row. A null Serials value is passed straight to Util.alist_unbarify.
     */
    public static SaleLine FromCursor(Cursor c) {
        return new SaleLine(
            c.getString(c.getColumnIndexOrThrow(COL_ID)),
            c.getString(c.getColumnIndexOrThrow(COL_SALE_ID)),
            c.getString(c.getColumnIndexOrThrow(COL_PRODUCT_ID)),
            c.getInt(c.getColumnIndexOrThrow(COL_QTY)),
            c.getInt(c.getColumnIndexOrThrow(COL_TS)),
            Util.alist_unbarify(c.getString(c.getColumnIndexOrThrow(COL_SERIALS))),
            c.getInt(c.getColumnIndexOrThrow(COL_PRICE))
        );
    }

    /**
     * A null id returns null without running a query.
     */
    public static SaleLine GetByID(Activity activity, String id) {
        SaleLine result = null;
        if (id != null) {
            Cursor c = activity.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALELINE_URI, id), ALL_COLS, null, null, null);
            if (c.moveToFirst()) {
                result = SaleLine.FromCursor(c);
            }
            c.close();
        }
        return result;
    }

    /**
     * Deletes by line id within the given sale without loading the line first.
     */
    public static void Delete(Activity activity, String sl_id, String s_id)
    {
        activity.getContentResolver().delete(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, String.valueOf(s_id)), COL_ID+"=?", new String[]{sl_id});
    }
}
