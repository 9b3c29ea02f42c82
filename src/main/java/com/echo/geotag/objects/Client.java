/*
 * Models a client row in the local "Clients" table and moves it between memory and the database
 * through the app's content provider. SaveToDB writes a row. GetByID and GetByPhone read one back
 * through FromCursor, and searchByPhone and List return up to 20 rows. Writes, phone lookups and
 * lists all append the enterprise id eid to the provider URI. GetByPhone never returns null: a
 * number with no match yields a placeholder that holds only the phone and the default group.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.Util;

public class Client {
    public static final String[] MNOS = {"Airtel", "Safaricom",
            "Orange", "Yu"};

    public String id;
    public String name;
    public String phone;
    public String email;
    public String address;
    public String group;
    public int mno;
    public String eid;
    public String photo_bk;

    public static final String TABLE = "Clients";
    public static final String COL_ID = "_id";
    public static final String COL_NAME = "ClientName";
    public static final String COL_PHONE = "ClientPhone";
    public static final String COL_EMAIL = "CustEmail";
    public static final String COL_ADDRESS = "ClientAddress";
    public static final String COL_GROUP = "ClientGroup";
    public static final String COL_MNO = "ClientMNO";
    public static final String COL_EID = "ClientEID";
    public static final String COL_PHOTO_BK = "ClientPhotoBlobKey";

    /**
     * FromCursor looks up each column by name, so the order here does not matter to it, but every
     * name must exist in the table that CreateTable builds.
     */
    public static final String[] ALL_COLS = new String[] {COL_ID, COL_NAME, COL_PHONE, COL_EMAIL,
            COL_ADDRESS, COL_GROUP, COL_MNO, COL_EID, COL_PHOTO_BK};

    public Client(String _id, String _name, String _phone, String _email, String _address, String _group,
                    int _mno, String _eid, String _photo_bk) {
        id = _id;
        name = _name;
        phone = _phone;
        email = _email;
        address = _address;
        group = _group;
        mno = _mno;
        eid = _eid;
        photo_bk = _photo_bk;
    }

    /**
     * For when we can't find a client in the db matching a given number
     *
     */
    public Client(String _phone, String _group) {
        // Every other field stays null and mno stays 0, so summarize falls back to the phone,
        // printName gives "Unnamed Contact" and hasPhoto is false.
        phone = _phone;
        group = _group;
    }

    /**
     * A null phone gives "Unknown Client" even when a name is set. Otherwise the name is preferred
     * over the phone, and the group is added in parentheses when present. For example, name "Ann"
     * and group "North" give "Ann (North)", and no name, phone "0712" and no group give "0712".
     */
    public String summarize() {
        if (phone == null)
            return "Unknown Client";
        if (name != null) {
            if (group != null)
                return name + " (" + group + ")";

            return name;
        }

        if (group != null)
            return phone + " (" + group + ")";

        return phone;
    }

    /**
     * The URI path ends with this client's eid, so the row is filed under that enterprise and
     * GetByPhone or List for another eid will not see it.
     */
    public void SaveToDB(Activity activity) {
        ContentValues values = new ContentValues();
        values.put(Client.COL_ID, id);
        values.put(Client.COL_NAME, name);
        values.put(Client.COL_PHONE, phone);
        values.put(Client.COL_EMAIL, email);
        values.put(Client.COL_ADDRESS, address);
        values.put(Client.COL_GROUP, group);
        values.put(Client.COL_MNO, mno);
        values.put(Client.COL_EID, eid);
        values.put(Client.COL_PHOTO_BK, photo_bk);

        activity.getContentResolver().insert(
                Uri.withAppendedPath(EAProvider.CLIENT_AT_ENTERPRISE_URI, eid), values);

        Log.d("MYLOG", "Saving Client [ " + phone + " " + eid + " ]");
    }

    public String printName() {
        if (name == null)
            return "Unnamed Contact";
        else
            return name;
    }

    public boolean hasPhoto() {
        return photo_bk != null && photo_bk.length() > 0;
    }

    /**
     * Call it only when hasPhoto is true; otherwise string concatenation makes the path
     * "/img/null" or just "/img/".
     */
    public String photoURL() {
        return Util.full_url("/img/" + photo_bk, false);
    }

    /**
     * The SQL spells out the same names as the COL_ constants. If a constant changes, this
     * statement must change too, or FromCursor's getColumnIndexOrThrow calls fail. Column order
     * here differs from ALL_COLS, which does no harm because every lookup is by name.
     */
    public static void CreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Clients (_id VARCHAR PRIMARY KEY,"
                + " ClientName NVARCHAR, ClientPhone NVARCHAR, CustEmail NVARCHAR,"
                + " ClientAddress NVARCHAR, ClientGroup NVARCHAR, ClientEID NVARCHAR,"
                + " ClientPhotoBlobKey NVARCHAR, ClientMNO INTEGER);");

        Log.d("MYLOG", "CREATE TABLE Clients (_id VARCHAR PRIMARY KEY,"
                + " ClientName NVARCHAR, ClientPhone NVARCHAR, CustEmail NVARCHAR,"
                + " ClientAddress NVARCHAR, ClientGroup NVARCHAR, ClientEID NVARCHAR,"
                + " ClientPhotoBlobKey NVARCHAR, ClientMNO INTEGER);");
    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved it onto a row first.
     * getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks any of the
     * nine columns, which is why the queries here pass ALL_COLS.
     */
    public static Client FromCursor(Cursor cursor) {
        return new Client(cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_NAME)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_PHONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_EMAIL)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_ADDRESS)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_GROUP)),
                cursor.getInt(cursor.getColumnIndexOrThrow(Client.COL_MNO)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_EID)),
                cursor.getString(cursor.getColumnIndexOrThrow(Client.COL_PHOTO_BK)));
    }

    /**
     * Returns null when no row matches, and closes the cursor in either case.
     */
    public static Client GetByID(Context context, String id) {
        Client client = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.CLIENT_URI, id),
                ALL_COLS, null, null, null);

        if (cursor.moveToFirst())
            client = FromCursor(cursor);

        cursor.close();

        return client;
    }

    public static Client GetByPhone(Context context, String phone, String eid) {
        Client client = null;

        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(EAProvider.CLIENT_AT_ENTERPRISE_URI, eid),
                ALL_COLS, Client.COL_PHONE + "=?", new String[] {phone}, null);

        if (cursor.moveToFirst())
            client = FromCursor(cursor);

        cursor.close();

        // Callers always get a Client back. The placeholder's group is read from EAPref.def_group
        // at the moment of the call.
        if (client == null)
            // no client
            client = new Client(phone, EAPref.def_group);

        return client;
    }

    /**
     * Matches the digits anywhere in the phone number, among the clients of enterprise eid. A null
     * param lists every client of it. Returns null on SQLiteException, otherwise a cursor already
     * moved to its first row.
     */
    public static Cursor searchByPhone(Activity activity, String param, String eid) {
        Cursor c = null;

        try {
            String where = null;
            String[] whereArgs = null;
            if (param != null) {
                where = Client.COL_PHONE + " LIKE ?";
                // The % wrapping lets LIKE match the digits at any position: param "712" matches
                // "0712345678". The value is passed as a bound argument, but a % or _ typed inside
                // param still acts as a wildcard.
                whereArgs = new String[] {"%" + param + "%"};
            }

            // The LIMIT clause rides on the sort order string, capping the result at 20 rows
            // ordered by name descending.
            c = activity.getContentResolver().query(
                    Uri.withAppendedPath(EAProvider.CLIENT_AT_ENTERPRISE_URI, eid), Client.ALL_COLS, where, whereArgs,
                    Client.COL_NAME + " DESC LIMIT " + String.valueOf(20));

            // The return value is not checked. Callers get a cursor already on its first row, or
            // one with no current row when nothing matched.
            c.moveToFirst();
        } catch (SQLiteException sle) {
            Log.d("MYLOG", "Error getting customers: " + sle);
            c = null;
        }

        return c;
    }

    /**
     * Uses the same 20-row cap and name ordering as searchByPhone, but with no filter, and the
     * rows are loaded in the background through a CursorLoader.
     */
    public static CursorLoader List(Activity activity, String eid) {
        return new CursorLoader(activity,
                Uri.withAppendedPath(EAProvider.CLIENT_AT_ENTERPRISE_URI, eid),
                Client.ALL_COLS, null, null, Client.COL_NAME + " DESC LIMIT " + String.valueOf(20));
    }
}
