/*
 * Renders one cluster icon per call: a filled circle with the marker count centred in white,
 * wrapped as marker options for the clustering library. The screen density is read once and scales
 * both the circle and the text.
 */
package com.evlevan.vts;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import pl.mg6.android.maps.extensions.ClusteringSettings.IconDataProvider;
import pl.mg6.android.maps.extensions.MarkerOptions;

/**
 * The icon of a cluster of markers: a circle that shows how many markers it holds.
 */
public class ClusterIconProvider implements IconDataProvider {
	private final float density;

	public ClusterIconProvider(Resources resources) {
		density = resources.getDisplayMetrics().density;
	}

	@Override
	public MarkerOptions getIconData(int markersCount) {
		int size = (int) (40 * density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#408ed6"));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the digits' vertical middle sits on the circle's centre.
		canvas.drawText("" + markersCount, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap));
	}
}
