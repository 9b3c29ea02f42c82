/*
 * Keeps a sale or order record in the local Sales table, together with its line items in
 * SaleLines, and reads and writes both through the content provider URIs keyed by agent email,
 * sale id or line. A working sale starts in incomplete status from the short constructor, gains
 * lines through Increment or AddLine, and is priced by getSaleTotals with raw SQL over lines
 * joined to products. For upload, getAPIParams and getAPIVals return arrays that pair up by index.
 * After the server assigns an id, SyncedWithNewID moves the sale row and its lines to that id.
 * Inherited status values decide which rows the queue, sync and archive queries pick.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.helpers.Util;

import java.util.ArrayList;

/**
 * Fields such as status, client_id, client_summary, client_phone, sync_error, lat and lon are
 * assigned here but come from Syncable.
 */
public class Sale extends Syncable {

    public static final String TABLE = "Sales";
    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_AGENT_EMAIL = "AgentEmail";
    public static final String COL_TS = "Ts";
    public static final String COL_TYPE = "SaleType";
    public static final String COL_CASH_RX = "SaleCashRx";
    public static final String COL_CURRENCY = "SaleCurrency";
    public static final String COL_CLIENT_ID = "ClientID";
    public static final String COL_CLIENT_SUMM = "CSClientSumm";
    public static final String COL_PAYMENT_METHOD = "PaymentMethod";
    public static final String COL_PAYPLAN_ID = "PayPlanID";
    public static final String COL_PAYPLAN_START = "PayPlanStart";
    public static final String COL_CUST_NAME = "CustName";
    public static final String COL_CUST_LOC = "CustLoc";
    public static final String COL_CUST_ID = "CustID";
    public static final String COL_NARR = "SaleNarrative";

    public String id;
    public String agent_email;
    /**
     * Holds T_SALE or T_ORDER; these start at 1, and print_type subtracts one to index SALE_TYPES.
     */
    public int type;

    /**
     * The short constructor also builds id from this value.
     */
    public int ts;

    public double cash_rx;
    public String currency;

    /**
     * Index into PAY_TYPES: PAY_CASH 0, PAY_CREDIT 1 and PAY_MM 2 line up with the three labels.
     */
    public int payment_method;

    /**
     * These three are never written to the database; they stay 0 until getSaleTotals fills them,
     * and the print methods read them as cached.
     */
    public int subtotal;
    public int tax;
    public int total;

    /**
     * "0" means no payment plan; the constructor and empty() both reset it to "0", and
     * payPlanSelected tests for it.
     */
    public String payplan_id;
    public String payplan_start_date;

    public String cust_name;
    public String cust_location;
    public String cust_id;

    public String narrative;

    public static final int T_SALE = 1;
    public static final int T_ORDER = 2;
    public static final String[] SALE_TYPES = {"Sale", "Order"};

    public static final int PAY_CASH = 0;
    public static final int PAY_CREDIT = 1;
    public static final int PAY_MM = 2;
    public static final String[] PAY_TYPES = {"Cash", "Credit", "Mobile Money"};

    /**
     * FromCursor looks columns up by name, so order here does not matter, but every column it
     * reads must be listed or getColumnIndexOrThrow throws.
     */
    static final String[] ALL_COLS = {
        COL_ID,
        COL_AGENT_EMAIL,
        COL_TS,
        COL_TYPE,
        "LocalStatus",
        COL_CASH_RX,
        COL_CURRENCY,
        COL_CLIENT_ID,
        COL_CLIENT_SUMM,
        "ClientPhone",

        COL_PAYMENT_METHOD,
        COL_PAYPLAN_ID,
        COL_PAYPLAN_START,
        COL_CUST_NAME,
        COL_CUST_LOC,
        COL_CUST_ID,
        COL_NARR,

        "ItemSyncError",
        "ItemLat",
        "ItemLon"
    };

    static final String WORKING_ID = "SALE_WORKING";

    /**
     * Builds a new working sale in memory only; nothing is stored until SaveToDB. The id is
     * "SALE_" plus the timestamp, e.g. ts 12345 gives "SALE_12345". Client fields,
     * payplan_start_date and the customer fields stay null.
     */
    public Sale(String agent_email, String currency, int type) {
        Log.d("MYLOG", "Creating new working sale...");
        this.ts = (int) Util.nowTimestamp();
        this.type = type;
        this.id = "SALE_" + String.valueOf(ts);
        this.agent_email = agent_email;
        this.cash_rx = 0.0;
        this.currency = currency;
        // ST_INCOMPLETE is the status GetIncomplete searches for when resuming the agent's working
        // sale.
        this.status = ST_INCOMPLETE;
        payplan_id = "0";
        payment_method = PAY_CASH;
        lat = 0;
        lon = 0;
        narrative = "";
    }

    // constructor from cursor
    public Sale(String id, String agent_email, int status, double cash_rx, String currency, String client_id, String client_summary, String client_phone, int ts, int type, int payment_method, String payplan_id, String payplan_start_date, String cust_name, String cust_location, String cust_id, String narrative, String error, double lat, double lon) {
        // FromCursor passes arguments by position, so swapping two parameters of the same type
        // would misassign fields silently.
        this.id = id;
        this.agent_email = agent_email;
        this.ts = ts;
        this.type = type;
        this.client_id = client_id;
        this.client_summary = client_summary;
        this.client_phone = client_phone;
        this.cash_rx = cash_rx;
        this.currency = currency;
        this.status = status;

        this.payment_method = payment_method;
        this.payplan_id = payplan_id;
        this.payplan_start_date = payplan_start_date;
        this.cust_name = cust_name;
        this.cust_location = cust_location;
        this.cust_id = cust_id;
        this.narrative = narrative;

        this.sync_error = error;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * CursorLoader has no limit argument, so " LIMIT 20" is appended to the sort order and relies
     * on the provider placing it after ORDER BY. Lines come newest first.
     */
    public CursorLoader getSaleLines(Activity a) {
        int limit = 20;
        CursorLoader cl = new CursorLoader(a, Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, this.id), SaleLine.ALL_COLS, null, null, SaleLine.COL_TS + " DESC LIMIT " + String.valueOf(limit));
        return cl;
    }

    /**
     * Sums serial counts and quantities over all lines of this sale. For example, a line of qty 2
     * with 2 serials plus a line of qty 1 with none gives 2 against 3, so false. A sale with no
     * lines gives 0 == 0, so true.
     */
    public boolean sameNumberOfSerialsAsItems(Activity a)
    {
        boolean result = false;
        Cursor saleLineCursor = a.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, this.id), SaleLine.ALL_COLS, null, null, null);
        int totalSerialNumbers = 0;
        int totalItems = 0;
        if (saleLineCursor.moveToFirst()) {
            do {
                SaleLine sl = SaleLine.FromCursor(saleLineCursor);
                totalSerialNumbers += sl.serials.size();
                totalItems += sl.qty;
            } while (saleLineCursor.moveToNext());
        }
        saleLineCursor.close();
        if (totalSerialNumbers == totalItems) {
            result = true;
        }

        return result;
    }

    /**
     * Returns four comma-joined strings in this order: product ids, quantities, serials and
     * prices. Ids, quantities and prices have one entry per line at the same position. Serials are
     * flattened across lines, so their positions do not map back to lines. For example, lines (p7,
     * qty 2, no custom price) and (p9, qty 1, price 500, serial A) give "p7,p9", "2,1", "A" and
     * "-1,500".
     */
    public ArrayList<String> getSaleProducts(App app, Activity a) {
        ArrayList<String> product_id_list = new ArrayList<String>();
        ArrayList<String> qty_list = new ArrayList<String>();
        ArrayList<String> prices_list = new ArrayList<String>();
        ArrayList<String> serials_list = new ArrayList<String>();

        Cursor saleLineCursor = a.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI,this.id), SaleLine.ALL_COLS, null, null, null);
        if (saleLineCursor.moveToFirst()) {
            do {
                SaleLine sl = SaleLine.FromCursor(saleLineCursor);
                product_id_list.add(String.valueOf(sl.product_id));
                qty_list.add(String.valueOf(sl.qty));
                serials_list.addAll(sl.serials);
                // Any negative custom_price is sent as "-1", the marker for "use the product
                // price".
                if (sl.custom_price >= 0) {
                    prices_list.add(String.valueOf(sl.custom_price));
                }
                else {
                    prices_list.add("-1");
                }

            } while (saleLineCursor.moveToNext());
        }
        saleLineCursor.close();
        String pids = TextUtils.join(",", product_id_list);
        String qtys = TextUtils.join(",", qty_list);
        String serials = TextUtils.join(",",serials_list);
        String prices = TextUtils.join(",",prices_list);
        ArrayList<String> result = new ArrayList<String>(2);
        result.add(pids);
        result.add(qtys);
        result.add(serials);
        result.add(prices);
        return result;
    }

    /**
     * Counts line rows, not units. Two lines of qty 5 give 2.
     */
    public int totalLines(Activity a) {
        Cursor c = a.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, this.id), SaleLine.ALL_COLS, null, null, null);
        int result = c.getCount();
        c.close();
        return result;
    }

    /**
     * Looks up this sale's existing line for the product. If one exists, incrementQty adjusts it
     * and deletes it when the quantity drops to 0 or below. If none exists, a line is created only
     * for a positive increment, so decrementing an absent product does nothing.
     */
    public void Increment(Context context, Activity activity, String product_id, int increment) {
        SaleLine line = SaleLine.Get(context, product_id, this.id);
        if (line != null) {
            line.incrementQty(this, activity, increment);
        } else {
            if (increment > 0) {
                new SaleLine(this.id, product_id, increment).SaveToDB(activity);
            }
        }
    }

    /**
     * Unlike Increment, this inserts a new line without looking for an existing line for the same
     * product.
     */
    public void AddLine(Activity c, String product_id, int qty) {
        if (qty > 0 && product_id != null) {
            (new SaleLine(this.id, product_id, qty)).SaveToDB(c);
        }
    }

    public int DeleteLines(Context context) {
        // Returns the number of line rows removed.
        return context.getContentResolver().delete(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, this.id), SaleLine.COL_SALE_ID + "=?", new String[]{id});
    }

    /**
     * Returns true only when exactly one sale row was deleted; the count of deleted lines does not
     * affect the result.
     */
    public boolean Delete(Context context) {

        super.Delete(context);
        int rowsDeleted = context.getContentResolver().delete(Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, agent_email), Sale.COL_ID + "=?", new String[]{id});
        int linesDeleted = DeleteLines(context);
        Log.d("MYLOG", "Deleted " + String.valueOf(linesDeleted) + " lines and deleted sale with id " + id);
        return (rowsDeleted == 1);

    }

    /**
     * Resets the sale in place while keeping id, ts, type, currency and agent. It deletes the
     * lines, clears payment, customer and client data, and writes the row back.
     */
    public void empty(Context c, Activity a) {
        DeleteLines(c);
        cash_rx = 0;

        status = ST_INCOMPLETE;

        payplan_id = "0";
        payment_method = Sale.PAY_CASH;

        cust_name = null;
        cust_location = null;
        cust_id = null;

        narrative = "";

        setClient(null);
        // The row already exists, so what happens to it depends on how the provider handles an
        // insert with an existing _id.
        SaveToDB(a);

    }

    /**
     * Keys must match the CreateTable column names. subtotal, tax and total are not stored.
     */
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.id);
        values.put(COL_AGENT_EMAIL, this.agent_email);
        values.put("LocalStatus", this.status);
        values.put(COL_CASH_RX, this.cash_rx);
        values.put(COL_CURRENCY, this.currency);
        values.put(COL_CLIENT_ID, this.client_id);
        values.put(COL_CLIENT_SUMM, this.client_summary);
        values.put("ClientPhone", client_phone);

        values.put(COL_TS, this.ts);
        values.put(COL_TYPE, this.type);
        values.put(COL_PAYMENT_METHOD, this.payment_method);
        values.put(COL_PAYPLAN_ID, this.payplan_id);
        values.put(COL_PAYPLAN_START, this.payplan_start_date);
        values.put(COL_CUST_NAME, cust_name);
        values.put(COL_CUST_LOC, cust_location);
        values.put(COL_CUST_ID, cust_id);
        values.put(COL_NARR, narrative);

        values.put("ItemSyncError", sync_error);
        values.put("ItemLat", lat);
        values.put("ItemLon", lon);

        return values;
    }

    /**
     * Inserts through the agent-scoped sale URI after the Syncable save step has run.
     */
    public void SaveToDB(Activity c) {
        super.SaveToDB(c);
        ContentValues values = getValues();
        c.getContentResolver().insert(Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, agent_email), values);
        Log.d("MYLOG", "Saving Sale [ " + this.id + " ]");
    }

    /**
     * Updates the sale row found by old_id to carry new_id. It then repoints every line whose
     * SaleID is old_id, so later line and total queries by the new id still find them.
     */
    public ContentValues SyncedWithNewID(Activity a, String old_id, String new_id) {
        ContentValues values = super.SyncedWithNewID(a, old_id, new_id);
        values.put(COL_ID, new_id);
        a.getContentResolver().update(Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, this.agent_email), values, COL_ID + "=?", new String[]{old_id});
        ContentValues linevalues = new ContentValues();
        linevalues.put(SaleLine.COL_SALE_ID, new_id);
        a.getContentResolver().update(Uri.withAppendedPath(EAProvider.SALELINE_IN_SALE_URI, this.id), linevalues, SaleLine.COL_SALE_ID+"=?", new String[]{old_id});
        Log.d("MYLOG", "Updating Sale [ " + old_id + " ] with new ID [ " + this.id + " ]");
        return values;
    }

    /**
     * Each name pairs with the value at the same index in getAPIVals, so both arrays must change
     * together; "key" carries the sale id.
     */
    public String[] getAPIParams(Activity c) {
        super.getAPIParams(c);
        String[] v = new String[]{
            "key",
            "product_ids",
            "qtys",
            "serials",
            "agent_email",
            "custom_prices",
            "status",
            "cash_rx",
            "currency",
            "client_phone",

            "ts",
            "type_int",
            "payment_method",
            "payplan_id",
            "payplan_start_date",
            "cust_name",
            "cust_loc",
            "cust_id",
            "narrative",
            "type",
            "group",
            "lat",
            "lon"
        };
        return v;
    }

    /**
     * Runs getSaleProducts to fill entries 1 to 5. Null fields such as client_phone or cust_name
     * are passed as null elements. "type" is always "sale", while "type_int" carries T_SALE or
     * T_ORDER.
     */
    public String[] getAPIVals(Activity a, App app) {
        super.getAPIVals(a, app);
        ArrayList<String> lines = getSaleProducts(app, a);
        String prices = lines.get(3);
        String[] v = new String[]{
            this.id,
            lines.get(0),
            lines.get(1),
            lines.get(2),
            this.agent_email,
            prices,
            String.valueOf(this.status),
            String.valueOf(this.cash_rx),
            this.currency,
            this.client_phone,

            String.valueOf(this.ts),
            String.valueOf(this.type),
            String.valueOf(this.payment_method),
            this.payplan_id,
            this.payplan_start_date,
            this.cust_name,
            this.cust_location,
            this.cust_id,
            this.narrative,
            "sale",
            EAPref.def_group,
            String.valueOf(this.lat),
            String.valueOf(this.lon)
        };
        return v;
    }


    @Override
    public String toString() {
        // For example, an order renders as "Order | " followed by the client summary.
        String result = this.print_type() + " | " + this.client_summary;
        return result;
    }

    public String printDetails() {
        return "Created: " + this.printCreateDate() + " | Status: " + this.printStatus();
    }

    public String getID() {
        return this.id;
    }

    public String printCreateDate() {
        return Util.epoch_to_date(ts);
    }

    /**
     * Shows the cached subtotal, so call getSaleTotals first or this prints 0.
     */
    public String printSubtotal() {
        return Util.printAmount(subtotal, currency);
    }

    public String printTax() {
        return Util.printAmount(tax, currency);
    }

    public String printTotal() {
        return Util.printAmount(total, currency);
    }


    public String print_type() {
        // type 1 gives "Sale" and 2 gives "Order"; any other value throws
        // ArrayIndexOutOfBoundsException.
        return SALE_TYPES[type - 1];
    }

    public boolean payPlanSelected() {
        return (payplan_id != null && !payplan_id.equals("0"));
    }

    /**
     * True only for a non-null, non-empty name; hasCustId applies the same test to the id.
     */
    public boolean hasCustName() {
        return (cust_name != null && cust_name.length() > 0);
    }

    public boolean hasCustId() {
        return (cust_id != null && cust_id.length() > 0);
    }

    /**
     * Queries the app's database directly rather than through the provider. Each line is priced at
     * LinePrice when above -1, otherwise at the product's ProductPrice, then multiplied by
     * OrderQty. Tax additionally multiplies by ProductTax. For example, qty 2, LinePrice -1,
     * ProductPrice 100 and ProductTax 0.1 give subtotal 200, tax 20 and total 220.
     */
    public double getSaleTotals(App a) {
        String query = "SELECT SUM((" +

        " CASE " +

        " WHEN LinePrice>-1" +

        " THEN LinePrice" +

        " ELSE ProductPrice" +

        " END) * OrderQty) AS result FROM SaleLines JOIN Products ON (SaleLines.ProductID = Products._id) WHERE SaleID=?";
        // The inner join drops lines whose ProductID has no product row. With no lines, SUM yields
        // NULL, which getInt reads as 0.
        Cursor subtotalCursor = a.dbh.sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(this.id)});
        if (subtotalCursor.moveToFirst()) {
            subtotal = subtotalCursor.getInt(0);
        }
        else {
            subtotal = 0;
        }

        query = "SELECT SUM((" +
        " CASE " +
        " WHEN LinePrice>-1" +
        " THEN LinePrice" +
        " ELSE ProductPrice" +
        " END) * ProductTax * OrderQty) AS result FROM SaleLines JOIN Products ON (SaleLines.ProductID = Products._id) WHERE SaleID=?";
        // getInt truncates any fractional sum, so a tax of 12.7 is stored as 12.
        Cursor taxCursor = a.dbh.sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(this.id)});
        if (taxCursor.moveToFirst()) {
            tax = taxCursor.getInt(0);
        }
        else {
            tax = 0;
        }
        total = tax + subtotal;
        subtotalCursor.close();
        taxCursor.close();
        return total;
    }

    /**
     * Column names here must match ALL_COLS and getValues. PayPlanID and PayPlanStart have INTEGER
     * affinity, although the Java code writes and reads them as strings.
     */
    public static void CreateTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Sale.TABLE + " ("
            + COL_ID + " NVARCHAR PRIMARY KEY, "
            + "AgentEmail NVARCHAR, "
            + "LocalStatus INTEGER, "
            + COL_PAYMENT_METHOD + " INTEGER, "
            + COL_PAYPLAN_ID + " INTEGER, "
            + COL_PAYPLAN_START + " INTEGER, "
            + COL_CURRENCY + " NVARCHAR, "
            + COL_CUST_NAME + " NVARCHAR, "
            + COL_CUST_LOC + " NVARCHAR, "
            + COL_CUST_ID + " NVARCHAR, "
            + COL_NARR + " TEXT, "
            + "ItemLat FLOAT, "
            + "ItemLon FLOAT, "
            + COL_CLIENT_SUMM + " NVARCHAR, "
            + COL_CLIENT_ID + " NVARCHAR, "
            + "ClientPhone NVARCHAR, "
            + "ItemSyncError TEXT, "
            + COL_CASH_RX + " DECIMAL, "
            + COL_TS + " INTEGER, "
            + COL_TYPE + " INTEGER"
            + ");");
    }

    /**
     * Returns the first incomplete sale the provider yields for this agent, with no sort order
     * given, or null when there is none.
     */
    public static Sale GetIncomplete(Context context, String agent_email) {
        Sale result = null;
        Cursor saleCursor = context.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, agent_email), Sale.ALL_COLS, "LocalStatus=?", new String[]{String.valueOf(ST_INCOMPLETE)}, null);
        if (saleCursor.moveToFirst()) {
            result = Sale.FromCursor(saleCursor);
        }
        saleCursor.close();
        return result;
    }

    /**
     * The cursor must already sit on a row; each column is looked up by name.
     */
    public static Sale FromCursor(Cursor c) {
        return new Sale(
            c.getString(c.getColumnIndexOrThrow(COL_ID)),
            c.getString(c.getColumnIndexOrThrow(COL_AGENT_EMAIL)),
            c.getInt(c.getColumnIndexOrThrow("LocalStatus")),
            c.getDouble(c.getColumnIndexOrThrow(COL_CASH_RX)),
            c.getString(c.getColumnIndexOrThrow(COL_CURRENCY)),
            c.getString(c.getColumnIndexOrThrow(COL_CLIENT_ID)),
            c.getString(c.getColumnIndexOrThrow(COL_CLIENT_SUMM)),
            c.getString(c.getColumnIndexOrThrow("ClientPhone")),
            c.getInt(c.getColumnIndexOrThrow(COL_TS)),
            c.getInt(c.getColumnIndexOrThrow(COL_TYPE)),

            c.getInt(c.getColumnIndexOrThrow(COL_PAYMENT_METHOD)),
            c.getString(c.getColumnIndexOrThrow(COL_PAYPLAN_ID)),
            c.getString(c.getColumnIndexOrThrow(COL_PAYPLAN_START)),
            c.getString(c.getColumnIndexOrThrow(COL_CUST_NAME)),
            c.getString(c.getColumnIndexOrThrow(COL_CUST_LOC)),
            c.getString(c.getColumnIndexOrThrow(COL_CUST_ID)),
            c.getString(c.getColumnIndexOrThrow(COL_NARR)),
            c.getString(c.getColumnIndexOrThrow("ItemSyncError")),
            c.getDouble(c.getColumnIndexOrThrow("ItemLat")),
            c.getDouble(c.getColumnIndexOrThrow("ItemLon"))
        );
    }

    /**
     * Selects status values from ST_UNSYNCED up to but not including ST_ARCHIVED. Results are
     * ordered by status and capped at 100 through the sort-order string.
     */
    public static CursorLoader getQueue(Activity a, String agent_email) {
        int limit = 100;
        CursorLoader cl = new CursorLoader(a, Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, agent_email), Sale.ALL_COLS, "LocalStatus>=? AND LocalStatus<?", new String[]{String.valueOf(ST_UNSYNCED), String.valueOf(ST_ARCHIVED)}, "LocalStatus LIMIT " + String.valueOf(limit));
        return cl;
    }

    /**
     * Picks the unsynced sale with the newest ts, or null when none is left.
     */
    public static Syncable getNextSyncable(Activity a, String agent_email) {
        Sale result = null;
        String sortOrder = COL_TS + " DESC";
        Cursor cursor = a.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, agent_email), Sale.ALL_COLS, "LocalStatus=?", new String[]{String.valueOf(ST_UNSYNCED)}, sortOrder);
        if (cursor.moveToFirst()) {
            result = Sale.FromCursor(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Moves every ST_SYNCED sale of this agent to ST_ARCHIVED. The where clause also matches the
     * email case-insensitively, besides the agent in the URI.
     */
    public static void archiveSynced(Context a, String agent_email) {
        ContentValues values = new ContentValues();
        values.put("LocalStatus", ST_ARCHIVED);
        String whereClause = "LocalStatus=? AND " + Sale.COL_AGENT_EMAIL + "=? COLLATE NOCASE";
        a.getContentResolver().update(Uri.withAppendedPath(EAProvider.SALE_BY_AGENT_URI, agent_email), values, whereClause, new String[]{String.valueOf(ST_SYNCED), agent_email});
    }

    /**
     * Looks up by id alone, regardless of agent, and returns null when no row matches.
     */
    public static Sale GetById(Context context, String id) {
        Sale result = null;
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(EAProvider.SALE_URI, id), ALL_COLS, null, null, null);
        if (cursor.moveToFirst()) {
            result = Sale.FromCursor(cursor);
        }
        cursor.close();
        return result;
    }
}
