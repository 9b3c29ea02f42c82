/*
 * Base list fragment for a queue tab: it shows queued records through a cursor adapter and turns a
 * row tap into a contextual action bar with edit, force sync, delete and info actions. Subclasses
 * must set adapter in onCreate and override getItem to load the record for a row's id; each action
 * looks the record up and passes it to the matching QueueActivity method. The tapped row's id is
 * kept in sel_id until the action bar closes. Actions are refused while app.queue_running is set.
 */
package com.echo.geotag.queue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.R;
import com.echo.geotag.adapters.QueueCursorAdapter;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.objects.Syncable;

public class QueueFragment extends Fragment	 {
	
	
	App app;
	/**
	 * Id of the tapped row, taken from the row view's tag; cleared when the action bar closes.
	 */
	public String sel_id;
	public QueueCursorAdapter adapter;
	public ListView lv;
	Cursor cursor;
	public Activity activity;
	public ActionMode mActionMode;
	
	public AlertDialog dialog;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = App.getInstance();
		// Loads stored preferences, including EAPref.auth_account, which subclass loaders read.
		EAPref.loadPreferences(app);
		
		activity = QueueFragment.this.getActivity();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		View v = inflater.inflate(R.layout.queue, container, false);

		lv = (ListView) v.findViewById(R.id.lv);
		
		// adapter must already be set by the subclass's onCreate, which runs before onCreateView.
		lv.setAdapter(adapter);
		
		TextView emptyView = ((TextView) container.findViewById(android.R.id.empty));
		lv.setEmptyView(emptyView);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				// The action bar is started once; later taps reuse it and only change sel_id and
				// item visibility.
				if (mActionMode == null) {
					mActionMode = ((AppCompatActivity) getActivity())
							.startSupportActionMode(mActionModeCallback);
				}
				v.setSelected(true);
				sel_id = (String) v.getTag();

				final Menu menu = mActionMode.getMenu();
				
				Syncable item = getItem(sel_id);

				// A null item (the base getItem always returns null) leaves the menu as inflated.
				if (item != null) {
					// Not syncable: editing is hidden and force sync appears only for ST_SYNCING,
					// the one status itemSync accepts a forced sync for.
					if (sel_id != null && !item.isSyncable()) {
						
						// item cannot be edited
						menu.findItem(R.id.i_edit).setVisible(false);

						if (item.status == Syncable.ST_SYNCING) {
							
							// force sync when status showed 'started' in previous sync
							menu.findItem(R.id.i_force_sync).setVisible(true);
						} else {
							menu.findItem(R.id.i_force_sync).setVisible(false);
						}
						
					} else {

						// Syncable: editing is shown and force sync appears only for
						// ST_SYNC_ERROR.
						boolean forceSyncVisibility = item.status == Syncable.ST_SYNC_ERROR;
						menu.findItem(R.id.i_edit).setVisible(true);
						menu.findItem(R.id.i_force_sync).setVisible(
								forceSyncVisibility);
					}

				}

			}

		});
		
		
		return v;
	}
	
	
	/**
	 * Sets app.queue_running before the sync, so a successful reply lets runNext go on through the
	 * rest of the tab's queue.
	 */
	public void forceSingleSync(String id) {
		Syncable item = getItem(id);
		
		if (item != null) {
			RemoteLogger.log("forceSingleSync(" + id + ")");
			app.queue_running = true;
			((QueueActivity)activity).itemSync(item, true);
			
		}
	}
	
	public void showSyncInfo(String id) {
		Syncable item = getItem(id);
		
		if (item != null) {
			RemoteLogger.log("showSyncInfo(" + id + ")");
			((QueueActivity)activity).itemSyncInfo(item);
			
		}
	}
	
	public void deleteItem(String id) {
		Syncable item = getItem(id);
		
		if (item != null) {
			RemoteLogger.log("deleteItem(" + id + ")");
			((QueueActivity)activity).itemDelete(item);
			
		}
	}
	
	public void editItem(String id) {
		Syncable item = getItem(id);
		
		if (item != null) {
			RemoteLogger.log("editItem(" + id + ")");
			((QueueActivity)activity).itemEdit(item);
			
		}
	}
	
	/**
	 * Returns null here, so every action does nothing unless a subclass overrides it.
	 */
	public Syncable getItem(String id) {
		return null;
	}
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.queue_context, menu);

			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			// Refuses every action while a run is active and leaves the bar open.
			if (app.queue_running) {
				((QueueActivity)activity).syncInProgressDialog(null);
				return false;
			}
			
			switch (item.getItemId()) {
			
			case R.id.i_force_sync:
				
				if (sel_id != null) {
					
					forceSingleSync(sel_id);
				}
				
				mode.finish(); // Action picked, so close the CAB
				return true;
				
			case R.id.i_edit:
				if (sel_id != null) {
					
					editItem(sel_id);
					
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
				
			case R.id.i_delete:
				if (sel_id != null) {
					
					deleteItem(sel_id);
				}
				mode.finish(); // Action picked, so close the CAB
				return true;
				
			// Unlike the other actions, info leaves the contextual bar open.
			case R.id.i_info:
				if (sel_id != null) {
					
					showSyncInfo(sel_id);
				}
				return true;
				
			default:
				return false;
			}
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the selection so the next tap starts a fresh action bar.
			mActionMode = null;
			sel_id = null;
			lv.clearChoices();
			for (int i = 0; i < lv.getCount(); i++) {
				lv.setItemChecked(i, false);
			}
			
			// Posted so the choice mode resets after the unchecking above has been handled.
			lv.post(new Runnable() {
				@Override
				public void run() {
					lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
				}
			});
			
		}
	};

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

	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		  inflater.inflate(R.menu.queue, menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// Consumes run without acting; the run itself starts from QueueActivity's menu handler.
		case R.id.run:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	

}
