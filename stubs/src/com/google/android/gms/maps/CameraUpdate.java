/*
 * Stand-in for Google Maps' camera move: where the camera is to look (a target, or none
 * for a zoom step) and at what zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fields are public here; Maps' CameraUpdate exposes none.
 */
public final class CameraUpdate {
    public final LatLng target;
    public final float zoomBy;
    public final Float zoom;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
