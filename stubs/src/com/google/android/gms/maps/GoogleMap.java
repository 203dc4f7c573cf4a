/*
 * Stand-in for Google Maps' map class (not served by any registry): only the map type
 * constants that the app reads.
 */
package com.google.android.gms.maps;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private GoogleMap() {
    }
}
