package com.echo.geotag.queue;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.adapters.CSQueueCursorAdapter;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.Syncable;

/**
 * Surveys tab of the queue. Rows come from ClientSurvey.getQueue through a loader, and ids resolve
 * to ClientSurvey records.
 */
public class QueueEntriesFragment extends QueueFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id, unique within this fragment's loader manager.
	 */
	private static final int CS_QUEUE_LIST_LOADER = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = App.getInstance();

		getLoaderManager().initLoader(CS_QUEUE_LIST_LOADER, null, this);

		adapter = new CSQueueCursorAdapter(app.getApplicationContext(), null, new String[0], new int[0]);
	}

	@Override
	public Syncable getItem(String id) {
		return ClientSurvey.GetByKey(activity, id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle("Queue | Surveys");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ClientSurvey.getQueue(getActivity(), EAPref.auth_account);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
