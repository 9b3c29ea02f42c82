/*
 * Signs a user in by checking the typed login and password, posting them to the authenticate
 * endpoint through a service intent, and reacting to the progress updates that come back through
 * the result receiver. A successful answer is parsed for its active enterprises. With more than
 * one, the user picks one from a dialog; otherwise the login is stored through the app at once and
 * the activity finishes with RESULT_OK. A failed sign-in opens the password-recovery dialog, which
 * posts an email to the recover endpoint. Both requests share one receiver and one progress dialog
 * field.
 */
package com.echo.geotag;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.responses.AuthenticateJSON;
import com.echo.geotag.responses.SimpleJSON;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateActivity extends AppCompatActivity implements APIResultReceiver.Receiver {

    private EditText etLogin;
    private EditText etPassword;
    ProgressDialog dialog;
    public APIResultReceiver mReceiver;
    /**
     * Kept as fields because the FINISHED branch and the enterprise dialog's OK button use them
     * after doAuthenticate has returned.
     */
    String account, password;
    /**
     * Written when the enterprise dialog opens and on each list tap, and read when OK is pressed.
     */
    private String enterprise_id;
    public App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.authenticate);

        getSupportActionBar().hide();

        app = App.getInstance();
        // Must run before the last_account_signin check below, which reads the loaded value.
        EAPref.loadPreferences(app);

        etLogin = findViewById(R.id.etLogin);
        etPassword = findViewById(R.id.etPassword);

        mReceiver = new APIResultReceiver(new Handler(), this);
        // The receiver is attached here and again in onResume, and detached in onDestroy.
        mReceiver.setReceiver(this);

        if (EAPref.last_account_signin != null) {
            etLogin.setText(EAPref.last_account_signin);
        }
    }

    /**
     * Both checks run without returning early, so both errors can show at once. For example, "a"
     * with an empty password marks both fields and sends nothing.
     */
    public void doAuthenticate(View b) {
        boolean ok = true;
        account = etLogin.getText().toString();
        password = etPassword.getText().toString();

        if (account.length() < 2) {
            etLogin.setError("Email too short");
            ok = false;
        }
        if (password.length() < 1) {
            etPassword.setError("Please type your password");
            ok = false;
        }

        if (ok) {
            // The length checks ran on the raw text. Stripping comes after, so the values saved
            // and sent are the cleaned ones.
            account = Util.stripNonprintable(account);
            password = Util.stripNonprintable(password);

            // save state
            EAPref.setStringPreference(app, "LAST_ACCOUNT", account);

            // Request code AUTHENTICATE comes back as the resultCode and is handled by its case in
            // onReceiveResult.
            Intent apiService = app.api.createAPIServiceIntent(this,
                    APIHelper.AUTHENTICATE,
                    "/api/authenticate/simple",
                    new String[]{"_login", "_pw"},
                    new String[]{account, password},
                    mReceiver, "POST");

            // A null intent means no request starts and the tap has no further effect.
            if (apiService != null) {
                startService(apiService);
            }
        }
    }

    /**
     * Click entry point for the layout; forgotDialog is also called directly after a rejected
     * sign-in.
     */
    public void showForgotDialog(View v) {
        forgotDialog();
    }

    public void forgotDialog() {
        LayoutInflater li = getLayoutInflater();

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View textEntryView = li.inflate(R.layout.forgot, null);
        final EditText etEmail = textEntryView.findViewById(R.id.etEmail);

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setTitle("Forgot your password?")
                .setView(textEntryView)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton("Reset My Password", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String email = etEmail.getText().toString();

                        // An empty email sends nothing; the dialog still closes below.
                        if (email != null && email.length() > 0) {
                            // post the recovery request to the server
                            Intent apiService = app.api.createAPIServiceIntent(AuthenticateActivity.this,
                                    APIHelper.PASSWORD_RESET,
                                    "/api/authenticate/recover",
                                    new String[]{"email"},
                                    new String[]{email},
                                    mReceiver,
                                    "POST");

                            if (apiService != null) {
                                startService(apiService);
                            }
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * resultCode is the request code given to createAPIServiceIntent. Status STARTED opens a
     * progress dialog, and FINISHED or ERROR closes it. The dialog field only holds the most recently opened
     * one.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // One request code reports several statuses over time: STARTED first, then FINISHED or
        // ERROR.
        int status = resultData.getInt("status");
        switch (resultCode) {
            case APIHelper.PASSWORD_RESET:
                switch (status) {
                    case APIHelper.STARTED:
                        dialog = app.api.openProgDialog(this, "Resetting password...", true);
                        break;
                    case APIHelper.FINISHED:
                        String result = resultData.getString("result");
                        // Only the message field of the parsed reply is used, and a null message
                        // shows nothing.
                        SimpleJSON resp = app.gson.fromJson(result, SimpleJSON.class);

                        if (resp.message != null) {
                            // show on a toast
                            Toast.makeText(this, resp.message, Toast.LENGTH_LONG).show();
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        break;
                    case APIHelper.ERROR:
                        // The same error text is both logged and shown to the user.
                        Log.d("MYLOG", "Error in API Task: " + resultData.getString(Intent.EXTRA_TEXT));

                        Toast.makeText(this, "Connection Error: " + resultData.getString(Intent.EXTRA_TEXT), Toast.LENGTH_LONG).show();

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        break;
                }
                break;

            case APIHelper.AUTHENTICATE:
                switch (status) {
                    case APIHelper.STARTED:
                        dialog = app.api.openProgDialog(this, "Authenticating...", true);
                        break;
                    case APIHelper.FINISHED:
                        String result = resultData.getString("result");
                        // The same JSON text is parsed twice: Gson supplies the typed fields, and
                        // org.json below reads the nested enterprise rows.
                        AuthenticateJSON resp = app.gson.fromJson(result, AuthenticateJSON.class);

                        // A false success skips the enterprise handling and opens the recovery
                        // dialog, but the toast and dismiss below still run.
                        if (resp.success == true) {

                            // prepare a list for the enterprises to offer user a choice
                            final ArrayList<String> accounts_ids = new ArrayList<String>();
                            final ArrayList<String> enterprise_names = new ArrayList<String>();
                            final ArrayList<String> enterprise_ids = new ArrayList<String>();

                            try {
                                // Expects user.active_enterprises to be read as text and reparsed
                                // as an array of rows, each [account id, enterprise name,
                                // enterprise id], such as
                                // [["a1","North","e7"],["a2","South","e9"]].
                                JSONObject jobj = new JSONObject(result);
                                jobj = jobj.getJSONObject("user");

                                JSONArray arr = new JSONArray(jobj.getString("active_enterprises"));
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONArray row = new JSONArray(arr.get(i).toString());
                                    accounts_ids.add(row.get(0).toString());
                                    enterprise_names.add(row.get(1).toString());
                                    enterprise_ids.add(row.get(2).toString());
                                }

                            } catch (JSONException e) {
                                // Rows added before a parse error stay in the lists. If the third
                                // of three rows is malformed, two rows remain, so the size is 2
                                // and the selection dialog still opens.
                                e.printStackTrace();
                            }

                            // If we have more than one
                            if (enterprise_ids.size() > 1) {
                                selectEnterprise(enterprise_names, enterprise_ids, resp, accounts_ids);
                            } else {
                                app.doLogin(account,
                                        password,
                                        resp.eid,
                                        resp.currency,
                                        resp.groups,
                                        resp.def_group,
                                        resp.has_linked_accounts,
                                        accounts_ids,
                                        enterprise_names,
                                        enterprise_ids);

                                // If this is used as a "For Result" call, pass a result back
                                setResult(RESULT_OK);
                                // finish does not return early, so the toast and dismiss below
                                // still run after it.
                                finish();
                            }

                        } else {
                            // If there was an error in logging in these are the options
                            forgotDialog();
                        }

                        if (resp.message != null) {
                            // show on a toast
                            Toast.makeText(this, resp.message, Toast.LENGTH_LONG).show();
                        }

                        // With several enterprises, the progress dialog closes here while the
                        // selection dialog stays open.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        break;
                    case APIHelper.ERROR:
                        Log.d("MYLOG", "Error in API Task: " + resultData.getString(Intent.EXTRA_TEXT));

                        Toast.makeText(this, "Connection Error: " + resultData.getString(Intent.EXTRA_TEXT), Toast.LENGTH_LONG).show();

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        break;
                }
                break;
        }
    }

    // Displays a single-select list of the enterprise names and logs in with the chosen one.
    private void selectEnterprise(final ArrayList<String> enterprise_names,
                                  final ArrayList<String> enterprise_ids,
                                  final AuthenticateJSON response,
                                  final ArrayList<String> accounts_ids) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The three lists were filled together one row at a time, so index which in names and ids
        // refers to the same enterprise.
        CharSequence choices[] = new CharSequence[enterprise_names.size()];
        enterprise_names.toArray(choices);

        // Matches checked item 0, so pressing OK without tapping a row logs into the first
        // enterprise.
        enterprise_id = enterprise_ids.get(0); // Preselect the first one


        builder.setTitle("Select the enterprise")

                .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Taps only record the choice; nothing is sent until OK is pressed.
                        enterprise_id = enterprise_ids.get(which);
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Unlike the single-enterprise path, this uses the chosen enterprise_id
                        // instead of response.eid.
                        app.doLogin(account,
                                password,
                                enterprise_id,
                                response.currency,
                                response.groups,
                                response.def_group,
                                response.has_linked_accounts,
                                accounts_ids,
                                enterprise_names,
                                enterprise_ids);

                        // If this is used as a "For Result" call, pass a result back
                        setResult(RESULT_OK);
                        finish();
                    }
                });

        // There is no cancel button. The dialog is cancelable by default, so backing out closes it
        // without a login and leaves this activity open.
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached only here, so a sign-in answer that arrives while paused is still handled.
        mReceiver.setReceiver(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the receiver when the activity returns to the foreground, pairing with the
        // detach in onDestroy.
        mReceiver.setReceiver(this);
    }
}
