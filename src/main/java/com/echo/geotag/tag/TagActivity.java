/*
 * Collects a name, phone, id and group and posts them with the device's current latitude and
 * longitude as a geotag request. onCreate binds the views, fills the group spinner from
 * EAPref.group_list, calls app.checkLoggedIn and starts location setup, which may first ask for
 * fine-location permission. While the screen is resumed, local "location-update" broadcasts
 * refresh the accuracy hint. tryTag validates the form and starts the API service. Its progress
 * and outcome come back through onReceiveResult, which drives a progress dialog and clears the
 * form on success.
 */
package com.echo.geotag.tag;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.R;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.helpers.PermissionsHelper;
import com.echo.geotag.responses.SimpleJSON;
import com.google.gson.JsonParseException;

/**
 * Implements APIResultReceiver.Receiver so that results from the service started in tryTag are
 * delivered to onReceiveResult.
 */
public class TagActivity extends AppCompatActivity implements APIResultReceiver.Receiver {

    public ActionBar actionBar;
    public APIResultReceiver mReceiver;
    private EditText etName;
    private EditText etPhone;
    private EditText etID;
    private Spinner spGroups;
    private TextView tvHint;

    public final String LOC_PERM = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Request code passed to requestPermissions in init_location and matched in
     * onRequestPermissionsResult, so the two must stay equal.
     */
    public final int PERM_REQUEST_LOC = 1;

    /**
     * Set when a STARTED status arrives and dismissed on ERROR or FINISHED; it is null until the
     * first request starts, hence the null checks before dismissing.
     */
    ProgressDialog dialog;
    private Context mContext;

    App app;
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tagger);
        mContext = getApplicationContext();
        app = App.getInstance();
        // The receiver is attached here and again in onResume, and detached in onDestroy, so a
        // result that arrives while the activity is paused is still handled.
        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        spGroups = findViewById(R.id.spGroups);
        tvHint = findViewById(R.id.tvHint);
        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        etID = findViewById(R.id.etID);
        adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, EAPref.group_list);
        spGroups.setAdapter(adapter);

        EAPref.loadPreferences(app);
        app.checkLoggedIn(this, true);

        init_location();

    }

    /**
     * Takes one of three paths: ask for the permission, whose answer re-enters here through
     * onRequestPermissionsResult; show the location-off dialog; or ask locHelper for a fresh fix.
     * The fix is not awaited, so tryTag later uses whatever location locHelper holds at submit
     * time.
     */
    public void init_location() {

        if( !PermissionsHelper.hasPermission(LOC_PERM, this)) {

            ActivityCompat.requestPermissions(this, new String[]{LOC_PERM}, PERM_REQUEST_LOC);

        } else {

            Log.d("MYLOG", "Have location perm");

            if( ! app.locHelper.locationEnabled() ) {

                app.locHelper.showNoLocationDialog(this);

            } else {

                app.locHelper.getNewLocation(this);

            }


        }

    }

    /**
     * With an empty group list the hint reads "No groups!" even when a location is known, and
     * tagging would then fail the group check in tryTag.
     */
    public void updateView() {

        if( EAPref.group_list.size() > 0 ) {

            tvHint.setText("Location Accuracy: " + app.locHelper.getLocationAccuracy());

        } else {

            tvHint.setText("No groups!");

        }

    }

    /**
     * Resets only the text fields; the spinner keeps its selected group for the next tag.
     */
    public void clearForm() {

        etName.setText("");
        etPhone.setText("");
        etID.setText("");

    }

    /**
     * Every check runs without returning early, so one tap reports all problems at once. For
     * example, an empty phone with no location fix marks the phone field and shows the location
     * toast, and nothing is sent. Name and id may be left empty.
     */
    public void tryTag(View v) {

        String _name = etName.getText().toString();
        String _phone = etPhone.getText().toString();
        String _id = etID.getText().toString();
        String _group = "";
        if( spGroups.getSelectedItem() != null ) {

            _group = spGroups.getSelectedItem().toString();

        }

        boolean proceed = true;

        if (_phone.length() == 0) {

            etPhone.setError("Phone required");
            proceed = false;

        }

        if( _group.length() == 0 ) {

            Toast.makeText(this, "Group is required", Toast.LENGTH_SHORT).show();
            proceed = false;

        }

        if(app.locHelper.getLocation() == null ) {

            Toast.makeText(this, "Your location could not be determined.", Toast.LENGTH_SHORT).show();
            proceed = false;

        }

        if( proceed ) {

            // Values match the key array by position, so both arrays must be reordered together.
            // Caller id TAG is what onReceiveResult filters on. A null intent means nothing is sent
            // and no message is shown.
            Intent apiService = app.api.createAPIServiceIntent(this,
                    APIHelper.TAG,
                    "/api/v2/agent/geotag",
                    new String[]{"lat", "lon", "name", "group", "id", "phone"},
                    new String[]{
                            String.valueOf(app.locHelper.getCurrentLat()),
                            String.valueOf(app.locHelper.getCurrentLon()),
                            _name,
                            _group,
                            _id,
                            _phone
                    },
                    mReceiver, "POST");

            if (apiService != null) {

                startService(apiService);

            }

        }

    }

    @Override
    public void onResume() {

        super.onResume();
        mReceiver.setReceiver(this);
        // Location broadcasts are only received between onResume and onPause, so updateView is
        // also called directly to catch up on changes missed while paused.
        IntentFilter filter = new IntentFilter("location-update");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
        updateView();

    }

    @Override
    public void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Detaching stops results that arrive after destruction from calling into this finished
        // activity.
        mReceiver.setReceiver(null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.tagger, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            // The Up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;

            case R.id.settings:
                app.gotoSettings(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onReceiveResult(int caller, Bundle data) {


        int status = data.getInt("status");

        // TAG identifies the geotag request
        if( caller == APIHelper.TAG) {

            switch (status) {

                case APIHelper.STARTED:
                    // Each STARTED replaces the dialog field, so only the latest dialog is
                    // dismissed later.
                    dialog = app.api.openProgDialog(this, "Tagging...", true);
                    break;
                case APIHelper.ERROR:
                    // Errors are only logged and the dialog closed; the user gets no toast and the
                    // form keeps its contents for a retry.
                    String error = data.getString(Intent.EXTRA_TEXT);
                    Log.d("MYLOG", "Error in API Task: " + error);
                    if (dialog != null) {
                        dialog.dismiss();

                    }

                    break;
                case APIHelper.FINISHED:

                    String result = data.getString("result");
                    SimpleJSON response = null;
                    try {
                        response = app.gson.fromJson(result, SimpleJSON.class);
                    } catch (JsonParseException e) {
                        // an answer that is not JSON counts as a failure, as an empty one does
                    }
                    // The form is cleared only on success, while the server's message is shown
                    // either way; a missing or unparseable body falls back to "Tagging failed".
                    if( response != null && response.success ) {

                        clearForm();

                    }

                    Toast.makeText(this, response != null ? response.message : "Tagging failed", Toast.LENGTH_LONG).show();

                    if (dialog != null) {
                        dialog.dismiss();

                    }

                    break;
            }
        }

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registered in onResume admits
            // only this action.
            if( intent.getAction().equals("location-update") ) {

                updateView();

            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERM_REQUEST_LOC:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked first. On grant, init_location runs again and now takes its
                // permission-held path.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    init_location();

                } else {

                    Toast.makeText(this, "Location permission required to geotag", Toast.LENGTH_SHORT).show();

                }
                break;

        }

    }
}
