/*
 * Lets the user pick a product and a quantity, and hands both back to the calling activity as the
 * "prod_id" and "qty" result extras. Products fill the spinner through a cursor loader that
 * queries the local provider for the current enterprise id. The options-menu sync asks the API
 * helper to start a service that posts to /api/products. That service reports back through
 * APIResultReceiver to onReceiveResult, which bulk-inserts the returned products into the provider
 * and clears the spinner's cursor. The receiver is re-attached in onResume and detached in
 * onDestroy.
 */
package com.echo.geotag.sales;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.R;
import com.echo.geotag.adapters.ProductListCursorAdapter;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.objects.Product;
import com.echo.geotag.responses.ProductSyncJSON;

import java.util.ArrayList;
import java.util.List;

public class AddSaleLineActivity extends FragmentActivity implements APIResultReceiver.Receiver,
        LoaderManager.LoaderCallbacks<Cursor> {

    private Context mContext;

    private Spinner spProducts;
    private EditText etQty;

    ProgressDialog dialog;
    public ProductListCursorAdapter adapter;

    public APIResultReceiver mReceiver;
    App app;

    /**
     * Loader id given to initLoader; onCreateLoader ignores the id and always builds the product
     * loader.
     */
    private static final int PRODUCTS_LOADER = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_sale_line);

        mContext = getApplicationContext();

        app = App.getInstance();
        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);
        // Preferences must load before initLoader, because onCreateLoader reads EAPref.auth_eid to
        // pick the enterprise whose products are queried.
        EAPref.loadPreferences(app);
        // Created with no cursor; onLoadFinished later swaps in the product cursor, so the adapter
        // has to exist before initLoader runs.
        adapter = new ProductListCursorAdapter(this, null, new String[0], new int[0]);
        getSupportLoaderManager().initLoader(PRODUCTS_LOADER, null, this);

        spProducts = (Spinner) findViewById(R.id.spProducts);
        etQty = (EditText) findViewById(R.id.etQty);
        spProducts.setAdapter(adapter);
    }

    /**
     * Checks the quantity and the product before returning, so both errors can show at once, then
     * returns both to the caller. Text that does not parse, such as an empty field or "abc", keeps
     * the default of 1; "0" or "-2" is rejected.
     */
    public void done(View view) {
        int qty = 1;
        try {
            qty = Integer.parseInt(etQty.getText().toString());
        } catch(Exception e) {}

        String prod_id = null;
        // The product id comes from the tag of the selected row view; with no selection that view
        // is null and prod_id stays null.
        View spinnerView = spProducts.getSelectedView();
        if(spinnerView != null)
            prod_id = spinnerView.getTag().toString();
        boolean good = true;
        if(qty <= 0) {
            etQty.setError("Quantity must be non-zero");
            good = false;
        }
        if(prod_id == null) {
            Toast.makeText(this, "Select a product.", Toast.LENGTH_LONG).show();
            good = false;
        }

        if(!good) return;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("prod_id", prod_id);
        returnIntent.putExtra("qty", qty);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Asks the API helper for a service intent that POSTs to /api/products with no parameters; if
     * the helper returns null, nothing is started.
     */
    public void doProductSync() {
        String[] args = {};
        String[] values = {};
        String method = "POST";

        // SYNC_PRODUCTS is the call id onReceiveResult acts on
        Intent apiService = app.api.createAPIServiceIntent(this,
                APIHelper.SYNC_PRODUCTS, "/api/products", args, values, mReceiver, method);

        if (apiService != null) {
            startService(apiService);
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // resultCode carries the call id, while the stage of the call (started, finished, error)
        // comes in the bundle under "status".
        int status = resultData.getInt("status");
        if (resultCode == APIHelper.SYNC_PRODUCTS) {
            switch(status) {
                case APIHelper.STARTED:
                    Toast.makeText(this, "Syncing products...", Toast.LENGTH_LONG).show();
                    setProgressBarIndeterminateVisibility(true);
                    break;

                case APIHelper.FINISHED:
                    String response = resultData.getString("result");
                    ProductSyncJSON productSyncJSON = app.gson.fromJson(response, ProductSyncJSON.class);
                    setProgressBarIndeterminateVisibility(false);

                    if (productSyncJSON.success) {
                        List<ContentValues> cvList = new ArrayList<ContentValues>();
                        // The zero-length array only supplies the element type; toArray allocates
                        // an array of the right size.
                        ContentValues[] cvArray = {};
                        for (int j = 0; j < productSyncJSON.products.size(); j++) {
                            cvList.add(productSyncJSON.products.get(j).getValues());
                        }

                        // Appending the enterprise id to the URI stores the rows under the current
                        // enterprise, the same id the loader queries with.
                        getContentResolver().bulkInsert(Uri.withAppendedPath(EAProvider.PRODUCTS_AT_ENTERPRISE_URI, EAPref.auth_eid), cvList.toArray(cvArray));
                        // Clears the spinner's cursor; the spinner stays empty until the loader
                        // delivers a new cursor to onLoadFinished.
                        onLoaderReset(null);
                    } else {
                        Toast.makeText(this, productSyncJSON.message, Toast.LENGTH_LONG).show();
                    }

                    break;

                case APIHelper.ERROR:
                    // Errors are only logged; the user gets no message.
                    String error = resultData.getString(Intent.EXTRA_TEXT);
                    Log.d("MYLOG", "Error in API Task: " + error);
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return Product.getAll(this, EAPref.auth_eid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_sale_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.sync_products:
                doProductSync();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaches this activity as the receiver, so API results reach it again after it
        // resumes.
        mReceiver.setReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached only here, so a sync result that arrives while the activity is paused is
        // still saved.
        mReceiver.setReceiver(null);
    }
}
