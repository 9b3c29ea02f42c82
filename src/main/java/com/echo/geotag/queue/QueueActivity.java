/*
 * Drives the sync queue screen: two action-bar tabs (surveys and sales) host list fragments, and
 * the selected tab decides which kind of record is synced or archived. A run starts in runQueue,
 * which sets the shared app.queue_running flag and calls syncNextItem; itemSync posts one item to
 * the API service, and onReceiveResult handles that reply and calls runNext to move on. The loop
 * repeats until no syncable item is left, then hands over to the blob upload queue. While the flag
 * is set, tab changes, menu actions and Back are refused so the page being synced cannot change
 * mid-run.
 */
package com.echo.geotag.queue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.echo.geotag.App;
import com.echo.geotag.EAPref;
import com.echo.geotag.R;
import com.echo.geotag.activityReport.ActivityReportListActivity;
import com.echo.geotag.adapters.SurveyListAdapter;
import com.echo.geotag.helpers.APIHelper;
import com.echo.geotag.helpers.APIResultReceiver;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.interfaces.BasicCallbackInterface;
import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.Sale;
import com.echo.geotag.objects.Syncable;
import com.echo.geotag.responses.ItemSyncJSON;
import com.echo.geotag.sales.SaleActivity;
import com.echo.geotag.surveys.SurveyEntryActivity;

public class QueueActivity extends AppCompatActivity implements APIResultReceiver.Receiver {

	App app;
	ProgressDialog dialog;

	public SurveyListAdapter adapter;

	public ActionBar actionBar;

	final int PAGE_SURVEYS = 1;
	final int PAGE_SALES = 2;
	/**
	 * Written only by TabListener.onTabSelected; fetchNextItemToSync and archiveSynced read it to
	 * choose between ClientSurvey and Sale records.
	 */
	int current_page = PAGE_SURVEYS;
	public FragmentManager fm;

	/**
	 * The item whose request is in flight; onReceiveResult writes its outcome and sets it to null
	 * after a success, so a late reply with no item only skips the per-item updates.
	 */
	private Syncable current_item;
	public APIResultReceiver mReceiver;
	private Context mContext;
	/**
	 * Tab position saved when a run starts; while app.queue_running is true, onTabSelected sends
	 * the user back to this tab.
	 */
	int initialTabIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate adds content; this one backs the
		// spinner toggled by setProgressBarIndeterminateVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		app = App.getInstance();
		mContext = getApplicationContext();
		fm = getSupportFragmentManager();

		// The Handler is created on the main thread in onCreate, so service results reach
		// onReceiveResult on the UI thread.
		mReceiver = new APIResultReceiver(new Handler(), this);
		mReceiver.setReceiver(this);

		// Tabs are built only on first creation; after a recreate, actionBar stays null, which
		// runQueue checks before reading the selected tab.
		if (savedInstanceState == null) {

			actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayHomeAsUpEnabled(true);

			ActionBar.Tab tab = createTab(R.drawable.tab_surveys);
			tab.setTabListener(new TabListener<QueueEntriesFragment>(this,
					"surveys", QueueEntriesFragment.class));

			actionBar.addTab(tab);

			tab = createTab(R.drawable.tab_sales);
			tab.setTabListener(new TabListener<QueueSalesFragment>(this,
					"sales", QueueSalesFragment.class));

			actionBar.addTab(tab);

			Intent i = getIntent();
			// Optional tab index from the caller; -1 (absent) keeps the first tab, which addTab
			// selects by default.
			int selTab = i.getIntExtra("GotoTab", -1);
			if (selTab != -1) {
				actionBar.selectTab(actionBar.getTabAt(selTab));
			}
		}

	}

	public void updateView() {

	}

	public ActionBar.Tab createTab(int resId) {
		ActionBar.Tab tab = actionBar.newTab();
		tab.setIcon(resId);
		return tab;
	}

	public void archiveSynced() {
		// Archives synced records of the visible tab only, for the signed-in account.
		if (current_page == PAGE_SURVEYS) {
			ClientSurvey.archiveSynced(this, EAPref.auth_account);
		} else if (current_page == PAGE_SALES) {
			Sale.archiveSynced(this, EAPref.auth_account);
		}

	}

	public void runQueue() {
		if (actionBar != null) {
			// Saved before the run starts so onTabSelected knows which tab the run belongs to.
			initialTabIndex = actionBar.getSelectedTab().getPosition();
		}
		// Ignores a second start while a run is active, so only one item is ever in flight from
		// this screen.
		if (!app.queue_running) {
			app.queue_running = true;
			QueueActivity.this
					.setProgressBarIndeterminateVisibility(true);
			RemoteLogger.log("Running queue.");
			syncNextItem();
		}

	}
	
	public void syncNextItem() {
		// One step of the run loop: onReceiveResult comes back here through runNext after each
		// successful item.
		Syncable next_item = fetchNextItemToSync();
		if (next_item != null) {
			RemoteLogger.log("syncing item " + next_item.getID());
			itemSync(next_item);
		} else {
			// Queue drained: the spinner is hidden and media blobs upload next; app.queue_running
			// is not changed here.
			QueueActivity.this.setProgressBarIndeterminateVisibility(false);
			app.runBlobUploadQueue();
		}
		
	}

	public Syncable fetchNextItemToSync() {

		Syncable next_obj = null;
		if (current_page == PAGE_SURVEYS) {
			next_obj = ClientSurvey.getNextSyncable(this, EAPref.auth_account);

		} else if (current_page == PAGE_SALES) {
			next_obj = Sale.getNextSyncable(this, EAPref.auth_account);

		}

		return next_obj;
	}

	public void itemSync(Syncable item) {
		itemSync(item, false);
	}

	/**
	 * An item that is not syncable is rejected unless it is forced, its status is ST_SYNCING and
	 * the API is idle; for example a forced ST_SYNCING item with api.busy false is sent, while the
	 * same item unforced is marked with an error.
	 */
	public void itemSync(Syncable item, boolean forceSync) {

		// a forced sync is only allowed for items whose status is 3
		if (item.isSyncable() == false
				&& (forceSync == false || item.status != Syncable.ST_SYNCING || app.api.busy)) {
			item.setSyncError("Unknown problem syncing");
			item.SaveToDB(this);
		} else {

			current_item = item;
			
			Intent task = app.api.createAPIServiceIntent(this, APIHelper.SYNC_ITEM,
					"/api/v2/agent/sync_item", current_item.getAPIParams(this), current_item.getAPIVals(this, app), mReceiver, "POST");
			
			// When no intent is built, nothing is sent and no result callback follows.
			if (task != null) {
				
				// Any status other than ST_UNSYNCED means this item was tried before, hence the
				// retry notice.
				if (item.status != Syncable.ST_UNSYNCED) {
					Toast.makeText(this, "Retrying...", Toast.LENGTH_SHORT).show();
				}
				
				startService(task);
			}
		}

	}

	public void itemSyncInfo(Syncable item) {

		if (item != null) {

			String title, msg;

			// Checks run in this order, so an item with a sync error reports the error even if
			// another check would also match.
			if (item.syncError()) {
				title = "Sync Error";
				msg = "There was a problem syncing this item: "
						+ item.sync_error + ". Sync again to re-try.";
			} else if (item.isSyncable()) {
				title = "Ready for Sync";
				msg = "This item is ready for sync. Choose sync or run queue to begin syncing.";

			} else if (item.isSynced()) {
				title = "Sync Complete";
				msg = "This item has been successfully synced to Echo.";
			} else if (item.waitingForMedia()) {
				title = "Waiting for media";
				msg = "The sync is not complete as media for this case has not been synced";
			} else {
				title = "Unknown";
				msg = "Unknown status";
			}

			Util.showDialog(this, title, msg);
		}

	}

	public void itemDelete(Syncable item) {

		String title, message, positiveText;
		final boolean hasPendingMedia;
		// status 7: the item still has media waiting to be synced
		if (item.status == Syncable.ST_WAITING_FOR_MEDIA) {
			hasPendingMedia = true;
		} else {
			hasPendingMedia = false;
		}

		// With pending media the dialog only informs; its OK button is ignored by the callback
		// below.
		if (hasPendingMedia) {
			title = "Cannot delete case";
			message = "This case has pending media that has not been synced";
			positiveText = "OK";
		} else {
			title = "Delete Case?";
			message = "This cannot be undone.";
			positiveText = "Delete";
		}

		Util.showDialogWithCallback(this, title, message, positiveText,
				new BasicCallbackInterface() {

					@Override
					public void onPositiveClick(int id) {
						// Deletes through the application context saved in onCreate.
						if (!hasPendingMedia)
							item.Delete(mContext);
					}

				});
	}

	public void itemEdit(Syncable item) {

		Intent i = null;

		// Sales open by id, surveys by survey key plus case key; any other Syncable type opens
		// nothing.
		if (item instanceof Sale) {
			i = new Intent(this, SaleActivity.class);
			i.putExtra("sid", ((Sale) item).id);
		} else if (item instanceof ClientSurvey) {
			i = new Intent(this, SurveyEntryActivity.class);
			ClientSurvey cs = (ClientSurvey) item;
			i.putExtra("skey", cs.survey_key);
			i.putExtra("cskey", cs.key);
		}

		if (i != null) {
			startActivity(i);
		}

	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		// Progress state sent by the API service: STARTED, FINISHED or ERROR.
		int status = resultData.getInt("status");

		RemoteLogger.log("current item is: " + current_item);

		// SYNC_ITEM matches the code passed to createAPIServiceIntent in itemSync.
		switch (resultCode) {
		case APIHelper.SYNC_ITEM:

			switch (status) {
			case APIHelper.STARTED:
				if (current_item != null) {
					RemoteLogger.log("Syncing started for: "
							+ current_item.getID());
					// Marking the item ST_SYNCING lets the list offer a forced sync if the run
					// dies before a reply arrives.
					current_item.setStatus(Syncable.ST_SYNCING);
					current_item.SaveToDB(this);
				}
				break;
			case APIHelper.FINISHED:

				String result = resultData.getString("result");
				ItemSyncJSON is = app.gson.fromJson(result,
						ItemSyncJSON.class);
				// The server returns the item's old and new keys; SyncedWithNewID records the new
				// key before the loop moves on.
				if (is.success == true) {

					if (current_item != null) {
						current_item.SyncedWithNewID(this, is.old_key,
								is.new_key);
						current_item = null;
					}

					runNext();
				} else {

					// A duplicate that still carries a key means the server already holds the
					// item, so it is treated like a success and the run continues.
					if (is.duplicate_transaction == true
							&& is.new_key != null) {

						RemoteLogger.log("Duplicate transaction with key "
								+ is.new_key);
						if (current_item != null) {
							current_item.SyncedWithNewID(this, is.old_key,
									is.new_key);
							current_item = null;
						}
						
						runNext();

					} else if (is.duplicate_transaction == true) {
						// A duplicate with no key cannot be matched, so the item gets an error and
						// the run stops.
						RemoteLogger.log("Duplicate transaction without key");

						if (current_item != null) {
							current_item.setSyncError("Please retry later");
							current_item.SaveToDB(this);
						}

						app.queue_running = false;
					} else {
						RemoteLogger.log("Sync error response: " + is.message);
						if (current_item != null) {

							current_item.setSyncError(is.message);
							current_item.SaveToDB(this);
						}
						app.queue_running = false;
					}

				}
				break;
			// Transport failure: the item is flagged for a manual re-sync and the run stops.
			case APIHelper.ERROR:

				RemoteLogger.log("Error in API Task: "
						+ resultData.getString(Intent.EXTRA_TEXT));
				if (current_item != null) {
					current_item
							.setSyncError("Sync error: Internet connect error. Please re-sync");
					current_item.SaveToDB(this);
				}

				app.queue_running = false;

				break;
			}

			break;

		}
		// A run that stopped on an error answer or a transport failure hides its spinner.
		if (!app.queue_running) {
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Continues with the next item while a run is active; otherwise only the blob upload runs.
	 */
	private void runNext() {
		if (app.queue_running == true) {
			syncNextItem();
		} else {
			app.runBlobUploadQueue();
		}
	}

	public class TabListener<T extends Fragment> implements
			ActionBar.TabListener {

		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private Fragment mFragment;

		public TabListener(Activity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

			// During a run, any tab other than the starting one is refused; the dialog's OK
			// reselects the starting tab, and the fragment swap below is skipped.
			if (app.queue_running
					&& tab.getPosition() != initialTabIndex) {
				syncInProgressDialog(new BasicCallbackInterface() {
					@Override
					public void onPositiveClick(int id) {
						actionBar.selectTab(actionBar.getTabAt(initialTabIndex));
					}
					
				});
				 
				return;
			}

			// Builds and commits its own transaction rather than the ft passed in.
			FragmentTransaction ft1 = ((FragmentActivity) mActivity)
					.getSupportFragmentManager().beginTransaction();
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				// First selection creates the fragment and puts it in the activity's content view
				// under the tag; later selections reattach that same instance.
				ft1.replace(android.R.id.content, mFragment, mTag);
			} else {
				// If it exists, simply attach it in order to show it
				ft1.attach(mFragment);
			}

			// Position 1 is the sales tab, every other position the surveys tab; current_page
			// follows so syncs and archives target the shown list.
			if (tab.getPosition() == 1) {
				setTitle("Queue | Sales");
				current_page = PAGE_SALES;
			} else {
				setTitle("Queue | Surveys");
				current_page = PAGE_SURVEYS;
			}
			ft1.commit();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// While a run is active the fragment is left attached, matching onTabSelected, which
			// refuses the switch.
			if (app.queue_running) {
				return;
			}
			if (mFragment != null) {

				FragmentTransaction ft1 = ((FragmentActivity) mActivity)
						.getSupportFragmentManager().beginTransaction();
				// Detach the fragment, because another one is being attached
				ft1.detach(mFragment);
				ft1.commit();
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Usually do nothing.
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mReceiver != null) {
			mReceiver.setReceiver(this);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detached only here, so a run goes on while the activity is paused.
		if (mReceiver != null) {
			mReceiver.setReceiver(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.queue, menu);
		return true;
	}

	/**
	 * With a callback, OK runs it; without one, a plain dialog is shown.
	 */
	public void syncInProgressDialog(BasicCallbackInterface bci) {
		if (bci != null) {
			Util.showDialogWithCallback(this, "Sync already in progress", "Please wait for the current sync to complete", "OK", bci);
		} else {
			Util.showDialog(QueueActivity.this, "Sync already in progress", "Please wait for the current sync to complete");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// During a run every menu item is refused, including Up, so the screen cannot be left or
		// the queue restarted.
		if (app.queue_running) {
			syncInProgressDialog(null);
			return false;
		}

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;
		case R.id.run:

			runQueue();
			return true;
		case R.id.archive:

			archiveSynced();
			return true;

		case R.id.sync_media:
			startActivity(new Intent(this, MediaQueueActivity.class));
			return true;

		case R.id.activity_report:

			startActivity(new Intent(this, ActivityReportListActivity.class));
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back is refused during a run for the same reason as the menu.
		if (app.queue_running) {
			syncInProgressDialog(null);
		} else {
			super.onBackPressed();
		}
	}
}
