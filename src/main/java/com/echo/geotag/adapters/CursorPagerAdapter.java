/*
 * Feeds a view pager with one fragment per cursor row. Fragments of the given class are created by
 * reflection and each gets its position, the row count and the row's _id as arguments. swapCursor
 * replaces the data and asks the pager to refresh, and a null cursor gives an empty pager.
 */
package com.echo.geotag.adapters;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter
{
	private final Class<F> fragmentClass;
	private Cursor cursor;

	public CursorPagerAdapter(FragmentManager fragmentManager, Class<F> fragmentClass, String[] columns, Cursor cur) {
		super(fragmentManager);
		this.fragmentClass = fragmentClass;
		cursor = cur;
	}

	@Override
	public F getItem(int pos) {
		if( cursor== null ) 
			return null;
		cursor.moveToPosition(pos);
		F fragment;
		try {
			// newInstance needs a public no-argument constructor, and any reflection failure is
			// rethrown unchecked.
			fragment = fragmentClass.newInstance();
		}
		catch( Exception e) {
			throw new RuntimeException(e);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("pos", pos);
		bundle.putInt("total", cursor.getCount());
		// The cursor must have an _id column, or getColumnIndexOrThrow throws. For example, row 3
		// of 10 gives pos 3, total 10 and that row's id as qkey.
		bundle.putString("qkey", cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		if(cursor == null)
			return 0;
		return cursor.getCount();
	}

	//Swap in a new Cursor.
	public void swapCursor(Cursor cur) {
		// Passing the same cursor skips the refresh; the old cursor is not closed here, so whoever
		// owns it must close it.
		if( cursor == cur )
			return;
		cursor = cur;
		this.notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}
}
