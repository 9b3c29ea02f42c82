/*
 * Holds one row of the "Accounts" table in public fields, with constants for the table and column
 * names. ALL_COLS lists all five columns with _id first, but the constructor sets no _id value.
 */
package com.echo.geotag.objects;

public class Account {
    public static final String TABLE = "Accounts";
    public static final String COL_ID = "_id";
    public static final String COL_ACC_ID = "AccountID";
    public static final String COL_NAME = "AccountName";
    public static final String COL_EMAIL = "AccountEmail";
    public static final String COL_LEVEL = "AccountLevel";

    public static final String[] ALL_COLS = new String[] {COL_ID, COL_ACC_ID, COL_NAME, COL_EMAIL,
            COL_LEVEL};

    public String acc_id;
    public String name;
    public String email;
    public int level;

    public Account(String _acc_id, String _name, String _email, int _level) {
        acc_id = _acc_id;
        name = _name;
        email = _email;
        level = _level;
    }
}
