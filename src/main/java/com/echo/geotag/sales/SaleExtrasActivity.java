/*
 * Collects the extra details of the sale named by the "sid" extra: pay plan, start date, type,
 * customer name, location, ID and narrative. They are returned as result extras, which
 * SaleActivity's REQUEST_EXTRAS branch saves. Pay plans load through a cursor loader, and the form
 * is filled in onLoadFinished so the plan spinner can be matched against the loaded rows. done
 * refuses to return until a plan row is selected and remembers the chosen type as the last sale
 * type.
 */
package com.echo.geotag.sales;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.R;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.Client;
import com.echo.geotag.objects.PayPlan;
import com.echo.geotag.objects.Sale;
import com.echo.geotag.widgets.DateDisplayPicker;

public class SaleExtrasActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    private Spinner spPlans;
    private Spinner spTypes;
    private DateDisplayPicker dpStart;
    private EditText etName;
    private EditText etLocation;
    private EditText etId;
    private EditText etNarrative;

    public SimpleCursorAdapter adapter;
    public ArrayAdapter<String> type_adapter;

    /**
     * Each activity has its own LoaderManager, so sharing the value 4 with SaleActivity causes no
     * clash.
     */
    private static final int PAYPLAN_LOADER = 4;
    private Sale sale;
    private Client client;
    App app;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_extras);

        app = App.getInstance();
        EAPref.loadPreferences(app);

        adapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_2,
                null,
                new String[] {"PlanName", "PlanDetail"},
                new int[] {android.R.id.text1, android.R.id.text2 });

        // Spinner positions are the 1-based sale type minus one.
        type_adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                Sale.SALE_TYPES);

        getSupportLoaderManager().initLoader(PAYPLAN_LOADER, null, this);

        spPlans = (Spinner) findViewById(R.id.spProducts);
        spTypes = (Spinner) findViewById(R.id.spTypes);
        dpStart = (DateDisplayPicker) findViewById(R.id.dpStart);

        // Defaults to today; updateView overwrites it when the sale already has a start date.
        dpStart.setToday();

        etName = (EditText) findViewById(R.id.etName);
        etLocation = (EditText) findViewById(R.id.etLocation);
        etId = (EditText) findViewById(R.id.etId);
        etNarrative = (EditText) findViewById(R.id.etNarrative);

        spPlans.setAdapter(adapter);
        spTypes.setAdapter(type_adapter);

        Bundle extras = getIntent().getExtras();

        // Without extras the sale stays null, updateView leaves the form empty, and done still
        // returns whatever is entered.
        if (extras != null)
        {
            String sale_id = extras.getString("sid");
            sale = Sale.GetById(this, sale_id);

            // An unknown id returns RESULT_CANCELED, which SaleActivity ignores because it acts
            // only on RESULT_OK.
            if (sale == null)
            {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            client = sale.getClient(this);
        }
    }

    public void updateView()
    {
        if (sale != null)
        {
            // The client's name is preferred over the name stored on the sale.
            String bestname = "";

            if (client != null)
                bestname = client.name;
            else
                bestname = sale.cust_name;

            etName.setText(bestname);
            etLocation.setText(sale.cust_location);
            etId.setText(sale.cust_id);

            // Converts the 1-based type to a spinner position; for example, type 2 selects
            // position 1.
            spTypes.setSelection(sale.type - 1);
            // Selects the spinner row whose "_id" column equals the stored plan id.
            if (sale.payplan_id != null)
                Util.setSpinnerSelection(spPlans, adapter, "_id", sale.payplan_id);

            if (sale.payplan_start_date != null)
                dpStart.setText(sale.payplan_start_date);
        }
    }

    public void done(View view)
    {
        // The selected item is the plan cursor positioned at the chosen row, read through
        // PayPlan.FromCursor.
        PayPlan pp = spPlans.getSelectedItem() == null ? null : PayPlan.FromCursor((Cursor) spPlans.getSelectedItem());
        String name = etName.getText().toString();
        String location = etLocation.getText().toString();
        String id = etId.getText().toString();
        String narrative = etNarrative.getText().toString();
        // Position 0 becomes type 1, matching the 1-based type SaleActivity reads.
        int type = spTypes.getSelectedItemPosition() + 1;

        boolean isPlanValid = true;

        if (pp == null)
        {
            isPlanValid = false;
            Toast.makeText(this, "Select a plan", Toast.LENGTH_LONG).show();

        }

        if (isPlanValid)
        {
            Intent data = new Intent();
            String startDate = dpStart.getText().toString();

            data.putExtra("type", type);
            data.putExtra("payplan_id", pp.id);
            data.putExtra("payplan_start_date", startDate);
            data.putExtra("name", name);
            data.putExtra("location", location);
            data.putExtra("id", id);
            data.putExtra("narrative", narrative);

            setResult(RESULT_OK, data);
            // finish() only schedules the close, so the preference update below still runs.
            finish();

            // Remember this type as the last one selected
            if (type != EAPref.last_sale_type)
                EAPref.setIntegerPreference(this, "LAST_SALE_TYPE", type);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return PayPlan.getAll(this, EAPref.auth_eid);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        adapter.swapCursor(data);
        // The form is filled here, after the plans load, so that the stored plan can be matched;
        // each reload refills the fields from the sale.
        updateView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
