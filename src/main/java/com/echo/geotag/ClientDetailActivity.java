/*
 * Shows one client's name, phone and optional photo, loaded from the local store by the "cid"
 * intent extra, and lets the user dial that number or refresh the record from the server.
 * doRefresh starts a service intent built by app.api and hands it mReceiver. Progress comes back
 * through onReceiveResult: it opens a progress dialog on STARTED, and on FINISHED it parses the
 * JSON, saves the client, replaces the field and redraws. updateView also runs on every onResume,
 * so the screen shows the current client both after creation and when the user returns.
 */
package com.echo.geotag;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.objects.Client;
import com.echo.geotag.responses.ClientLookupResponseJSON;
import com.squareup.picasso.Picasso;

public class ClientDetailActivity extends AppCompatActivity implements APIResultReceiver.Receiver {

    public ActionBar actionBar;

    public App app;
    public APIResultReceiver mReceiver;
    public Button btnRefresh;
    private TextView tvName, tvPhone;
    private ImageView ivPhoto;
    private Client client;
    private Context mContext;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_detail);

        app = App.getInstance();

        // Fills EAPref's static fields from stored preferences before this screen or its helpers
        // read them.
        EAPref.loadPreferences(app);

        mContext = getApplicationContext();

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        tvName = (TextView)findViewById(R.id.tvName);
        tvPhone = (TextView)findViewById(R.id.tvPhone);
        ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
        btnRefresh = (Button)findViewById(R.id.lookupBtn);

        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread, so UI updates in onReceiveResult can be made from the callback.
        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If extras are absent or no stored client matches the id, client stays null.
            client = Client.GetByID(this, extras.getString("cid"));
        }

        // A missing client only triggers a toast; the activity stays open, updateView shows
        // placeholders, and doRefresh and startCall do nothing.
        if (client == null) {
            Toast.makeText(this, "Client Not Found!", Toast.LENGTH_SHORT).show();
        }
    }

    public void doRefresh(View view) {
        if (client != null) {
            // Posts the client's phone as the "phone" parameter. CLIENT_LOOKUP is the code
            // onReceiveResult checks to route this request's replies.
            Intent intent = app.api.createAPIServiceIntent(this, APIHelper.CLIENT_LOOKUP, "/api/clients/lookup", new String[]{"phone"}, new String[]{client.phone}, mReceiver, "POST");
            if (intent != null)
                startService(intent);
        }
    }

    public void startCall(View view) {
        if (client != null && client.phone != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // A plus sign is always prepended, so a stored phone of 15550100 dials +15550100.
            intent.setData(Uri.parse("tel:+"+client.phone));
            startActivity(intent);
        }
    }

    public void updateView() {
        if (client != null) {
            tvName.setText(client.printName());
            tvPhone.setText(client.phone);

            if (client.hasPhoto()) {
                ivPhoto.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(client.photoURL()).into(ivPhoto);
            }
            else {
                // GONE rather than INVISIBLE, so the empty photo takes no layout space.
                ivPhoto.setVisibility(View.GONE);
            }
            setTitle(client.printName());
        }
        else {
            tvName.setText("--");
            tvPhone.setText("--");
            setTitle("No Customer");
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // resultCode names the request type, while the "status" extra tells which stage of that
        // request is being reported.
        int status = resultData.getInt("status");
        if (resultCode == APIHelper.CLIENT_LOOKUP) {
            switch (status) {
                case APIHelper.STARTED:
                    // The dialog is kept in a field so the later ERROR or FINISHED callback can
                    // dismiss it.
                    dialog = app.api.openProgDialog(ClientDetailActivity.this, "Refreshing from server...", true);
                    break;
                case APIHelper.ERROR:
                    Log.d(Constants.TAG, "Error in API Task: " + resultData.getString(Intent.EXTRA_TEXT));
                    if (dialog != null)
                        dialog.dismiss();
                    break;
                case APIHelper.FINISHED:
                    String result = resultData.getString("result");
                    ClientLookupResponseJSON response = app.gson.fromJson(result, ClientLookupResponseJSON.class);
                    // The refreshed client is saved to the database before the field is replaced,
                    // so reopening this screen by cid shows the server's data. A failed lookup
                    // shows the server's message instead.
                    if (response.success && response.client != null) {
                        response.client.SaveToDB(this);
                        client = response.client;
                        updateView();
                    }
                    else {
                        Toast.makeText(this, response.message, Toast.LENGTH_LONG).show();
                    }
                    if (dialog != null)
                        dialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws here, not in onCreate, so the view is filled on first display and again after
        // returning from the dialer.
        updateView();
    }
}
