/*
 * Lets the signed-in user see their account email and change their password on the server. On
 * resume, if no account data has arrived yet, it requests the account and shows the loading panel.
 * The APIResultReceiver routes each reply to onReceiveResult, which branches on status (ERROR,
 * STARTED, FINISHED) and then on request code (GET_AGENT or SAVE_AGENT). haveAgentData, email and
 * dialog are shared between those callbacks and updateView. Saving checks the password fields
 * locally before posting, and a successful save closes the activity.
 */
package com.echo.geotag;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.responses.SimpleAccountJSON;
import com.echo.geotag.responses.SimpleUserJSON;
import com.google.gson.Gson;

public class AccountProfileActivity extends AppCompatActivity implements APIResultReceiver.Receiver {
    public ActionBar actionBar;
    public App app;
    public Button btnSave;
    /**
     * Progress dialog opened when a request reports STARTED and dismissed on ERROR or FINISHED; it
     * stays null until the first request starts.
     */
    ProgressDialog dialog;
    private EditText etEmail;
    private EditText etNewPassword;
    private EditText etNewPassword2;
    private EditText etOldPassword;
    public LinearLayout llContent;
    public LinearLayout llLoading;
    public APIResultReceiver mReceiver;

    private String email;

    /**
     * Stays false until a GET_AGENT or SAVE_AGENT reply succeeds; it chooses between the content
     * and loading panels and stops onResume from fetching again.
     */
    boolean haveAgentData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_profile);
        app = App.getInstance();
        EAPref.loadPreferences(app);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        etEmail = (EditText) this.findViewById(R.id.etEmail);
        etOldPassword = (EditText) this.findViewById(R.id.etOldPassword);
        etNewPassword = (EditText) this.findViewById(R.id.etNewPassword);
        etNewPassword2 = (EditText) this.findViewById(R.id.etNewPassword2);
        // The save button has the layout id lookupBtn.
        btnSave = (Button) this.findViewById(R.id.lookupBtn);
        llContent = (LinearLayout) this.findViewById(R.id.llContent);
        llLoading = (LinearLayout) this.findViewById(R.id.llLoading);

        // new Handler() binds to the looper of the calling thread, which for onCreate is the main
        // thread, so results come back where views may be changed.
        mReceiver = new APIResultReceiver(new Handler(), this);
        mReceiver.setReceiver(this);
    }

    /**
     * The view argument is not read, so onResume calls this with null. If createAPIServiceIntent
     * returns null, nothing is started, no reply comes and the loading panel stays visible.
     */
    public void getAgent(View view) {
        Intent i = app.api.createAPIServiceIntent(this, APIHelper.GET_AGENT, "/api/cms/account/me",
                new String[]{},
                new String[]{},
                mReceiver, "GET");

        if (i != null) {
            this.startService(i);
        }
    }

    /**
     * The password fields are checked only when the current or new password is non-empty; if both
     * are empty the POST still goes out, carrying three empty strings.
     */
    public void saveAgent(View v) {
        String currentPw = etOldPassword.getText().toString();
        String newPw = etNewPassword.getText().toString();
        String newPw2 = etNewPassword2.getText().toString();

        boolean passed = true;

        // password
        if (currentPw.length() > 0 || newPw.length() > 0) {
            if (currentPw.length() < 1) {
                etOldPassword.setError("Please enter current password");
                passed = false;
            }

            // Minimum length is 6, so "abc12" fails here and "abc123" passes.
            if (newPw.length() < 6) {
                etNewPassword.setError("New password too short!");
                passed = false;
            }

            if (newPw2.length() < 6) {
                etNewPassword2.setError("New password too short!");
                passed = false;
            }

            // For the second field this error replaces any "too short" error set just above, so
            // only the mismatch message shows.
            if (!newPw.equals(newPw2)) {
                etNewPassword2.setError("Retyped password doesn't match");
                passed = false;
            }
        }

        // All checks must pass. Any failure leaves its error markers on the fields and sends
        // nothing.
        if (passed) {
            Intent i = app.api.createAPIServiceIntent(this, APIHelper.SAVE_AGENT, "/api/cms/user/update",
                    new String[]{ "current_password", "new_password", "new_password2" },
                    new String[]{ currentPw, newPw, newPw2 },
                    mReceiver, "POST");

            if (i != null) {
                this.startService(i);
            }
        }
    }

    public void showChangePassword(View v) {
        LinearLayout change = findViewById(R.id.llPassword);
        change.setVisibility(View.VISIBLE);
    }

    /**
     * Email is written only once it is known. The password fields are always cleared, so typed
     * passwords do not survive a refresh.
     */
    public void updateView() {
        if (haveAgentData) {
            if (this.email != null)
                etEmail.setText(this.email);
            etOldPassword.setText("");
            etNewPassword.setText("");
            etNewPassword2.setText("");

            llContent.setVisibility(View.VISIBLE);
            llLoading.setVisibility(View.GONE);
        } else {
            llContent.setVisibility(View.GONE);
            llLoading.setVisibility(View.VISIBLE);
        }
    }

    public void safe_dismiss(ProgressDialog d) {
        // Dismisses only when a dialog exists and is still showing, so a reply that arrives after
        // a dismissal does nothing here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onReceiveResult(int requestCode, Bundle resultData) {
        String result;

        int status = resultData.getInt("status");
        switch(status) {
            case APIHelper.ERROR:
                // Errors are only logged and the dialog closed. haveAgentData is not changed, so a
                // failed fetch leaves the loading panel up.
                if (requestCode == APIHelper.GET_AGENT || requestCode == APIHelper.SAVE_AGENT) {
                    Log.d("MYLOG", "Error in API Task: " + resultData.getString(Intent.EXTRA_TEXT));
                    safe_dismiss(dialog);
                }
                break;
            case APIHelper.STARTED:
                switch (requestCode) {
                    case APIHelper.GET_AGENT:
                        dialog = app.api.openProgDialog(AccountProfileActivity.this, "Refreshing from server...", true);
                        break;
                    case APIHelper.SAVE_AGENT:
                        dialog = app.api.openProgDialog(AccountProfileActivity.this, "Saving...", true);
                        break;
                }
                break;
            case APIHelper.FINISHED:
                switch(requestCode) {
                    case APIHelper.GET_AGENT:
                        result = resultData.getString("result");

                        Gson g = app.gson;
                        // The FINISHED reply carries the raw JSON under "result". It is parsed
                        // into SimpleAccountJSON and needs both success and a non-null account.
                        SimpleAccountJSON jo = g.fromJson(result, SimpleAccountJSON.class);
                        if (jo.success && jo.account != null) {
                            this.email = jo.account.email;
                            Log.d("MYLOG", jo.account.email);

                            // Set before updateView so the content panel replaces the loading
                            // panel.
                            haveAgentData = true;
                            updateView();
                        } else {
                            Toast.makeText(AccountProfileActivity.this, jo.message, Toast.LENGTH_LONG).show();
                        }

                        safe_dismiss(dialog);
                        break;
                    case APIHelper.SAVE_AGENT:
                        result = resultData.getString("result");
                        SimpleUserJSON suo = app.gson.fromJson(result, SimpleUserJSON.class);
                        if (suo.success && suo.user != null) {
                            this.email = suo.user.email;
                            // When the server reports the password changed, the stored PW
                            // preference is overwritten with the new password still in the field.
                            if (suo.passwordChanged) {
                                String pw = etNewPassword.getText().toString();
                                if (pw != null)
                                    EAPref.setStringPreference(AccountProfileActivity.this, "PW", pw);
                            }

                            haveAgentData = true;
                            Toast.makeText(AccountProfileActivity.this, "Account information saved", Toast.LENGTH_LONG).show();
                            // The activity closes after a successful save, so the view is not
                            // refreshed with the returned email.
                            finish();
                        } else {
                            Toast.makeText(AccountProfileActivity.this, suo.message, Toast.LENGTH_LONG).show();
                        }

                        safe_dismiss(dialog);
                        break;
                }
                break;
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
        // Only the first resume with no data triggers a fetch. Later resumes just redraw from the
        // fields already held.
        if (!haveAgentData) {
            getAgent(null);
        }
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
