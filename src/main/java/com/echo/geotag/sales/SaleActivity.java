/*
 * Runs the screen for one in-progress sale. onCreate resolves the sale through getSale: first by
 * the "sid" extra, then the account's incomplete sale, then a newly created and saved one. A
 * cursor loader then fills the line list from that sale. Child screens for adding lines, serials,
 * client choice and extras report back through onActivityResult, which writes into the shared sale
 * field, saves it and calls updateView to refresh totals and client. Finishing runs through
 * attemptFinishSale and then finishSale, and a product sync reports back through mReceiver to
 * onReceiveResult.
 */
package com.echo.geotag.sales;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.R;
import com.echo.geotag.adapters.SaleListCursorAdapter;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.Client;
import com.echo.geotag.objects.PayPlan;
import com.echo.geotag.objects.Product;
import com.echo.geotag.objects.Sale;
import com.echo.geotag.objects.SaleLine;
import com.echo.geotag.objects.Syncable;
import com.echo.geotag.responses.ProductSyncJSON;

import java.util.ArrayList;
import java.util.List;

public class SaleActivity extends AppCompatActivity implements
        APIResultReceiver.Receiver,
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Request codes App.REQUEST_CLIENT (2) and 3 (preferences changed) are also matched in
     * onActivityResult, so new codes must not reuse 1, 2, 3, 5 or 6.
     */
    private static final int REQUEST_NEW_SALE_LINE = 1;
    private static final int REQUEST_SERIAL = 5;
    private static final int REQUEST_EXTRAS = 6;

    /**
     * Loader id passed to initLoader; onCreateLoader ignores the id, so this activity serves only
     * this one loader.
     */
    private static final int SALE_LIST_LOADER = 4;

    /**
     * Shared application object; its api, gson and locHelper are used by product sync and by
     * finishSale.
     */
    App app;

    // UI
    private TextView tvSub;
    private TextView tvTax;
    private TextView tvTotal;
    private TextView tvClient;
    private ListView lvSaleLines;
    /**
     * Progress dialog for a product sync; it stays null until a STARTED status opens it, hence the
     * null checks before dismissing.
     */
    private ProgressDialog dialog;
    /**
     * Last line-edit dialog built. Its Save, Delete and serial buttons sit in the custom view
     * rather than being dialog buttons, so they do not close it themselves and call dismiss_dialog
     * instead.
     */
    private AlertDialog sl_dialog;

    public ActionBar actionBar;

    /**
     * Passed inside each product sync intent so that results come back to onReceiveResult; it is
     * built with a Handler created on the thread running onCreate.
     */
    public APIResultReceiver mReceiver;

    //DB
    Sale sale;
    /**
     * Cached client of the sale; getClient only fetches it again when it is null or the call is
     * forced.
     */
    Client client;

    public SaleListCursorAdapter adapter;
    public LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale);

        this.app = App.getInstance();
        EAPref.loadPreferences(this.app);

        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        inflater = LayoutInflater.from(this);

        // Starts with no cursor and empty column mappings; the line cursor arrives later in
        // onLoadFinished.
        adapter = new SaleListCursorAdapter(this,
                null,
                new String[] {},
                new int[] {}
        );

        tvSub = (TextView) findViewById(R.id.tvSub);
        tvTax = (TextView) findViewById(R.id.tvTax);
        tvTotal = (TextView) findViewById(R.id.tvTotal);
        tvClient = (TextView) findViewById(R.id.tvClient);

        lvSaleLines = (ListView) findViewById(R.id.lvSaleLines);
        lvSaleLines.setAdapter(adapter);
        TextView emptyView = (TextView)findViewById(android.R.id.empty);

        lvSaleLines.setEmptyView(emptyView);
        lvSaleLines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
            {
                // Get the tag of the view that was clicked...
                String id = (String) view.getTag();
                SaleLine sl = SaleLine.GetByID(SaleActivity.this, id);

                // ... and if the line exists ...
                if (sl != null)
                {
                    // ... show a dialog so that it can be edited
                    show_sale_line_dialog(sl);
                }
            }
        });

        // sale_id stays null without a "sid" extra, and getSale then falls back to the incomplete
        // or a new sale.
        Bundle extras = getIntent().getExtras();
        String sale_id = null;

        if (extras != null)
            sale_id = extras.getString("sid");

        getSale(sale_id);

        // Must come after getSale, because onCreateLoader builds the loader from
        // sale.getSaleLines.
        getSupportLoaderManager().initLoader(SALE_LIST_LOADER, null, this);

        app.checkLoggedIn(this, true);

        // With no stored products for the enterprise the user is prompted to sync, since lines
        // cannot be added without products.
        if (Product.Count(this, EAPref.auth_eid) == 0)
            showProductSyncDialog();
    }

    /**
     * Recomputes totals through getSaleTotals before printing them, and shows "--" placeholders
     * when there is no sale or no client. It is called after every change to the sale, its lines
     * or its client.
     */
    public void updateView()
    {
        // Start with the sale totals
        if (sale != null)
        {
            sale.getSaleTotals(app);

            tvSub.setText("Subtotal: " + sale.printSubtotal());
            tvTax.setText("Tax: " + sale.printTax());
            tvTotal.setText("Total: " + sale.printTotal());

            this.setTitle(sale.print_type());
        }
        else
        {
            tvSub.setText("Subtotal: --");
            tvTax.setText("Tax: --");
            tvTotal.setText("Total: --");
        }

        // Now the client info
        if (client != null)
            tvClient.setText(client.summarize());
        else
            tvClient.setText("--");
    }

    /**
     * Builds a fresh edit dialog for one sale line and stores it in sl_dialog. The price row is
     * hidden when the line's product does not allow price editing. Save writes a custom price,
     * Delete removes the line, and Add Serial hands off to AddSerialActivity; each of these closes
     * the dialog through dismiss_dialog.
     */
    public void show_sale_line_dialog(final SaleLine sl)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Product product = sl.getProduct(this);

        final View dialog_content = inflater.inflate(R.layout.sale_line_dialog, null);

        final Button btnSave = (Button) dialog_content.findViewById(R.id.btnSave);
        final Button btnDelete = (Button) dialog_content.findViewById(R.id.btnDelete);
        final Button btnAddSerial = (Button) dialog_content.findViewById(R.id.btnAddSerial);

        final LinearLayout layout = (LinearLayout) dialog_content.findViewById(R.id.llEditPrice);

        if (!product.price_editable)
            layout.setVisibility(View.GONE);

        builder.setTitle("Edit Line Item");

        builder.setView(dialog_content);

        // Captures the activity for use inside the listeners; it is the same object as
        // SaleActivity.this.
        final SaleActivity cx = this;

        btnAddSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SaleActivity.this, AddSerialActivity.class);
                intent.putExtra("slid", sl.id);
                // Closed before leaving, and the REQUEST_SERIAL branch of onActivityResult
                // refreshes the view on return.
                dismiss_dialog();
                startActivityForResult(intent, REQUEST_SERIAL);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText editText = (EditText) dialog_content.findViewById(R.id.etNewPrice);

                if (editText != null) {
                    String inputTxt = editText.getText().toString();

                    // An empty field gets its own prompt rather than the invalid-price one.
                    if (inputTxt != null && inputTxt.length() > 0) {
                        try {
                            float price = Float.parseFloat(inputTxt);

                            // The entered price becomes an integer number of cents, rounded. For
                            // example, 12.5 gives 1250 and 0.29 gives 29. On a parse or save
                            // failure nothing is saved, the dialog stays open and a message shows.
                            sl.custom_price = Math.round(price * 100);

                            // Saved before updateView, so the recomputed totals include the new
                            // custom price.
                            sl.SaveToDB(cx);
                            updateView();
                            dismiss_dialog();
                        } catch (Exception e) {
                            Toast.makeText(cx, "Please enter a valid price", Toast.LENGTH_SHORT).show();
                        }
                    } else
                        Toast.makeText(cx, "Please enter a price", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Delete takes the sale id as well as the line id, read from the current sale
                // field.
                SaleLine.Delete(SaleActivity.this, sl.id, sale.id);
                Toast.makeText(SaleActivity.this, "Item removed from " + sale.print_type(), Toast.LENGTH_SHORT).show();
                updateView();
                dismiss_dialog();
            }
        });

        // Cancel closes the dialog without saving anything.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        // Kept in the field so the buttons inside the view can close it.
        sl_dialog = builder.create();

        sl_dialog.show();
    }

    public void dismiss_dialog()
    {
        if (sl_dialog != null)
            sl_dialog.dismiss();
    }

    /**
     * With force, or with no cached client, the client is fetched again through app.getClient, and
     * a non-null result goes through gotClient to be attached and saved. Without a sale, the
     * cached client is simply cleared. selectCustomer and changeClient pass true; getSale passes
     * false.
     */
    public void getClient(boolean force)
    {
        if (sale != null)
        {
            if (client == null || force)
                client = app.getClient(sale, this, force);

            if (client != null)
                gotClient(client);
        }
        else
            client = null;
    }

    /**
     * Stores the client, which may be null when a selection was cleared. The sale is saved and the
     * view refreshed only when sale.setClient returns true; on false the field still changes but
     * the screen stays as it was.
     */
    public void gotClient(Client client)
    {
        this.client = client;

        if (sale.setClient(client))
        {
            sale.SaveToDB(this);
            updateView();
        }
    }

    /**
     * Tries the given id, then the incomplete sale of the signed-in account, then creates one. A
     * new sale takes the account, currency and last sale type from preferences and is saved at
     * once.
     */
    public void getSale(String sale_id)
    {
        if (sale_id != null)
            sale = Sale.GetById(this, sale_id);

        if (sale == null)
        {
            sale = Sale.GetIncomplete(this, EAPref.auth_account);

            if (sale == null)
            {
                sale = new Sale(EAPref.auth_account, EAPref.currency, EAPref.last_sale_type);
                sale.SaveToDB(this);
            }
        }

        if (sale != null)
        {
            getClient(false);
            updateView();
        }
    }

    /**
     * Opens the line picker; its product id and quantity come back in the REQUEST_NEW_SALE_LINE
     * branch. The View argument is unused.
     */
    public void beginSaleLineAdd(View view)
    {
        Intent new_sale_line = new Intent(this, AddSaleLineActivity.class);
        startActivityForResult(new_sale_line, REQUEST_NEW_SALE_LINE);
    }

    /**
     * Passes the sale id so the extras screen can load it; called with null from the menu and from
     * finishSale.
     */
    public void gotoSaleExtras(View view)
    {
        Intent inte = new Intent(this, SaleExtrasActivity.class);
        inte.putExtra("sid", sale.id);
        startActivityForResult(inte, REQUEST_EXTRAS);
    }

    /**
     * Each branch reads data only on RESULT_OK, except REQUEST_SERIAL, which refreshes regardless
     * of the result.
     */
    protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);

        switch (request)
        {
            case REQUEST_NEW_SALE_LINE:
                if (result == RESULT_OK)
                {
                    String prod_id = data.getStringExtra("prod_id");
                    // Quantity defaults to 0 when the extra is missing.
                    int qty = data.getIntExtra("qty", 0);

                    sale.AddLine(this, prod_id, qty);
                    updateView();
                }
                break;

            case App.REQUEST_CLIENT:
                if (result == RESULT_OK)
                {
                    String client_id = data.getStringExtra("cid");
                    String cust_phone = data.getStringExtra("cust_phone");
                    boolean clear = data.getBooleanExtra("clear", false);
                    // The local client shadows the field, and gotClient stores it. With "clear"
                    // set it stays null and the sale's client is detached. Otherwise a known id
                    // loads that client, a phone alone makes a new client in the default group,
                    // and with neither it stays null.
                    Client client = null;

                    if (!clear)
                    {
                        if (client_id != null)
                            client = Client.GetByID(this, client_id);
                        else if (cust_phone != null)
                            client = new Client(cust_phone, EAPref.def_group);
                    }

                    gotClient(client);
                }
                break;

            case 3: // Preferences changed
                if (result == RESULT_OK)
                {
                    EAPref.loadPreferences(this.app);

                    if (sale != null)
                    {
                        // A null currency counts as changed; for example, a sale in one currency
                        // with the preference switched to another is rewritten and saved, while an
                        // equal currency leaves the sale untouched.
                        if (sale.currency == null || !sale.currency.equals(EAPref.currency))
                        {
                            sale.currency = EAPref.currency;
                            sale.SaveToDB(this);

                            updateView();
                        }
                    }
                }
                break;

            case REQUEST_SERIAL:
                updateView();
                break;

            case REQUEST_EXTRAS:
                if (result == RESULT_OK)
                {
                    sale.payplan_id = data.getStringExtra("payplan_id");
                    sale.payplan_start_date = data.getStringExtra("payplan_start_date");

                    sale.cust_name = data.getStringExtra("name");
                    sale.cust_location = data.getStringExtra("location");
                    sale.cust_id = data.getStringExtra("id");
                    sale.narrative = data.getStringExtra("narrative");

                    // The type is 1-based, matching the spinner position + 1 sent by
                    // SaleExtrasActivity. It defaults to T_SALE.
                    sale.type = data.getIntExtra("type", Sale.T_SALE);
                    sale.SaveToDB(this);

                    updateView();
                }
        }
    }

    /**
     * Runs the checks in a fixed order: lines first, then client, then the serial count. A sale
     * with no lines and no client therefore shows only the empty message. When the serial alert
     * preference is on and the counts differ, a dialog lets the user finish anyway or cancel.
     */
    public void attemptFinishSale()
    {
        // Is client set?
        boolean client_set = sale.isClientSet();
        boolean ser_valid = false;

        // Does the sale have lines?
        int sl_count = sale.totalLines(this);

        if (sl_count == 0)
        {
            Toast.makeText(this, sale.print_type() + " empty", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!client_set)
        {
            Toast.makeText(this, "No customer", Toast.LENGTH_SHORT).show();
            return;
        }

        // Serial Validation if pref is true
        if (!EAPref.serial_alert || sale.sameNumberOfSerialsAsItems(this))
            ser_valid = true;
        else
        {
            String message = "The number of products in this sale or order does not match the number of serial numbers added. To turn off this alert, go to settings.";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Serial Alert").setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("Finish Anyway", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishSale();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();
        }

        // ser_valid stays false when the serial dialog was shown, so in that case finishSale runs
        // only from its "Finish Anyway" button.
        if (ser_valid)
            finishSale();
    }

    /**
     * Each failing required check overwrites missingTitle, so only the last failure is named, in
     * the order pay plan, name, ID. For example, with the pay plan and customer ID both missing,
     * the title reads "Customer ID Required". When all checks pass, the sale is stamped, saved and
     * the activity closes.
     */
    public void finishSale()
    {
        boolean all_valid = true;
        String missingTitle = null;

        if (EAPref.payplan_required)
        {
            if (!sale.payPlanSelected())
            {
                all_valid = false;
                missingTitle = "Pay Plan Required";
            }
        }

        if (EAPref.sale_name_required)
        {
            if (!sale.hasCustName())
            {
                all_valid = false;
                missingTitle = "Customer Name Required";
            }
        }

        if (EAPref.sale_id_required)
        {
            if (!sale.hasCustId())
            {
                all_valid = false;
                missingTitle = "Customer ID Required";
            }
        }

        if (all_valid)
        {
            sale.ts = (int) Util.nowTimestamp();
            // ST_UNSYNCED marks the sale as finished. The finish also records the device location at
            // this moment.
            sale.status = Syncable.ST_UNSYNCED;
            sale.lat = app.locHelper.getCurrentLat();
            sale.lon = app.locHelper.getCurrentLon();

            sale.SaveToDB(this);

            // Clear sale and client.
            sale = null;
            client = null;

            finish();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The only button leads to the extras screen; cancelling leaves the sale unfinished
            // and unchanged.
            builder.setTitle(missingTitle).setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(true)
                    .setPositiveButton("Goto Details", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            gotoSaleExtras(null);
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * The sale object stays in place after sale.empty; only the cached client is cleared here
     * before refreshing.
     */
    public void discardSale()
    {
        if (sale != null)
            sale.empty(this, this);

        client = null;

        updateView();
    }

    /**
     * Forces a fresh client lookup, ignoring the cached one.
     */
    public void selectCustomer(View view)
    {
        getClient(true);
    }

    /**
     * Same forced lookup as selectCustomer.
     */
    public void changeClient(View view)
    {
        getClient(true);
    }

    /**
     * Depends on sale having been set by getSale before initLoader was called.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return sale.getSaleLines(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // swapCursor hands back the old cursor without closing it; the loader manages the cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sale, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.sync_products:
                doProductSync();
                return true;

            case R.id.discard:
                discardSale();
                return true;

            case R.id.done:
                attemptFinishSale();
                return true;

            case R.id.payplan_select:
                gotoSaleExtras(null);
                return true;

            case R.id.serials:
                Util.showDialog(this, "How to Add Serial Numbers", this.getText(R.string.serial_help).toString());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reattached on every resume so sync results keep reaching this activity.
        mReceiver.setReceiver(this);

        updateView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Detached only here, so a sync result that arrives while the activity is paused is
        // still saved.
        mReceiver.setReceiver(null);
    }

    /**
     * Starts a POST sync with no parameters. When createAPIServiceIntent returns null, nothing
     * starts and no result will arrive.
     */
    public void doProductSync()
    {
        // SYNC_PRODUCTS is the result code onReceiveResult matches for this sync.
        Intent inte = this.app.api.createAPIServiceIntent(this, APIHelper.SYNC_PRODUCTS, "/api/v2/sales/products/sync", new String[0], new String[0], mReceiver, "POST");

        if (inte != null)
            startService(inte);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Codes and statuses not matched below are ignored.
        int status = resultData.getInt("status");

        switch (resultCode)
        {
            case APIHelper.SYNC_PRODUCTS:
                switch (status)
                {
                    case APIHelper.STARTED:
                        // Stored in the field so that FINISHED or ERROR can close it.
                        this.dialog = this.app.api.openProgDialog(this, "Syncing products and plans...", true);
                        break;

                    case APIHelper.FINISHED:
                        String result = resultData.getString("result"); // Pull out our JSON

                        // Decode it into request Java object
                        ProductSyncJSON response = this.app.gson.fromJson(result, ProductSyncJSON.class);

                        // Save to db, if successful
                        if (response.success)
                        {
                            // Both tables for the enterprise are erased before inserting, so the
                            // sync replaces rather than merges, and only when the response reports
                            // success; on failure the stored data is kept.
                            Product.eraseAll(this, EAPref.auth_eid);
                            PayPlan.eraseAll(this, EAPref.auth_eid);

                            List<ContentValues> cpsp = new ArrayList<>();
                            List<ContentValues> ppsp = new ArrayList<>();

                            // Empty array used only to give toArray its element type.
                            ContentValues[] dummy = {};

                            for (int i = 0; i < response.products.size(); i++)
                                cpsp.add(response.products.get(i).getValues());

                            for (int i = 0; i < response.plans.size(); i++)
                                ppsp.add(response.plans.get(i).getValues());

                            // Add a "no selection" plan
                            PayPlan no_plan = new PayPlan("0", response.eid, "[ No Selection ]", "--", "0");
                            // The extra row with id "0" gives the plan spinner an entry for no
                            // plan, since SaleExtrasActivity refuses to finish without a selected
                            // row.
                            ppsp.add(no_plan.getValues());

                            // Rows are inserted under the provider URI with the enterprise id
                            // appended as the last path segment.
                            getContentResolver().bulkInsert(Uri.withAppendedPath(EAProvider.PRODUCTS_AT_ENTERPRISE_URI, EAPref.auth_eid), cpsp.toArray(dummy));
                            getContentResolver().bulkInsert(Uri.withAppendedPath(EAProvider.PAYPLANS_AT_ENTERPRISE_URI, EAPref.auth_eid), ppsp.toArray(dummy));
                        }

                        // The server message is shown whether or not the sync succeeded.
                        Toast.makeText(this, response.message, Toast.LENGTH_LONG).show();

                        if (dialog != null)
                            dialog.dismiss();

                        break;

                    case APIHelper.ERROR:
                        // Errors are only logged; the user sees just the progress dialog closing.
                        Log.d("MYLOG", "Error in API Task: " + resultData.getString(android.content.Intent.EXTRA_TEXT));

                        if (dialog != null)
                            dialog.dismiss();

                        break;
                }

                break;
        }
    }

    /**
     * Explains that products must be synced before sales can be recorded; "Sync" starts
     * doProductSync and "Dismiss" just closes the prompt.
     */
    public void showProductSyncDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle("Sync Products")
                .setMessage("In order to record sales or orders, please add the products you sell through Echo Mobile, then choose 'Sync' below.")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton("Sync", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doProductSync();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }
}
