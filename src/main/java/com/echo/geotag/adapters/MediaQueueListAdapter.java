/*
 * Binds survey response rows from a cursor into the question_li layout, showing the response text
 * and its sync status. Each row view is tagged with the sync status under a key and with the
 * response id as its plain tag.
 */
package com.echo.geotag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.echo.geotag.App;
import com.echo.geotag.R;
import com.echo.geotag.objects.ClientSurveyResponse;

public class MediaQueueListAdapter extends SimpleCursorAdapter {
	int[] colors = new int[] { 0x222222, 0x000000 };
	App app = App.getInstance();
	public LayoutInflater inflater;
	
	public MediaQueueListAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, 0, cur, columns, container);
		inflater = LayoutInflater.from(c);
	}

	public void populate(Cursor cursor, View view) {
		ClientSurveyResponse item = ClientSurveyResponse.FromCursor(cursor, null);
		TextView tvResponse = (TextView) view.findViewById(R.id.h1);
		TextView tvStatus = (TextView) view.findViewById(R.id.h2);
		tvResponse.setText(item.response);
		tvStatus.setText(item.printSyncStatus());
		// The keyed tag keeps the sync status apart from the plain tag, which holds the id, so
		// both can be read back from the view.
		view.setTag(R.id.tag_sync_status, item.sync_status);
		view.setTag(item.id);
	}
	
	@Override
	public View newView(Context c, Cursor cur, ViewGroup p) {
		// This is the same cursor that was passed as cur, already moved to the row being created.
		Cursor cursor = getCursor();
		LayoutInflater li = LayoutInflater.from(c);
		View v = li.inflate(R.layout.question_li, p, false);

		populate(cursor, v);
		return v;
	}
	
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		populate(cur, v);
	}
}
