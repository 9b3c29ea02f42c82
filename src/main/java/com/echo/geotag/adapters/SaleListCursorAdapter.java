/*
 * Binds sale line rows into the sale_list_li layout. Each line's product supplies the name and
 * price, and the quantity is shown. Any serial numbers are summarised in a colour that flags a
 * line with more serials than units.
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
import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.Product;
import com.echo.geotag.objects.SaleLine;

public class SaleListCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Opaque ARGB colours: blue when the serial count fits the quantity, red when it exceeds it.
	 */
	final int SERIAL_OK_COLOR = 0xFF0000FF;
	final int SERIAL_PROBLEM_COLOR = 0xFFFF0000;
	App app = App.getInstance(); 
	public LayoutInflater inflater;
	
	public SaleListCursorAdapter(Context c, Cursor cur, String[] columns, int[] container) {
		super(c, 0, cur, columns, container);
		inflater = LayoutInflater.from(c);
	}
	
	public void populate(Cursor cursor, View view) {
		SaleLine item = SaleLine.FromCursor(cursor);
		// Looks up the line's product through the application context for each row that is bound.
		Product product = item.getProduct(app.getApplicationContext());
		TextView tvName = (TextView) view.findViewById(R.id.tvName),
			tvPrice = (TextView) view.findViewById(R.id.tvPrice),
			tvQty = (TextView) view.findViewById(R.id.tvQty),
			tvSerials = (TextView) view.findViewById(R.id.tvSerials);
		tvName.setText(product.name);
		// A custom price is shown only when the product allows editing and the value is zero or
		// more, so a negative custom_price means none. For example, an editable product with
		// custom_price 5 shows 5 in the product's currency.
		tvPrice.setText(product.price_editable && item.custom_price >= 0 ? Util.printAmount(item.custom_price, product.currency) : product.printPrice());
		int  serialCount = item.serials.size();
		// One serial is shown as it is, and several as a count. For example, 3 serials on a line
		// with qty 2 show "Serials: 3" in the problem colour, while qty 3 shows it in the OK
		// colour.
		if (serialCount == 1) {
			tvSerials.setVisibility(View.VISIBLE);
			tvSerials.setText(item.serials.get(0));
			tvSerials.setTextColor(serialCount > item.qty ? SERIAL_PROBLEM_COLOR : SERIAL_OK_COLOR);
		} else if (serialCount > 0) {
			tvSerials.setVisibility(View.VISIBLE);
			tvSerials.setText("Serials: " + String.valueOf(serialCount));
			tvSerials.setTextColor(serialCount > item.qty ? SERIAL_PROBLEM_COLOR : SERIAL_OK_COLOR);
		}
		else tvSerials.setVisibility(View.GONE);
		tvQty.setText(String.valueOf(item.qty));
		view.setTag(item.id);
	}
	
	@Override
	public View newView(Context c, Cursor cur, ViewGroup p) {
		Cursor cursor = getCursor();
		LayoutInflater li = LayoutInflater.from(c);
		View v = li.inflate(R.layout.sale_list_li, p, false);
		
		populate(cursor, v);
		return v;
	}
	
	@Override
	public void bindView(View v, Context c, Cursor cur) {
		populate(cur, v);
	}
}
