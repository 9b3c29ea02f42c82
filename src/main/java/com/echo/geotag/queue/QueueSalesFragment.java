/*
 * Sales tab of the queue screen: a loader queries queued sales for the signed-in account, and the
 * loaded cursor is swapped into a QueueCursorAdapter that turns each row into a Sale. getItem
 * loads a Sale by id so the base fragment's actions work on sales.
 */
package com.echo.geotag.queue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.adapters.QueueCursorAdapter;
import com.echo.geotag.objects.Sale;
import com.echo.geotag.objects.Syncable;

public class QueueSalesFragment extends QueueFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int SALE_QUEUE_LIST_LOADER = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first: it loads preferences and sets activity, which onCreateLoader and getItem
		// use.
		super.onCreate(savedInstanceState);

		app = App.getInstance();

		getLoaderManager().initLoader(SALE_QUEUE_LIST_LOADER, null, this);

		// Starts with no cursor; onLoadFinished swaps in the loaded one.
		adapter = new SaleQueueCursorAdapter(app.getApplicationContext(),
		// cursor
				null,
				// no column mapping
				new String[0], new int[0]);
	}
	
	@Override
	public Syncable getItem(String id) {
		// Looks the sale up by the row id held in sel_id.
		return Sale.GetById(activity, id);
	}
	
	public class SaleQueueCursorAdapter extends QueueCursorAdapter {
		
		public SaleQueueCursorAdapter(Context context, Cursor c, String[] from,
				int[] to) {
			super(context, c, from, to);
		}
		
		@Override
		public Syncable getItem(Cursor c) {
			return Sale.FromCursor(c);
		}
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getActivity().setTitle("Queue | Sales");

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queued sales for the account loaded from preferences in QueueFragment.onCreate.
		return Sale.getQueue(getActivity(), EAPref.auth_account);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor by giving the adapter none.
		adapter.swapCursor(null);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
