package com.evlevan.vts;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A plain list adapter of vehicle numbers.
 */
public class MyAdapter extends ArrayAdapter<String> {
	public MyAdapter(Context context) {
		// Starts empty; each row is a single text view showing the string.
		super(context, android.R.layout.simple_list_item_1);
	}
}
