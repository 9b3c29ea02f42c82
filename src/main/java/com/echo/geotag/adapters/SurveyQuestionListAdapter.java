/*
 * Binds question rows from a cursor into the question_li layout, showing a shortened question id
 * and the printed question type. Unlike the other cursor adapters here, it sets no tag on the row
 * view.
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
import com.echo.geotag.objects.Question;

public class SurveyQuestionListAdapter extends SimpleCursorAdapter {
	int[] colors = new int[] { 0x222222, 0x000000 };
	App app = App.getInstance();
	public LayoutInflater inflater;
	
	public SurveyQuestionListAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, 0, cur, columns, container);
		inflater = LayoutInflater.from(c);
	}

	public void populate(Cursor cursor, View view) {
		// FromCursor reads the question at the cursor's current position, with null as its second
		// argument.
		Question item = Question.FromCursor(cursor, null);
		TextView tvQuestion = (TextView) view.findViewById(R.id.h1);
		TextView tvQtype = (TextView) view.findViewById(R.id.h2);
		tvQuestion.setText(item.shortId(30));
		tvQtype.setText(item.printType());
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
