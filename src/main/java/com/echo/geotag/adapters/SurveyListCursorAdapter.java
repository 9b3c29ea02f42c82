/*
 * Binds survey rows from a cursor into the survey_li layout, showing the survey name over a fixed
 * "Survey" label, and tags each row view with the survey key.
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
import com.echo.geotag.objects.Survey;

public class SurveyListCursorAdapter extends SimpleCursorAdapter {
	final int THUMBNAIL_SIZE = 100;
	int[] colors = new int[] { 0x222222, 0x000000 };
	App app = App.getInstance();
	public LayoutInflater inflater;
	
	public SurveyListCursorAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, 0, cur, columns, container);
		inflater = LayoutInflater.from(c);
	}
	/**
	 * Reads the row at the cursor's current position, so the caller must have moved the cursor
	 * there first.
	 */
	private void populate(Cursor cursor, View view) {
		Survey survey = Survey.FromCursor(cursor);
		TextView tvName = (TextView) view.findViewById(R.id.h1);
		TextView tvDesc = (TextView) view.findViewById(R.id.h2);
		tvName.setText(survey.name);
		tvDesc.setText("Survey");
		view.setTag(survey.key);
	}
	
	@Override
	public View newView(Context c, Cursor cur, ViewGroup p) {
		// This is the same cursor that was passed as cur, already moved to the row being created.
		Cursor cursor = getCursor();
		LayoutInflater li = LayoutInflater.from(c);
		View v = li.inflate(R.layout.survey_li, p, false);

		populate(cursor, v);
		return v;
	}
	
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		populate(cur, v);
	}
}
