/*
 * Owns the app's single SQLite database. The first getInstance opens it writable, which makes
 * SQLiteOpenHelper either create the nine tables on a fresh install or step the schema forward
 * from the stored version to Constants.dbVersion. onUpgrade applies one block of column additions
 * for each version crossed. A spoof version makes those steps run again each time the helper is
 * constructed. eraseAll drops the tables and rebuilds them empty through onCreate.
 */
package com.echo.geotag.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.echo.geotag.App;
import com.echo.geotag.Constants;
import com.echo.geotag.objects.Client;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.ClientSurveyResponse;
import com.echo.geotag.objects.PayPlan;
import com.echo.geotag.objects.Product;
import com.echo.geotag.objects.Question;
import com.echo.geotag.objects.Sale;
import com.echo.geotag.objects.SaleLine;
import com.echo.geotag.objects.Survey;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String dbName = "emagentDB";
    private static DatabaseHelper mInstance = null;
    public SQLiteDatabase sqLiteDatabase;
    public App app;

    private DatabaseHelper(Context ctx) {
        super(ctx, dbName, null, Constants.dbVersion);
        Log.d("MYLOG",
                "Initializing dbHelper. Version: " + Constants.dbVersion);
        // Opening here runs onCreate or onUpgrade at once, so the schema is current before any
        // caller uses sqLiteDatabase.
        sqLiteDatabase = getWritableDatabase();
        // When spoof_dbVersion is zero or more, the steps above it run again against the already
        // open database. A column that already exists makes its ALTER fail, and onUpgrade logs
        // that and moves on.
        if (Constants.spoof_dbVersion > -1) {
            onUpgrade(sqLiteDatabase,
                    Constants.spoof_dbVersion,
                    Constants.dbVersion);
        }
        // Fetched after the schema work; nothing above it uses app.
        app = App.getInstance();
    }

    public static DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        Log.d("MYLOG", "Creating tables..");
        Question.CreateTable(sqLiteDatabase);
        Survey.CreateTable(sqLiteDatabase);
        ClientSurvey.CreateTable(sqLiteDatabase);
        ClientSurveyResponse.CreateTable(sqLiteDatabase);
        Product.CreateTable(sqLiteDatabase);
        Sale.CreateTable(sqLiteDatabase);
        SaleLine.CreateTable(sqLiteDatabase);
        Client.CreateTable(sqLiteDatabase);
        PayPlan.CreateTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVer,int newVer) {
        Log.d(DatabaseHelper.class.getSimpleName(), "Updating the database");
        Log.d("MYLOG","db onUpgrade "+String.valueOf(oldVer)+"->"+String.valueOf(newVer));
        // Visits each version after oldVer up to newVer in order. For example, upgrading from 44
        // to 47 applies the 45, 46 and 47 blocks, while versions with no case, such as 50 to 80,
        // change nothing.
        for(int i = oldVer+1; i <= newVer; i++) {
            Log.d("MYLOG", "Running V" + String.valueOf(i) + " updates.");
            try {
                switch(i) {
                    case 45:
                        db.execSQL("ALTER TABLE Surveys ADD COLUMN SurveyInviteM TEXT DEFAULT '';");
                        db.execSQL("ALTER TABLE Surveys ADD COLUMN SurveyThanksM TEXT DEFAULT '';");
                        break;
                    case 46:
                        db.execSQL("ALTER TABLE Sales ADD COLUMN CustID NVARCHAR DEFAULT '';");
                        db.execSQL("ALTER TABLE Questions ADD COLUMN QuestionMCChoicesTrans TEXT DEFAULT '';");
                        break;
                    case 47:
                        db.execSQL("ALTER TABLE Clients ADD COLUMN ClientPhotoBlobKey NVARCHAR DEFAULT '';");
                        break;
                    case 48:
                        db.execSQL("ALTER TABLE Products ADD COLUMN ProductPriceEditable INTEGER DEFAULT 0;");
                        db.execSQL("ALTER TABLE Sales ADD COLUMN SaleNarrative TEXT DEFAULT '';");
                        db.execSQL("ALTER TABLE Sales ADD COLUMN SaleType INTEGER DEFAULT 1;");
                        db.execSQL("ALTER TABLE SaleLines ADD COLUMN LinePrice INTEGER DEFAULT -1;");
                        break;
                    case 49:
                        db.execSQL("ALTER TABLE Questions ADD COLUMN SurveyQuestionAction INTEGER DEFAULT 0;");
                        break;
                    case 81:
                        db.execSQL("ALTER TABLE Questions ADD COLUMN QuestionSettings TEXT DEFAULT '{}';");
                        break;
                }
            } catch (Exception e) {
                Log.e("MYLOG", "This update failed. "+e.toString());
            }
        }
    }

    /**
     * Has one drop per CreateTable call in onCreate, so a new table needs a line in both places to
     * be cleared.
     */
    public void eraseAll(SQLiteDatabase db) {
        dropTable(db,"Questions");
        dropTable(db,"Surveys");
        dropTable(db,"ClientSurveys");
        dropTable(db,"ClientSurveyResponses");
        dropTable(db,"Products");
        dropTable(db,"Sales");
        dropTable(db,"SaleLines");
        dropTable(db,"Clients");
        dropTable(db,"PayPlans");
        onCreate(db);
    }

    public void dropTable(SQLiteDatabase db,String tableName) {
        // IF EXISTS lets a missing table pass without error.
        String sql = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(sql);
        Log.d("MYLOG",sql);
    }

}
