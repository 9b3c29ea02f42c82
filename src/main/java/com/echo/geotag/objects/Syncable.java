/*
 * Shared base for locally stored records that sync to a server. A single integer status holds one
 * of the ST_ constants, and the predicates, labels, colors and sync levels are all derived from
 * it. The record also carries a location and a cached copy of its client's id, summary and phone,
 * which setClient updates and getClient resolves back to a Client. Both SyncedWithNewID overloads
 * return ContentValues holding only COL_LSTATUS, for the caller to write. In this class the
 * persistence and API methods return null or false, or do nothing.
 */
package com.echo.geotag.objects;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;

import com.echo.geotag.App;
import com.echo.geotag.Constants;

public class Syncable {

	/**
	 * Cached client fields; only setClient changes them here, and client_summary keeps the result
	 * of c.summarize() from that call.
	 */
	public String client_id;
	public String client_summary;
	public String client_phone;
	public String sync_error;
	public double lat;
	public double lon;
	public int status;

	/**
	 * Status codes stored in COL_LSTATUS; ST_ARCHIVED has no case in printStatus, statusColor or
	 * getStatusLevel and falls to their defaults.
	 */
	public static final int ST_INCOMPLETE = 1;
	public static final int ST_UNSYNCED = 2;
	public static final int ST_SYNCING = 3;
	public static final int ST_SYNC_ERROR = 4;
	public static final int ST_SYNCED = 5;
	public static final int ST_ARCHIVED = 6;
    public static final int ST_WAITING_FOR_MEDIA = 7;

	/**
	 * Marks this object as synced and returns only the new local status for the caller to write.
	 * old_id and new_id are not used here.
	 */
	public ContentValues SyncedWithNewID(Activity a, String old_id, String new_id) {
		// Changes the object's own status as well, unlike the overload below.
		this.status = ST_SYNCED;
        ContentValues values = new ContentValues();

        values.put(Syncable.COL_LSTATUS, this.status);

        return values;
    }

    /**
     * Leaves this.status unchanged and only returns next_status to be written, so the in-memory
     * object and the stored row can differ until the row is reloaded.
     */
    public ContentValues SyncedWithNewID(Activity a, String old_id, String new_id, int next_status) {
        ContentValues values = new ContentValues();
        values.put(Syncable.COL_LSTATUS, next_status);

        return values;
    }

	/**
	 * Records the message and sets the status so that syncError and isSyncable report true;
	 * nothing is written to the database here.
	 */
	public void setSyncError(String error_msg) {
		this.sync_error = error_msg;
		this.status = ST_SYNC_ERROR;
	}

	// Returns true if the client id, summary or phone changed; clearing the client always returns true.
	public boolean setClient(Client c) {
		// new_data starts true and is lowered only when the phone matches. For example, the same
		// id, summary and phone give false; a new id with the same phone gives true through
		// client_changed; a new phone alone gives true.
		boolean new_data = true;
		if(c == null) {
			this.client_id = null;
			this.client_summary = null;
			this.client_phone = null;
		} else {
			boolean client_changed = false;
			if(this.client_id == null || !this.client_id.equals(c.id)) {
				this.client_id = c.id;
				client_changed = true;
			}
			// summarize() is called once for the comparison and again for the assignment.
			if(this.client_summary == null || !this.client_summary.equals(c.summarize())) {
				this.client_summary = c.summarize();
				client_changed = true;
			}
			if(this.client_phone == null || !this.client_phone.equals(c.phone)) {
				this.client_phone = c.phone;
			} else {
				new_data = client_changed;
			}
		}

		return new_data;

	}

	public void setStatus(int set_status) {
		this.status = set_status;
	}

	/**
	 * Column names for the shared fields; COL_LSTATUS is the only one this class writes.
	 */
	public static final String COL_LSTATUS = "LocalStatus";
	public static final String COL_LAT = "ItemLat";
	public static final String COL_LON = "ItemLon";
	public static final String COL_CLIENT_ID = "ClientID";
	public static final String COL_CLIENT_SUMM = "ClientSumm";
	public static final String COL_CLIENT_PHONE = "ClientPhone";
	public static final String COL_SYNC_ERROR = "ItemSyncError"; 

	public boolean syncError(){
		return (this.status == Syncable.ST_SYNC_ERROR);
	}

	/**
	 * True when either the id or the phone is set, so a client known only by phone counts as set
	 * while getClient still returns null.
	 */
	public boolean isClientSet() {
		return !(this.client_id == null && this.client_phone == null);
	}

	/**
	 * Fetches a fresh Client by the cached id; without an id it returns null and makes no query.
	 */
	public Client getClient(Context c) {
		if(this.client_id != null) {
			return Client.GetByID(c, this.client_id);
		} else {
			return null;
		}

	}

	public static Syncable getNextSyncable(Activity a, String set_ent_id){
		return null;
	}

	public void SaveToDB(Activity a){
	}

	public String[] getAPIParams(Activity a){
		return null;
	}

	public String[] getAPIVals(Activity a, App app){
		return null;
	}

	public String getID(){
		return null;
	}

	public boolean Delete(Context c){
		return false;
	}

	public String printCreateDate(){
		return null;
	}

	public String printDetails(){
		return null;
	}

	/**
	 * Eligible for a sync attempt when unsynced or after an earlier failure; syncing,
	 * waiting-for-media and synced records are excluded.
	 */
	public boolean isSyncable(){
		return status == ST_UNSYNCED || status == ST_SYNC_ERROR;
	}

	/**
	 * Treats only the ready-to-sync state as complete, so a record that has errored or synced
	 * reports false.
	 */
	public boolean isComplete(){
		return status == ST_UNSYNCED;
	}

	public boolean isSynced(){
		return status == ST_SYNCED;
	}

    public boolean waitingForMedia(){
        return status == ST_WAITING_FOR_MEDIA;
    }

	/**
	 * Maps status to the Constants sync levels; ST_INCOMPLETE, ST_ARCHIVED and any unknown value
	 * all map to SYNC_LEVEL_UNSYNCABLE.
	 */
	public int getStatusLevel(){
		switch(this.status){
            case Syncable.ST_UNSYNCED:
                return Constants.SYNC_LEVEL_SYNCABLE;
            case Syncable.ST_SYNCING:
                return Constants.SYNC_LEVEL_SYNCING;
            case Syncable.ST_SYNC_ERROR:
                return Constants.SYNC_LEVEL_SYNC_ERROR;
            case Syncable.ST_SYNCED:
                return Constants.SYNC_LEVEL_SYNCED;
            case Syncable.ST_WAITING_FOR_MEDIA:
                return Constants.SYNC_LEVEL_WAITING_FOR_MEDIA;
            default:
                return Constants.SYNC_LEVEL_UNSYNCABLE;
        }
    }



    public String printClientSummary(){
    	if(this.client_summary != null){
    		return this.client_summary;
    	} else {
    		return "Unknown Client";
    	}
    }

    public String printStatus(){
    	switch(this.status){
            case Syncable.ST_INCOMPLETE:
                return "Incomplete";
            case Syncable.ST_UNSYNCED:
                return "Unsynced";
            case Syncable.ST_SYNCING:
                return "Syncing";
            case Syncable.ST_SYNC_ERROR:
                return "Sync Error";
            case Syncable.ST_SYNCED:
                return "Synced";
            case Syncable.ST_WAITING_FOR_MEDIA:
                return "Waiting for Media to be uploaded";
            default:
                return "Unknown Status";
        }
    }

    /**
     * ST_INCOMPLETE and ST_WAITING_FOR_MEDIA share one color, and unknown values return
     * Color.BLACK.
     */
    public int statusColor(){
        switch(this.status){
            case Syncable.ST_INCOMPLETE:
                return Color.parseColor("#DE7E27");
            case Syncable.ST_UNSYNCED:
                return Color.parseColor("#53AC68");
            case Syncable.ST_SYNCING:
                return Color.parseColor("#CCCCCC");
            case Syncable.ST_SYNC_ERROR:
                return Color.parseColor("#FF0000");
            case Syncable.ST_SYNCED:
                return Color.parseColor("#333333");
            case Syncable.ST_WAITING_FOR_MEDIA:
                return Color.parseColor("#DE7E27");
            default:
                return Color.BLACK;
        }
    }

}
