/*
 * Binds client rows from a cursor into the client_li layout, showing the printed name and the
 * phone number, and tags each row view with the client id.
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
import com.echo.geotag.objects.Client;

public class ClientListCursorAdapter extends SimpleCursorAdapter {
	App app = App.getInstance();
	public LayoutInflater inflater;
	
	public ClientListCursorAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, 0, cur, columns, container);
		inflater = LayoutInflater.from(c);
	}
	/**
	 * Reads the row at the cursor's current position; the layout must contain h1 and h2 text
	 * views.
	 */
	public void populate(Cursor cursor, View view) {
		Client item = Client.FromCursor(cursor);
		TextView tvName = (TextView) view.findViewById(R.id.h1);
		TextView tvPhone = (TextView) view.findViewById(R.id.h2);
		tvName.setText(item.printName());
		tvPhone.setText(item.phone);
		view.setTag(item.id);
	}
	
	@Override
	public View newView(Context c, Cursor cur, ViewGroup p) {
		// CursorAdapter moves its own cursor to the row being created and passes that same cursor
		// as cur, so getCursor() points at the right row.
		Cursor cursor = getCursor();
		LayoutInflater li = LayoutInflater.from(c);
		View v = li.inflate(R.layout.client_li, p, false);

		populate(cursor, v);
		return v;
	}
	
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		populate(cur, v);
	}
}
