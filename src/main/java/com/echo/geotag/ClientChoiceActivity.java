package com.echo.geotag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.echo.geotag.adapters.ClientListCursorAdapter;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.Client;
import com.echo.geotag.responses.ClientLookupResponseJSON;

/**
 * This activity accepts an intent with a 'phone' that is pre-selected in the UI if it matches a client in the SQLite client db.
 * <p/>
 * The user can pick a client from the local autocomplete list, look one up on the server, or type a new number.
 * <p/>
 * The result is returned with RESULT_OK and either the extras "cid" and "cust_phone" of the chosen client,
 * or "clear" set to true when no client was chosen.
 */

public class ClientChoiceActivity extends Activity implements APIResultReceiver.Receiver {

    public TextView tvCurrent;
    public Button setBtn;
    public Button lookupBtn;
    public AutoCompleteTextView etSearch; // Filter bar
    ProgressDialog dialog; // popup for indicating background activity

    // adapter
    public ClientListCursorAdapter adapter;
    public APIResultReceiver mReceiver;
    public App app;
    Cursor c;

    // holds the currently shown customer
    private Client customer; // client

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_choice);

        app = App.getInstance();
        EAPref.loadPreferences(app);

        etSearch = (AutoCompleteTextView) findViewById(R.id.searchEt);
        lookupBtn = (Button) findViewById(R.id.lookupBtn);
        setBtn = (Button) findViewById(R.id.setBtn);
        tvCurrent = (TextView) findViewById(R.id.tvCurrent);

        // show the keyboard when the search field gets focus
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // listen for text changes.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops a chosen client, so the label never shows a client the text no
                // longer matches.
                if (customer != null) {
                    selectCustomer(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // attach our APIResultReceiver
        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);

        // pull the phone out in case one is passed in
        String phone = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phone = extras.getString("phone");
        }

        // If a phone was passed in, try and match it to a local client
        if (phone != null) {
            // Stays null when no local client in the current enterprise has this phone.
            customer = Client.GetByPhone(this, phone, EAPref.auth_eid);
        }

        // Connect the cursor to the adapter
        setupLocalSearch();

        // update the view label at the bottom
        updateView();
    }

    public void updateView() {
        String txt = "Choose Contact";
        if (customer != null) {
            txt = customer.summarize();
        }

        tvCurrent.setText(txt);
    }

    // set the currently chosen client
    public void selectCustomer(Client customer) {
        this.customer = customer;
        updateView();
    }

    // return to parent activity
    public void returnClient() {
        // Always returns RESULT_OK. The caller tells the cases apart by "cid"/"cust_phone" versus
        // "clear".
        Intent in = new Intent();

        if (customer != null) {
            // client was chosen
            in.putExtra("cid", customer.id);
            in.putExtra("cust_phone", customer.phone);
        } else {
            in.putExtra("clear", true);
        }

        setResult(Activity.RESULT_OK, in);
        finish();
    }


    /**
     * There are three outcomes. A chosen client is returned, typed text becomes a new client, and
     * an empty field returns "clear".
     */
    public void doSet(View v) {
        // Lets see if the simple case of having picked something and hit the button
        if (this.customer != null) {
            returnClient();
        } else {
            String text = etSearch.getText().toString();

            if (text.length() > 0) {
                // The field isn't empty.
                String phone = Util.standardPhone(text);

                if (phone != null) {
                    // This client is built from the typed number and the default group. It is not
                    // saved to the database here.
                    this.customer = new Client(phone, EAPref.def_group);
                    returnClient();
                } else {
                    etSearch.setError("Invalid number");
                }
            } else {
                // Just clear
                doClear(null);
            }
        }
    }

    public void doClear(View v) {
        selectCustomer(null);

        returnClient();
    }

    /**
     * This is the onClick callback for the btnSearch
     */

    public void doLookup(View v) {
        // Needs more than 2 characters. A leading "07" is rewritten, so "0712345678" is sent as
        // "254712345678".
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

                        if (resp.success == true && resp.client != null) {

                            // add into the db and return it as the chosen client
                            resp.client.SaveToDB(this);
                            // A found client is saved and returned at once, which closes this
                            // screen.
                            customer = resp.client;
                            returnClient();
                        } else {
                            Toast.makeText(this, resp.message, Toast.LENGTH_LONG).show();
                        }

                        // kill spinner
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        break;
                    case APIHelper.ERROR:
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
     * Connects the adapter to the data source (local SQLite DB) and sets up the autocomplete by phone
     */

    public void setupLocalSearch() {
        // The adapter starts without a cursor and is filled by the filter once typing reaches the
        // threshold.
        adapter = new ClientListCursorAdapter(app.getApplicationContext(),
                null,
                new String[]{},
                new int[]{});

        etSearch.setAdapter(adapter);
        etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Client customer = Client.FromCursor((Cursor) adapterView.getItemAtPosition(i));
                // The text is cleared before selecting. Clearing fires onTextChanged, and in the
                // other order that would reset the customer just chosen.
                etSearch.setText("");
                selectCustomer(customer);
            }
        });

        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public final String convertToString(Cursor cur) {

                // The ClientPhone column is the text the widget uses for a suggestion.
                return cur.getString(cur.getColumnIndexOrThrow("ClientPhone"));
            }
        });

        // to do a search, rather than list all records from the database, the adapter needs a reference to a method that will take results out of the EditText
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            // CharSequence contains the string that the user typed in. This is then used to do the search.
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Unlike the browse screen, there is no "07" rewrite and no 3-character minimum
                // here. The text goes to searchByPhone as typed.
                if (constraint != null) {
                    String lookfor = String.valueOf(constraint);

                    return Client.searchByPhone(ClientChoiceActivity.this, lookfor, EAPref.auth_eid);
                } else {
                    // no constraint
                    return null;
                }
            }
        });

        // Suggestions start after 2 typed characters.
        etSearch.setThreshold(2);
        etSearch.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // dispose cursor from adapter
        adapter.notifyDataSetInvalidated();
        // The cursor is dropped on pause and is not restored on resume. The next filter run
        // supplies a new one.
        adapter.changeCursor(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
