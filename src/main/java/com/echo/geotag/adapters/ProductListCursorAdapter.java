/*
 * Binds product rows from a cursor into the product_li layout, showing the name and the printed
 * price, and tags each row view with the product id. The same layout serves list rows and, through
 * the drop-down resource, spinner drop-downs.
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
import com.echo.geotag.objects.Product;

public class ProductListCursorAdapter extends SimpleCursorAdapter {
	App app = App.getInstance();
	public LayoutInflater inflater;
	
	public ProductListCursorAdapter(Context c, Cursor cursor, String[] columns, int[] container) {
		super(c, 0, cursor, columns, container);
		inflater = LayoutInflater.from(c);
		// Drop-down rows are inflated from product_li and then filled through bindView, the same
		// way list rows are.
		setDropDownViewResource(R.layout.product_li);
	}

	public void populate(Cursor cursor, View view) {
		Product item = Product.FromCursor(cursor);
		TextView tvName = (TextView) view.findViewById(R.id.h1);
		TextView tvPrice = (TextView) view.findViewById(R.id.h2);
		tvName.setText(item.name);
		tvPrice.setText(item.printPrice());
		view.setTag(item.id);
	}
	
	@Override
	public View newView(Context c, Cursor cursor, ViewGroup p) {
		// This is the same cursor that was passed in, already moved to the row being created.
		Cursor cur = getCursor();
		LayoutInflater li = LayoutInflater.from(c);
		View v = li.inflate(R.layout.product_li, p, false);
		
		populate(cur, v);
		return v;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Only defers to the superclass, which moves the cursor to the position and then calls
		// bindView.
		return super.getDropDownView(position, convertView, parent);
	}
	
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		populate(cur, v);
	}
}
