package com.echo.geotag;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.echo.geotag.adapters.ClientListCursorAdapter;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.objects.Client;
import com.echo.geotag.responses.ClientLookupResponseJSON;

/**
 * Provides a searchable list of the locally stored clients. Clients not found locally can be
 * looked up on the server by phone number. Tapping a client opens its details.
 */

public class ClientBrowseActivity extends AppCompatActivity implements APIResultReceiver.Receiver {

    // data source - the client cursor will go into this listview
    private ListView lvClients;
    Cursor c;

    // ui
    public ActionBar actionBar;
    public EditText etSearch; // Filter bar
    public Button btnLookup; // Button for doing webcall search
    ProgressDialog dialog; // popup for indicating background activity

    // adapter
    public ClientListCursorAdapter adapter;

    // Intent stuff / requests to server/ application global stuff
    public APIResultReceiver mReceiver;
    public App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_browse);

        app = App.getInstance();
        EAPref.loadPreferences(app);

        // get a handle to ui
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        btnLookup = findViewById(R.id.lookupBtn);
        etSearch = findViewById(R.id.searchEt);
        lvClients = findViewById(R.id.lvClients);
        // The lookup button only shows when the filter finds no local client.
        lvClients.setEmptyView(btnLookup);

        // make an adapter that we'll put the cursor data into, and the listview will use to display data
        adapter = new ClientListCursorAdapter(this,
                null,
                new String[]{},
                new int[]{});

        // attach our APIResultReceiver
        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);

        // populate the clients listview with local clients and init the search widget
        setupLocalSearch();
    }

    /**
     * This is the onClick callback for the btnSearch
     */

    public void doLookup(View v) {
        // Needs more than 2 characters. A leading "07" is rewritten, so "0712345678" is sent as
        // "254712345678". Other input is sent as typed.
        String phone = etSearch.getText().toString();
        if (phone != null && phone.length() > 2) {
            // Fix the start of the phone number if necessary
            String p = phone;
            if (phone.subSequence(0, 2).equals("07")) {
                p = "254" + phone.subSequence(1, phone.length());
            }

            // init a lookup for the typed number
            Intent apiService = app.api.createAPIServiceIntent(this,
                    APIHelper.CLIENT_LOOKUP,
                    "/api/clients/lookup",
                    new String[]{"phone"},
                    new String[]{p},
                    mReceiver, "POST");


            if (apiService != null) {
                startService(apiService);
            }
        } else {
            etSearch.setError("Too short");
        }
    }

    /**
     * @param resultCode The result code from the Intent that started the request
     */

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        int status = resultData.getInt("status");

        switch (resultCode) {

            case APIHelper.CLIENT_LOOKUP:

                switch (status) {

                    case APIHelper.STARTED:
                        dialog = app.api.openProgDialog(this, "Looking up...", true);
                        break;
                    case APIHelper.FINISHED:
                        String result = resultData.getString("result");
                        ClientLookupResponseJSON resp = app.gson.fromJson(result, ClientLookupResponseJSON.class);

                        // A found client is saved to the local database only. This screen does not
                        // re-filter the list here.
                        if (resp.success == true && resp.client != null) {

                            // add into the db
                            resp.client.SaveToDB(this);
                        } else {
                            // Shown both for an unsuccessful lookup and for a successful one that
                            // returned no client.
                            Toast.makeText(this, resp.message, Toast.LENGTH_LONG).show();
                        }

                        // kill spinner
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        break;
                    case APIHelper.ERROR:
                        // Connection errors are only logged here, with no toast.
                        Log.d("MYLOG", "Error in API Task: " + resultData.getString(Intent.EXTRA_TEXT));

                        // kill spinner
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Connects the adapter to the data source (local SQLite DB) and sets up filtering by phone
     */

    public void setupLocalSearch() {
        lvClients.setAdapter(adapter);

        // By default the ListView does not allow a user to filter the list. Change that.
        lvClients.setTextFilterEnabled(true);
        lvClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // retrieve the client id
                String cid = (String) view.getTag();

                Intent intent = new Intent(ClientBrowseActivity.this, ClientDetailActivity.class);
                intent.putExtra("cid", cid);
                startActivity(intent);
            }
        });


        // to do a search, rather than list all records from the database, the adapter needs a reference to a method that will take results out of the EditText
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            // CharSequence contains the string that the user typed in. This is then used to do the search.
            @Override
            public Cursor runQuery(CharSequence constraint) {

                // Normalise the number
                String p = null;
                // A null constraint, or one shorter than 3 characters, passes null to
                // searchByPhone. This uses the same "07" rewrite as doLookup, so local and server
                // searches use the same form of a number.
                if (constraint != null) {
                    if (constraint.length() < 3) {
                        p = null;
                    } else {
                        p = constraint.toString();
                        // Fix the start of the phone number if necessary
                        if (p.subSequence(0, 2).equals("07")) {
                            p = "254" + p.subSequence(1, p.length());
                        }
                    }
                }

                // Results are limited to the current enterprise, EAPref.auth_eid.
                return Client.searchByPhone(ClientBrowseActivity.this, p, EAPref.auth_eid);
            }
        });


        // Listen out for changes to text in EditText and apply filtering
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Fire off the filter:
                ListView lv = findViewById(R.id.lvClients);
                ((ClientListCursorAdapter) lv.getAdapter()).getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // The initial "" constraint has length 0, so runQuery passes null to searchByPhone.
        adapter.getFilter().filter("");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the cursor of the last filter.
        adapter.changeCursor(null);
    }
}
