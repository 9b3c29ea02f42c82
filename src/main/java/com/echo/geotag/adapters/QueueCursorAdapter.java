/*
 * Base adapter for sync queue lists. A subclass overrides getItem to turn the current cursor row
 * into a Syncable, and the shared populate fills the syncable_li row with a label, details or
 * error text, a status colour and a status icon level. Each row view carries the item id as its
 * plain tag and the status and error as keyed tags.
 */
package com.echo.geotag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.echo.geotag.App;
import com.echo.geotag.R;
import com.echo.geotag.objects.Syncable;

public class QueueCursorAdapter extends SimpleCursorAdapter {
	App app = App.getInstance();
	public LayoutInflater inflater;
	
	public QueueCursorAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, 0, cur, columns, container);
		inflater = LayoutInflater.from(c);
	}

	/**
	 * Returns null in this class, and populate would then fail on its first field access, so a
	 * subclass must override it.
	 */
	public Syncable getItem(Cursor cursor) {
		return null;
	}
	
	public void populate(Syncable item, View view) {
			TextView tvClient = (TextView) view.findViewById(R.id.h1);
			TextView tvDetails = (TextView) view.findViewById(R.id.h2);
			ImageView ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
			ProgressBar pbStatus = (ProgressBar) view.findViewById(R.id.pbCS);
			
			tvClient.setText(item.toString());
			// A row in error shows its error text in place of the details.
			tvDetails.setText(item.syncError() ? item.sync_error : item.printDetails());
			
			tvClient.setTextColor(item.statusColor());
			tvDetails.setTextColor(item.statusColor());
			
			// The progress bar is hidden for every row here, so status shows only through the icon
			// level.
			pbStatus.setVisibility(View.GONE);
			// The ivStatus image must be a level-list drawable; setLevel picks which of its images
			// is shown.
			LevelListDrawable statusDrawable = (LevelListDrawable) ivStatus.getDrawable();
			statusDrawable.setLevel(item.getStatusLevel());
			
			view.setTag(item.getID());
			view.setTag(R.id.tag_sync_status, item.status);
			view.setTag(R.id.tag_sync_error, item.sync_error);
	}
	
	@Override
	public View newView(Context c, Cursor cursor, ViewGroup p) {
		LayoutInflater li = LayoutInflater.from(c);
		View v = li.inflate(R.layout.syncable_li, p, false);
		
		// getCursor() has already been moved to the row being created, so getItem reads that row.
		Syncable item = getItem(getCursor());
		populate(item, v);
		return v;
		
	}
	
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		Syncable item = getItem(cur);
		populate(item, v);
	}
}
