/*
 * Turns each queue cursor row into a ClientSurvey for the shared queue row layout, adding the
 * survey name when the query supplies a SurveyName column.
 */
package com.echo.geotag.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.echo.geotag.objects.ClientSurvey;
import com.echo.geotag.objects.Syncable;

public class CSQueueCursorAdapter extends QueueCursorAdapter {
	
	public CSQueueCursorAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, cur, columns, container);
	}
	
	@Override
	public Syncable getItem(Cursor cursor) {
		ClientSurvey item = ClientSurvey.FromCursor(cursor);
		int surveyNameIndex = cursor.getColumnIndex("SurveyName");
		// getColumnIndex returns -1 for an absent column, so a query without that column still
		// yields an item, with survey_name left unset.
		if (surveyNameIndex > -1) {
			item.survey_name = cursor.getString(surveyNameIndex);
		} else Log.d("MYLOG", "No survey name col");
		return item;
	}
}
