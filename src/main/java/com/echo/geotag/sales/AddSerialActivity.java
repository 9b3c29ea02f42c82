/*
 * Edits the serial numbers of one sale line, which it looks up from the "slid" intent extra.
 * Serials are added by scanning a barcode through the ZXing IntentIntegrator and removed with a
 * long press. The sale line's serials list and the ArrayAdapter are kept in the same order, so a
 * list position picks the same serial in both. Pressing done writes the sale line to the database
 * and returns RESULT_OK.
 */
package com.echo.geotag.sales;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.R;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.objects.SaleLine;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class AddSerialActivity extends FragmentActivity {

    App app;
    public APIResultReceiver mReceiver;

    private ArrayAdapter<String> adapter;
    private SaleLine saleLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_serial);

        app = App.getInstance();
        EAPref.loadPreferences(app);


        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String uid = extras.getString("slid");
            saleLine = SaleLine.Get(this, uid);
            // An unknown sale line id cancels the screen; the return stops the rest of setup from
            // running.
            if(saleLine == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        ListView listView = (ListView) findViewById(R.id.lvSerials);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        listView.setAdapter(adapter);

        populateList();

        listView.setEmptyView(findViewById(android.R.id.empty));

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           final int i, long l) {
                // Position i indexes both the adapter and saleLine.serials, because both hold the
                // same items in the same order.
                removeSerial(i);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    /**
     * Copies the serials into the adapter in list order, so adapter positions equal list indices
     * for removeSerial.
     */
    public void populateList() {
        for(int i=0; i < saleLine.serials.size(); i++) {
            adapter.add(saleLine.serials.get(i));
        }
    }

    public void startScan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt("Install Barcode Scanner?");
        integrator.initiateScan();
    }

    /**
     * Ignores null or empty text and duplicates; scanning the same code twice adds it only once.
     * It adds to the list and the adapter together so the two stay aligned.
     */
    public void addSerial(String serial) {
        if(serial == null || serial.length() <= 0) {
            return;
        }

        if(saleLine.serials.contains(serial)) {
            return;
        }

        saleLine.serials.add(serial);
        adapter.add(serial);
    }

    public void removeSerial(int position) {
        String serial = saleLine.serials.remove(position);
        // Removing by value hits the right row because addSerial never stores the same serial
        // twice.
        adapter.remove(serial);
    }

    /**
     * Serial changes reach storage only through this SaveToDB call, which runs before the result
     * is set.
     */
    public void done(View view) {
        Intent returnIntent = new Intent();
        saleLine.SaveToDB(this);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Returns null when the result does not come from the scan request. A cancelled scan still
        // returns a result, but its contents are null.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            // handle scan result
            String formatName = scanResult.getFormatName();
            String contents = scanResult.getContents();
            if(formatName != null && contents != null) {
                Log.d("MYLOG", "Scanned " + formatName + " with " + contents);
                addSerial(contents);
            } else Log.d("MYLOG", "Format or result null!");
        }
        else{
            Log.d("MYLOG", "No scanResult, allowing typed checkin");
            // Any result that is not from a scan closes the screen without saving.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
