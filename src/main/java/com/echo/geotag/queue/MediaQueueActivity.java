/*
 * Lists survey responses whose media are queued for upload. A loader from
 * ClientSurveyResponse.getQueue feeds a MediaQueueListAdapter, and each finished load swaps its
 * cursor into the adapter. A tap on a row tagged with the error status shows a hint. A long press
 * clears that row's error by resetting its BlobNeedsSave value to unsynced through the blob-queue
 * URI. The run menu item asks App to process the upload queue.
 */
package com.echo.geotag.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.echo.geotag.App;
import com.echo.geotag.EAProvider;
import com.echo.geotag.R;
import com.echo.geotag.adapters.MediaQueueListAdapter;
import com.echo.geotag.objects.ClientSurveyResponse;
import com.echo.geotag.objects.Survey;

public class MediaQueueActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    public ActionBar actionBar;
    public ListView lvMedia;
    public MediaQueueListAdapter adapter;
    App app;
    private Context mContext;
    private Survey survey = null;


    /**
     * Id under which this activity registers its single queue loader.
     */
    private static final int QUEUED_MEDIA_LOADER = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_queue);

        app = App.getInstance();

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mContext = getApplicationContext();

        getSupportLoaderManager().initLoader(QUEUED_MEDIA_LOADER, null, this);
        lvMedia = (ListView) findViewById(R.id.lvMedia);
        // Starts with no cursor and empty from/to mappings; rows appear once onLoadFinished swaps
        // in the loaded cursor.
        adapter = new MediaQueueListAdapter(this, null, new String[] {}, new int[]{});

        lvMedia.setAdapter(adapter);
        // The android.R.id.empty view is shown while the adapter has no rows.
        lvMedia.setEmptyView(findViewById(android.R.id.empty));

        lvMedia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long lng) {
                // Each row view carries its save status under R.id.tag_sync_status; the cast
                // unboxes that tag into an int.
                int status = (int) v.getTag(R.id.tag_sync_status);

                if(status == ClientSurveyResponse.SAVE_STATUS_ERROR){
                    Toast.makeText(mContext, "Long click to clear error to enable re-try.", Toast.LENGTH_LONG).show();
                }
            }
        });

        lvMedia.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long lng) {

                // The row's plain tag holds the response id; a null tag means there is nothing to
                // clear.
                String responseId = (String) v.getTag();
                if(responseId != null){
                    clearErrors(responseId);
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * Loads the response by id and, if it exists, sets BlobNeedsSave to SAVE_STATUS_UNSYNCED
     * through the blob-queue URI, which the toast reports as allowing a retry. An unknown id
     * changes nothing and shows no message.
     */
    public void clearErrors(String recid) {
        ClientSurveyResponse r = ClientSurveyResponse.Get(this, recid);

        if(r != null){
            ContentValues values = new ContentValues();
            values.put("BlobNeedsSave", ClientSurveyResponse.SAVE_STATUS_UNSYNCED);
            r.UpdateResponse(this, values, EAProvider.CLIENTSURVEYRESPONSES_BLOB_QUEUE_URI);

            Toast.makeText(this.mContext, "Upload error cleared. You can now retry upload.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only one loader is registered, so the id is not checked.
        return ClientSurveyResponse.getQueue(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the previous cursor, which stays owned by the loader.
        adapter.swapCursor(data);
        lvMedia.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
        // Drops the adapter's cursor reference before the loader closes that cursor.
        adapter.swapCursor(null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.media_queue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){

            case R.id.run:
                // Starts the queued blob upload in App and consumes the menu event.
                this.app.runBlobUploadQueue();
                return true;
            case android.R.id.home:
                // Up navigation simply finishes this activity.
                finish();
                return true;
            default:

        }

        return super.onOptionsItemSelected(item);
    }
}
