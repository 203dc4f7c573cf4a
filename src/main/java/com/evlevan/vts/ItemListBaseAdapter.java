/*
 * Feeds the navigation drawer's ListView from the caller's list of ItemDetails, inflating the row
 * layout only when no recycled row is offered. Each row's icon comes from a fixed table indexed by
 * the item's image number.
 */
package com.evlevan.vts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The navigation drawer's rows: the icon chosen by the item's image number beside its name.
 */
public class ItemListBaseAdapter extends BaseAdapter {
	/**
	 * Image numbers are 1-based: 1 picks the first drawable and 5 the last, while 0 or anything
	 * above 5 makes getView throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] imgid = { R.drawable.ic_dashboard, R.drawable.ic_livetracking,
			R.drawable.ic_playback, R.drawable.ic_logout, R.drawable.ic_findvehicle };

	private final ArrayList<ItemDetails> itemDetailsArrayList;
	private final LayoutInflater l_Inflater;

	public ItemListBaseAdapter(Context context, ArrayList<ItemDetails> results) {
		itemDetailsArrayList = results;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return itemDetailsArrayList.size();
	}

	public Object getItem(int position) {
		return itemDetailsArrayList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an item's id shifts when items before it are added or
		// removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.drawer_item, parent, false);
		}
		ItemDetails item = itemDetailsArrayList.get(position);
		((TextView) convertView.findViewById(R.id.textView_item)).setText(item.getName());
		((ImageView) convertView.findViewById(R.id.imageView_item)).setImageResource(imgid[item.getImageNumber() - 1]);
		return convertView;
	}
}
