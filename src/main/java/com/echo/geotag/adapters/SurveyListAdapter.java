/*
 * Presents an in-memory list of surveys as single-choice rows. Counts and items come from its own
 * list rather than from SimpleAdapter's data, and each row view is tagged with the survey's key.
 */
package com.echo.geotag.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.echo.geotag.objects.Survey;

import java.util.List;

public class SurveyListAdapter extends SimpleAdapter {
	private final Context context;
	private List<Survey> surveys;
	
	public SurveyListAdapter(Context c, List<Survey> surveys,  int layout, String[] keys, int[] elements) {
		// The superclass gets no data list, so getCount, getItem, getItemId and getView are
		// overridden here to read surveys instead.
		super(c, null, layout, keys, elements);
		this.surveys = surveys;
		context = c;
	}
	
	@Override
	public int getCount() {
		return surveys.size();
	}

	@Override
	public Survey getItem(int pos) {
		return surveys.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so an id follows the row's place in the list, not the
		// survey.
		return pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View li;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows use the platform single-choice layout rather than the layout and keys given to
			// the constructor.
			li = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
		} else li = convertView;
		
		// Bind on every call so recycled rows show the current survey
		Survey survey = surveys.get(position);
		Log.d("MYLOG", String.valueOf(position) + " - " + survey.name);
		
		TextView tvName = (TextView) li.findViewById(android.R.id.text1);
		tvName.setText(survey.name);
		
		li.setTag(survey.key);
		return li;
	}
}
