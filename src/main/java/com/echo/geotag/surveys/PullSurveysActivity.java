/*
 * Fetches the server's list of active surveys, lets the user pick one, and downloads that survey
 * and its questions into the local database. onCreate asks for the list at once, and the refresh
 * menu item asks again. The API service reports back through onReceiveResult, which sends each
 * operation and status (STARTED, FINISHED, ERROR) to a progress indicator, an error toast or a
 * processing method. A list click stores the chosen key in sel_skey and enables the pull button,
 * and doPull sends that key. A successful pull saves the survey, bulk-inserts its questions under
 * the survey's key, sets RESULT_OK and closes the activity.
 */
package com.echo.geotag.surveys;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.EAProvider;
import com.echo.geotag.R;
import com.echo.geotag.activityReport.SurveyNameCache;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.objects.Survey;
import com.echo.geotag.responses.SurveyJSON;
import com.echo.geotag.responses.SurveyListJSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing APIResultReceiver.Receiver lets mReceiver deliver each service status and result to
 * onReceiveResult on the handler created in onCreate.
 */
public class PullSurveysActivity extends AppCompatActivity implements APIResultReceiver.Receiver {
    public ListView lvSurveys;
    private Button btnPull;

    private TextView tvEmpty;	// shown by the list view when there are no surveys

    private Context mContext;
    public ArrayAdapter<Survey> adapter;
    public APIResultReceiver mReceiver;
    public ActionBar actionBar;

    App app;	// reference to application
    ProgressDialog dialog;
    /**
     * Key of the survey last clicked. It stays null until a click yields a non-null item, and
     * doPull sends nothing while it is null.
     */
    private String sel_skey;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // before setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pull);

        mContext = this.getApplicationContext();
        app = App.getInstance();

        // create result receiver for receiving data from the API service
        mReceiver = new APIResultReceiver(new Handler(), this);
        // onResume sets this again and onDestroy clears it, so results reach this activity for its
        // whole lifetime.
        mReceiver.setReceiver(this);

        // create and setup actionBar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        EAPref.loadPreferences(app);

        lvSurveys = (ListView) findViewById(R.id.lvSurveys);
        btnPull = (Button) findViewById(R.id.btnPull);

        // save text view that will be displayed if there are no surveys
        tvEmpty = (TextView) findViewById(android.R.id.empty);

        btnPull.setEnabled(false);	//until we have a selected survey

        // no list yet; it is set once the survey list arrives
        adapter = null;
        // The list starts with no adapter; setUpSurveyList attaches a new one each time a
        // non-empty list arrives.
        lvSurveys.setAdapter(adapter);

        // tvEmpty is shown while the list has no rows; processSurveyList changes its text when the
        // server returns zero surveys.
        lvSurveys.setEmptyView(tvEmpty);
        lvSurveys.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // remember the selected survey and allow pulling it
        lvSurveys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // adapter is set by the time a row can be clicked, because rows exist only after
                // setUpSurveyList.
                Survey s = adapter.getItem(position);
                if (s != null) {
                    sel_skey = s.key;
                }
                // The button is enabled even if the item is null; doPull still checks sel_skey
                // before sending.
                btnPull.setEnabled(true);
                btnPull.setVisibility(View.VISIBLE);
            }
        });

        doGetList();
    }

    public void doGetList(){
        //get the latest survey list for selection of survey to download
        Intent i = app.api.createAPIServiceIntent(this, APIHelper.SURVEY_LIST, "/api/surveys/active",
                new String[]{}, new String[]{}, mReceiver, "POST");

        // Only a non-null intent is started, so no request and no STARTED status follow a null
        // intent.
        if(i != null) {
            startService(i);
        }
    }

    public void doPull(View v){
        if(sel_skey != null){
            // The chosen key goes as the single "skey" parameter. The answer returns as
            // GET_SURVEY.
            Intent i = app.api.createAPIServiceIntent(this, APIHelper.GET_SURVEY, "/api/surveys/pull",
                    new String[]{"skey"}, new String[]{sel_skey}, mReceiver, "POST");

            if(i != null) {
                startService(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        mReceiver.setReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached only here, so a list or survey that arrives while the activity is paused is
        // still shown or saved.
        mReceiver.setReceiver(null);
    }

    public void updateView(){

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pull, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.refresh:
                doGetList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //receive status messages from services
    @Override
    public void onReceiveResult(int operation, Bundle resultData) {
        // operation says which request answered, and status says how far it got. Statuses not
        // handled below are ignored.
        int status = resultData.getInt("status");
        switch(operation){
            case APIHelper.SURVEY_LIST:
                switch(status) {
                    case APIHelper.FINISHED:
                        processSurveyList(resultData);
                        break;
                    case APIHelper.ERROR:
                        Log.d("MYLOG", "Error in API Task: " +
                                resultData.getString(Intent.EXTRA_TEXT));
                        setProgressBarIndeterminateVisibility(false);
                        Toast.makeText(this, "Connection Error: " + resultData.getString(Intent.EXTRA_TEXT), Toast.LENGTH_LONG).show();
                        break;
                    case APIHelper.STARTED:
                        // STARTED is the last case, so falling out of the inner switch needs no
                        // break.
                        setProgressBarIndeterminateVisibility(true);
                }
                break;
            case APIHelper.GET_SURVEY:
                switch(status) {
                    case APIHelper.FINISHED:
                        processSurvey(resultData);
                        break;
                    case APIHelper.ERROR:
                        Log.d("MYLOG", "Error in API Task: " +
                                resultData.getString(Intent.EXTRA_TEXT));
                        // An ERROR can arrive before any STARTED has opened a dialog, so dialog
                        // may still be null.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(this, "Connection Error: " + resultData.getString(Intent.EXTRA_TEXT), Toast.LENGTH_LONG).show();
                        break;
                    case APIHelper.STARTED:
                        // A new dialog is opened for each STARTED and kept so that FINISHED or
                        // ERROR can dismiss it.
                        dialog = app.api.openProgDialog(this, "Pulling survey...", true);
                }
        }
    }

    private void processSurvey(Bundle resultData){
        String json_str = resultData.getString("result");
        SurveyJSON result = app.gson.fromJson(json_str, SurveyJSON.class);

        // On failure the server's message is shown and the activity stays open, so another survey
        // can be tried.
        if(result.success){
            addToDownloadedList(result);
        }else{
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
        }
        // This still runs after addToDownloadedList calls finish, because finish does not end the
        // method early.
        if(dialog!=null){
            dialog.dismiss();
        }
    }

    private void addToDownloadedList(SurveyJSON result){
        // save the survey to the database
        result.survey.SaveToDB(this);
        // save the questions to the database
        List<ContentValues> valueList = new ArrayList<>();
        // The empty array only fixes the element type. toArray allocates a new array of the list's
        // size, so three questions give a ContentValues array of length 3.
        ContentValues[] values = {};
        for (int i = 0; i < result.sqs.size(); i++) {
            valueList.add(result.sqs.get(i).getValues());
        }
        // Appending the survey key to QUESTION_IN_SURVEY_URI files every question under the survey
        // just saved.
        getContentResolver().bulkInsert(
                Uri.withAppendedPath(
                        EAProvider.QUESTION_IN_SURVEY_URI, result.survey.key),
                valueList.toArray(values)
        );

        // The caller gets RESULT_OK only after the survey and its questions have been written.
        setResult(RESULT_OK);	// return resulting status to calling activity
        finish();
    }

    private void processSurveyList(Bundle resultData){
        String json_str = resultData.getString("result");
        SurveyListJSON result = app.gson.fromJson(json_str, SurveyListJSON.class);
        // The progress indicator is hidden before success is checked, so it stops on both
        // outcomes.
        setProgressBarIndeterminateVisibility(false);

        if(result.success){
            // An empty list leaves the adapter unchanged and only changes the empty-view text.
            if(result.surveys.size() > 0) {
                setUpSurveyList(result);
                // also cache the survey names
                SurveyNameCache cacher = new SurveyNameCache();
                // Survey names are cached only when the list is non-empty.
                cacher.cacheSurveyNames(result);
            }else{
                tvEmpty.setText(R.string.no_active_surveys);
            }
        }else{
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show();
        }
    }

    //create the survey list. Any previous list will be overwritten
    private void setUpSurveyList(SurveyListJSON result){
        Log.d("MYLOG", "Got " + String.valueOf(result.surveys.size())+ " surveys.");
        // The single-choice row layout and CHOICE_MODE_SINGLE together show one checked survey at
        // a time. Each refresh builds a new adapter that replaces the old list.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, result.surveys);
        lvSurveys.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
