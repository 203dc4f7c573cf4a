/*
 * Stand-in for Google Maps' marker image (not served by any registry): the bitmap, or
 * the drawable resource id, that a marker is drawn with.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Fields are public here; Maps' BitmapDescriptor is opaque.
 */
public final class BitmapDescriptor {
    public final Bitmap bitmap;
    public final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
